/*
 * An abstract base that builds server procedure calls and sends them. Each public request method
 * wraps an anonymous ApiRequestExecutor whose getRequestData builds the JSON body. It configures
 * the executor with this connector, the resources, a URL from the CredentialsManager and the
 * procedure name. It then executes it with one of the request-type constants, a callback key and a
 * tag. Response listeners are registered here under fixed ids, and processAdditionalResponse feeds
 * layout-set and paging-data responses into their caches. setup must run before any request or URL
 * lookup, because the context, credentials manager and stats cache stay null until then.
 */
package com.garlaro.android.ease.net.apiclient;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.PagingDataCacheManager;
import com.garlaro.android.ease.data.ProcedureCallStatsCache;
import com.garlaro.android.ease.data.ScriptResolver;
import com.garlaro.android.ease.data.encryption.EncryptionKeyStorage;
import com.garlaro.android.ease.data.fabric.DeviceInfo;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.GenericAction;
import com.garlaro.android.ease.data.fabric.widgetlayout.ListLayoutData;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.data.layout.LayoutCollection;
import com.garlaro.android.ease.net.ApiRequestExecutor;
import com.garlaro.android.ease.net.RequestSender;

import java.util.Map;

public abstract class ApiConnector {
    /**
     * Listener ids start above this base, so they run from 10001 to 10010 and stay apart from the
     * request-type constants 1001 to 1006.
     */
    private static final int RESPONSE_LISTENER_IDS_BASE = 10000;

    /**
     * ID to bind {@link ResponseListener}'s to Integer constants.
     */
    public static final int CREDENTIALS_MANAGER_RESPONSE_LISTENER_ID = RESPONSE_LISTENER_IDS_BASE + 1;
    public static final int BASE_ACTIVITY_RESPONSE_LISTENER_ID = RESPONSE_LISTENER_IDS_BASE + 2;
    public static final int DISPLAYABLE_READER_RESPONSE_LISTENER_ID = RESPONSE_LISTENER_IDS_BASE + 3;
    public static final int LIST_DATA_MANAGER_RESPONSE_LISTENER_ID = RESPONSE_LISTENER_IDS_BASE + 4;
    public static final int LAYOUT_COLLECTION_RESPONSE_LISTENER_ID = RESPONSE_LISTENER_IDS_BASE + 5;
    public static final int PROFILES_MANAGER_RESPONSE_LISTENER_ID = RESPONSE_LISTENER_IDS_BASE + 6;
    public static final int ENCRYPTION_KEY_STORAGE_RESPONSE_LISTENER_ID = RESPONSE_LISTENER_IDS_BASE + 7;
    public static final int MOVIE_THEATER_WIDGET_RESPONSE_LISTENER_ID = RESPONSE_LISTENER_IDS_BASE + 8;
    public static final int PAGING_DATA_RESPONSE_LISTENER_ID = RESPONSE_LISTENER_IDS_BASE + 9;
    public static final int BASE_SERVICE_RESPONSE_LISTENER_ID = RESPONSE_LISTENER_IDS_BASE + 10;

    /**
     * Request-type constants, passed as the first argument of ApiRequestExecutor.execute to tell
     * the kind of request.
     */
    public static final int GET_LAYOUT_SET = 1001;
    public static final int GET_DISPLAYABLE = 1002;
    public static final int GENERIC_ACTION = 1003;
    public static final int GET_LIST_DATA = 1004;
    public static final int GET_PAGING_DATA = 1005;
    public static final int SET_ANDROID_PAY_AVAILABILITY = 1006;

    /**
     * Keyed by listener id. Binding a second listener to the same id replaces the first. Listeners
     * are bound from the main thread and from the executor thread (DisplayableReader), so the
     * accessors are synchronized.
     */
    private SparseArray<ResponseListener> mBindedListeners = new SparseArray<ResponseListener>();

    /**
     * This field and the three below are null until setup is called.
     */
    private Context mContext;

    private RequestSender mRequestSender;

    private CredentialsManager mCredentialsManager;

    private ProcedureCallStatsCache mProcedureCallStatsCache;

    /**
     * The stats cache is looked up for this context and credentials manager, and every request
     * method that records stats then reuses it.
     */
    public void setup(Context context, RequestSender requestSender, CredentialsManager credentialsManager) {
        mContext = context;
        mRequestSender = requestSender;
        mCredentialsManager = credentialsManager;
        mProcedureCallStatsCache = ProcedureCallStatsCache.getInstance(context, credentialsManager);
    }

