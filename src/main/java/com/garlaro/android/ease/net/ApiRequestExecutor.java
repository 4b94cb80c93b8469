/*
 * Builds JSON requests for one configured server procedure and hands them to the connector's
 * RequestSender. configure stores the connector, URL, permission and required-field flags and must
 * run before execute, which throws IllegalStateException while no connector is set. Each execute
 * call runs on the shared background executor: the subclass supplies the base JSON through
 * getRequestData, then the procedure name, device info, user id, password, session id and photo
 * hooks are added, an analytics event is logged, the request is queued, and a main-thread step
 * ties it to a dialog. Missing credentials go to an invalid-session listener that retries through
 * auto-login or the login screen.
 */
package com.garlaro.android.ease.net;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.data.GeoLocationProvider;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.net.apiclient.CredentialsManager;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.utils.ExecutorProvider;
import com.garlaro.android.ease.utils.FileUtils;
import com.garlaro.android.ease.utils.PermissionsUtils;
import com.garlaro.android.ease.widget.dialog.BaseDialog;
import com.evtevex.android.apiclient.EvteVexApiConnector;
import com.evtevex.android.apiclient.LoginSessionManager;
import com.evtevex.android.crashlytics.SCCrashlytics;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import pl.mobiparking.R;

public abstract class ApiRequestExecutor {

    private ApiConnector mApiConnector;

    private static final String ILLEGAL_STATE_EXCEPTION_MSG = "Calling execute() before configure()";
    private Resources mRes;
    private String mProcedureName;
    private String mUserIdField;
    private String mCrednetialsField;
    private String mRequestsUrl;

    private boolean mRequiresSessionId;
    private boolean mRequiresUserId;
    private boolean mRequiresUserPassword;
    private boolean mRequiresDeviceInfo;
    private boolean mRequiresCurrentLocation;
    private boolean mTemporary;
    private Types.Permission mPermission;
    private String mServerName;
    private Action mOnFailureAction;

    private Handler mMainThreadHandler;

    /**
     * Counts invalid-session events for this executor as a whole, not per request; it is only
     * incremented, so once it reaches 2 every later event posts CREDENTIALS_ERROR.
     */
    private int mRetries;

    /**
     * Routes a request whose credentials are missing or rejected: first auto-login, then the login
     * screen, then CREDENTIALS_ERROR. Example: with mRetries 0 the first call raises it to 1 and
     * tries auto-login; if that fails, the recursive call raises it to 2 and opens the login
     * screen, and any later call posts the error.
     */
    private RequestSender.InvalidSessionListener mInvalidSessionListener = new RequestSender.InvalidSessionListener() {

        // Set once auto-login fails and kept for the lifetime of this listener, so later events
        // skip straight to the login screen or the error.
        private boolean mPreventAutologin;

        @Override
        public void onInvalidSessionId(final Request request, final boolean preRequestLogin) {
            if (mRetries < 2) {
                mRetries++;
                if (!mPreventAutologin && mApiConnector.getCredentialsManager().canAutoLogin(mPermission)) {
                    mApiConnector.getCredentialsManager().autoLogin(mApiConnector, mPermission, new CredentialsManager.AutoLoginListener() {
                        @Override
                        public void onAutoLoginSuccess() {
                            if(request instanceof APIRequest) {
                                // Re-executes with the original procedure code and listener id,
                                // but with no tied dialog and the default timeout of -1; the body
                                // is rebuilt from getRequestData, not reused.
                                execute(((APIRequest) request).getApiProcedureCode(), ((APIRequest) request).getBindedListenerId(), null);
                            } else {
                                // Requests that are not an APIRequest carry no procedure code, so
                                // -1 and listener 0 are used.
                                execute(-1, 0, null);
                            }
                        }

                        @Override
                        public void onAutoLoginFailed() {
                            // Setting the flag before recursing makes the retry take the
                            // login-screen branch instead of trying auto-login again; the
                            // recursion also uses up one retry.
                            mPreventAutologin = true;
                            onInvalidSessionId(request, preRequestLogin);
                        }
                    }, null);
                } else {
                    // Only an activity can show the login screen
                    Context context = mApiConnector.getContext();
                    // The login listener registered with ListenersManager receives this executor
                    // and the request so the login result can be linked back to them; without an
                    // EASEActivity the error is posted instead.
                    if(context instanceof EASEActivity) {
                        ListenersManager.getInstance().createLoginListener(ApiRequestExecutor.this, request, preRequestLogin);
                        ((EASEActivity)context).login(false);
                    } else {
                        mApiConnector.getRequestSender().postError(request, ErrorResponse.CREDENTIALS_ERROR, preRequestLogin);
                    }
                }
            } else {
                mApiConnector.getRequestSender().postError(request, ErrorResponse.CREDENTIALS_ERROR, preRequestLogin);
            }
        }
    };

