package com.evtevex.android.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlaro.android.ease.activities.DisplayableActivityAdapter;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.activities.IDisplayableActivity;
import com.garlaro.android.ease.activities.IDisplayableActivityAdapter;
import com.garlaro.android.ease.analytics.AnalyticsManager;
import com.garlaro.android.ease.androidpay.AndroidPayManager;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.action.MultitaskAction;
import com.garlaro.android.ease.data.fabric.displayable.Screen;
import com.garlaro.android.ease.data.fabric.widgetlayout.ListLayout;
import com.garlaro.android.ease.data.fabric.widgetlayout.ScrollableWidgetGroup;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;
import com.garlaro.android.ease.data.internal.MoneyAmount;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.apiclient.CredentialsManager;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.evtevex.android.R;
import com.evtevex.android.apiclient.EvteVexApiConnector;
import com.evtevex.android.apiclient.LoginSessionManager;
import com.evtevex.android.crashlytics.SCCrashlytics;
import com.evtevex.android.data.internal.LoginSession;
import com.evtevex.android.utils.BrowsableIntentProcessor;
import com.evtevex.android.utils.CampaignIntentParser;
import com.payu.android.front.sdk.payment_library_google_pay_module.model.GooglePayTokenResponse;
import com.payu.android.front.sdk.payment_library_google_pay_module.service.GooglePayService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

/**
 * The displayable activity: shows server screens through {@link DisplayableActivityAdapter}, which
 * does the work; this class adds the app's cMessage, account balance, deep links and the results
 * of Przelewy24, card.io and Google Pay.
 */
public class ScreenActivity extends BaseActivity implements IDisplayableActivity, IDisplayableActivityAdapter {

    /**
     * cMessage of the screen as JSON text; the text "null" or a missing extra leaves it unset.
     */
    public static final String EXTRA_CMESSAGE = "com.evtevex.android.activities.ScreenActivity.EXTRA_CMESSAGE";
    public static final String EXTRA_REFRESH_ACCOUNT = "com.evtevex.android.activities.ScreenActivity.EXTRA_REFRESH_ACCOUNT";

    /**
     * Request codes are offsets from this base, outside the ranges of EASEActivity (10000+) and
     * IDisplayableActivityAdapter (11000+).
     */
    private static final int REQUEST_CODES_BASE = 13000;
    public static final int P24_PAYMENT_REQUEST_CODE = REQUEST_CODES_BASE + 1;
    public static final int CARD_SCANNER_REQUEST_CODE = REQUEST_CODES_BASE + 2;

    private final DisplayableActivityAdapter mAdapter = new DisplayableActivityAdapter(this, this);

    private ObjectNode mCMessage;
    private MultitaskAction mDeepLinkAction;

    private Action mP24OnSuccessAction;
    private Action mP24OnFailedAction;

    private String mCardNumberFieldId;
    private String mCardExpiryMonthFieldId;
    private String mCardExpiryYearFieldId;