    public Context getContext() {
        return mContext;
    }

    protected abstract String processSpecialDataSources(String pSource);

    /**
     * The response handling is chosen by procedure name. A getLayoutsSet response goes to
     * LayoutCollection wrapped in a SuccessResponse with a null second argument. A getPagingData
     * response has its items converted to ListLayoutData and cached. Any other name does nothing.
     * The anonymous procedure name getLayoutsSetWithoutSession does not match the first check.
     */
    public void processAdditionalResponse(String pProcedureCall, JsonNode requestData, JsonNode responseData) {
        if ("getLayoutsSet".equals(pProcedureCall)) {
            LayoutCollection.getInstance(mContext).processResponse(new SuccessResponse(responseData, null));
        } else if ("getPagingData".equals(pProcedureCall)) {
            JsonNode items = responseData.get("items");
            ListLayoutData[] layoutElements = JsonMapperProvider.getJsonMapper().convertValue(items,
                    ListLayoutData[].class);
            long interval = 0;
            // A missing expirationInterval leaves the interval at 0; for example {"items":[...]}
            // caches with 0, and {"expirationInterval":60,...} caches with 60.
            if (responseData.has("expirationInterval")) {
                interval = responseData.get("expirationInterval").asLong();
            }
            // The cache key is read back from the request body, where getPagingData wrote it under
            // pagingDataId.
            PagingDataCacheManager.getInstance().cacheData(getContext(),
                    requestData.get("pagingDataId").asText(), layoutElements, interval);
        }
    }

    /**
     * All three listener accessors lock the same connector instance, so a bind, an unbind and a
     * lookup never overlap.
     */
    public synchronized void bindResponseListener(int responseIdListener, ResponseListener responseListener) {
        mBindedListeners.put(responseIdListener, responseListener);
    }

    public synchronized void unbindResponseListener(int responseIdListener) {
        mBindedListeners.remove(responseIdListener);
    }

    /**
     * The argument is a listener id, such as CREDENTIALS_MANAGER_RESPONSE_LISTENER_ID. The result
     * is null when nothing is bound under that id.
     */
    public synchronized ResponseListener getResponseListener(int index) {
        return mBindedListeners.get(index);
    }

    public RequestSender getRequestSender() {
        return mRequestSender;
    }

    public CredentialsManager getCredentialsManager() {
        return mCredentialsManager;
    }

    /*
     * requests
     * -------------------------------------------------------------------------
     * --------------------------------------------
     * 
     * All types of servers requests should be implemented here
     */

    protected String getRequestUrl() {
        // A null server name makes CredentialsManager.getRequestsUrl fall back to the stored URL
        // or the default one.
        return mCredentialsManager.getRequestsUrl(null);
    }

    protected String getRequestUrl(String serverName) {
        return mCredentialsManager.getRequestsUrl(serverName);
    }

    protected ProcedureCallStatsCache getProcedureCallStatsCache() {
        return mProcedureCallStatsCache;
    }

    public abstract DeviceInfo generateDeviceInfo();