    /**
     * Shorthand that uses REGISTERED_USER permission, no server name and no location requirement.
     */
    public void configure(ApiConnector apiConnector, Resources res, String requestsUrl, String procedureName,
                          boolean requiresUserId, boolean requiresUserPassword, boolean requiresSessionId,
                          boolean requiresDeviceInfo) {
        configure(apiConnector, res, requestsUrl, procedureName, Types.Permission.REGISTERED_USER, null, requiresUserId, requiresUserPassword,
                requiresSessionId, false, requiresDeviceInfo);
    }

    public void configure(ApiConnector apiConnector, Resources res, String requestsUrl, String procedureName, Types.Permission permission, String serverName,
                          boolean requiresUserId, boolean requiresUserPassword, boolean requiresSessionId,
                          boolean requiresCurrentLocation, boolean requiresDeviceInfo) {

        // Created here so execute can post the dialog-tying step back to the main looper from its
        // background thread.
        mMainThreadHandler = new Handler(Looper.getMainLooper());

        mApiConnector = apiConnector;
        mRes = res;
        mRequestsUrl = requestsUrl;
        mRequiresSessionId = requiresSessionId;
        mRequiresUserId = requiresUserId;
        mRequiresUserPassword = requiresUserPassword;
        mRequiresCurrentLocation = requiresCurrentLocation;
        mRequiresDeviceInfo = requiresDeviceInfo;
        mPermission = permission;
        // A null permission falls back to REGISTERED_USER, so credentials are always looked up
        // under some permission.
        if(mPermission == null) {
            mPermission = Types.Permission.REGISTERED_USER;
        }
        mServerName = serverName;
        mProcedureName = procedureName;

        // Field names start from resource defaults; setCredentialsFieldName and setUserIdFieldName
        // only take effect when called after this, since a later configure call resets them.
        mCrednetialsField = res.getString(R.string.DEFAULT_USER_CREDENTIALS_FIELD);
        mUserIdField = res.getString(R.string.DEFAULT_USER_ID_FIELD);
    }

    /**
     * This flag and the failure action are copied into each APIRequest when its background task
     * runs, not when execute is called.
     */
    public void setTemporary(boolean temporary) {
        mTemporary = temporary;
    }

    public void setCredentialsFieldName(String credentialsFieldName) {
        mCrednetialsField = credentialsFieldName;
    }

    public void setUserIdFieldName(String userIdFieldName) {
        mUserIdField = userIdFieldName;
    }

    public void setOnFailureAction(Action onFailureAction) {
        mOnFailureAction = onFailureAction;
    }

    /**
     * Uses -1 as the timeout, the value used for requests with no explicit timeout.
     */
    public void execute(final int apiProcedureCode, final int responseListenerId, final String tiedDialogTag) {
        execute(apiProcedureCode, responseListenerId, tiedDialogTag, -1);
    }