    private CredentialsManager.AutoLoginListener mAutoLoginListener = new CredentialsManager.AutoLoginListener() {

        @Override
        public void onAutoLoginSuccess() {
            decideContent();
        }

        @Override
        public void onAutoLoginFailed() {
            hideLoader();
            startManualLogin(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the adapter reads the EXTRA_DISPLAYABLE_* extras it rewrites; it runs after
        // super because its cMessage builder needs the credentials manager.
        new BrowsableIntentProcessor().onCreate(this);

        String cMessageText = getIntent().getStringExtra(EXTRA_CMESSAGE);
        if (cMessageText != null) {
            try {
                JsonNode cMessage = JsonMapperProvider.getJsonMapper().readTree(cMessageText);
                if (cMessage instanceof ObjectNode) {
                    mCMessage = (ObjectNode) cMessage;
                }
            } catch (IOException e) {
                // the screen keeps no cMessage
            }
        }

        mAdapter.onCreate();

        // The deep link action and the account refresh belong to the first creation only, not to
        // a recreation after a configuration change.
        if (savedInstanceState == null && mDeepLinkAction != null) {
            mAdapter.scheduleActionAfterBuild(mDeepLinkAction);
        }
        applyAccountAmount(savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_REFRESH_ACCOUNT, false));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mAdapter.onPostCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mAdapter.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getApiConnector().bindResponseListener(EvteVexApiConnector.SCREEN_ACTIVITY_GET_ACCOUNT_INFO_RESPONSE_LISTENER_ID, this);
    }

    @Override
    protected void onStop() {
        getApiConnector().unbindResponseListener(EvteVexApiConnector.SCREEN_ACTIVITY_GET_ACCOUNT_INFO_RESPONSE_LISTENER_ID);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdapter.onResume();
    }

    @Override
    protected void onPause() {
        mAdapter.onPause();
        super.onPause();
    }

    @Override
    protected void onRetainInstance(Map<Class<? extends EASEActivity>, Object> retainInstanceMap) {
        super.onRetainInstance(retainInstanceMap);
        mAdapter.onRetainInstance(retainInstanceMap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return mAdapter.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return mAdapter.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mAdapter.onMenuItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mAdapter.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        if (requestCode == P24_PAYMENT_REQUEST_CODE) {
            Action action = resultCode == RESULT_OK ? mP24OnSuccessAction : mP24OnFailedAction;
            mP24OnSuccessAction = null;
            mP24OnFailedAction = null;
            if (action != null) {
                executeAction(action);
            }
        } else if (requestCode == CARD_SCANNER_REQUEST_CODE) {
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard card = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                setFieldValue(mCardNumberFieldId, card.cardNumber);
                // card.io reports 0 when the expiry was not read: no earlier card's expiry is left
                boolean expiryRead = card.expiryMonth > 0 && card.expiryYear > 0;
                setFieldValue(mCardExpiryMonthFieldId, expiryRead ? String.valueOf(card.expiryMonth) : "");
                setFieldValue(mCardExpiryYearFieldId, expiryRead ? String.valueOf(card.expiryYear) : "");
            }
        } else if (requestCode == GooglePayService.REQUEST_CODE_GOOGLE_PAY_PAYMENT) {
            GooglePayTokenResponse tokenResponse = resultCode == RESULT_OK ? GooglePayTokenResponse.fromIntent(data) : null;
            if (tokenResponse != null) {
                AndroidPayManager.getInstance().tokenResponse(this, tokenResponse);
            } else {
                // no payment: the loader of the Google Pay init action goes away
                hideLoader();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setFieldValue(String fieldId, String value) {
        View field = findViewById(convertStringToWidgetViewId(fieldId));
        if (field instanceof FormFieldWidget) {
            ((FormFieldWidget) field).setValue(value);
        }
    }

    @Override
    public void onSuccess(Request caller, SuccessResponse response, int requestId) {
        if (requestId == EvteVexApiConnector.GET_ACCOUNT_INFO) {
            stopActionBarInfoProgress();
            try {
                LoginSessionManager.getInstance().setAccountInfo(JsonMapperProvider.getJsonMapper()
                        .convertValue(response.getResponseBody(), LoginSession.AccountInfo.class));
            } catch (IllegalArgumentException e) {
                // the previous account info stays
            }
            applyAccountAmount(false);
        } else {
            super.onSuccess(caller, response, requestId);
        }
    }

    @Override
    public void onError(Request caller, ErrorResponse error, int requestId, boolean hideErrorDescription) {
        if (requestId == EvteVexApiConnector.GET_ACCOUNT_INFO) {
            stopActionBarInfoProgress();
        }
        super.onError(caller, error, requestId, hideErrorDescription);
    }

    public ObjectNode getCMessage() {
        return mCMessage;
    }

    public void setCMessage(ObjectNode cMessage) {
        mCMessage = cMessage;
    }

    /**
     * Kept until the adapter exists in onCreate, then run after the screen is built.
     */
    public void setDeepLinkAction(MultitaskAction deepLinkAction) {
        mDeepLinkAction = deepLinkAction;
    }

    public int setupP24PaymentAction(Action onSuccess, Action onFailed) {
        mP24OnSuccessAction = onSuccess;
        mP24OnFailedAction = onFailed;
        return P24_PAYMENT_REQUEST_CODE;
    }

    public int setupCardScannerFieldIds(String cardNumberFieldId, String expiryMonthFieldId, String expiryYearFieldId) {
        mCardNumberFieldId = cardNumberFieldId;
        mCardExpiryMonthFieldId = expiryMonthFieldId;
        mCardExpiryYearFieldId = expiryYearFieldId;
        return CARD_SCANNER_REQUEST_CODE;
    }

    /**
     * Shows the last status text from the server, or else the balance of the session, in the
     * action bar info view; refresh also asks the server for the account info.
     */
    public void applyAccountAmount(boolean refresh) {
        if (hasStatusText()) {
            setActionBarInfoViewText(getStatusText());
        } else {
            MoneyAmount amount = LoginSessionManager.getInstance().getAccountAmount();
            setActionBarInfoViewText(amount != null ? amount.toString() : null);
        }

        if (refresh) {
            startActionBarInfoProgress();
            getEvteVexApiConnector().getAccountInfo(EvteVexApiConnector.SCREEN_ACTIVITY_GET_ACCOUNT_INFO_RESPONSE_LISTENER_ID);
        }
    }

    public void showRefreshProgress() {
        mAdapter.showRefreshProgress();
    }

    public void hideRefreshProgress() {
        mAdapter.hideRefreshProgress();
    }

    public void logNonFatalException(String message) {
        SCCrashlytics.logException(new Exception(message));
    }

    // IDisplayableActivity

    @Override
    public boolean isWidgetScrollable(WidgetLayout layout) {
        return layout instanceof ScrollableWidgetGroup || layout instanceof ListLayout;
    }

    @Override
    public CredentialsManager.AutoLoginListener getAutologinListener() {
        return mAutoLoginListener;
    }

    /**
     * The result (SHOW_SPLASH_SCREEN_REQUEST_CODE) is handled by the adapter: OK prepares the
     * content again, anything else closes the screen. closePrevious is passed on as
     * EXTRA_CLOSE_PARENT.
     */
    @Override
    public void startManualLogin(boolean closePrevious) {
        Intent intent = new Intent(this, LoginRegisterChoiceActivity.class);
        intent.putExtra(EXTRA_CLOSE_PARENT, closePrevious);
        startActivityForResult(intent, SHOW_SPLASH_SCREEN_REQUEST_CODE);
    }

    @Override
    public void decideContent() {
        String displayableId = mAdapter.getDisplayableId();
        decideContent(displayableId != null ? displayableId : getString(R.string.EVTEVEX_DEFAULT_SCREEN_ID));
    }

    @Override
    public void decideContent(String displayableId) {
        String loaderTag = showLoader(getString(R.string.loader_text_loading));
        // The adapter passes the loader tag, displayable id, permission, server name, request code
        // (0), input data (none) and timeout on to DisplayableReader.loadDisplayable.
        mAdapter.loadDisplayable(loaderTag, displayableId, mAdapter.getDisplayablePermission(),
                mAdapter.getDisplayableServerName(), 0, null, mAdapter.getDisplayableRequestTimeout());
    }

    /**
     * Campaign parameters of the link go to analytics; a …/show?… link names the screen with the
     * same keys as the extras of a browsable show intent.
     */
    @Override
    public void resolveIntentData(Uri data) {
        if (data == null) {
            return;
        }
        CampaignIntentParser.CampaignData campaignData = new CampaignIntentParser(this).parse(getIntent());
        AnalyticsManager.getInstance(this).setCampaignParametersForGoogleAnalytics(campaignData.campaign, campaignData.source);

        List<String> pathSegments = data.getPathSegments();
        int showIndex = getResources().getInteger(R.integer.DATA_PARSE_URI_PROCEDURE_PATH_SEGMENT_INDEX);
        if (pathSegments.size() > showIndex && CampaignIntentParser.URI_SHOW_PATH_SEGMENT.equalsIgnoreCase(pathSegments.get(showIndex))) {
            String screenId = data.getQueryParameter(getString(R.string.CONFIG_BROWSABLE_EXTRA_SCREEN_ID));
            if (!TextUtils.isEmpty(screenId)) {
                mAdapter.setDisplayableId(screenId);
            }
            String serverName = data.getQueryParameter(getString(R.string.CONFIG_BROWSABLE_EXTRA_SCREEN_SERVER));
            if (!TextUtils.isEmpty(serverName)) {
                mAdapter.setDisplayableServerName(serverName);
            }
            String permission = data.getQueryParameter(getString(R.string.CONFIG_BROWSABLE_EXTRA_SCREEN_PERMISSION));
            if (!TextUtils.isEmpty(permission)) {
                mAdapter.setDisplayablePermission(permission);
            }
        }
    }

    // EASEActivity hooks

    @Override
    public boolean canNavigateUp() {
        return mAdapter.canNavigateUp();
    }

    @Override
    public boolean navigateUp() {
        return mAdapter.navigateUp();
    }

    @Override
    public boolean shouldCleanUserData() {
        return mAdapter.shouldCleanUserData();
    }

    @Override
    public void closeDrawers() {
        mAdapter.closeDrawers();
    }

    // IDisplayableActivityAdapter

    @Override
    public String getId() {
        return mAdapter.getId();
    }

    @Override
    public int getAppWidgetId() {
        return mAdapter.getAppWidgetId();
    }

    @Override
    public boolean isHomeScreenWidgetConfigure() {
        return mAdapter.isHomeScreenWidgetConfigure();
    }

    @Override
    public void buildContent(Screen screen) {
        mAdapter.buildContent(screen);
    }

    @Override
    public void scheduleActionAfterBuild(Action action) {
        mAdapter.scheduleActionAfterBuild(action);
    }

    @Override
    public void executeScheduledActions() {
        mAdapter.executeScheduledActions();
    }

    @Override
    public View findViewByTag(String tag) {
        return mAdapter.findViewByTag(tag);
    }
}
