/*
 * Holds the JSON body of one server call together with the routing data that ApiRequestExecutor
 * copies onto it: procedure code, listener id, connector, permission, server name, failure action
 * and timeout. The body is serialized with the shared JSON mapper each time it is read, and errors
 * are printed and swallowed.
 */
package com.garlaro.android.ease.net;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.net.apiclient.ApiConnector;

import java.io.IOException;
import java.io.OutputStream;

public class APIRequest extends Request {

    /**
     * Procedure code passed to ApiRequestExecutor.execute; it is reused with the listener id when
     * the executor re-executes after a successful auto-login.
     */
    private int mApiProcedureCode;
    private int mBindedListenerId;
    private ApiConnector mApiConnector;
    private Types.Permission mPermission;
    private String mServerName;
    private JsonNode mJsonBody;
    /**
     * Set from the execute timeout argument; ApiRequestExecutor passes -1 when the caller gives
     * none.
     */
    private long mTimeout;
    private Action onFailureAction;

    /**
     * Stores the node itself, so fields the executor puts into that ObjectNode after construction
     * still appear in the serialized body.
     */
    public APIRequest(JsonNode jsonBody, String requestsUrl) {
        super(requestsUrl);
        mJsonBody = jsonBody;
    }

    public JsonNode getJsonBody() {
        return mJsonBody;
    }

    /**
     * Serializes on every call; any exception is printed and null is returned, so callers must
     * handle a null array.
     */
    public byte[] getPostBody() {
        byte[] res = null;
        try {
            res = JsonMapperProvider.getJsonMapper().writeValueAsBytes(mJsonBody);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Writes the same JSON as getPostBody without building an array; failures are printed and
     * swallowed, so the caller gets no signal and the stream may hold partial output.
     */
    public void writeBodyToStream(OutputStream stream) {
        try {
            JsonMapperProvider.getJsonMapper().writeValue(stream, mJsonBody);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setPermission(Types.Permission permission) {
        mPermission = permission;
    }

    public void setServerName(String serverName) {
        mServerName = serverName;
    }

    public Types.Permission getPermission() {
        return mPermission;
    }

    public String getServerName() {
        return mServerName;
    }

    public void setApiConnector(ApiConnector apiConnector) {
        mApiConnector = apiConnector;
    }

    public ApiConnector getApiConnector() {
        return mApiConnector;
    }

    public void setApiProcedureCode(int apiProcedureCode) {
        mApiProcedureCode = apiProcedureCode;
    }

    public int getApiProcedureCode() {
        return mApiProcedureCode;
    }

    @Override
    public String toString() {
        return "jsonBody: " + mJsonBody;
    }

    public void setBindedListenerId(int bindedListenerId) {
        mBindedListenerId = bindedListenerId;
    }

    public int getBindedListenerId() {
        return mBindedListenerId;
    }

    public Action getOnFailureAction() {
        return onFailureAction;
    }

    public void setOnFailureAction(Action onFailureAction) {
        this.onFailureAction = onFailureAction;
    }

    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    public long getTimeout() {
        return mTimeout;
    }
}