    /**
     * Only the connector is checked before scheduling; reading the request data and everything
     * after it happen on the executor thread, so this method returns before the request is built
     * or sent.
     */
    public void execute(final int apiProcedureCode, final int responseListenerId, final String tiedDialogTag, final long requestTimeout) {
        if (mApiConnector == null) {
            throw new IllegalStateException(ILLEGAL_STATE_EXCEPTION_MSG);
        }
        ExecutorProvider.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Code to get request data
                final ObjectNode requestData = getRequestData();

                // Procedure name is added to every request
                requestData.put(mRes.getString(R.string.DEFAULT_PROCEDURE_FIELD), mProcedureName);

                // The request is created before credentials are added, but it keeps the same
                // ObjectNode, so every later put still lands in its body.
                final APIRequest apiRequest = createApiRequest(requestData, apiProcedureCode, responseListenerId, requestTimeout);

                // If location is required we need to have last location before processing the request
                if (mRequiresCurrentLocation) {
                    // The location is not added to the request data here; it only has to be
                    // non-null for the request to go on.
                    Location lastLocation = GeoLocationProvider.getInstance().getCurrentLocation(mApiConnector.getContext(), tiedDialogTag);
                    if (lastLocation == null) {
                        boolean notifyUser = true;
                        // The error is not reported if the tied dialog has already been dismissed
                        if (tiedDialogTag != null && mApiConnector.getContext() instanceof EASEActivity) {
                            Fragment f = ((EASEActivity) mApiConnector.getContext()).getSupportFragmentManager().findFragmentByTag(tiedDialogTag);
                            if (f instanceof BaseDialog) {
                                notifyUser = !((BaseDialog) f).isDismissed();
                            }
                        }
                        // The request is finished whether or not the user is notified.
                        apiRequest.finish();
                        if(notifyUser)
                            mApiConnector.getRequestSender().postError(apiRequest, ErrorResponse.GEO_LOCATION_ERROR, false);

                        // When the fine-location permission is missing, a SecurityException is
                        // also passed to SCCrashlytics.logException, so the missing permission is
                        // recorded alongside the user-facing error.
                        if(mApiConnector.getContext() instanceof EASEActivity
                                && !PermissionsUtils.isPermisionGranted(mApiConnector.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                            SCCrashlytics.logException(new SecurityException("Brak uprwaniań lokalizacji użytkownika"));
                        }
                        return;
                    }
                }

                // Device info is added only if the request requires it and doesn't carry it yet
                if (mRequiresDeviceInfo && !requestData.has("deviceInfo")) {
                    // The device info object is converted to a JsonNode tree with the shared
                    // mapper before being nested under this field.
                    requestData.put("deviceInfo", JsonMapperProvider.getJsonMapper().convertValue(mApiConnector.generateDeviceInfo(), JsonNode.class));
                }


                // If all required parameters are present we can add necessary parameters
                // to request and then execute it
                if (mRequiresUserId) {
                    // The user id, password and session id checks share one pattern: a missing
                    // value finishes the request and reports it to the invalid-session listener
                    // with preRequestLogin true, while a request already cancelled is dropped
                    // silently.
                    String userId = mApiConnector.getCredentialsManager().getUserId(mPermission);
                    if (userId != null) {
                        requestData.put(mUserIdField, userId);
                    } else {
                        if (!apiRequest.isCancelled() && mInvalidSessionListener != null) {
                            apiRequest.finish();
                            mInvalidSessionListener.onInvalidSessionId(apiRequest, true);
                        }
                        return;
                    }
                }

                if (mRequiresUserPassword) {
                    String password = mApiConnector.getCredentialsManager().getUserPassword(mPermission);
                    if (password != null) {
                        requestData.put(mCrednetialsField, password);
                    } else {
                        if (!apiRequest.isCancelled() && mInvalidSessionListener != null) {
                            apiRequest.finish();
                            mInvalidSessionListener.onInvalidSessionId(apiRequest, true);
                        }
                        return;
                    }
                }

                if (mRequiresSessionId) {
                    String sessionId = mApiConnector.getCredentialsManager().getSessionId(mPermission);
                    // For request with registration processID sessionId is missing because we have none
                    if (sessionId == null
                            && !requestData.toString().contains(mApiConnector.getContext().getString(R.string.EVTEVEX_DEFAULT_REGISTRATION_FORM_SCREEN_ID))) {

                        if (!apiRequest.isCancelled() && mInvalidSessionListener != null) {
                            apiRequest.finish();
                            mInvalidSessionListener.onInvalidSessionId(apiRequest, true);
                        }
                        return;
                    } else if (LoginSessionManager.getInstance().hasSessionId()) {
                        requestData.put(mRes.getString(R.string.DEFAULT_SESSION_ID_FIELD), sessionId);
                    }
                }

                // Attached to the request so RequestSender can report an invalid session through
                // the same listener used above.
                apiRequest.setInvalidSessionListener(mInvalidSessionListener);

                // Photos are read only after the credential checks pass, so no files are read for
                // a request aborted above.
                resolvePhotoHooks(requestData);

                // Analytics detail depends on the procedure: INIT_PAY logs the supplier id,
                // CONFIRM_PAY the payment reference, and GET_DISPLAYABLE the displayable id.
                if(apiProcedureCode == EvteVexApiConnector.INIT_PAY) {
                    LogAnalyticsResolver.getInstance().logRequestExecution(mApiConnector.getContext(), getRequestName(apiProcedureCode),
                            requestData.has("toEvteVexId") ? ("SupplierId: " + requestData.get("toEvteVexId")) : "SupplierId: unknown");
                } else if(apiProcedureCode == EvteVexApiConnector.CONFIRM_PAY) {
                    LogAnalyticsResolver.getInstance().logRequestExecution(mApiConnector.getContext(), getRequestName(apiProcedureCode),
                            requestData.has("paymentReference") ? ("PaymentReference: " + requestData.get("paymentReference").toString()) : "PaymentReference: unknown");
                } else if(apiProcedureCode == ApiConnector.GET_DISPLAYABLE) {
                    String id = requestData.has("id") ? requestData.get("id").toString() : "unkown";
                    // The id comes from the node's toString, so a text id keeps its JSON quotes;
                    // any id containing the aztec_content string is logged as the aztec_screen_id
                    // value instead.
                    if(id.contains(mRes.getString(R.string.aztec_content))) {
                        id = mRes.getString(R.string.aztec_screen_id);
                    }
                    LogAnalyticsResolver.getInstance().logRequestExecution(mApiConnector.getContext(), getRequestName(apiProcedureCode),
                            "DisplayableId: " + id);
                } else {
                    LogAnalyticsResolver.getInstance().logRequestExecution(mApiConnector.getContext(), getRequestName(apiProcedureCode), "");
                }

                // Queuing comes before the main-thread post, so the dialog is tied to a request
                // that is already in the sender.
                mApiConnector.getRequestSender().add(apiRequest);

                // Fragments are looked up on the main looper rather than on the executor thread;
                // if the dialog is gone or is not a BaseDialog, nothing is tied.
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Tie the queued request to its dialog

                        if (tiedDialogTag != null && mApiConnector.getContext() instanceof EASEActivity) {
                            Fragment f = ((EASEActivity) mApiConnector.getContext()).getSupportFragmentManager().findFragmentByTag(
                                    tiedDialogTag);
                            if (f instanceof BaseDialog) {
                                ((BaseDialog) f).tieRequest(apiRequest);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Collects photo data named in the activity's photo hooks into a photoHooks object: each key
     * is a photo source, each value the field name under which its bytes are stored. Keys with the
     * temporary-photo prefix are read from the photo folder under the app's files directory, keys
     * with the content prefix are opened through the ContentResolver, and other keys, empty photos
     * and read failures are skipped. Jackson stores byte arrays as binary nodes, written as base64
     * in JSON.
     */
    private void resolvePhotoHooks(ObjectNode requestData) {
        String contentPrefix = mApiConnector.getContext().getString(R.string.CONTENT_PREFIX);
        String tmpPhotosPrefix = mApiConnector.getContext().getResources().getString(R.string.TMP_PHOTOS_PREFIX);

        // Let's find hooked photos
        ObjectNode hooks = JsonMapperProvider.getJsonMapper().createObjectNode();
        // Without an EASEActivity context no hooks are read, but an empty photoHooks object is
        // still added at the end.
        if (mApiConnector.getContext() instanceof EASEActivity) {
            for (Map.Entry<String, String> entry : ((EASEActivity) mApiConnector.getContext()).getPhotoHooks().entrySet()) {
                if (entry.getKey().startsWith(tmpPhotosPrefix)) {
                    File tmpPhotosFolder = new File(mApiConnector.getContext().getFilesDir(), mApiConnector.getContext().getString(R.string.taking_photos_tmp_folder));
                    File tmpPhoto = new File(tmpPhotosFolder, ImageLoader.getFileNameFromUrl(tmpPhotosPrefix, entry.getKey()));
                    // Missing or zero-length files are skipped, so a hook left without a photo
                    // adds no field.
                    if (tmpPhoto.exists() && (int) tmpPhoto.length() > 0) {
                        try {
                            byte[] data = FileUtils.fullyReadFileToBytes(tmpPhoto);
                            hooks.put(entry.getValue(), data);
                        } catch (IOException e) {
                            // Unreadable photos are skipped
                        }
                    }
                } else if (entry.getKey().startsWith(contentPrefix)) {
                    ParcelFileDescriptor parcelFileDescriptor = null;
                    try {
                        // Opened read-only; the descriptor is closed in finally whether or not
                        // reading succeeds.
                        parcelFileDescriptor = mApiConnector.getContext().getContentResolver().openFileDescriptor(Uri.parse(entry.getKey()), "r");
                        if (parcelFileDescriptor != null) {
                            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                            FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
                            byte[] data = FileUtils.streamToByteArray(fileInputStream);
                            // Empty content is skipped, matching the zero-length check for
                            // temporary files.
                            if (data.length > 0) {
                                hooks.put(entry.getValue(), data);
                            }
                        }
                    } catch (FileNotFoundException e) {
                        // Unreadable photos are skipped
                    } catch (IOException e) {
                        // Unreadable photos are skipped
                    } finally {
                        if (parcelFileDescriptor != null) {
                            try {
                                parcelFileDescriptor.close();
                            } catch (IOException e) {
                                // Nothing to do if closing fails
                            }
                        }
                    }
                }
            }
        }
        // Always written, replacing any photoHooks value that getRequestData put there.
        requestData.put("photoHooks", hooks);
    }

    /**
     * Copies this executor's current configuration into a new request; setter calls made after
     * this point do not affect it.
     */
    private APIRequest createApiRequest(ObjectNode json, int apiProcedureCode, int responseListenerId, long requestTimeout) {
        APIRequest apiRequest = new APIRequest(json, mRequestsUrl);
        apiRequest.setApiProcedureCode(apiProcedureCode);
        apiRequest.setApiConnector(mApiConnector);
        apiRequest.setBindedListenerId(responseListenerId);
        apiRequest.setPermission(mPermission);
        apiRequest.setServerName(mServerName);
        apiRequest.setTemporary(mTemporary);
        apiRequest.setOnFailureAction(mOnFailureAction);
        apiRequest.setTimeout(requestTimeout);
        return apiRequest;
    }

    /**
     * Called on the executor thread for each execute call; the node is written to in place, so
     * returning a shared node would carry fields from one request into the next.
     */
    public abstract ObjectNode getRequestData();

    /**
     * Replaces only the connector; a non-null connector is enough to pass the check in execute.
     */
    public void setApiConnector(ApiConnector mApiConnector) {
        this.mApiConnector = mApiConnector;
    }

    /**
     * Maps a procedure code to the label used in analytics logging; any code without a case gives
     * REQUEST followed by the number.
     */
    public static String getRequestName(int procedureCode) {
        switch (procedureCode) {
            case EvteVexApiConnector.ACTIVATION_PHRASE_REQUEST:
                return "ACTIVATION_PHRASE_REQUEST";
            case EvteVexApiConnector.GET_ENCRYPTION_KEY:
                return "GET_ENCRYPTION_KEY";
            case EvteVexApiConnector.SELF_REGISTER:
                return "SELF_REGISTER";
            case EvteVexApiConnector.LOGIN:
                return "LOGIN";
            case EvteVexApiConnector.CHANGE_PIN:
                return "CHANGE_PIN";
            case EvteVexApiConnector.CHANGE_PASSWORD:
                return "CHANGE_PASSWORD";
            case EvteVexApiConnector.GET_ACCOUNT_INFO:
                return "GET_ACCOUNT_INFO";
            case EvteVexApiConnector.INIT_PAY:
                return "INIT_PAY";
            case EvteVexApiConnector.CONFIRM_PAY:
                return "CONFIRM_PAY";
            case EvteVexApiConnector.LOGOUT:
                return "LOGOUT";
            case EvteVexApiConnector.GET_USER_PROFILES:
                return "GET_USER_PROFILES";
            case EvteVexApiConnector.ADD_ADDRESS_PROFILE:
                return "ADD_ADDRESS_PROFILE";
            case EvteVexApiConnector.UPDATE_ADDRESS_PROFILE:
                return "UPDATE_ADDRESS_PROFILE";
            case EvteVexApiConnector.DELETE_ADDRESS_PROFILE:
                return "DELETE_ADDRESS_PROFILE";
            case EvteVexApiConnector.GET_MOVIE_THEATER_SEATS:
                return "GET_MOVIE_THEATER_SEATS";
            case EvteVexApiConnector.BOOK_MOVIE_THEATER_SEAT:
                return "BOOK_MOVIE_THEATER_SEAT";
            case EvteVexApiConnector.FORGOT_PASSWORD:
                return "FORGOT_PASSWORD";
            case EvteVexApiConnector.GET_OFFLINE_ITEMS:
                return "GET_OFFLINE_ITEMS";
            case EvteVexApiConnector.GET_PAYMENT_STATUS:
                return "GET_PAYMENT_STATUS";
            case ApiConnector.GET_LAYOUT_SET:
                return "GET_LAYOUT_SET";
            case ApiConnector.GET_DISPLAYABLE:
                return "GET_DISPLAYABLE";
            case ApiConnector.GENERIC_ACTION:
                return "GENERIC_ACTION";
            case ApiConnector.GET_LIST_DATA:
                return "GET_LIST_DATA";
            case ApiConnector.GET_PAGING_DATA:
                return "GET_PAGING_DATA";
            case ApiConnector.SET_ANDROID_PAY_AVAILABILITY:
                return "SET_ANDROID_PAY_AVAILABILITY";
            default:
                return "REQUEST " + procedureCode;
        }
    }
}
