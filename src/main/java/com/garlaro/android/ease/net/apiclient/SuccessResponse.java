/*
 * Holds a successful result, either a Jackson JSON body with an extra object passed as
 * preparsedNode or a decoded Bitmap, and delivers it through SuccessResponseRunnable. The runnable
 * drops results whose request sequence is not above the sender's discard limit, finishes the
 * request, resolves its listener the same way as the error path, and either calls onSuccess or
 * asks the RequestSender to postpone the result. After that dispatch it walks any additional
 * requests embedded in the APIRequest's JSON body and feeds each matching additional response to
 * the ApiConnector.
 */
package com.garlaro.android.ease.net.apiclient;

import android.graphics.Bitmap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.net.APIRequest;
import com.garlaro.android.ease.net.ImageRequest;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.RequestSender;

public class SuccessResponse {

    private JsonNode mResponseBody;
    
    private Object mPreparsedNode;

    private Bitmap mResponseBitmap;
    
    /**
     * Leaves the bitmap null; the Bitmap constructor below leaves the JSON body and pre-parsed
     * object null, so callers read whichever getter matches how the response was built.
     */
    public SuccessResponse(JsonNode responseBody, Object preparsedNode) {
        mResponseBody = responseBody;
        mPreparsedNode = preparsedNode;
    }

    public SuccessResponse(Bitmap responseBitmap) {
        mResponseBitmap = responseBitmap;
    }
    
    public Object getPreparsedNode() {
        return mPreparsedNode;
    }

    public Bitmap getResponseBitmap() {
        return mResponseBitmap;
    }
    
    public JsonNode getResponseBody() {
        return mResponseBody;
    }

    public static class SuccessResponseRunnable implements Runnable {

        private final Request mRequest;

        private final SuccessResponse mResponse;
        
        private final RequestSender mRequestSender;
        
        public SuccessResponseRunnable(RequestSender requestSender, Request request, SuccessResponse response) {
            mRequest = request;
            mResponse = response;
            mRequestSender = requestSender;
        }

        @Override
        public void run() {
            // Results are discarded unless the request's sequence exceeds the discard limit: with
            // a limit of 5, a request with sequence 5 is dropped without being finished, while
            // sequence 6 is delivered.
            if (mRequest.getSequence() > mRequest.getRequestSender().getDiscardLimit()) {
                // As on the error path, finish precedes the cancellation check, so a cancelled
                // request is finished but neither delivered nor used for additional responses.
                mRequest.finish();

                if (!mRequest.isCancelled()) {
                    ResponseListener listener = null;
                    int procedureCode = -1;

                    if (mRequest instanceof ImageRequest) {
                        listener = ((ImageRequest) mRequest).getResponseListener();
                    }

                    if (mRequest instanceof APIRequest) {
                        procedureCode = ((APIRequest) mRequest)
                                .getApiProcedureCode();

                        if (listener == null) {
                            listener = ((APIRequest) mRequest)
                                    .getApiConnector().getResponseListener(
                                            ((APIRequest) mRequest)
                                                    .getBindedListenerId());
                        }
                    }

                    if (listener != null) {
                        if (listener instanceof DisplayableReader.GetDisplayableResponseListener) {
                            DisplayableReader.GetDisplayableResponseListener l = (DisplayableReader.GetDisplayableResponseListener) listener;
                            if (l.getContextProvider().getContext() instanceof EASEActivity && ((EASEActivity) l.getContextProvider().getContext()).isWorkingInBackground()) {
                                // A background EASEActivity postpones the success result with its
                                // request; the descriptor's error fields are not set here.
                                RequestSender.PostponedResponseDescriptor extra = new RequestSender.PostponedResponseDescriptor();
                                extra.request = mRequest;
                                extra.successResponse = mResponse;
                                mRequestSender.postponeResponse(extra);
                            } else {
                                listener.onSuccess(
                                        mRequest,
                                        mResponse,
                                        procedureCode);
                            }
                        } else {
                            listener.onSuccess(
                                    mRequest,
                                    mResponse,
                                    procedureCode);
                        }
                    } else {
                        // With no listener the result is still postponed, and additional responses
                        // below are processed regardless of which branch ran.
                        RequestSender.PostponedResponseDescriptor extra = new RequestSender.PostponedResponseDescriptor();
                        extra.request = mRequest;
                        extra.successResponse = mResponse;
                        mRequestSender.postponeResponse(extra);
                    }

                    // Runs for every non-cancelled delivery, including postponed ones, so
                    // connector side effects from additional responses happen right away even when
                    // the listener callback is deferred.
                    processAdditionalResponses(mRequest,
                            mResponse.getResponseBody());
                }
            }
        }

        /**
         * Pairs the i-th entry of the request's additionalRequests array with the i-th entry of
         * the response's additionalResponses array and passes each pair, with its procedureName,
         * to the connector. Nothing happens unless the request is an APIRequest with a JSON body
         * and a connector, and both keys are present.
         */
        private void processAdditionalResponses(Request request,
                JsonNode responseBody) {
            if (request instanceof APIRequest) {
                APIRequest r = (APIRequest) request;

                if (r.getJsonBody() != null) {
                    JsonNode requestNode = r.getJsonBody();
                    ApiConnector connector = r.getApiConnector();
                    if (connector != null) {
                        // If real request had additional requests...
                        if (requestNode.has("additionalRequests")
                                && responseBody.has("additionalResponses")) {
                            // Both values are cast to ArrayNode, so a non-array value under either
                            // key throws ClassCastException.
                            ArrayNode additionalRequests = (ArrayNode) requestNode
                                    .get("additionalRequests");
                            ArrayNode additionalResponses = (ArrayNode) responseBody
                                    .get("additionalResponses");

                            // For each additional request
                            for (int i = 0; i < additionalRequests.size(); i++) {
                                String procedureName = null;
                                JsonNode additionalResponse = null;

                                if (additionalRequests.has(i)
                                        && additionalRequests.get(i).has(
                                                "procedureName")) {
                                    procedureName = additionalRequests.get(i)
                                            .get("procedureName").asText();
                                }
                                if (additionalResponses.has(i)) {
                                    additionalResponse = additionalResponses
                                            .get(i);
                                }

                                // An entry missing procedureName or its matching response is
                                // skipped silently rather than stopping the loop.
                                if (additionalResponse != null
                                        && procedureName != null) {
                                    connector.processAdditionalResponse(
                                            procedureName,
                                            additionalRequests.get(i),
                                            additionalResponse);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
