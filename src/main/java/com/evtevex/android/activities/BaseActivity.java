/*
 * Serves as the shared base for the app's screens, adding login, action-permission and payment
 * handling on top of EASEActivity. On creation it reads a permission name from the launching
 * intent and starts auto login, registration or manual login, whose results come back through
 * onActivityResult. Actions pass through executeAction, which requests the runtime permissions
 * they need before handing them to EvteVexActionExecutor. API replies arrive in onSuccess and
 * onError. A confirm-pay communication failure starts a payment status polling cycle whose state
 * lives in three fields; it is saved with the instance state, posted to a main-looper handler in
 * onResume, cancelled in onPause and cleared by handleError. A static status text, filled from any
 * parsed response, is shared by every instance.
 */
package com.evtevex.android.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.fabric.Image;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.internal.MoneyAmount;
import com.garlaro.android.ease.data.layout.LayoutResolver;
import com.garlaro.android.ease.net.APIRequest;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.RequestSender;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.net.apiclient.CredentialsManager;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.garlaro.android.ease.utils.ActionPermissionChecker;
import com.garlaro.android.ease.utils.LayoutUtils;
import com.garlaro.android.ease.utils.PermissionsUtils;
import com.garlaro.android.ease.utils.ServerTimeController;
import com.garlaro.android.ease.widget.TitleView;
import com.garlaro.android.ease.widget.dialog.BaseDialog;
import com.garlaro.android.ease.widget.dialog.ConfirmationDialogAlpha;
import com.garlaro.android.ease.widget.dialog.ErrorDialogAlpha;
import com.evtevex.android.R;
import com.evtevex.android.apiclient.LoginSessionManager;
import com.evtevex.android.apiclient.EvteVexApiConnector;
import com.evtevex.android.apiclient.EvteVexCredentialsManager;
import com.evtevex.android.apiclient.EvteVexErrorResponse;
import com.evtevex.android.data.EvteVexActionExecutor;
import com.evtevex.android.data.compatibility.CompatibilityScreenBuilder;
import com.evtevex.android.data.compatibility.ConfirmPayResponse;
import com.evtevex.android.data.compatibility.InitPayResponse;
import com.evtevex.android.data.internal.EvteVexMoneyAmount;
import com.evtevex.android.data.internal.profile.ProfilesManager;
import com.evtevex.android.data.layout.ShadowEvteVexLayoutResolver;
import com.evtevex.android.offline.OfflineItemsController;
import com.evtevex.android.utils.permissions.PermissionsRequester;
import com.evtevex.android.widget.dialog.CaptchaDialogAlpha;
import com.evtevex.android.widget.dialog.CaptchaDialogBase;
import com.evtevex.android.widget.dialog.CaptchaDialogBeta;
import com.evtevex.android.widget.dialog.LongRunningOperationDialogAlpha;
import com.evtevex.android.widget.dialog.LongRunningOperationDialogBeta;
import com.evtevex.android.widget.dialog.RateAppDialogAlpha;
import com.evtevex.android.widget.dialog.TheaterErrorDialogAlpha;
import com.evtevex.android.widget.dialog.TheaterErrorDialogBeta;
import com.evtevex.android.widget.view.ProfileFieldWidget;
import com.evtevex.zxing.ZxingResolver;
import com.evtevex.zxing.ZxingResultHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class BaseActivity extends EASEActivity {

    /**
     * Holds the name of a Types.Permission constant. onCreate turns it into the constant with
     * valueOf, and an absent or unknown name means the screen skips all login checks.
     */
    public static final String EXTRA_ACTIVITY_PERMISSION = "com.evtevex.android.activities.EXTRA_ACTIVITY_PERMISSION";

    /**
     * Request code under which a profile selection screen returns to a ProfileFieldWidget.
     * onActivityResult acts on it only with RESULT_OK and non-null data.
     */
    public static final int PROFILE_FIELD_WIDGET_REQUEST_CODE = 201;

    /**
     * Shared by startManualLogin and finishRegistration, so either screen's result is handled
     * alike: RESULT_OK restarts this activity and RESULT_CANCELED finishes it.
     */
    private static final int MANUAL_LOGIN_REQUEST_CODE = 202;

    /**
     * Static, so one value is shared by every instance and outlives activity recreation.
     * readStatusText overwrites it from responses and finishLogout clears it with
     * setStatusText(null).
     */
    private static String sLastStatusText;

    /**
     * Carries the ProfilesManager across configuration changes through the retained-instance map,
     * where onRetainInstance stores it under the BaseActivity.class key.
     */
    private static class NonConfigurationHolder {
        public ProfilesManager profilesManager;
    }

    private NonConfigurationHolder mNonConfigurationHolder;

    /**
     * These values are compared, ignoring case, against the "result" field of a GET_PAYMENT_STATUS
     * reply. "ok" ends polling with success or failure, "processing" polls again, and "failed"
     * reports a confirm-pay failure.
     */
    private static final String PAYMENT_VERIFICATION_STATUS_PROCESSING = "processing";
    private static final String PAYMENT_VERIFICATION_STATUS_OK = "ok";
    private static final String PAYMENT_VERIFICATION_STATUS_FAILED = "failed";

    /**
     * Each setup adds the interval to the next delay, and schedulePaymentVerification gives up
     * once the delay passes the limit. Traced from a fresh state: polls go out at once, then 15 s
     * and then 30 s after the previous "processing" reply. The next setup raises the delay to
     * 60000, which exceeds 45000 and ends the cycle with CONFIRM_PAY_COMMUNICATION_ERROR.
     */
    private static final long PAYMENT_VERIFICATION_DELAY_INTERVAL = 15000;
    private static final long PAYMENT_VERIFICATION_DELAY_LIMIT = 45000;

    /**
     * Bound to the main looper so the posted status request runs on the UI thread. onPause removes
     * every callback and message from it.
     */
    private Handler mPaymentVerificationHandler;

    /**
     * A non-empty reference marks a pending verification cycle. handleError sets it back to null.
     */
    private String mPaymentVerificationReference;
    /**
     * Absolute time, in the SystemClock.uptimeMillis base used by Handler.postAtTime, at which the
     * next status request runs. A value of 0 means nothing is scheduled.
     */
    private long mPaymentVerificationUptime;
    /**
     * Offset for the next scheduled poll. Because every setup adds
     * PAYMENT_VERIFICATION_DELAY_INTERVAL to it, it also counts how many polls have been set up.
     */
    private long mPaymentVerificationDelay;

    /**
     * The handler is built before anything can schedule a payment poll. The ProfilesManager is
     * either taken from the retained holder or created, and is then pointed at this instance. The
     * permission extra decides whether any login work starts; without it, the screen opens with no
     * login check.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize server time controller
        ServerTimeController.getInstance(getApplicationContext());

        // Must exist before onResume, because schedulePaymentVerification posts to it and onPause
        // clears it.
        mPaymentVerificationHandler = new Handler(Looper.getMainLooper());

        // Null on a first creation. After a configuration change it is the holder that
        // onRetainInstance stored under the same key.
        mNonConfigurationHolder = (NonConfigurationHolder) getRetainedInstance(BaseActivity.class);

        if (mNonConfigurationHolder == null) {
            mNonConfigurationHolder = new NonConfigurationHolder();
            mNonConfigurationHolder.profilesManager = ProfilesManager.getInstance(this);
        }
        // Runs for both new and retained holders, so the manager always refers to the live
        // activity. onDestroy sets it back to null.
        mNonConfigurationHolder.profilesManager.updateContext(this);

        // Every response parsed by this sender passes through readStatusText. The shared status
        // text therefore follows the most recent response that carries a "statusText" field.
        getRequestSender().setResponseParser(new RequestSender.ResponseParser() {
            @Override
            public void onParseResponse(JsonNode responseBody) {
                readStatusText(responseBody);
            }
        });

        // Assign permission for a screen
        Types.Permission permission;
        // valueOf throws IllegalArgumentException for a name that matches no constant. The null
        // check avoids the NullPointerException that Enum.valueOf raises for a null name. Both
        // cases leave permission null.
        try {
            final String permissionName = getIntent().getStringExtra(EXTRA_ACTIVITY_PERMISSION);
            permission = permissionName != null ? Types.Permission.valueOf(permissionName) : null;
        } catch (IllegalArgumentException e) {
            permission = null;
        }

        // The branches are tried in order. If the user is not logged in as REGISTERED_USER but can
        // auto login as one, auto login starts for the requested permission. Otherwise, if the
        // user lacks the requested permission but can auto login for it, the same call is made.
        // Otherwise, if the user holds neither, manual login starts. A user logged in either way,
        // for whom the matching auto login does not apply, gets no login step.
        if (permission != null) {
            // Perform auto login
            if (!getCredentialsManager().isLogged(Types.Permission.REGISTERED_USER)
                    && getCredentialsManager().canAutoLogin(Types.Permission.REGISTERED_USER)) {
                // The loader shown here is hidden by mAutoLoginListener in both outcomes.
                getCredentialsManager().autoLogin(getApiConnector(), permission, mAutoLoginListener,
                        showLoader(getString(R.string.loader_text_signing_in)));
            } else if (!getCredentialsManager().isLogged(permission)
                    && getCredentialsManager().canAutoLogin(permission)) {
                getCredentialsManager().autoLogin(getApiConnector(), permission, mAutoLoginListener,
                        showLoader(getString(R.string.loader_text_signing_in)));
            } else if (!getCredentialsManager().isLogged(Types.Permission.REGISTERED_USER)
                    && !getCredentialsManager().isLogged(permission)) {
                // User is not logged. Start manual login
                startManualLogin();
            }
        }
    }

    /**
     * The verification fields are kept, so the next onResume posts the same status request again
     * at its stored uptime.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Cancel scheduled payment status requests; they are scheduled again in onResume
        mPaymentVerificationHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The three verification fields survive recreation. onResume, which runs after
        // onRestoreInstanceState, can then resume polling where it stopped.
        outState.putLong("mPaymentVerificationDelay", mPaymentVerificationDelay);
        outState.putLong("mPaymentVerificationUptime", mPaymentVerificationUptime);
        outState.putString("mPaymentVerificationReference", mPaymentVerificationReference);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Missing keys read as 0 and null, which are the same values as no pending verification.
        mPaymentVerificationDelay = savedInstanceState.getLong("mPaymentVerificationDelay");
        mPaymentVerificationUptime = savedInstanceState.getLong("mPaymentVerificationUptime");
        mPaymentVerificationReference = savedInstanceState.getString("mPaymentVerificationReference");
    }

    /**
     * The holder may live on in a new instance, so the manager's reference to this activity is
     * dropped here. The next onCreate sets it again.
     */
    @Override
    protected void onDestroy() {
        // Prevent memory leaks
        if (mNonConfigurationHolder != null && mNonConfigurationHolder.profilesManager != null) {
            mNonConfigurationHolder.profilesManager.updateContext(null);
        }
        super.onDestroy();
    }

    /**
     * Success hides the loader and resumes a registration the user left unfinished. Failure falls
     * back to manual login, whose result returns under MANUAL_LOGIN_REQUEST_CODE.
     */
    private CredentialsManager.AutoLoginListener mAutoLoginListener = new CredentialsManager.AutoLoginListener() {

        @Override
        public void onAutoLoginSuccess() {
            hideLoader();
            if (checkUserHasNotFinishedRegistration()) {
                finishRegistration();
            }
        }

        @Override
        public void onAutoLoginFailed() {
            hideLoader();
            startManualLogin();
        }
    };

    /**
     * Launched for a result so that onActivityResult can restart or finish this screen once login
     * ends.
     */
    private void startManualLogin() {
        final Intent manualLoginIntent = new Intent(this, LoginRegisterChoiceActivity.class);
        startActivityForResult(manualLoginIntent, MANUAL_LOGIN_REQUEST_CODE);
    }

    /**
     * This applies to screens other than ScreenActivity, when titles are configured for the action
     * bar and the screen is not forcing its title in place. The in-layout TitleView is hidden and
     * its text moves to one target: the custom action bar view, the toolbar_title TextView when
     * the toolbar serves as the action bar, or the action bar's own title.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Hide title if present
        if (!(this instanceof ScreenActivity)
                && getResources().getBoolean(R.bool.SHOW_TITLE_IN_ACTION_BAR) && !isForcingTitleInScreen()) {
            TitleView titleView = (TitleView) findViewById(R.id.title_view);
            if (titleView != null) {
                titleView.setVisibility(View.GONE);
                if (getResources().getBoolean(R.bool.SHOW_TITLE_IN_CUSTOM_VIEW)) {
                    setActionBarCustomViewTitle(titleView.getText().toString());
                } else if (getSupportActionBar() != null) {
                    if (findViewById(R.id.toolbar_title) != null
                            && getResources().getBoolean(R.bool.USE_TOOLBAR_AS_ACTION_BAR)) {
                        ((TextView) findViewById(R.id.toolbar_title)).setText(titleView.getText().toString());
                    } else {
                        getSupportActionBar().setDisplayShowTitleEnabled(true);
                        getSupportActionBar().setTitle(titleView.getText().toString());
                    }
                }
            }
        }

        // Re-posts a poll that onPause cancelled. With no pending reference, or an uptime of 0,
        // and the delay within the limit, it does nothing.
        schedulePaymentVerification();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every result before any request code is matched, so returning from any started
        // screen re-checks the application's necessary permissions.
        PermissionsUtils.checkForApplicationNecessaryPermission(this);

        // Returning from the contacts permission request also re-checks the optional contacts
        // permission.
        if (requestCode == PermissionsUtils.PermissionCodeRequests.CONTACTS_REQUEST_CODE) {
            PermissionsUtils.checkForFunctionOptionalPermission(this, Manifest.permission.READ_CONTACTS, true);
        }

        ZxingResultHandler resultHandler = ZxingResolver.getResultHandler();

        // The QR result handler is asked first and claims its own results. Only unclaimed results
        // reach the branches below, and only results matching none of them reach EASEActivity.
        if (resultHandler.handleResult(requestCode, resultCode, data)) {
            // Prevent refresh after scanning QR code
            blockNextRefresh();
            resultHandler.execute(this);
        } else if (requestCode == PROFILE_FIELD_WIDGET_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // Update ProfileFieldWidget
            String action = data.getAction();
            // -1 marks a result without a widget id, in which case no widget is updated.
            int widgetId = data.getIntExtra("com.evtevex.android.extra.PROFILE_FIELD_WIDGET_ID", -1);

            // Adding or editing a profile selects the returned profile name on the widget. Any
            // other action clears the widget's active profile.
            if ("com.evtevex.android.action.ADD_PROFILE".equals(action)
                    || "com.evtevex.android.action.EDIT_PROFILE".equals(action)) {
                if (widgetId != -1) {
                    ProfileFieldWidget widget = (ProfileFieldWidget) findViewById(widgetId);
                    widget.setActiveProfile(data.getStringExtra("com.evtevex.android.extra.PROFILE_NAME"));
                }
            } else {
                if (widgetId != -1) {
                    ProfileFieldWidget widget = (ProfileFieldWidget) findViewById(widgetId);
                    widget.setActiveProfile(null);
                }
            }
        } else if (requestCode == MANUAL_LOGIN_REQUEST_CODE) {
            // Finishing and relaunching the same intent runs onCreate again, so the login checks
            // and screen loading see the new credentials. Result codes other than OK and CANCELED
            // leave the screen as it is.
            if (resultCode == RESULT_OK) {
                // Refresh activity to display new data
                finish();
                startActivity(getIntent());
            } else if (resultCode == RESULT_CANCELED) {
                // Cancel activity
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void showLongRunningOperationsDialog(String tag) {
        BaseDialog dialog;

        // The BETA UI generation uses the instance from getInstance, while other generations build
        // a new Alpha dialog.
        if (LayoutUtils.getDefaultUIGeneration(this) == Types.UIGeneration.BETA) {
            dialog = LongRunningOperationDialogBeta.getInstance();
        } else {
            dialog = new LongRunningOperationDialogAlpha();
        }

        // commitAllowingStateLoss lets the dialog be added even after the activity state has been
        // saved, where commit would throw IllegalStateException.
        getSupportFragmentManager().beginTransaction().add(dialog, tag).commitAllowingStateLoss();
    }

    /**
     * Returns an intent for OfflineItemsStashActivity in two cases: the error is a communication,
     * timeout, credentials, server, system or confirm-pay communication error; or it is a system
     * error whose additional message equals the service-unavailable string. Either way,
     * ENABLE_EMERGENCY_TICKETS_CONTROL_BUTTON must be on; otherwise the result is null.
     * getErrorExtraButtonTextResId repeats these conditions, so both must change together for the
     * button text and its target to agree.
     */
    @Override
    protected Intent getErrorExtraButtonIntent(ErrorResponse errorResponse) {
        // Display emergency ticket button
        if (errorResponse == ErrorResponse.COMMUNICATION_ERROR
                || errorResponse == ErrorResponse.COMMUNICATION_TIMEOUT_ERROR
                || errorResponse == ErrorResponse.CREDENTIALS_ERROR
                || errorResponse == ErrorResponse.SERVER_ERROR
                || errorResponse == ErrorResponse.SYSTEM_ERRROR
                || errorResponse == ErrorResponse.CONFIRM_PAY_COMMUNICATION_ERROR) {
            if (getResources().getBoolean(R.bool.ENABLE_EMERGENCY_TICKETS_CONTROL_BUTTON)) {
                return new Intent(getApplicationContext(), OfflineItemsStashActivity.class);
            }
        } else if (errorResponse instanceof EvteVexErrorResponse) {
            // The service-unavailable case is recognised only by an exact text match between the
            // additional message and the string resource.
            EvteVexErrorResponse evteVexErrorResponse = (EvteVexErrorResponse) errorResponse;
            // Service unavailable
            if (evteVexErrorResponse.getErrorMessage() == EvteVexErrorResponse.ErrorMessage.SYSTEM_ERROR_MSG
                    && TextUtils.equals(evteVexErrorResponse.getAdditionalMessage(),
                    getString(R.string.SERVICE_UNAVAILABLE_ERROR_ADDITIONAL_MESSAGE))) {
                if (getResources().getBoolean(R.bool.ENABLE_EMERGENCY_TICKETS_CONTROL_BUTTON)) {
                    return new Intent(getApplicationContext(), OfflineItemsStashActivity.class);
                }
            }
        }
        return null;
    }

    /**
     * Text for the button that getErrorExtraButtonIntent builds under the same conditions. A
     * return of 0 means no extra button text.
     */
    @Override
    protected int getErrorExtraButtonTextResId(ErrorResponse errorResponse) {
        // Display emergency ticket button
        if (errorResponse == ErrorResponse.COMMUNICATION_ERROR
                || errorResponse == ErrorResponse.COMMUNICATION_TIMEOUT_ERROR
                || errorResponse == ErrorResponse.CREDENTIALS_ERROR
                || errorResponse == ErrorResponse.SERVER_ERROR
                || errorResponse == ErrorResponse.SYSTEM_ERRROR
                || errorResponse == ErrorResponse.CONFIRM_PAY_COMMUNICATION_ERROR) {
            if (getResources().getBoolean(R.bool.ENABLE_EMERGENCY_TICKETS_CONTROL_BUTTON)) {
                return R.string.offline_items_button;
            }
        } else if (errorResponse instanceof EvteVexErrorResponse) {
            EvteVexErrorResponse evteVexErrorResponse = (EvteVexErrorResponse) errorResponse;
            // Service unavailable
            if (evteVexErrorResponse.getErrorMessage() == EvteVexErrorResponse.ErrorMessage.SYSTEM_ERROR_MSG
                    && TextUtils.equals(evteVexErrorResponse.getAdditionalMessage(),
                    getString(R.string.SERVICE_UNAVAILABLE_ERROR_ADDITIONAL_MESSAGE))) {
                if (getResources().getBoolean(R.bool.ENABLE_EMERGENCY_TICKETS_CONTROL_BUTTON)) {
                    return R.string.offline_items_button;
                }
            }
        }
        return 0;
    }

    /**
     * Stores the holder under this class key so the next onCreate can read it back with
     * getRetainedInstance.
     */
    @Override
    protected void onRetainInstance(Map<Class<? extends EASEActivity>, Object> retainInstanceMap) {
        super.onRetainInstance(retainInstanceMap);
        retainInstanceMap.put(BaseActivity.class, mNonConfigurationHolder);
    }

    public EvteVexCredentialsManager getEvteVexCredentialsManager() {
        // This cast assumes createCredentialsManagerInstance has not been overridden to return
        // another type. The same applies to the cast in getEvteVexApiConnector.
        return (EvteVexCredentialsManager) getCredentialsManager();
    }

    public EvteVexApiConnector getEvteVexApiConnector() {
        return (EvteVexApiConnector) getApiConnector();
    }

    /**
     * Delegates the key request to the app's connector, passing the caller's service name, tag and
     * code unchanged.
     */
    @Override
    public void loadEncryptionKey(String serviceName, String requestTag, int requestCode) {
        getEvteVexApiConnector().getEncryptionKey(serviceName, requestTag, requestCode);
    }

    /**
     * Both overloads return EvteVexMoneyAmount, so framework code that converts amounts receives
     * the app's amount type.
     */
    @Override
    public MoneyAmount convertMoneyAmount(String amount, String currency) {
        return new EvteVexMoneyAmount(amount, currency);
    }

    @Override
    public MoneyAmount convertMoneyAmount(long amount) {
        return new EvteVexMoneyAmount(amount);
    }

    /**
     * Shows an error dialog for movie theater load failures.
     */
    public void handleMovieTheaterLoadError(ErrorResponse error, int theaterWidgetId) {
        // The loader is hidden first, because this error ends the load that showed it.
        hideLoader();

        String title = getString(R.string.error_default_title);
        String msg = getString(R.string.error_default_msg);

        // The title and message keep the default strings when the error is null or cannot generate
        // a description.
        if (error != null && error.canGenerateDescription()) {
            title = error.generateErrorTitle(this);
            msg = error.generateErrorMessage(this);
        }

        final BaseDialog dialog;
        if (LayoutUtils.getDefaultUIGeneration(this) == Types.UIGeneration.BETA) {
            dialog = TheaterErrorDialogBeta.getInstance(title, msg, theaterWidgetId);
        } else {
            dialog = new TheaterErrorDialogAlpha(title, msg, theaterWidgetId);
        }
        // An existing dialog with the same tag is removed in the same transaction that shows the
        // new one, so the new dialog replaces it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("theaterErrorDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        dialog.show(ft, "theaterErrorDialog");
    }

    /**
     * Precondition: the error carries at least one parameter, and the first one is the captcha
     * image as base64 data. An empty array throws ArrayIndexOutOfBoundsException here.
     */
    protected void handleCaptcha(EvteVexErrorResponse error, CaptchaDialogAlpha.CaptchaTextListener captchaTextListener) {
        Image captcha = new Image();
        captcha.setBase64Data(error.getErrorParameters()[0]);
        showCaptchaDialog(captcha, captchaTextListener);
        hideLoader();
    }

    /**
     * Redirect logout action to the api connector
     */
    @Override
    public void logout() {
        // The reply comes to this activity, bound under NEXT_STAGE_REQUEST_CODE; onSuccess and
        // onError receive it with the procedure code LOGOUT.
        getEvteVexApiConnector().logout(showLoader(getResources().getString(R.string.loader_text_signing_out)),
                NEXT_STAGE_REQUEST_CODE);
    }

    /**
     * Perform operations after {@link #logout()} method
     */
    @Override
    public void finishLogout() {
        // clear all login session data
        LoginSessionManager.getInstance().clearSessionData();
        // clear all profiles
        ProfilesManager.clearInstance();
        // the status text was the logged-out user's
        setStatusText(null);

        // Call EASEActivity logout to finish logout operations
        super.finishLogout();

        // Remove all offline items
        OfflineItemsController.getInstance(this).removeAllItems();
    }

    /**
     * Continue an unfinished registration, or start manual login if no registration screen is configured
     */
    @Override
    public void finishRegistration() {
        // The emptiness check reads EVTEVEX_DEFAULT_REGISTRATION_SCREEN_ID, while the screen
        // opened below is EVTEVEX_DEFAULT_REGISTRATION_FORM_SCREEN_ID. An empty first resource
        // falls back to manual login.
        if (TextUtils.isEmpty(getString(R.string.EVTEVEX_DEFAULT_REGISTRATION_SCREEN_ID))) {
            startManualLogin();
        } else {
            final Intent displayableActivityIntent = new Intent(getResources().getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION));

            displayableActivityIntent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_ID",
                    getString(R.string.EVTEVEX_DEFAULT_REGISTRATION_FORM_SCREEN_ID));
            displayableActivityIntent.putExtra("com.garlaro.android.ease.activities.EASEActivity.EXTRA_CLOSE_PARENT", true); // Close parent activity before displaying registration screen

            // With this code, the registration result restarts or finishes this activity exactly
            // as a manual login result does.
            startActivityForResult(displayableActivityIntent, MANUAL_LOGIN_REQUEST_CODE); // Same request code as in manual login
        }

    }

    /**
     * Calendar deny marks are first cleared for permissions that are now granted; the action is
     * then routed by how many permissions it needs. With none, it runs at once. With one, a
     * location, user id or calendar request comes first; calendar is requested only while neither
     * calendar permission is marked permanently denied. With two or three, known combinations are
     * requested together, dropping calendar when it is marked. Any other set runs without a
     * request. Each execute* helper runs EvteVexActionExecutor only from the requester's Runnable.
     */
    @Override
    public void executeAction(Action action) {
        // Calendar permissions: if a permission is granted but still marked as permanently denied,
        // remove the permanent deny state
        if (PermissionsUtils.isPermisionGranted(this, Manifest.permission.READ_CALENDAR)) {
            // A grant made outside the app would otherwise stay blocked by the stored mark,
            // because the routing below skips calendar requests while either mark is set.
            if (PermissionsUtils.checkIfPermissionIsPermanentlyDenied(this, Manifest.permission.READ_CALENDAR)) {
                PermissionsUtils.removePermanentlyDeniedPermission(this, Manifest.permission.READ_CALENDAR);
            }
        }

        if (PermissionsUtils.isPermisionGranted(this, Manifest.permission.WRITE_CALENDAR)) {
            if (PermissionsUtils.checkIfPermissionIsPermanentlyDenied(this, Manifest.permission.WRITE_CALENDAR)) {
                PermissionsUtils.removePermanentlyDeniedPermission(this, Manifest.permission.WRITE_CALENDAR);
            }
        }

        List<ActionPermissionChecker.ActionPermission> permissionsNeeded = ActionPermissionChecker.getActionPermissions(action);

        // no permissions needed - perform the action
        if (permissionsNeeded == null || permissionsNeeded.size() == 0) {
            new EvteVexActionExecutor(action, getContextProvider()).execute();
        } else {
            // Example: a list holding only CALENDAR_PERMISSION while READ_CALENDAR is marked
            // permanently denied fails the calendar branch, so the action runs without asking.
            if (permissionsNeeded.size() == 1) {
                // should handle permissions one by one
                if (permissionsNeeded.contains(ActionPermissionChecker.ActionPermission.LOCATION_PERMISSION)) {
                    executeGeoLocalizationAction(action);
                } else if (permissionsNeeded.contains(ActionPermissionChecker.ActionPermission.ID_PERMISSION)) {
                    executeUserIdAction(action);
                } else if (permissionsNeeded.contains(ActionPermissionChecker.ActionPermission.CALENDAR_PERMISSION) &&
                        !PermissionsUtils.checkIfPermissionIsPermanentlyDenied(this, Manifest.permission.READ_CALENDAR) &&
                        !PermissionsUtils.checkIfPermissionIsPermanentlyDenied(this, Manifest.permission.WRITE_CALENDAR)) {
                    executeCalendarAction(action);
                } else {
                    new EvteVexActionExecutor(action, getContextProvider()).execute();
                }
            } else if (permissionsNeeded.size() == 2) {
                if (permissionsNeeded.contains(ActionPermissionChecker.ActionPermission.LOCATION_PERMISSION)
                        && permissionsNeeded.contains(ActionPermissionChecker.ActionPermission.ID_PERMISSION)) {
                    // location and user id permissions - ask for both
                    executeGeoLocalizationAndUserIdAction(action);
                } else if (permissionsNeeded.contains(ActionPermissionChecker.ActionPermission.ID_PERMISSION)
                        && permissionsNeeded.contains(ActionPermissionChecker.ActionPermission.CALENDAR_PERMISSION)) {
                    // user id and calendar permissions - ask for both unless calendar is permanently denied
                    if (permissionsNeeded.contains(ActionPermissionChecker.ActionPermission.CALENDAR_PERMISSION) &&
                            !PermissionsUtils.checkIfPermissionIsPermanentlyDenied(this, Manifest.permission.READ_CALENDAR) &&
                            !PermissionsUtils.checkIfPermissionIsPermanentlyDenied(this, Manifest.permission.WRITE_CALENDAR)) {
                        executeUserIdAndCalendarAction(action);
                    } else {
                        executeUserIdAction(action);
                    }
                } else if (permissionsNeeded.contains(ActionPermissionChecker.ActionPermission.LOCATION_PERMISSION)) {
                    if (permissionsNeeded.contains(ActionPermissionChecker.ActionPermission.CALENDAR_PERMISSION) &&
                            !PermissionsUtils.checkIfPermissionIsPermanentlyDenied(this, Manifest.permission.READ_CALENDAR) &&
                            !PermissionsUtils.checkIfPermissionIsPermanentlyDenied(this, Manifest.permission.WRITE_CALENDAR)) {
                        executeGeoLocalizationAndCalendarAction(action);
                    } else {
                        executeGeoLocalizationAction(action);
                    }
                } else {
                    // no known permission combination - try to execute action
                    new EvteVexActionExecutor(action, getContextProvider()).execute();
                }
            } else if (permissionsNeeded.size() == 3) {
                // Only the LOCATION plus ID triple is requested. Any other three-permission set
                // runs directly.
                if (permissionsNeeded.contains(ActionPermissionChecker.ActionPermission.LOCATION_PERMISSION)
                        && permissionsNeeded.contains(ActionPermissionChecker.ActionPermission.ID_PERMISSION)) {
                    // if calendar permission is also required and it is not permanently denied - ask for all
                    if (permissionsNeeded.contains(ActionPermissionChecker.ActionPermission.CALENDAR_PERMISSION) &&
                            !PermissionsUtils.checkIfPermissionIsPermanentlyDenied(this, Manifest.permission.READ_CALENDAR) &&
                            !PermissionsUtils.checkIfPermissionIsPermanentlyDenied(this, Manifest.permission.WRITE_CALENDAR)) {
                        executeGeoLocalizationCalendarAndUserIdAction(action);
                    } else {
                        executeGeoLocalizationAndUserIdAction(action);
                    }
                } else {
                    new EvteVexActionExecutor(action, getContextProvider()).execute();
                }
            } else {
                // With four or more needed permissions nothing is requested here, and the action
                // runs directly.
                new EvteVexActionExecutor(action, getContextProvider()).execute();
            }
        }
    }

    /**
     * method for executing an action which needs only user id permission. If user id permission is granted method will execute an action
     */
    public void executeUserIdAction(final Action action) {
        // Asks for READ_PHONE_STATE. The action runs only inside the Runnable handed to the
        // requester.
        PermissionsRequester.askPermission(BaseActivity.this, Manifest.permission.READ_PHONE_STATE, BaseActivity.this, new Runnable() {
            @Override
            public void run() {
                new EvteVexActionExecutor(action, getContextProvider()).execute();
            }
        });
    }

    /**
     * method for executing an action which needs only location permission. If location permission is granted method will execute an action
     */
    public void executeGeoLocalizationAction(final Action action) {
        // Requests ACCESS_FINE_LOCATION, which onPermissionsDenied never includes in its settings
        // message.
        PermissionsRequester.askPermission(BaseActivity.this, Manifest.permission.ACCESS_FINE_LOCATION, BaseActivity.this, new Runnable() {
            @Override
            public void run() {
                new EvteVexActionExecutor(action, getContextProvider()).execute();
            }
        });
    }

    /**
     * method for executing an action which needs only calendar permission. If calendar permissions are granted method will execute an action
     */
    public void executeCalendarAction(final Action action) {
        // Calendar access is requested as the READ and WRITE pair, matching the two marks that
        // executeAction checks.
        PermissionsRequester.askPermissions(BaseActivity.this, Arrays.asList(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), BaseActivity.this, new Runnable() {
            @Override
            public void run() {
                new EvteVexActionExecutor(action, getContextProvider()).execute();
            }
        });
    }

    /**
     * method for executing an action which needs location and user id permissions. If user id permission and location permission is granted method will execute an action
     */
    public void executeGeoLocalizationAndUserIdAction(final Action action) {
        PermissionsRequester.askPermissions(BaseActivity.this, Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION),
                BaseActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        new EvteVexActionExecutor(action, getContextProvider()).execute();
                    }
                });
    }

    /**
     * method for executing an action which needs user id and calendar permission. If requested permissions are granted, method will execute an action
     */
    public void executeUserIdAndCalendarAction(final Action action) {
        PermissionsRequester.askPermissions(BaseActivity.this, Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
                BaseActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        new EvteVexActionExecutor(action, getContextProvider()).execute();
                    }
                });
    }

    /**
     * method for executing an action which needs location and calendar permission. If requested permissions are granted, method will execute an action
     */
    public void executeGeoLocalizationAndCalendarAction(final Action action) {
        PermissionsRequester.askPermissions(BaseActivity.this, Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
                BaseActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        new EvteVexActionExecutor(action, getContextProvider()).execute();
                    }
                });
    }

    /**
     * method for executing an action when location, calendar and user id permission is required. If requested permissions are granted, method will execute an action
     */
    public void executeGeoLocalizationCalendarAndUserIdAction(final Action action) {
        // Combines every permission used by the narrower helpers into one request before the
        // action runs.
        PermissionsRequester.askPermissions(BaseActivity.this, Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.ACCESS_FINE_LOCATION), BaseActivity.this, new Runnable() {
            @Override
            public void run() {
                new EvteVexActionExecutor(action, getContextProvider()).execute();
            }
        });
    }

    @Override
    public boolean canNavigateUp() {
        return true;
    }

    @Override
    public boolean navigateUp() {
        return false;
    }

    @Override
    public boolean shouldCleanUserData() {
        return false;
    }

    @Override
    public void closeDrawers() {
        // Does nothing by default
    }

    /**
     * The casts in getEvteVexApiConnector and getEvteVexCredentialsManager rely on these two
     * factories.
     */
    @Override
    public ApiConnector createApiConnectorInstance() {
        return new EvteVexApiConnector(this);
    }

    @Override
    public CredentialsManager createCredentialsManagerInstance() {
        return new EvteVexCredentialsManager(this);
    }

    /**
     * Unlike startManualLogin, this uses the caller's request code and passes the offline-items
     * button flag. Only MANUAL_LOGIN_REQUEST_CODE gets the restart-or-finish handling in
     * onActivityResult.
     */
    @Override
    public void startLoginActivity(int requestCode, boolean displayEmergencyTicketsButton) {
        final Intent manualLoginIntent = new Intent(this, LoginRegisterChoiceActivity.class);
        manualLoginIntent.putExtra("com.evtevex.android.activities.EXTRA_SHOW_OFFLINE_ITEMS_CONTROL_BUTTON", displayEmergencyTicketsButton);
        startActivityForResult(manualLoginIntent, requestCode);
    }

    /**
     * Shows the captcha dialog with no dismiss listener.
     */
    public void showCaptchaDialog(Image captcha, CaptchaDialogAlpha.CaptchaTextListener captchaTextListener) {
        showCaptchaDialog(captcha, captchaTextListener, null);
    }

    /**
     * The BETA dialog gets the text listener through its setter and never receives
     * dismissListener. The Alpha dialog takes all three through its constructor. A dialog already
     * shown under "captchaDialog" is removed in the same transaction.
     */
    public void showCaptchaDialog(Image captcha, CaptchaDialogAlpha.CaptchaTextListener captchaTextListener,
                                  DialogInterface.OnDismissListener dismissListener) {
        final BaseDialog dialog;
        if (LayoutUtils.getDefaultUIGeneration(this) == Types.UIGeneration.BETA) {
            dialog = CaptchaDialogBeta.getInstance(captcha);
            ((CaptchaDialogBeta) dialog).setCaptchaTextListener(captchaTextListener);
        } else {
            dialog = new CaptchaDialogAlpha(captcha, captchaTextListener, dismissListener);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("captchaDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        dialog.show(ft, "captchaDialog");
    }

    /**
     * Updates captcha dialog with listener, if displayed. Used to update old or deleted listener
     * after screen orientation change.
     *
     * @param listener listener that will receive callbacks
     */
    public void updateCaptchaDialogListener(CaptchaDialogAlpha.CaptchaTextListener listener) {
        // The instanceof test covers both dialog types. It also covers the case where no dialog is
        // shown and f is null.
        Fragment f = getSupportFragmentManager().findFragmentByTag("captchaDialog");
        if (f instanceof CaptchaDialogBase) {
            ((CaptchaDialogBase) f).setCaptchaTextListener(listener);
        }
    }

    /**
     * Routes replies by procedure code. LOGOUT finishes the local logout, INIT_PAY opens the next
     * payment stage, CONFIRM_PAY shows the result screen, and GET_PAYMENT_STATUS advances the
     * polling cycle. Any other code goes to EASEActivity.
     */
    @Override
    public void onSuccess(Request caller, SuccessResponse response, int requestId) {
        if (requestId == EvteVexApiConnector.LOGOUT) {
            LogAnalyticsResolver.getInstance().logSuccessfulResponse(this, requestId);
            // Logout
            finishLogout();
        } else if (requestId == EvteVexApiConnector.INIT_PAY) {
            // Offline items are taken from the reply before anything else, so they are stored even
            // when the reply is handled as an action.
            OfflineItemsController.getInstance(this).retrieveItemsFromResponse(response.getResponseBody());

            LogAnalyticsResolver.getInstance().logSuccessfulResponse(this, requestId);
            // When handleActionResponse reports the reply as handled, no screen is built here.
            if (!handleActionResponse(response)) {
                // The caller is cast to APIRequest. The cMessageNew object from the original
                // request body is passed to the next screen as a JSON string. When that object is
                // absent, cMessage stays null and Jackson writes the text null.
                JsonNode requestBody = ((APIRequest) caller).getJsonBody();
                ObjectNode cMessage = null;
                if(requestBody.has("cMessageNew")) {
                     cMessage = (ObjectNode) requestBody.get("cMessageNew");
                }
                try {
                    // convertValue throws IllegalArgumentException when the body cannot be mapped
                    // to InitPayResponse. The catch below then falls back to generic screen
                    // handling with the same cMessage extra.
                    InitPayResponse initPayResponse = JsonMapperProvider.getJsonMapper()
                            .convertValue(response.getResponseBody(), InitPayResponse.class);
                    final String screenId = CompatibilityScreenBuilder.buildScreen(this, initPayResponse);
                    hideLoader();
                    Intent intent = new Intent();
                    try {

                        intent.putExtra("com.evtevex.android.activities.ScreenActivity.EXTRA_CMESSAGE", JsonMapperProvider.getJsonMapper().writeValueAsString(cMessage));
                    } catch (IOException e) {
                    }
                    processIntentForOutsideCallActivity(this, intent);
                    // When the receiver does not exist, the user must confirm a warning before the
                    // same next stage opens. The last argument marks the screen as converted
                    // whenever buildScreen returned an id.
                    if(initPayResponse.receiverExists) {
                        startNextStageActivity(screenId, Types.Permission.REGISTERED_USER, null, intent, screenId != null);
                    } else {
                        showConfirmationDialog(getString(R.string.error_warning_title), getString(R.string.error_receiver_not_exists_msg), new ConfirmationDialogAlpha.OnConfirmationAquiredListener() {
                            @Override
                            public void onConfirm() {
                                // we have target displayable destination that we would like to redirect user to
                                startNextStageActivity(screenId, Types.Permission.REGISTERED_USER, null, intent, screenId != null);
                            }
                        });
                    }

                } catch (IllegalArgumentException e) {
                    Intent intent = new Intent();
                    try {

                        intent.putExtra("com.evtevex.android.activities.ScreenActivity.EXTRA_CMESSAGE", JsonMapperProvider.getJsonMapper().writeValueAsString(cMessage));
                    } catch (IOException ex) {
                    }
                    // Replies that are not an InitPayResponse go to the framework's screen
                    // handling, still with REGISTERED_USER and the cMessage extra.
                    handleScreenResponse(response, Types.Permission.REGISTERED_USER, null, intent, isScheduledToExit(), true);
                }
            }
        } else if (requestId == EvteVexApiConnector.CONFIRM_PAY) {
            LogAnalyticsResolver.getInstance().logSuccessfulResponse(this, requestId);
            final JsonNode requestBody = ((APIRequest) caller).getJsonBody();
            String paymentReference = null;
            // The reference comes from the request that was sent, not from the reply. It stays
            // null when that request had none.
            if (requestBody.has("paymentReference")) {
                paymentReference = requestBody.get("paymentReference").asText();
            }
            processConfirmPaySuccess(paymentReference, response);
        } else if (requestId == EvteVexApiConnector.GET_PAYMENT_STATUS) {
            // A reply without "result" counts as still pending and is polled again. With "ok", the
            // "confirmPayResponse" object decides between success and failure.
            final JsonNode statusObj = response.getResponseBody().get("result");
            final JsonNode confirmPayResponseObj = response.getResponseBody().get("confirmPayResponse");

            if (statusObj != null) {
                if (PAYMENT_VERIFICATION_STATUS_OK.equalsIgnoreCase(statusObj.asText())) {
                    ErrorResponse confirmPayErrorResponse = null;
                    try {
                        // If confirmPayResponse maps onto an ErrorResponse, the payment failed. An
                        // IllegalArgumentException here means the object holds no error, and it is
                        // treated as a successful confirm reply.
                        confirmPayErrorResponse = JsonMapperProvider.getJsonMapper().convertValue(
                                confirmPayResponseObj, ErrorResponse.class);
                    } catch (IllegalArgumentException e) {
                        // Response does not contain error
                    }
                    if (confirmPayErrorResponse != null) {
                        // Confirm pay response contains an error
                        handleError(ErrorResponse.CONFIRM_PAY_FAILURE, false, requestId);
                    } else {
                        // Success is reported only while a reference is still held, because
                        // processConfirmPaySuccess sends it in the acknowledgement.
                        if (!TextUtils.isEmpty(mPaymentVerificationReference)) {
                            // Payment confirmed
                            LogAnalyticsResolver.getInstance().logSuccessfulResponse(this, requestId);
                            processConfirmPaySuccess(mPaymentVerificationReference,
                                    new SuccessResponse(confirmPayResponseObj, null));
                        } else {
                            handleError(ErrorResponse.CONFIRM_PAY_FAILURE, false, requestId);
                        }
                    }
                } else if (PAYMENT_VERIFICATION_STATUS_PROCESSING.equalsIgnoreCase(statusObj.asText())) {
                    // Should be processed again
                    repeatPaymentVerification(requestId);
                } else if (PAYMENT_VERIFICATION_STATUS_FAILED.equalsIgnoreCase(statusObj.asText())) {
                    // "failed" ends the cycle and reports a confirm-pay failure through
                    // handleError, which clears the verification fields.
                    handleError(ErrorResponse.CONFIRM_PAY_FAILURE, false, requestId);
                }
            } else {
                // A missing result is retried in the same way as "processing".
                repeatPaymentVerification(requestId);
            }
        } else {
            super.onSuccess(caller, response, requestId);
        }
    }

    /**
     * The steps run in order. The rate-app check is reset, offline items are stored, the reply is
     * converted, and the payment is acknowledged. The result screen is then built and opened with
     * an account refresh, and this activity returns RESULT_OK and finishes. If conversion fails,
     * no acknowledgement is sent and the reply goes to handleScreenResponse instead.
     */
    private void processConfirmPaySuccess(String paymentReference, SuccessResponse response) {
        RateAppDialogAlpha.markNotChecked();
        OfflineItemsController.getInstance(this).retrieveItemsFromResponse(response.getResponseBody());

        try {
            final ConfirmPayResponse confirmPayResponse = JsonMapperProvider.getJsonMapper().convertValue(
                    response.getResponseBody(), ConfirmPayResponse.class);
            // Sent only after conversion succeeds. The reference is passed exactly as received and
            // may be null.
            getEvteVexApiConnector().confirmPayAck(paymentReference);
            final String screenId = CompatibilityScreenBuilder.buildScreen(this, confirmPayResponse);
            final Intent displayableActivityIntent = new Intent(getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION));
            displayableActivityIntent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_ID", screenId);
            displayableActivityIntent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_PERMISSION", Types.Permission.REGISTERED_USER.toString());
            displayableActivityIntent.putExtra("com.evtevex.android.activities.ScreenActivity.EXTRA_REFRESH_ACCOUNT", true);
            displayableActivityIntent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_CONVERTED_SCREEN", screenId != null);
            processIntentForOutsideCallActivity(this, displayableActivityIntent);
            startActivity(displayableActivityIntent);
            setResult(RESULT_OK);
            finish();
        } catch (IllegalArgumentException e) {
            handleScreenResponse(response, Types.Permission.REGISTERED_USER, null, null, true, false);
        }
    }

    /**
     * A checked exception that carries only a detail message; the two classes below have the same
     * shape.
     */
    public static class OnPaymentErrorException extends Exception {


        public OnPaymentErrorException(String detailMessage) {
            super(detailMessage);
        }
    }

    public static class OnPaymentStatusErrorException extends Exception {

        public OnPaymentStatusErrorException(String detailMessage) {
            super(detailMessage);
        }
    }

    public static class OnConfirmPayFailureException extends Exception {

        public OnConfirmPayFailureException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Routes failures by procedure code. A failed LOGOUT still logs out locally once the error
     * dialog is dismissed. INIT_PAY and CONFIRM_PAY failures are logged to analytics and shown,
     * except a confirm-pay communication failure with a known reference, which starts status
     * polling. GET_PAYMENT_STATUS communication failures poll again, and any other status failure
     * is shown as CONFIRM_PAY_FAILURE.
     */
    @Override
    public void onError(Request caller, ErrorResponse error, int requestId, boolean hideErrorDescription) {
        if (requestId == EvteVexApiConnector.LOGOUT) {
            handleError(error, error.getCloseActivityAction(), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Logout
                    finishLogout();
                }
            }, hideErrorDescription, requestId);
        } else if (requestId == EvteVexApiConnector.INIT_PAY || requestId == EvteVexApiConnector.CONFIRM_PAY) {
            // Both values are read only when the caller is an APIRequest whose JSON body has the
            // field; otherwise they stay null.
            String paymentReference = null;
            if (caller instanceof APIRequest) {
                final JsonNode requestBody = ((APIRequest) caller).getJsonBody();
                if (requestBody.has("paymentReference")) {
                    paymentReference = requestBody.get("paymentReference").asText();
                }
            }
            String receiverId = null;
            if (caller instanceof APIRequest) {
                JsonNode body = ((APIRequest) caller).getJsonBody();
                if (body.has("toEvteVexId")) {
                    receiverId = body.get("toEvteVexId").asText();
                }
            }
            // Analytics is given the receiver id for request INIT_PAY and the payment reference for
            // CONFIRM_PAY.
            String contextValue = requestId == EvteVexApiConnector.INIT_PAY ? receiverId : paymentReference;
            LogAnalyticsResolver.getInstance().logFailureResponse(this, requestId, contextValue, error, "");
            // With no cycle pending, the delay is 0, so setup places the first poll at the current
            // uptime and the schedule call posts it at once.
            if (requestId == EvteVexApiConnector.CONFIRM_PAY &&
                    (error == ErrorResponse.COMMUNICATION_ERROR || error == ErrorResponse.COMMUNICATION_TIMEOUT_ERROR)
                    && !TextUtils.isEmpty(paymentReference)) {
                LogAnalyticsResolver.getInstance().logBasicFailureResponse(this, error, requestId);
                // Goes to second stage where payment status should be checked to confirm it status
                setupPaymentVerification(paymentReference);
                // payment verification should be performed immediately
                schedulePaymentVerification();
            } else {
                if (requestId == EvteVexApiConnector.CONFIRM_PAY) {
                    // Confirm-pay errors that do not start polling are shown with the alternative
                    // error message.
                    error.showAlternativeErrorMessage(true);
                }
                // Request id 0 is passed to handleError instead of the failed request's id.
                handleError(error, hideErrorDescription, 0);
            }
        } else if (requestId == EvteVexApiConnector.GET_PAYMENT_STATUS) {
            LogAnalyticsResolver.getInstance().logBasicFailureResponse(this, error, requestId);
            if (error == ErrorResponse.COMMUNICATION_ERROR ||
                    error == ErrorResponse.COMMUNICATION_TIMEOUT_ERROR) {
                // Request id 0 is passed here, so a missing reference is reported without the
                // GET_PAYMENT_STATUS id.
                repeatPaymentVerification(0);
            } else {
                handleError(ErrorResponse.CONFIRM_PAY_FAILURE, hideErrorDescription, 0);
            }
        } else {
            super.onError(caller, error, requestId, hideErrorDescription);
        }
    }

    /**
     * Set variables to begin payment status verification
     *
     * @param paymentReference reference to payment
     */
    private void setupPaymentVerification(String paymentReference) {
        // Example from a fresh state at uptime U: the first call sets the poll time to U and the
        // delay to 15000. A later call at uptime V sets V + 15000 and a delay of 30000. The delay
        // grows on every call, whether or not the poll is then posted.
        mPaymentVerificationReference = paymentReference;
        mPaymentVerificationUptime = SystemClock.uptimeMillis() + mPaymentVerificationDelay;
        mPaymentVerificationDelay += PAYMENT_VERIFICATION_DELAY_INTERVAL;
    }

    /**
     * The checks run in order. An exceeded limit ends the cycle with an error. Otherwise, a
     * pending cycle replaces the current loader with the payment verification loader and posts the
     * status request at the stored uptime. An uptime already in the past makes the handler run the
     * request as soon as it can.
     */
    private void schedulePaymentVerification() {

        if (mPaymentVerificationDelay > PAYMENT_VERIFICATION_DELAY_LIMIT) {
            // handleError resets all three fields, so a later onResume does not raise this error
            // again.
            handleError(ErrorResponse.CONFIRM_PAY_COMMUNICATION_ERROR, false, EvteVexApiConnector.GET_PAYMENT_STATUS);
        } else if (mPaymentVerificationUptime > 0 && !TextUtils.isEmpty(mPaymentVerificationReference)) {
            hideLoader();
            showLoader(getString(R.string.loader_text_confirm_pay_status), true,
                    Types.ProgressType.MONEY_TRANSFER_VERIFICATION);
            // The runnable reads mPaymentVerificationReference when it runs, not when it is
            // posted.
            mPaymentVerificationHandler.postAtTime(new Runnable() {

                @Override
                public void run() {
                    // The reply comes to this activity, bound under NEXT_STAGE_REQUEST_CODE;
                    // onSuccess and onError receive it with the procedure code GET_PAYMENT_STATUS.
                    getEvteVexApiConnector().getPaymentStatus(mPaymentVerificationReference, null, NEXT_STAGE_REQUEST_CODE);
                }
            }, mPaymentVerificationUptime);
        }
    }

    private void repeatPaymentVerification(int requestId) {
        // Without a reference there is nothing to poll. The cycle then ends with SYSTEM_ERRROR,
        // reported under the given request id.
        if (!TextUtils.isEmpty(mPaymentVerificationReference)) {
            // Goes to second stage where payment status should be checked to confirm it status
            setupPaymentVerification(mPaymentVerificationReference);
            // payment verification perform with a delay
            schedulePaymentVerification();
        }
        else {
            handleError(ErrorResponse.SYSTEM_ERRROR, false, requestId);
        }
    }

    /**
     * Every error passing through here, payment-related or not, ends any pending verification
     * cycle by resetting its three fields. Payment confirmation errors close with HARD_CLOSE;
     * other errors keep the framework's default close action.
     */
    @Override
    public void handleError(ErrorResponse error, boolean hideErrorDescription, int requestId) {
        // clear payment verification state
        mPaymentVerificationReference = null;
        mPaymentVerificationUptime = 0;
        mPaymentVerificationDelay = 0;
        if (error == ErrorResponse.CONFIRM_PAY_COMMUNICATION_ERROR || error == ErrorResponse.CONFIRM_PAY_FAILURE) {

            // Change close activity action when receiving payment confirmation error
            super.handleError(error, ErrorDialogAlpha.CloseActivityAction.HARD_CLOSE, null, hideErrorDescription, requestId);
        } else {
            super.handleError(error, hideErrorDescription, requestId);
        }
    }

    @Override
    protected String convertToDisplayable(JsonNode responseBody) {
        // Builds a displayable from a raw response through the compatibility builder and returns
        // its screen id.
        return CompatibilityScreenBuilder.buildScreen(this, responseBody);
    }

    @Override
    protected LayoutResolver createLayoutResolverInstance() {
        return new ShadowEvteVexLayoutResolver(this);
    }

    /**
     * Only a present "statusText" field overwrites the shared value. A null node, or a node
     * without that field, leaves the last value in place. asText gives the text form of any node
     * type.
     */
    protected static void readStatusText(JsonNode userNode) {
        if (userNode != null && userNode.has("statusText")) {
            sLastStatusText = userNode.get("statusText").asText();
        }
    }

    /**
     * Null and empty both count as having no status text.
     */
    protected static boolean hasStatusText() {
        return !TextUtils.isEmpty(sLastStatusText);
    }

    public static String getStatusText() {
        return sLastStatusText;
    }

    protected static void setStatusText(String statusText) {
        sLastStatusText = statusText;
    }

    /**
     * Example: "+48 600-700 800" becomes "48600700800". stripSeparators drops the spaces and
     * dashes, and then the leading plus is removed. A null number is returned as null.
     */
    protected String preparePhoneNumber(String phoneNumber) {
        if (phoneNumber != null) {
            phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
            // Remove plus
            if (phoneNumber.startsWith("+")) {
                phoneNumber = phoneNumber.substring(1);
            }
        }
        return phoneNumber;
    }

    /**
     * Necessary permissions are checked first. The message lists each permanently denied
     * permission except ACCESS_FINE_LOCATION. A permanently denied READ_CALENDAR, WRITE_CALENDAR
     * or READ_CONTACTS is stored as denied and suppresses the settings dialog for the whole batch.
     * The plural suffix uses the count of all denied permissions, not only those listed. Example:
     * READ_PHONE_STATE permanently denied together with a denied location gives one question and
     * the plural form for two.
     */
    @Override
    public void onPermissionsDenied(List<PermissionDeniedResponse> deniedPermissions) {
        PermissionsUtils.checkForApplicationNecessaryPermission(this);

        StringBuilder permissionMessageBuilder = new StringBuilder();
        // Set when a calendar or contacts permission is stored as denied. Its only effect is to
        // suppress the dialog below.
        boolean isFinishActivity = false;
        for (PermissionDeniedResponse response : deniedPermissions) {
            if (response.isPermanentlyDenied() && !response.getPermissionName().equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissionMessageBuilder.append(getString(R.string.permission_question, PermissionsUtils.resolveShortPermissionName(this,
                        response.getPermissionName()), PermissionsUtils.getDescriptionForSpecifiPermissionUsage(this, response.getPermissionName())));

                // Handle possibly denied calendar and contacts permissions
                if (response.getPermissionName().equals(Manifest.permission.READ_CALENDAR) && response.isPermanentlyDenied()) {
                    PermissionsUtils.putPermanentlyDeniedPermission(this, Manifest.permission.READ_CALENDAR);
                    isFinishActivity = true;
                }
                if (response.getPermissionName().equals(Manifest.permission.WRITE_CALENDAR) && response.isPermanentlyDenied()) {
                    PermissionsUtils.putPermanentlyDeniedPermission(this, Manifest.permission.WRITE_CALENDAR);
                    isFinishActivity = true;
                }
                // Sits inside the permanently-denied condition, so READ_CONTACTS is stored
                // whenever it is permanently denied.
                if (response.getPermissionName().equals(Manifest.permission.READ_CONTACTS)) {
                    PermissionsUtils.putPermanentlyDeniedPermission(this, Manifest.permission.READ_CONTACTS);
                    isFinishActivity = true;
                }
            }
        }
        if (permissionMessageBuilder.length() != 0 && !isFinishActivity) {
            permissionMessageBuilder.append(getResources().getQuantityString(R.plurals.permission_settings_question,
                    deniedPermissions.size()));
            PermissionsUtils.showNeverAskAgainCancelableDialog(this,
                    getRequestPermissionCode(), permissionMessageBuilder.toString());
        }
    }

    /**
     * Request code given to the never-ask-again dialog. Subclasses can override it to receive that
     * result under their own code.
     */
    protected int getRequestPermissionCode() {
        return PermissionsUtils.PermissionCodeRequests.PHONE_REQUEST_CODE;
    }
}