    /**
     * Anonymous callers use a procedure that needs no session and a different set of configure
     * flags. Everyone else calls getLayoutsSet.
     */
    public void getLayoutsSet(final int versionNum, Types.Permission permission, String callbackTag, int callbackKey) {
        ApiRequestExecutor reqExecutor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                // The body is built inside getRequestData, so versionNum must be final to be
                // captured by the anonymous executor.
                return generateGetLayoutsSetRequest(versionNum);
            }
        };
        if (permission == Types.Permission.ANONYMOUS) {
            reqExecutor.configure(this, mContext.getResources(), getRequestUrl(), "getLayoutsSetWithoutSession", false,
                    false, false, true);
        } else {
            reqExecutor.configure(this, mContext.getResources(), getRequestUrl(), "getLayoutsSet", false, false, true,
                    true);
        }
        reqExecutor.execute(GET_LAYOUT_SET, callbackKey, callbackTag);
    }

    /**
     * The body holds the version number and the ids of the displayables already saved on the
     * device, converted to a JSON node, for example {"versionNum":3,"storedDisplayables":...}.
     */
    protected ObjectNode generateGetLayoutsSetRequest(int versionNum) {
        ObjectNode objRoot = JsonMapperProvider.getJsonMapper().createObjectNode();
        objRoot.put("versionNum", versionNum);
        objRoot.put("storedDisplayables", JsonMapperProvider.getJsonMapper()
                .convertValue(DisplayableReader.getSavedDisplayableIds(getContext()), JsonNode.class));
        return objRoot;
    }

    /**
     * This is the only request here that passes a timeout, through the four-argument execute
     * overload.
     */
    public void getDisplayable(final String id, final int versionNumber, final ObjectNode callData,
            Types.Permission permission, final String serverName, long timeout, String callbackTag, int callbackKey) {

        ApiRequestExecutor requestExecutor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                // The call is acknowledged under the displayable id before its stats are written
                // into the body, and both use the same id as key.
                mProcedureCallStatsCache.acknowledgeNewCall(id);

                ObjectNode output = JsonMapperProvider.getJsonMapper().createObjectNode();
                output.put("id", id);
                output.put("versionNum", versionNumber);

                if (callData != null) {
                    // ObjectNode.putAll replaces existing fields, so an "id" or "versionNum" key
                    // in callData overrides the value set just above.
                    output.putAll(callData);
                }

                mProcedureCallStatsCache.fillObjectNode(output, "procedureCallStats", id);

                return output;
            }
        };
        requestExecutor.configure(this, mContext.getResources(), getRequestUrl(serverName), "getDisplayable",
                permission, serverName, false, false, true, false, true);
        requestExecutor.execute(GET_DISPLAYABLE, callbackKey, callbackTag, timeout);
    }

    /**
     * The body carries id, index, offset and searchQuery. A null searchQuery is written as JSON
     * null.
     */
    public void getListData(final String id, final int index, final int offset, final String searchQuery,
            Types.Permission permission, String serverName, String callbackTag, int callbackKey) {

        ApiRequestExecutor requestExecutor = new ApiRequestExecutor() {

            @Override
            public ObjectNode getRequestData() {
                mProcedureCallStatsCache.acknowledgeNewCall(id);

                ObjectNode output = JsonMapperProvider.getJsonMapper().createObjectNode();

                output.put("id", id);
                output.put("index", index);
                output.put("offset", offset);
                output.put("searchQuery", searchQuery);

                mProcedureCallStatsCache.fillObjectNode(output, "procedureCallStats", id);

                return output;
            }
        };
        requestExecutor.configure(this, mContext.getResources(), getRequestUrl(serverName), "getListData", permission,
                serverName, false, false, true, false, true);
        // List and paging requests are the only ones marked temporary here.
        requestExecutor.setTemporary(true);
        requestExecutor.execute(GET_LIST_DATA, callbackKey, callbackTag);
    }

    /**
     * No procedure-call stats are recorded for paging data, and no callback tag is passed to
     * execute.
     */
    public void getPagingData(final String id, Types.Permission permission, String serverName, int callbackKey) {
        ApiRequestExecutor requestExecutor = new ApiRequestExecutor() {

            @Override
            public ObjectNode getRequestData() {
                ObjectNode output = JsonMapperProvider.getJsonMapper().createObjectNode();

                // processAdditionalResponse reads this key back from the request to decide where
                // to cache the response.
                output.put("pagingDataId", id);

                return output;
            }
        };
        requestExecutor.configure(this, mContext.getResources(), getRequestUrl(serverName), "getPagingData",
                permission, serverName, false, false, true, false, false);
        requestExecutor.setTemporary(true);
        requestExecutor.execute(GET_PAGING_DATA, callbackKey, null);
    }

    /**
     * The procedure name, server, permission, flags and failure action all come from the action.
     * The body holds the script-resolved data fields, then the source fields taken from the
     * activity's form, then the stats.
     */
    public void genericActionRequest(final EASEActivity base, final GenericAction action, String callbackTag,
            int callbackKey) {
        ApiRequestExecutor reqExecutor = new ApiRequestExecutor() {

            @Override
            public ObjectNode getRequestData() {
                mProcedureCallStatsCache.acknowledgeNewCall(action.getProcedureName());

                ObjectNode obj = JsonMapperProvider.getJsonMapper().createObjectNode();

                // Resolve data for data fields
                resolveDataForFields(obj, action.getDataForFields());

                // Resolve data for source fields
                if (base != null) { // base can be null
                    // Without an activity, the body holds only the data fields and the stats.
                    resolveSourcesForFields(base, obj, action.getSourcesForFields());
                }

                mProcedureCallStatsCache.fillObjectNode(obj, "procedureCallStats", action.getProcedureName());

                return obj;
            }

        };
        // The URL is looked up by the action's server name, so an unknown or null name falls back
        // to the stored or default URL.
        reqExecutor.configure(this, mContext.getResources(), getRequestUrl(action.getServerName()),
                action.getProcedureName(), action.getPermission(), action.getServerName(),
                action.isRequiresUserId(), action.isRequiresUserPassword(), action.isRequiresSessionId(),
                action.isObtainCurrentLocation(), true);
        reqExecutor.setOnFailureAction(action.getOnFailureAction());
        reqExecutor.execute(GENERIC_ACTION, callbackKey, callbackTag);
    }

    public void setAndroidPayAvailability(final boolean androidPayAvailabilityStatus, String callbackTag,
            int callbackKey) {
        ApiRequestExecutor requestExecutor = new ApiRequestExecutor() {

            @Override
            public ObjectNode getRequestData() {
                ObjectNode output = JsonMapperProvider.getJsonMapper().createObjectNode();
                // The flag is sent as the string "true" or "false", not as a JSON boolean.
                output.put("androidPayAvailable", androidPayAvailabilityStatus ? "true" : "false");
                return output;
            }
        };
        requestExecutor.configure(this, getContext().getResources(), getRequestUrl(), "setAndroidPayAvailability",
                false, false, true, false);
        requestExecutor.execute(SET_ANDROID_PAY_AVAILABILITY, callbackKey, callbackTag);
    }

    /**
     * Each value is run as a script, and the key gets the script's result. With a null map the
     * body is left as it is. Example: {"amount":"src"} gives "amount":"42" if the script returns
     * "42", and "amount":"src" if it returns null or "".
     */
    protected void resolveDataForFields(ObjectNode node, Map<String, String> map) {
        if (map != null) {
            for (String key : map.keySet()) {
                String dataSource = map.get(key);
                String result = ScriptResolver.runScriptForString(getContext(), dataSource);
                // If script not returned result it mean data was not specified
                // to be resolved by app
                if (TextUtils.isEmpty(result)) {
                    result = map.get(key);
                }
                node.put(key, result);
            }
        }
    }

    /**
     * Each value is a data-source key. The subclass's processSpecialDataSources is tried first,
     * and a null result means the activity's form field with that key is looked up. Each value
     * kept is written both at the top level and into a nested fieldsData object.
     */
    protected void resolveSourcesForFields(EASEActivity base, ObjectNode node, Map<String, String> map) {
        if (map != null) {
            ObjectNode fieldsData = JsonMapperProvider.getJsonMapper().createObjectNode();
            for (String key : map.keySet()) {
                String dataSourceKey = map.get(key);
                String value = processSpecialDataSources(dataSourceKey);
                // If doesn't have processed special data source
                // handle normally
                if (value == null) {
                    FormFieldValueDescription ffvd = base.getFormFieldValue(dataSourceKey);
                    if (ffvd != null) {
                        value = ffvd.value;
                        // A field counts only if it is shown or forced into validation, and it is
                        // non-empty or required. Example: a shown, optional, empty field gives
                        // null and is dropped. A shown, required, empty field keeps its empty
                        // value.
                        if ((ffvd.shown || ffvd.forceUnshownValidation)
                                && (!TextUtils.isEmpty(value) || !ffvd.optional)) {
                            if (ffvd.needsEncryption) {
                                // The raw form value is encrypted with the key id given by the
                                // field description.
                                value = EncryptionKeyStorage.getInstance().encryptValue(ffvd.value, ffvd.cipherKeyId);
                            }
                        } else {
                            value = null;
                        }
                    }
                }
                // Values from processSpecialDataSources skip the visibility and encryption checks
                // and are written directly.
                if (value != null) {
                    node.put(key, value);
                    fieldsData.put(key, value);
                }
            }
            // An empty fieldsData object is left out of the body.
            if (fieldsData.size() > 0) {
                node.put("fieldsData", fieldsData);
            }
        }
    }
}
