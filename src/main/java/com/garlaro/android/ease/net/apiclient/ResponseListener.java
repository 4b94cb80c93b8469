package com.garlaro.android.ease.net.apiclient;

import com.garlaro.android.ease.net.Request;

/**
 * Callbacks from the response runnables. apiProcedureCode is -1 when the request is not an
 * APIRequest.
 */
public interface ResponseListener {
    
    /**
     * Called when there was no error during processing request
     * 
     * @param request
     */
    void onSuccess(Request request, SuccessResponse response, int apiProcedureCode);

    /**
     * Called when there was an error during processing request
     * 
     * @param request
     */
    void onError(Request request, ErrorResponse response, int apiProcedureCode, boolean hideErrorDescription);
}
