/*
 * Base activity for the app's screens. It creates one set of long-lived collaborators (API
 * connector, request sender, credentials, settings, list, image, layout and calendar helpers),
 * keeps them across configuration changes and points them at each new activity instance. API
 * responses arrive in onSuccess and onError, which either start another instance through the
 * SHOW_DISPLAYABLE_ACTIVITY_ACTION intent with displayable extras, show a popup, or run an action
 * through the subclass's executeAction. The lifecycle callbacks control shared state: onStart and
 * onStop bind and unbind the connector and sender, and onSaveInstanceState and onResume bracket a
 * window in which runnables and delayed actions are held back. onResume also hands a pending login
 * result to the waiting listener. Subclasses supply the abstract factories and the navigation,
 * login and conversion hooks.
 */
package com.garlaro.android.ease.activities;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.garlaro.android.ease.analytics.AnalyticsManager;
import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.androidpay.AndroidPayManager;
import com.garlaro.android.ease.data.CalendarEventsController;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.data.FormFieldCacheManager;
import com.garlaro.android.ease.data.FormFieldValidator;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.ListDataManager;
import com.garlaro.android.ease.data.ListSelectionHistoryCache;
import com.garlaro.android.ease.data.QuickPopupCompat;
import com.garlaro.android.ease.data.fabric.DisplayableWrapper;
import com.garlaro.android.ease.data.fabric.Image;
import com.garlaro.android.ease.data.fabric.ProgressConfig;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.action.AddAppointmentAction;
import com.garlaro.android.ease.data.fabric.action.AndroidPayAvailabilityAction;
import com.garlaro.android.ease.data.fabric.action.ChangeViewDataAction;
import com.garlaro.android.ease.data.fabric.action.DelayedAction;
import com.garlaro.android.ease.data.fabric.action.GooglePayInitAction;
import com.garlaro.android.ease.data.fabric.action.ShowDisplayableAction;
import com.garlaro.android.ease.data.fabric.displayable.Displayable;
import com.garlaro.android.ease.data.fabric.displayable.Popup;
import com.garlaro.android.ease.data.fabric.displayable.QuickPopup;
import com.garlaro.android.ease.data.fabric.displayable.Screen;
import com.garlaro.android.ease.data.fabric.layout.Layout;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.data.internal.MoneyAmount;
import com.garlaro.android.ease.data.layout.LayoutCollection;
import com.garlaro.android.ease.data.layout.LayoutResolver;
import com.garlaro.android.ease.net.APIRequest;
import com.garlaro.android.ease.net.ImageLoader;
import com.garlaro.android.ease.net.ListenersManager;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.RequestSender;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.net.apiclient.CredentialsManager;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.ResponseListener;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.garlaro.android.ease.utils.ExecutorProvider;
import com.garlaro.android.ease.utils.LayoutUtils;
import com.garlaro.android.ease.utils.LocaleOverrider;
import com.garlaro.android.ease.utils.SettingsManager;
import com.garlaro.android.ease.widget.ActionBarInfoView;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.dialog.BaseDialog;
import com.garlaro.android.ease.widget.dialog.ConfirmationDialogAlpha;
import com.garlaro.android.ease.widget.dialog.ConfirmationDialogBeta;
import com.garlaro.android.ease.widget.dialog.DateChangeDialogAlpha;
import com.garlaro.android.ease.widget.dialog.DateChangeDialogBase;
import com.garlaro.android.ease.widget.dialog.DateChangeDialogBeta;
import com.garlaro.android.ease.widget.dialog.ErrorDialogAlpha;
import com.garlaro.android.ease.widget.dialog.ErrorDialogBeta;
import com.garlaro.android.ease.widget.dialog.GenericPopupDialogAlpha;
import com.garlaro.android.ease.widget.dialog.GenericPopupDialogBeta;
import com.garlaro.android.ease.widget.dialog.LoaderDialogAlpha;
import com.garlaro.android.ease.widget.dialog.LoaderDialogBeta;
import com.garlaro.android.ease.widget.dialog.QuickPopupDialog;
import com.garlaro.android.ease.widget.dialog.SingleChoiceDialogAlpha;
import com.garlaro.android.ease.widget.dialog.SingleChoiceDialogBase;
import com.garlaro.android.ease.widget.dialog.SingleChoiceDialogBeta;
import com.garlaro.android.ease.widget.dialog.TimeChangeDialogAlpha;
import com.garlaro.android.ease.widget.dialog.TimeChangeDialogBase;
import com.garlaro.android.ease.widget.dialog.TimeChangeDialogBeta;
import com.garlaro.android.ease.widget.group.ListLayoutWidget;
import com.garlaro.android.ease.widget.group.OverlayGroupWidget;
import com.garlaro.android.ease.widget.layout.TabLayoutWidget;
import com.garlaro.android.ease.widget.view.ImageWidget;
import com.garlaro.android.ease.widget.view.PhotoWidget;
import com.garlaro.android.ease.widget.view.TextDisplay;
import com.garlaro.android.ease.widget.view.TextFieldWidgetBeta;
import com.garlaro.cnl.android.cache.persistent.location.DynamicCache;
import com.garlaro.cnl.android.utils.CryptoUtils;
import com.evtevex.android.apiclient.LoginSessionManager;
import com.evtevex.android.data.fabric.displayable.MobiparkingAppWidget;
import com.evtevex.android.offline.OfflineItemsController;
import com.evtevex.android.utils.DeepLinkHandler;
import com.evtevex.android.utils.permissions.PermissionsRequester;
import com.evtevex.android.widget.homescreen.MobiparkingWidgetProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import pl.mobiparking.R;

public abstract class EASEActivity extends AppCompatActivity implements ResponseListener, PermissionsRequester.Callback {

    /**
     * Intent extra holding a Smile-encoded map from widget id to FormFieldValueDescription;
     * onCreate decodes it into mSavedFieldsValues, and getFormFieldValue falls back to that map
     * when the widget is not on screen.
     */
    public static final String EXTRA_SAVED_FIELDS_VALUES = "com.garlaro.android.ease.activities.EASEActivity.EXTRA_SAVED_FIELDS_VALUES";
    /**
     * Offset for this class's request codes, so login, next stage, photo capture and photo pick
     * get 10001 to 10004. The overridden startActivity uses the bare base value 10000, which
     * onActivityResult passes to the superclass.
     */
    private static final int REQUEST_CODES_BASE = 10000;
    public static final int LOGIN_PROCESS_REQUEST_CODE = REQUEST_CODES_BASE + 1;
    public static final int NEXT_STAGE_REQUEST_CODE = REQUEST_CODES_BASE + 2;
    public static final int TAKE_PHOTO_REQUEST_CODE = REQUEST_CODES_BASE + 3;
    public static final int PICK_PHOTO_REQUEST_CODE = REQUEST_CODES_BASE + 4;

    /**
     * When true in the starting intent, onCreate sets RESULT_OK for the caller up front and
     * onBackPressed replaces it with RESULT_CANCELED, so only leaving by back reports a cancel.
     */
    public static final String EXTRA_CLOSE_PARENT = "com.garlaro.android.ease.activities.EASEActivity.EXTRA_CLOSE_PARENT";
    public static String CLOSE_ALL_ACTIVITIES_ACTION = "com.garlaro.android.ease.activities.CLOSE_ALL_ACTIVITIES_ACTION";

    /**
     * Read in onCreate to mark the activity as started from outside the app;
     * processIntentForOutsideCallActivity copies the flag into the intents handleScreenResponse
     * builds, so it follows the next screens.
     */
    public static final String EXTRA_OUTSIDE_CALL_ACTIVITY = "com.garlaro.android.ease.activities.EASEActivity.EXTRA_OUTSIDE_CALL_ACTIVITY";
    /**
     * When true, a back press starts the default screen through TaskStackBuilder before finishing,
     * instead of only finishing.
     */
    public static final String EXTRA_OUTSIDE_CALL_DEFAULT_SCREEN_ON_BACK = "com.garlaro.android.ease.activities.EASEActivity.EXTRA_OUTSIDE_CALL_DEFAULT_SCREEN_ON_BACK";

    /**
     * Static cache from drawable filename (with extension) to resource id, shared by every
     * instance; filled by registerResourceFilename and by successful lookups in
     * filenameToResourceId.
     */
    private static final HashMap<String, Integer> FILENAME_TO_RES_ID = new HashMap<String, Integer>();

    /**
     * Collaborators created once in fillBaseNonConfigurationHolder and passed from a destroyed
     * instance to its replacement through onRetainCustomNonConfigurationInstance, so requests,
     * caches and a pending delayed action outlive a rotation. Members that hold the activity must
     * be re-pointed in onCreate, which is why the connector, context provider, list data manager
     * and layout resolver are updated there on every creation.
     */
    private static class NonConfigurationHolder {
        public ApiConnector apiConnector;
        public CredentialsManager credentialsManager;
        public SettingsManager settingsManager;
        public RequestSender requestSender;
        public ListDataManager listDataManager;
        public ImageLoader imageLoader;
        public LayoutResolver layoutResolver;
        /**
         * Login listener taken from ListenersManager in onResume once the login activity has
         * returned; kept in the holder so it outlives recreation.
         */
        public ListenersManager.LoginListener currentLoginListener;
        public ContextProvider contextProvider;
        public CalendarEventsController calendarEventsController;
        /**
         * Pending delayed action, kept here rather than on the activity so that onResume of a
         * recreated instance can post it again; cleared once the action has run.
         */
        public DelayedAction delayedAction;
    }

    /**
     * Mutable holder of the current Context. It lives in the retained holder and onCreate points
     * it at each new instance, so objects that keep the provider reach the live activity and not a
     * destroyed one.
     */
    public static class ContextProvider {

        private Context mCurrentContext;

        public ContextProvider() {
        }

        public ContextProvider(Context context) {
            this.mCurrentContext = context;
        }

        public Context getContext() {
            return mCurrentContext;
        }

        public void setContext(Context context) {
            this.mCurrentContext = context;
        }
    }

    /**
     * Set by scheduleToExit: starting the next screen then also finishes this one with RESULT_OK,
     * while handleError and handleValidationError clear it. Saved and restored with the instance
     * state.
     */
    private boolean mScheduledToExit;
    /**
     * Whether an info popup has been shown here; read back from the saved state both in onCreate
     * and in onRestoreInstanceState.
     */
    private boolean mInfoPopupShown;

    /**
     * Result of the login activity, handled in onResume; null when no result is pending.
     */
    private Integer mLoginProcessResult;

    private NonConfigurationHolder mNonConfigurationHolder;

    /**
     * Objects retained across configuration changes, keyed by activity class so this class and
     * each subclass can store one entry; loaded in onCreate and handed back to the framework by
     * onRetainCustomNonConfigurationInstance.
     */
    private Map<Class<? extends EASEActivity>, Object> mRetainedInstances;

    /**
     * Runnables given to postponeRunnable after onSaveInstanceState; onResume runs and removes
     * them in insertion order.
     */
    private ArrayList<Runnable> mPostponedRunnables = new ArrayList<Runnable>();

    /**
     * Plain string key-value store for the lifetime of this instance; it is not written to the
     * saved state.
     */
    private Map<String, String> mLocalVariables = new HashMap<String, String>();

    /**
     * Form fields added through registerField; duplicates are not filtered and nothing here clears
     * the list.
     */
    private ArrayList<FormFieldWidget> mFields = new ArrayList<FormFieldWidget>();
    /**
     * List widgets keyed by view id; onBackPressed offers the press to each in ascending id order
     * before its own handling.
     */
    private SparseArray<ListLayoutWidget> mRegisteredListWidgets = new SparseArray<ListLayoutWidget>();
    private TabLayoutWidget mRegisteredTabLayout;
    private OverlayGroupWidget mOverlayGroupWidget;

    /**
     * True between onSaveInstanceState and the next onResume or onRestoreInstanceState. While set,
     * postponeRunnable queues work instead of running it, because fragment transactions committed
     * after the state is saved throw IllegalStateException.
     */
    private boolean mAfterOnSaveInstance;
    /**
     * One-shot flag consumed by preventRefresh; set by blockNextRefresh and after a login result,
     * and kept across recreation through the saved state.
     */
    private boolean mPreventRefresh;

    /**
     * Views used for showing loader within one activity.
     */
    private ViewGroup mLoaderContainer;
    /**
     * Content view that the in-layout loader hides and hideLoader shows again; looked up lazily by
     * initViews together with the loader views.
     */
    private ViewGroup mContentContainer;
    private TextDisplay mLoaderText;

    /**
     * Form fields values passed in the intent extras.
     */
    private Map<String, FormFieldValueDescription> mSavedFieldsValues;

    /**
     * Validator used for specifying if field validated correctly or not.
     */
    private FormFieldValidator mFormFieldValidator;

    /**
     * False only between onResume and onPause; starts true, so an instance that has never resumed
     * counts as working in background.
     */
    private boolean isWorkingInBackground = true;

    /**
     * Name of the temp file given to the camera. With mTakePhotoWidgetTag it lets onActivityResult
     * put the photo into the right widget; both go into the saved state because the activity may
     * be recreated while the camera app runs.
     */
    private String mTakePhotoFilename;
    private String mTakePhotoWidgetTag;
    /**
     * Tag of the PhotoWidget that started a gallery pick; cleared when the pick is cancelled,
     * restored from the saved state.
     */
    private String mPickPhotoWidgetTag;

    /** Delayed action handling */
    private Handler mDelayedActionHandler;
    /**
     * Guards the delayed-action runnable: false from onSaveInstanceState until onResumeFragments,
     * so an action that comes due in that window is skipped but stays in the holder for the next
     * onResume to post again.
     */
    private boolean mAllowDelayedActionExecution;

    /** Tab layout data */
    private Layout[] mTabLayoutContentData;
    private String[] mTabLayoutTitleData;

    /**
     * Timer whose task shows the long-running-operation dialog once
     * mLongRunningOperationCheckpoint passes; null when no in-layout loader is being timed.
     */
    private Timer mLongRunningOperationsDetector;
    /**
     * Wall-clock time in milliseconds at which the long-running dialog appears. Saved with the
     * instance state, so a recreated activity keeps the same deadline rather than starting a new
     * full timeout.
     */
    private long mLongRunningOperationCheckpoint;

    /**
     * ChangeViewDataAction items held until executePostponedChangedViewDataActions runs them.
     */
    private ArrayList<ChangeViewDataAction> mPostponedChangedViewDataActions = new ArrayList<ChangeViewDataAction>();

    /**
     * Maps a caller's key to the random hook string made by createPhotoUrlHook; cleared on every
     * onResume and every hideLoader.
     */
    private HashMap<String, String> mPhotoHooks = new HashMap<String, String>();
    /**
     * Names of temp photo files created by this activity; clearTmpPhotos deletes only these from
     * the shared temp folder.
     */
    private HashSet<String> mUsedTmpPhotosFileNames = new HashSet<String>();
    /**
     * View id to value pairs set by setRequestedViewValues; null until a non-null list has been
     * given.
     */
    private HashMap<String, String> mRequestedViewValues;

    /**
     * Start time in milliseconds of the calendar event being added, with 0 meaning the current
     * moment; set by processAddAppointmentAction and reset by the listener after success.
     */
    private long latestCalendarEventTime = 0;

    /**
     * Attached to the retained calendar controller in onResume and replaced by null in onPause, so
     * only a resumed instance receives the results.
     */
    private CalendarEventsController.CalendarEventsListener mCalendarEventsListener = new CalendarEventsController.CalendarEventsListener() {

        @Override
        public void onEventAdded(String calendarName, long eventId) {
            hideLoader();

            // open calendar
            Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
            // CalendarContract.CONTENT_URI followed by a "time" segment and a millisecond value is
            // the platform URI that opens the calendar app at that moment.
            builder.appendPath("time");

            if (latestCalendarEventTime == 0) {
                ContentUris.appendId(builder, System.currentTimeMillis());
            } else {
                ContentUris.appendId(builder, latestCalendarEventTime);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(builder.build());

            // NEW_TASK runs the calendar as its own task and NO_HISTORY keeps it out of the back
            // stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            // The error dialog serves as an information dialog here: the extra button text and
            // intent give it a button that opens the calendar at the event time.
            showErrorDialog(getString(R.string.calendar_event_dialog_title),
                    getString(R.string.calendar_event_added_stub_desc, calendarName), null, null,
                    R.string.show_calendar_event_button, intent, 0, null);

            // Reset so the next event added without a recorded time opens the calendar at the
            // current moment.
            latestCalendarEventTime = 0;
        }

        @Override
        public void onEventError(int eventErrorCode) {
            hideLoader();
            String description = getString(R.string.error_calendar_event_unknown);

            // Codes 1 and 2 from the controller select specific messages; any other code keeps the
            // generic description.
            if (eventErrorCode == 1) {
                description = getString(R.string.error_calendar_event_no_calendar);
            } else if (eventErrorCode == 2) {
                description = getString(R.string.error_calendar_event_no_time);
            }

            showErrorDialog(getString(R.string.calendar_event_dialog_title), description);
        }
    };

    /**
     * Starts the login flow; through login the code is LOGIN_PROCESS_REQUEST_CODE, whose result
     * onActivityResult records and onResume hands to the waiting login listener.
     */
    public abstract void startLoginActivity(int requestCode, boolean update);

    protected abstract ApiConnector createApiConnectorInstance();

    protected abstract CredentialsManager createCredentialsManagerInstance();

    protected abstract LayoutResolver createLayoutResolverInstance();

    /**
     * Both extra-button hooks are called by showErrorDialog(ErrorResponse, ...) for every error
     * dialog it shows, including one built for a null response.
     */
    protected abstract Intent getErrorExtraButtonIntent(ErrorResponse errorResponse);

    protected abstract int getErrorExtraButtonTextResId(ErrorResponse response);

    /**
     * Turns a GENERIC_ACTION response body into a displayable and returns the screen id to open,
     * or null; on null onSuccess falls back to action and screen handling.
     */
    protected abstract String convertToDisplayable(JsonNode jsonNode);

    /**
     * Called on the UI thread by the long-running detector with the tag
     * "longRunningOperationDialog", which hideLoader later uses to dismiss the dialog.
     */
    protected abstract void showLongRunningOperationsDialog(String progressDialogTag);

    public abstract boolean canNavigateUp();
    public abstract boolean navigateUp();

    /**
     * Checked on back press; true clears the session data and the stored password before the
     * activity finishes.
     */
    public abstract boolean shouldCleanUserData();

    public abstract void logout();

    public abstract void loadEncryptionKey(String serviceName, String requestTag, int requestCode);

    /**
     * Subclasses return false to keep the in-layout loader from starting the long-running timer.
     */
    public boolean allowLongRunningOperationsDetection() {
        return true;
    }

    /**
     * When true, configureActionBar keeps the custom action bar view even if the title is
     * configured to show in the action bar itself.
     */
    public boolean isForcingTitleInScreen() {
        return false;
    }

    public abstract void finishRegistration();

    public abstract void executeAction(Action action);

    public abstract void closeDrawers();

    public abstract MoneyAmount convertMoneyAmount(long amountMinorUnits);

    public abstract MoneyAmount convertMoneyAmount(String amount, String currency);

    /**
     * Called in order to process next screen after ANDROID payment has finished.
     *
     * @param showDisplayableAction action holding data about next screen
     */
    public void processNextAndroidPayPaymentScreen(ShowDisplayableAction showDisplayableAction) {
        executeAction(showDisplayableAction);
    }

    /**
     * The arrays are stored as given, not copied; the getters return the same references.
     */
    public void registerTabLayoutData(Layout[] tabLayoutContentPool, String[] tabLayoutTitlesPool) {
        mTabLayoutContentData = tabLayoutContentPool;
        mTabLayoutTitleData = tabLayoutTitlesPool;
    }

    public Layout[] getTabLayoutContentData() {
        return mTabLayoutContentData;
    }

    public String[] getTabLayoutTitleData() {
        return mTabLayoutTitleData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is applied before any resource lookup below, so strings and layouts load in
        // the overridden language.
        LocaleOverrider.overrideSystemLocale(this);

        // The starting intent is handed to DeepLinkHandler only when the ENABLE_DEEP_LINKS
        // resource flag is set.
        handleDeepLinking();

        // check orientation and lock if it's required
        if (getResources().getBoolean(R.bool.LOCK_ORIENTATION_PORTRAIT)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Only the info-popup flag is read here; the rest of the saved state is restored in
        // onRestoreInstanceState.
        if (savedInstanceState != null) {
            mInfoPopupShown = savedInstanceState.getBoolean("infoPopupShown");
        }

        // Must run before the getRetainedInstance call below, which reads the map loaded here.
        loadRetainedInstances();
        configureActionBar();

        // set result for parent activity - basing on extra value
        if (getIntent().getBooleanExtra(EXTRA_CLOSE_PARENT, false)) {
            setResult(RESULT_OK);
        }

        // check if activity was called by outside call
        setOutsideCallActivity(getIntent().getBooleanExtra(EXTRA_OUTSIDE_CALL_ACTIVITY, false));
        // Java groups this as (not already outside and ACTION_VIEW) or TAG_DISCOVERED. Since a set
        // extra already made the flag true, the flag ends true for any ACTION_VIEW or NFC tag
        // intent.
        if (!isOutsideCallActivity()
                && Intent.ACTION_VIEW.equals(getIntent().getAction())
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(getIntent().getAction())) {
            setOutsideCallActivity(true);
        }

        // create or acquire NonConfigurationHolder
        mFormFieldValidator = new FormFieldValidator(this);
        // A non-null holder means this instance replaces one destroyed by a configuration change,
        // and the earlier collaborators are reused with their requests and caches.
        mNonConfigurationHolder = (NonConfigurationHolder) getRetainedInstance(EASEActivity.class);
        if (mNonConfigurationHolder == null) {
            mNonConfigurationHolder = new NonConfigurationHolder();
            fillBaseNonConfigurationHolder(mNonConfigurationHolder);
        }
        // configure ApiConnector basing on current instance of activity, what may have been changed due to orientation change
        mNonConfigurationHolder.apiConnector.setup(this, mNonConfigurationHolder.requestSender, mNonConfigurationHolder.credentialsManager);

        // The retained collaborators are pointed at this instance on every creation, fresh or
        // reused; otherwise they would keep using a destroyed activity.
        mNonConfigurationHolder.contextProvider.setContext(this);
        mNonConfigurationHolder.requestSender.cancelDiscardingNewRequests();
        mNonConfigurationHolder.listDataManager.setBaseActivity(this);
        mNonConfigurationHolder.listDataManager.cleanLoadingResults();
        mNonConfigurationHolder.layoutResolver.updateContext(this);

        // A decoding failure leaves mSavedFieldsValues null, so getFormFieldValue then returns
        // null for widgets that are not on screen.
        try {
            byte[] savedFieldsValuesData = getIntent().getByteArrayExtra(EXTRA_SAVED_FIELDS_VALUES);
            if (savedFieldsValuesData != null) {
                mSavedFieldsValues = JsonMapperProvider.getSmileMapper().readValue(savedFieldsValuesData,
                        new TypeReference<Map<String, FormFieldValueDescription>>() {
                        });
            }
        } catch (IOException e) {
            // corrupted data or/and wrong reference
        }

        // initialize action handler
        mDelayedActionHandler = new Handler(Looper.getMainLooper());
        // Execution is allowed from creation; onSaveInstanceState turns it off and
        // onResumeFragments turns it back on.
        mAllowDelayedActionExecution = true;

        // handle locale change
        if (LocaleOverrider.hasLanguageChanged(this)) {
            // A changed language clears the displayable caches and restarts the app so content
            // reloads in it; the language is remembered in both branches, so the restart happens
            // once per change.
            LocaleOverrider.rememberCurrentLanguageAsRecent(this);
            LocaleOverrider.clearDisplayablesCacheAndRestartApp(this);
        } else {
            LocaleOverrider.rememberCurrentLanguageAsRecent(this);
        }

        ScreenshotLocker.updateScreenCaptureAvailability(this);
    }

    private void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Bitwise test of the display options: the logo is only set when DISPLAY_USE_LOGO is
        // enabled.
        if (actionBar != null && (actionBar.getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) > 0) {
            actionBar.setLogo(R.drawable.logo);
        }

        // The custom view is dropped when the title should be the plain action bar title: the
        // resource flag is on, the subclass does not force it into the screen, and it is not meant
        // for a custom view.
        if (actionBar != null && getResources().getBoolean(R.bool.SHOW_TITLE_IN_ACTION_BAR)
                && !isForcingTitleInScreen() && !getResources().getBoolean(R.bool.SHOW_TITLE_IN_CUSTOM_VIEW)) {
            actionBar.setCustomView(null);
        }

        // Check if up navigation controls should be visible.
        checkUpNavigation();
    }

    /**
     * Handles visibility of up navigation in action bar.
     */
    public void checkUpNavigation() {
        // Two modes: with DISPLAY_SHOW_HOME the standard up arrow is enabled; otherwise a custom
        // view holding logo_as_up_clickable gets a click listener that tries navigateUp and falls
        // back to back handling. Both only act when canNavigateUp returns true.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_HOME) > 0) {
                if (canNavigateUp()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            } else if (actionBar.getCustomView() != null) {
                View logoAsUp = actionBar.getCustomView().findViewById(R.id.logo_as_up_clickable);
                if (logoAsUp != null && canNavigateUp()) {
                    logoAsUp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!navigateUp()) {
                                onBackPressed();
                            }
                        }
                    });
                }
            }
        }
    }

    private void handleDeepLinking() {
        if (getResources().getBoolean(R.bool.ENABLE_DEEP_LINKS)) {
            DeepLinkHandler.getInstance().handleIntent(this, getIntent());
        }
    }

    /**
     * For use by {@link IDisplayableActivityAdapter} only!!!
     */
    protected void setActionBarCustomViewTitle(String title) {
        // The custom view is either the title TextView itself or a group; in a group the first
        // TextView found depth-first gets the title, and nothing changes when there is none or no
        // action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.getCustomView() instanceof TextView) {
            ((TextView) actionBar.getCustomView()).setText(title);
        } else if (actionBar != null && actionBar.getCustomView() instanceof ViewGroup) {
            TextView textView = findViewByClass((ViewGroup) actionBar.getCustomView(), TextView.class);
            if (textView != null) {
                textView.setText(title);
            }
        }
    }

    /**
     * For use by {@link IDisplayableActivityAdapter} only!!!
     */
    protected void setActionBarCustomViewTitleImage(Image image) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.getCustomView() instanceof ImageWidget) {
            ((ImageWidget) actionBar.getCustomView()).setImage(image);
            actionBar.getCustomView().setVisibility(View.VISIBLE);
        } else if (actionBar != null && actionBar.getCustomView() instanceof ViewGroup) {
            ImageWidget imageWidget = findViewByClass((ViewGroup) actionBar.getCustomView(), ImageWidget.class);
            if (imageWidget != null) {
                imageWidget.setImage(image);
                imageWidget.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Depth-first search of the children, not the group itself, in child order; a nested group is
     * searched before later siblings. Example: for children [LinearLayout holding TextView A,
     * TextView B], searching for TextView returns A. Returns null for an empty group or no match.
     */
    private static <T> T findViewByClass(ViewGroup viewGroup, Class<? extends T> clz) {
        if (viewGroup.getChildCount() > 0) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                if (clz.isInstance(viewGroup.getChildAt(i))) {
                    return clz.cast(viewGroup.getChildAt(i));
                } else if (viewGroup.getChildAt(i) instanceof ViewGroup) {
                    T view = findViewByClass((ViewGroup) viewGroup.getChildAt(i), clz);
                    if (view != null) {
                        return view;
                    }
                }
            }
        }
        return null;
    }

    /**
     * For use by {@link IDisplayableActivityAdapter} only!!!
     */
    protected void setActionBarCustomViewOnClickAction(final Action action) {
        // A custom view that is a group with children gets the listener only on its first child;
        // any other custom view gets it on itself; without a custom view nothing happens.
        ActionBar actionBar = getSupportActionBar();
        View.OnClickListener actionOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                executeAction(action);
            }
        };
        if (actionBar != null) {
            if (actionBar.getCustomView() instanceof ViewGroup
                    && ((ViewGroup) actionBar.getCustomView()).getChildCount() > 0) {
                ((ViewGroup) actionBar.getCustomView()).getChildAt(0).setOnClickListener(actionOnClickListener);
            } else if (actionBar.getCustomView() != null) {
                actionBar.getCustomView().setOnClickListener(actionOnClickListener);
            }
        }
    }

    protected void setActionBarInfoViewText(String text) {
        ActionBarInfoView infoView = getActionBarInfoView();
        if (infoView != null) {
            infoView.setText(text);
        }
    }

    protected void startActionBarInfoProgress() {
        ActionBarInfoView infoView = getActionBarInfoView();
        if (infoView != null) {
            infoView.startProgress();
        }
    }

    protected void stopActionBarInfoProgress() {
        ActionBarInfoView infoView = getActionBarInfoView();
        if (infoView != null) {
            infoView.stopProgress();
        }
    }

    public void addActionToActionBarInfo(Action action) {
        if (getActionBarInfoView() != null) {
            getActionBarInfoView().addAction(action);
        }
    }

    public void onActionBarInfoViewClicked() {
        // empty
    }

    /**
     * Returns the custom view when it is the info view, else searches a custom group for id
     * action_bar_info_view; null without an action bar or a match.
     */
    private ActionBarInfoView getActionBarInfoView() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.getCustomView() instanceof ActionBarInfoView) {
                return (ActionBarInfoView) actionBar.getCustomView();
            } else if (actionBar.getCustomView() instanceof ViewGroup) {
                return (ActionBarInfoView) actionBar.getCustomView().findViewById(R.id.action_bar_info_view);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void loadRetainedInstances() {
        // The framework returns what onRetainCustomNonConfigurationInstance produced for the
        // previous instance, or null on a fresh start, hence the empty map fallback.
        mRetainedInstances = (Map<Class<? extends EASEActivity>, Object>) getLastCustomNonConfigurationInstance();
        if (mRetainedInstances == null) {
            mRetainedInstances = new HashMap<Class<? extends EASEActivity>, Object>();
        }
    }

    protected Object getRetainedInstance(Class<? extends EASEActivity> clazz) {
        return mRetainedInstances.get(clazz);
    }

    /**
     * Subclasses override this to add entries under their own class key; this version stores the
     * holder under EASEActivity.class, where onCreate looks for it.
     */
    protected void onRetainInstance(Map<Class<? extends EASEActivity>, Object> retainedInstances) {
        if (mNonConfigurationHolder != null) {
            retainedInstances.put(EASEActivity.class, mNonConfigurationHolder);
        }
    }

    @Override
    protected void onStart() {
        // The connector is bound for NEXT_STAGE_REQUEST_CODE and the sender started before
        // super.onStart, and onStop undoes both, so responses reach the activity only while it is
        // started. An IllegalArgumentException in this sequence is answered by finishing and
        // starting a copy of the same intent.
        try {
            if (mNonConfigurationHolder != null) {
                ExecutorProvider.bindInstance();
                mNonConfigurationHolder.apiConnector.bindResponseListener(NEXT_STAGE_REQUEST_CODE, this);
                mNonConfigurationHolder.requestSender.start();
                super.onStart();
                AnalyticsManager.getInstance(this).onStart(this);
            } else {
                super.onStart();
            }
        } catch (IllegalArgumentException e) {
            // restart the activity when it could not be started
            Intent intent = new Intent(getIntent());
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onStop() {
        try {
            // clean temporary photo
            if (isFinishing() && !isChangingConfigurations()) {
                clearTmpPhotos();
            }

            if (mNonConfigurationHolder != null) {
                ExecutorProvider.unbindInstance();
                mNonConfigurationHolder.apiConnector.unbindResponseListener(NEXT_STAGE_REQUEST_CODE);
                mNonConfigurationHolder.requestSender.stop();
                // Pending requests are cancelled only when the activity is going away for good; a
                // stop for backgrounding or rotation only stops the sender.
                if (isFinishing()) {
                    mNonConfigurationHolder.requestSender.cancelAll();
                }
                super.onStop();
                AnalyticsManager.getInstance(this).onStop(this);
            } else {
                super.onStop();
            }
        } catch (IllegalArgumentException e) {
            // ignored
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
        } catch (IllegalArgumentException e) {
            // ignored
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidPayManager.getInstance().register(this);

        isWorkingInBackground = false;

        if (mNonConfigurationHolder != null && mNonConfigurationHolder.calendarEventsController != null) {
            mNonConfigurationHolder.calendarEventsController.setCalendarEventsListener(mCalendarEventsListener);
        }

        // check if login finished, if yes clear listener, we assume that we will never show more than 1 login process at once
        if (mLoginProcessResult != null) {
            if (ListenersManager.getInstance().getLoginListener() != null) {
                mNonConfigurationHolder.currentLoginListener = ListenersManager.getInstance()
                        .getLoginListener();
                mNonConfigurationHolder.currentLoginListener.updateApiConnector(mNonConfigurationHolder.apiConnector);

                // The Integer is unboxed for the compare and only ever holds RESULT_OK or
                // RESULT_CANCELED. It is cleared below even when no listener was waiting, so each
                // login result is handled once.
                if (mLoginProcessResult == RESULT_OK) {
                    mNonConfigurationHolder.currentLoginListener.onLoginSuccess();
                } else {
                    mNonConfigurationHolder.currentLoginListener.onLoginFailed();
                }
                ListenersManager.getInstance().clearLoginListeners();
            }
            mLoginProcessResult = null;
            mPreventRefresh = true; // prevent next refresh after login process

        }

        mAfterOnSaveInstance = false;
        // Runnables queued while the state was saved run now in insertion order; removing through
        // the iterator empties the list during the loop without a concurrent modification error.
        for (Iterator<Runnable> iterator = mPostponedRunnables.iterator(); iterator.hasNext(); ) {
            Runnable runnable = iterator.next();
            runOnUiThread(runnable);
            iterator.remove();
        }

        // Resumes the timer for an in-layout loader that is still visible, for example after a
        // rotation.
        restoreLongRunningOperationsDetector();

        // A delayed action left in the retained holder is posted again, since onPause removed its
        // callback.
        if (mNonConfigurationHolder != null && mNonConfigurationHolder.delayedAction != null) {
            scheduleDelayedAction(mNonConfigurationHolder.delayedAction);
        }

        // Hooks from createPhotoUrlHook do not outlive leaving and re-entering the screen.
        clearPhotoHooks();
    }

    /**
     * Checks if refresh should be prevented (by internal flag) and clears this flag.
     */
    public boolean preventRefresh() {
        // Example: after blockNextRefresh the first call returns true and the second returns
        // false.
        if (mPreventRefresh) {
            mPreventRefresh = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Blocks next refresh (which will go with onResume).
     */
    public void blockNextRefresh() {
        mPreventRefresh = true;
    }

    @Override
    protected void onPause() {
        AndroidPayManager.getInstance().unregister();

        super.onPause();

        isWorkingInBackground = true;

        if (mNonConfigurationHolder != null && mNonConfigurationHolder.calendarEventsController != null) {
            mNonConfigurationHolder.calendarEventsController.setCalendarEventsListener(null);
        }

        if (mDelayedActionHandler != null) {
            // Drops every pending callback on the handler, including the delayed-action runnable;
            // the action itself stays in the holder for onResume to post again.
            mDelayedActionHandler.removeCallbacksAndMessages(null);
        }

        cancelLongRunningOperationsDetector();

        // The form field and list-selection caches are written out on every pause once the holder
        // exists.
        if (mNonConfigurationHolder != null) {
            FormFieldCacheManager.getInstance(this).save();
            ListSelectionHistoryCache.getInstance(this).save();
        }
    }

    @Override
    protected void onResumeFragments() {
        // Set the flag to allow execution but don't schedule it, as onResume will do that.
        mAllowDelayedActionExecution = true;
        super.onResumeFragments();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Turned off before the state is saved, so a delayed action cannot run past this point,
        // when the fragment transactions it may start would throw.
        mAllowDelayedActionExecution = false;

        super.onSaveInstanceState(outState);

        // save state to recover proper loader view during navigation along lifecycles
        mAfterOnSaveInstance = true;
        // Loader visibility and text are saved only when the loader views were looked up;
        // onRestoreInstanceState applies them.
        if (mLoaderContainer != null && mLoaderText != null) {
            outState.putInt("loaderContainerVisibility", mLoaderContainer.getVisibility());
            outState.putInt("contentContainerVisibility", mContentContainer.getVisibility());
            outState.putString("loaderText", mLoaderText.getText() != null ? mLoaderText.getText().toString()
                    : null);
        }

        outState.putBoolean("mPreventRefresh", mPreventRefresh);
        outState.putBoolean("scheduledToExit", mScheduledToExit);
        outState.putBoolean("infoPopupShown", mInfoPopupShown);
        outState.putLong("longRunningOperationCheckpoint", mLongRunningOperationCheckpoint);

        outState.putString("mPickPhotoWidgetTag", mPickPhotoWidgetTag);

        outState.putString("mTakePhotoFilename", mTakePhotoFilename);
        outState.putString("mTakePhotoWidgetTag", mTakePhotoWidgetTag);

        outState.putSerializable("mPhotoHooks", mPhotoHooks);
        outState.putSerializable("mUsedTmpPhotosFilenames", mUsedTmpPhotosFileNames);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The loader views are restored only when they have not been looked up yet; a missing key
        // reads as 0, which equals View.VISIBLE.
        super.onRestoreInstanceState(savedInstanceState);
        // recover proper loader view state
        if (mLoaderContainer == null && mLoaderText == null) {
            initViews();
            if (mLoaderContainer != null && mLoaderText != null) {
                mLoaderContainer.setVisibility(savedInstanceState.getInt("loaderContainerVisibility"));
                mContentContainer.setVisibility(savedInstanceState.getInt("contentContainerVisibility"));
                mLoaderText.setText(savedInstanceState.getString("loaderText"));
            }
        }

        // recover all state
        mPreventRefresh = savedInstanceState.getBoolean("mPreventRefresh");
        mScheduledToExit = savedInstanceState.getBoolean("scheduledToExit");
        mInfoPopupShown = savedInstanceState.getBoolean("infoPopupShown");
        mLongRunningOperationCheckpoint = savedInstanceState.getLong("longRunningOperationCheckpoint");

        mPickPhotoWidgetTag = savedInstanceState.getString("mPickPhotoWidgetTag");

        mTakePhotoFilename = savedInstanceState.getString("mTakePhotoFilename");
        mTakePhotoWidgetTag = savedInstanceState.getString("mTakePhotoWidgetTag");
        mPhotoHooks = (HashMap<String, String>) savedInstanceState.getSerializable("mPhotoHooks");
        mUsedTmpPhotosFileNames = (HashSet<String>) savedInstanceState.getSerializable("mUsedTmpPhotosFilenames");

        mAfterOnSaveInstance = false;
    }

    @Override
    public void onBackPressed() {

        // handle if listener need to handle back by themselves (widget)
        for (int i = 0; i < mRegisteredListWidgets.size(); i++) {
            // The first registered list widget that consumes the press stops all further handling,
            // including the result, data cleanup and finish.
            ListLayoutWidget listLayoutWidget = mRegisteredListWidgets.get(mRegisteredListWidgets.keyAt(i));
            if (listLayoutWidget != null && listLayoutWidget.onBackPressed()) {
                return;
            }
        }

        // set result if needed for parent EASEActivity
        if (getIntent().getBooleanExtra(EXTRA_CLOSE_PARENT, false)) {
            setResult(RESULT_CANCELED);
        }

        if (shouldCleanUserData()) {
            LoginSessionManager.getInstance().clearSessionData();
            getCredentialsManager().setUserPassword(null);
        }

        // open default screen if required
        if (getIntent().getBooleanExtra(EXTRA_OUTSIDE_CALL_DEFAULT_SCREEN_ON_BACK, false)) {
            Intent intent = new Intent(getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION));
            // TaskStackBuilder starts the default screen, reached through the
            // SHOW_DISPLAYABLE_ACTIVITY_ACTION intent action, as a fresh stack before this
            // activity finishes.
            TaskStackBuilder builder = TaskStackBuilder.from(this);
            builder.addNextIntent(intent);
            builder.startActivities();
            finish();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // hide keyboard on up click action
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);

            // navigateUp returning false means the subclass did not handle up, so the press is
            // treated as back.
            if (!navigateUp()) {
                onBackPressed();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The temp folder is shared, so files are matched by name against mUsedTmpPhotosFileNames and
     * all others stay in place.
     */
    private void clearTmpPhotos() {
        File tmpPhotoDir = new File(getFilesDir(), getResources().getString(R.string.taking_photos_tmp_folder));

        if (tmpPhotoDir.exists()) {
            File[] photoList = tmpPhotoDir.listFiles();
            for (File photoFile : photoList) {
                // only remove files created by this activity
                if (mUsedTmpPhotosFileNames.contains(photoFile.getName())) {
                    photoFile.delete();
                }
            }
        }
    }

    /**
     * The capture starts only from the runnable PermissionsRequester runs once the CAMERA
     * permission is available, with this activity as its callback.
     */
    public void takePhoto(final PhotoWidget widget) {
        PermissionsRequester.askPermission(this, Manifest.permission.CAMERA, this, new Runnable() {
            @Override
            public void run() {
                takePhotoInternal(widget);
            }
        });
    }

    private void takePhotoInternal(final PhotoWidget widget) {
        // When no app resolves ACTION_IMAGE_CAPTURE, nothing happens and no file is created.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            // Proceeds only when the temp folder exists or was just created.
            // FileProvider.getUriForFile uses the package name as authority, so the manifest must
            // declare a FileProvider with that authority and a path covering this folder, or it
            // throws IllegalArgumentException.
            try {
                // look for the tmp folder
                File tmpPhotoDir = new File(getFilesDir(), getResources().getString(R.string.taking_photos_tmp_folder));

                // create a new tmp folder if needed
                if (tmpPhotoDir.exists() || tmpPhotoDir.mkdir()) {
                    // generate the file name
                    SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.taking_photos_file_date_format), Locale.US);

                    // save out the photo to a assigned file
                    File photoFile = File.createTempFile(dateFormat.format(new Date()), ".jpg", tmpPhotoDir);

                    // remember the filename
                    mTakePhotoWidgetTag = (String) widget.getTag();
                    // createTempFile puts a random part between the formatted date prefix and
                    // ".jpg", so two captures within one formatted moment still get distinct
                    // names; it throws IllegalArgumentException for a prefix shorter than three
                    // characters. Tag and name are kept because the result arrives later in
                    // onActivityResult.
                    mTakePhotoFilename = photoFile.getName();

                    // register this file, so it is removed in clearTmpPhotos
                    mUsedTmpPhotosFileNames.add(mTakePhotoFilename);

                    // set a content provider for that file so the file can be access outside the app
                    Uri photoURI = FileProvider.getUriForFile(this, getPackageName(), photoFile);

                    // attach file name to the intent
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                    // find all the activities that can handle that action
                    List<ResolveInfo> resolvedIntentActivities = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

                    // grant all apps permission to modify the attachment
                    for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                        // Every app that can capture gets read and write access to the URI, since
                        // the camera writes through it rather than to the file path.
                        grantUriPermission(resolvedIntentInfo.activityInfo.packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // pause the refresh and launch the intent
                    blockNextRefresh();
                    // blockNextRefresh makes the onResume after the camera returns skip one
                    // refresh.
                    startActivityForResult(takePictureIntent, TAKE_PHOTO_REQUEST_CODE);
                }
            } catch (IOException e) {
                // An IOException while creating the file is only printed, and no camera is
                // launched.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a random hook bound to the given key, created on first request.
     *
     * @param prefixKey key the hook is bound to
     * @return the unique key bound to the prefixKey
     */
    public String createPhotoUrlHook(String prefixKey) {
        // Repeated calls with the same key return the same hook until the hooks are cleared in
        // onResume or hideLoader; after that a new random hook is made from the
        // taking_photos_hook_stub string formatted with a random UUID.
        if (!mPhotoHooks.containsKey(prefixKey)) {
            mPhotoHooks.put(prefixKey, getString(R.string.taking_photos_hook_stub, UUID.randomUUID().toString()));
        }

        return mPhotoHooks.get(prefixKey);
    }

    public void clearPhotoHooks() {
        mPhotoHooks.clear();
    }

    public Map<String, String> getPhotoHooks() {
        return mPhotoHooks;
    }

    /**
     * Unlike takePhoto, no permission is requested and no file is created; the picked item's URI
     * comes back in the result intent. Nothing happens when no app handles ACTION_PICK for the
     * configured MIME type.
     */
    public void pickPhoto(final PhotoWidget widget) {
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
        pickPhotoIntent.setType(getString(R.string.taking_photos_pick_mime_type));

        if (pickPhotoIntent.resolveActivity(getPackageManager()) != null) {
            blockNextRefresh();
            mPickPhotoWidgetTag = (String) widget.getTag();
            startActivityForResult(pickPhotoIntent, PICK_PHOTO_REQUEST_CODE);
        }
    }

    public boolean isWorkingInBackground() {
        return isWorkingInBackground;
    }

    @Override
    public void startActivity(Intent intent) {
        // Every plain startActivity, including the ones in this class, becomes
        // startActivityForResult with the bare code 10000, which onActivityResult passes to the
        // superclass.
        startActivityForResult(intent, REQUEST_CODES_BASE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a user cancel, is stored as RESULT_CANCELED;
        // the login listener is only told in onResume.
        if (requestCode == LOGIN_PROCESS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                mLoginProcessResult = RESULT_OK;
            } else {
                mLoginProcessResult = RESULT_CANCELED;
            }
        } else if (requestCode == NEXT_STAGE_REQUEST_CODE) {
            // A child screen that finished with RESULT_OK closes this one with RESULT_OK too, so a
            // chain started by startNextStageActivity or handleScreenResponse unwinds one level
            // per step.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == TAKE_PHOTO_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // findViewByTag comes from IDisplayableActivityAdapter, so capture results are
                // applied only in subclasses implementing it; the widget gets a URL made of the
                // TMP_PHOTOS_PREFIX string followed by the temp file name.
                if (mTakePhotoWidgetTag != null && mTakePhotoFilename != null && this instanceof IDisplayableActivityAdapter) {
                    PhotoWidget photoWidget = (PhotoWidget) ((IDisplayableActivityAdapter) this).findViewByTag(mTakePhotoWidgetTag);
                    if (photoWidget != null) {
                        Image image = new Image();
                        image.setUrl(getResources().getString(R.string.TMP_PHOTOS_PREFIX) + mTakePhotoFilename);
                        photoWidget.setPhoto(image);
                    }
                }
            } else {
                // A cancelled capture forgets the target widget; the file name stays in
                // mUsedTmpPhotosFileNames for clearTmpPhotos.
                mTakePhotoWidgetTag = null;
                mTakePhotoFilename = null;
            }
        } else if (requestCode == PICK_PHOTO_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // populate photo widget with user selected photo
                if (mPickPhotoWidgetTag != null && this instanceof IDisplayableActivityAdapter) {
                    PhotoWidget photoWidget = (PhotoWidget) ((IDisplayableActivityAdapter) this).findViewByTag(mPickPhotoWidgetTag);
                    if (photoWidget != null) {
                        // use the returned data and not raw photo file descriptor
                        Image photo = new Image();
                        // The content URI string returned by the picker is used directly as the
                        // image URL.
                        photo.setUrl(data.getDataString());
                        photoWidget.setPhoto(photo);
                    }
                }
            } else {
                mPickPhotoWidgetTag = null;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Schedules exit from activity with RESULT_OK.
     */
    public void scheduleToExit() {
        mScheduledToExit = true;
    }

    /**
     * Cancels exit from activity with RESULT_OK.
     */
    public void cancelExit() {
        mScheduledToExit = false;
    }

    /**
     * Returns true if activity should exit with RESULT_OK.
     */
    public boolean isScheduledToExit() {
        return mScheduledToExit;
    }

    /**
     * Each view is looked up only while its field is still null, so a call before setContentView
     * leaves nulls that a later call can fill; found references are kept. The lookup goes through
     * the overridden findViewById.
     */
    public void initViews() {
        if (mContentContainer == null) {
            mContentContainer = (ViewGroup) findViewById(R.id.content_container);
        }
        if (mLoaderContainer == null) {
            mLoaderContainer = (ViewGroup) findViewById(R.id.loader_container);
        }
        if (mLoaderText == null) {
            mLoaderText = (TextDisplay) findViewById(R.id.loader_text);
        }
    }

    /**
     * Clears cached displayables, layouts, form field and list-selection caches and the stored
     * password, then finishes and starts the root screen with CLEAR_TASK and NEW_TASK, so no older
     * screen of the task remains.
     */
    public void finishLogout() {
        DisplayableReader.clearData(false);
        LayoutCollection.getInstance(this).clearData();
        FormFieldCacheManager.clearInstance();
        ListSelectionHistoryCache.clearInstance();
        getCredentialsManager().setUserPassword(null);
        finish();

        // start the root screen in a cleared task
        Intent intent = new Intent(getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public boolean isNonConfigurationHolderInitialized() {
        return mNonConfigurationHolder != null;
    }

    /**
     * These holder getters are valid only after onCreate has set the holder;
     * isNonConfigurationHolderInitialized reports whether it has.
     */
    public ApiConnector getApiConnector() {
        return mNonConfigurationHolder.apiConnector;
    }

    public CredentialsManager getCredentialsManager() {
        return mNonConfigurationHolder.credentialsManager;
    }

    public SettingsManager getSettingsManager() {
        return mNonConfigurationHolder.settingsManager;
    }

    public ListDataManager getListDataManager() {
        return mNonConfigurationHolder.listDataManager;
    }

    public ContextProvider getContextProvider() {
        return mNonConfigurationHolder.contextProvider;
    }

    public FormFieldValidator getFormFieldValidator() {
        return mFormFieldValidator;
    }

    /**
     * @return A permission which is needed to show displayable for which this activity is currently starting
     */
    public Types.Permission getDisplayablePermission() {
        // Returns null both when the extra is missing and when it names no Types.Permission
        // constant, since valueOf then throws IllegalArgumentException.
        String permissionStr = getIntent().getStringExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_PERMISSION");
        if (permissionStr == null) {
            return null;
        }
        try {
            return Types.Permission.valueOf(permissionStr);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @return Server name for which this activity is currently starting
     */
    public String getDisplayableServerName() {
        return getIntent().getStringExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_SERVER_NAME");
    }

    @Override
    public View findViewById(int id) {
        // When the activity's own hierarchy has no view with the id, the "genericPopupDialog"
        // fragment is searched: for the Alpha type its fragment view or else its dialog, for the
        // Beta type only its dialog. This lets getFormFieldValue and initViews reach widgets shown
        // inside that popup.
        View view = super.findViewById(id);
        if (view == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("genericPopupDialog");
            if (fragment instanceof GenericPopupDialogAlpha) {
                if (fragment.getView() != null) {
                    view = fragment.getView().findViewById(id);
                } else {
                    if (((GenericPopupDialogAlpha) fragment).getDialog() != null) {
                        view = ((GenericPopupDialogAlpha) fragment).getDialog().findViewById(id);
                    }
                }
            } else if (fragment instanceof GenericPopupDialogBeta) {
                if (((GenericPopupDialogBeta) fragment).getDialog() != null) {
                    view = ((GenericPopupDialogBeta) fragment).getDialog().findViewById(id);
                }
            }
        }
        return view;
    }

    public ImageLoader getImageLoader() {
        return mNonConfigurationHolder.imageLoader;
    }

    public LayoutResolver getLayoutResolver() {
        return mNonConfigurationHolder.layoutResolver;
    }

    public RequestSender getRequestSender() {
        return mNonConfigurationHolder.requestSender;
    }

    /**
     * The credentials manager is created first because SettingsManager takes it; the connector is
     * only wired to the sender and credentials later, by setup in onCreate.
     */
    private void fillBaseNonConfigurationHolder(NonConfigurationHolder nonConfigurationHolder) {
        nonConfigurationHolder.credentialsManager = createCredentialsManagerInstance();
        nonConfigurationHolder.settingsManager = new SettingsManager(this, nonConfigurationHolder.credentialsManager);

        nonConfigurationHolder.requestSender = new RequestSender(this);
        nonConfigurationHolder.apiConnector = createApiConnectorInstance();
        nonConfigurationHolder.listDataManager = new ListDataManager();
        nonConfigurationHolder.imageLoader = new ImageLoader(this);
        nonConfigurationHolder.contextProvider = new ContextProvider();
        nonConfigurationHolder.layoutResolver = createLayoutResolverInstance();

        initCalendarController(nonConfigurationHolder);
    }

    /**
     * Protected so subclasses can provide their own controller; called once for each newly created
     * holder.
     */
    protected void initCalendarController(NonConfigurationHolder nonConfigurationHolder) {
        nonConfigurationHolder.calendarEventsController = new CalendarEventsController();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this while the activity is destroyed for a configuration change;
        // onRetainInstance fills the map before it goes to the next instance.
        onRetainInstance(mRetainedInstances);
        return mRetainedInstances;
    }

    /**
     * The id string goes through convertStringToWidgetViewId, so widgets must carry ids made the
     * same way. A live FormFieldWidget yields a new description, including whether it is shown
     * now; otherwise the value saved in the starting intent is returned, or null.
     */
    public FormFieldValueDescription getFormFieldValue(String widgetId) {
        View view = findViewById(convertStringToWidgetViewId(widgetId));
        if (view instanceof FormFieldWidget) {
            return new FormFieldValueDescription(
                    ((FormFieldWidget) view).isOptional(),
                    view.isShown(),
                    ((FormFieldWidget) view).needsEncryption(),
                    ((FormFieldWidget) view).getValue(),
                    ((FormFieldWidget) view).getCipherKeyId(),
                    ((FormFieldWidget) view).isForceUnshownValidation());
        } else if (mSavedFieldsValues != null) {
            return mSavedFieldsValues.get(widgetId);
        } else {
            return null;
        }
    }

    /**
     * Registers form field.
     *
     * @param field field to register.
     */
    public void registerField(FormFieldWidget field) {
        mFields.add(field);
    }

    /**
     * Schedules certain action to be executed at given execution time. Action is stored within {@link NonConfigurationHolder}.
     *
     * @param delayedAction delayed action to execute
     */
    public void scheduleDelayedAction(final DelayedAction delayedAction) {
        // Only one delayed action exists at a time: a new one replaces the stored one, and every
        // pending callback on the handler is removed. postAtTime reads the time on the
        // SystemClock.uptimeMillis base, so retrieveExecutionTime must use that base; a time
        // already passed runs at once.
        mNonConfigurationHolder.delayedAction = delayedAction;
        mDelayedActionHandler.removeCallbacksAndMessages(null);
        mDelayedActionHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                // The action is cleared only after it has run; when execution is not allowed at
                // that moment it stays stored and onResume posts it again.
                if (mNonConfigurationHolder.delayedAction != null && mAllowDelayedActionExecution) {
                    executeAction(mNonConfigurationHolder.delayedAction.getAction());
                    mNonConfigurationHolder.delayedAction = null;
                }
            }
        }, delayedAction.retrieveExecutionTime());
    }

    public void postponeChangedViewDataAction(ChangeViewDataAction action) {
        mPostponedChangedViewDataActions.add(action);
    }

    /**
     * Runs a copy and clears the list first, so actions postponed while these run are kept for the
     * next call instead of altering the list being iterated.
     */
    public void executePostponedChangedViewDataActions() {
        ArrayList<ChangeViewDataAction> actionsCopy = new ArrayList<ChangeViewDataAction>(mPostponedChangedViewDataActions);
        mPostponedChangedViewDataActions.clear();
        for (ChangeViewDataAction action : actionsCopy) {
            executeAction(action);
        }
    }

    public ArrayList<FormFieldWidget> getRegisteredFields() {
        return mFields;
    }

    public Map<String, FormFieldValueDescription> getSavedFieldValues() {
        return mSavedFieldsValues;
    }

    public void setLocalVariable(String key, String value) {
        mLocalVariables.put(key, value);
    }

    public String getLocalVariable(String key) {
        return mLocalVariables.get(key);
    }

    /**
     * Registers {@link ListLayoutWidget} so it will be used by {@link IDisplayableActivityAdapter} when back button will be pressed to let the widget handle back by itself
     *
     * @param widget Instance of widget to register
     */
    public void registerListLayoutWidget(ListLayoutWidget widget) {
        // Null is ignored; a widget with an id already present replaces the earlier one.
        if (widget != null) {
            mRegisteredListWidgets.put(widget.getId(), widget);
        }
    }

    /**
     * Registers {@link TabLayoutWidget} so its tabs can be switched programmatically.
     *
     * @param widget Instance of widget to register
     */
    public void registerTabLayout(TabLayoutWidget widget) {
        mRegisteredTabLayout = widget;
    }

    public TabLayoutWidget getRegisteredTabLayout() {
        return mRegisteredTabLayout;
    }

    public ListLayoutWidget getRegisteredListLayoutWidget(int listWidgetId) {
        return mRegisteredListWidgets.get(listWidgetId);
    }

    /**
     * Only list widgets are cleared; the tab layout and overlay group registrations stay.
     */
    public void clearRegisteredWidgets() {
        mRegisteredListWidgets.clear();
    }

    /**
     * Switches active tab programmatically.
     *
     * @param tabId tab number to activate
     */
    public void switchTab(int tabId) {
        if (mRegisteredTabLayout != null) {
            mRegisteredTabLayout.setActiveTab(tabId);
        }
    }

    /**
     * Registers {@link OverlayGroupWidget} so it will be used by {@link IDisplayableActivityAdapter} to let the widget change visibility one ore all its children
     *
     * @param widget Instance of widget to register
     */
    public void registerOverlayGroupWidget(OverlayGroupWidget widget) {
        mOverlayGroupWidget = widget;
    }

    /**
     * Changes overlay group visibility
     *
     * @param visibility new overlay group visibility
     */
    public void changeOverlayGroupVisibility(Types.Visibility visibility) {
        if (mOverlayGroupWidget != null) {
            mOverlayGroupWidget.setOverlayGroupVisibility(visibility);
        }
    }

    /**
     * Relies on mFormFieldValidator having recorded the failing field and its messages. A Beta
     * text field able to show inline errors gets the short message on itself; any other field
     * leads to a dialog with the full message. Exit is cancelled first, so a scheduled exit does
     * not follow a failed validation.
     */
    public void handleValidationError() {
        cancelExit();
        if (mFormFieldValidator.getInvalidField() instanceof TextFieldWidgetBeta
                && ((TextFieldWidgetBeta) mFormFieldValidator.getInvalidField()).canShowInlineError()) {
            ((TextFieldWidgetBeta) mFormFieldValidator.getInvalidField()).setError(
                    mFormFieldValidator.getShortMessage()
            );
        } else {
            showErrorDialog(getResources().getString(R.string.error_validation_title),
                    mFormFieldValidator.getErrorMessage(), null);
        }
    }

    public void handleError(ErrorResponse errorResponse, boolean prevent, int requestId) {
        // The close action is taken from the error response when there is one.
        handleError(errorResponse, (errorResponse != null) ? errorResponse.getCloseActivityAction() : null, null, prevent, requestId);
    }

    public void handleError(ErrorResponse errorResponse, ErrorDialogAlpha.CloseActivityAction closeActivityAction,
                            DialogInterface.OnDismissListener dismissListener, boolean prevent, int requestId) {
        // requestId 0 skips the failure log; callers pass the API procedure code here.
        if (requestId != 0) {
            LogAnalyticsResolver.getInstance().logBasicFailureResponse(this, errorResponse, requestId);
        }

        cancelExit();
        hideLoader();
        // prevent, which onError fills from isHandled, suppresses only the dialog: the exit is
        // still cancelled and the loader hidden. A null response is shown as the generic system
        // error.
        if (!prevent) {
            if (errorResponse != null) {
                showErrorDialog(errorResponse, closeActivityAction, dismissListener);
            } else {
                showErrorDialog(ErrorResponse.SYSTEM_ERRROR, closeActivityAction, dismissListener);
            }
        }
    }

    public void showErrorDialog(String title, String message) {
        showErrorDialog(title, message, null);
    }

    public void showErrorDialog(String title, String message, ErrorDialogAlpha.CloseActivityAction closeActivityAction) {
        showErrorDialog(title, message, closeActivityAction, (DialogInterface.OnDismissListener) null);
    }

    public void showErrorDialog(String title, String message, ErrorDialogAlpha.CloseActivityAction closeActivityAction, Intent resultData) {
        showErrorDialog(title, message, closeActivityAction, resultData, 0, null, 0, null);
    }

    public void showErrorDialog(String title, String message, ErrorDialogAlpha.CloseActivityAction closeActivityAction, DialogInterface.OnDismissListener listener) {
        showErrorDialog(title, message, closeActivityAction, null, 0, null, 0, listener);
    }

    /**
     * The UI generation selects the dialog class; only the Beta dialog takes a custom layout, and
     * it gets the dismiss listener after creation. Any earlier "errorDialog" is removed in the
     * same transaction, so at most one is attached. commitAllowingStateLoss lets it show after
     * onSaveInstanceState, and an IllegalStateException from the commit is swallowed.
     */
    private void showErrorDialog(String title, String message, ErrorDialogAlpha.CloseActivityAction closeActivityAction,
                                 Intent resultData, int extraButtonTextResId,
                                 Intent extraButtonIntent, int customDialogLayout,
                                 DialogInterface.OnDismissListener listener) {
        BaseDialog errorDialog;
        if (LayoutUtils.getDefaultUIGeneration(this) == Types.UIGeneration.BETA) {
            errorDialog = ErrorDialogBeta.getInstance(title, message,
                    closeActivityAction, resultData, extraButtonTextResId, extraButtonIntent, customDialogLayout);
            ((ErrorDialogBeta) errorDialog).setDismissListener(listener);
        } else {
            errorDialog = new ErrorDialogAlpha(title, message, closeActivityAction, resultData,
                    extraButtonTextResId, extraButtonIntent, listener);
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment currentDialogFragment = getSupportFragmentManager().findFragmentByTag("errorDialog");
        if (currentDialogFragment != null) {
            fragmentTransaction.remove(currentDialogFragment);
        }
        fragmentTransaction.add(errorDialog, "errorDialog");
        try {
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // do nothing
        }
    }

    /**
     * Same replace-by-tag pattern as the error dialog, under "confirmationDialog";
     * DialogFragment.show commits the transaction.
     */
    public void showConfirmationDialog(String title, String message, ConfirmationDialogAlpha.OnConfirmationAquiredListener listener) {
        BaseDialog confirmationDialog;
        if (LayoutUtils.getDefaultUIGeneration(this) == Types.UIGeneration.BETA) {
            confirmationDialog = ConfirmationDialogBeta.getInstance(title, message);
            ((ConfirmationDialogBeta) confirmationDialog).setOnConfirmationAquiredListener(listener);
        } else {
            confirmationDialog = new ConfirmationDialogAlpha(title, message, listener);
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment currentDialogFragment = getSupportFragmentManager().findFragmentByTag("confirmationDialog");
        if (currentDialogFragment != null) {
            fragmentTransaction.remove(currentDialogFragment);
        }
        confirmationDialog.show(fragmentTransaction, "confirmationDialog");
    }

    public void showTimeChangeDialog(int initialHour, int initialMinute, TimeChangeDialogAlpha.OnTimeSetListener listener) {
        BaseDialog timeChangeDialog;
        if (LayoutUtils.getDefaultUIGeneration(this) == Types.UIGeneration.BETA) {
            timeChangeDialog = TimeChangeDialogBeta.getInstance(initialHour, initialMinute);
            ((TimeChangeDialogBase) timeChangeDialog).setOnTimeSetListener(listener);
        } else {
            timeChangeDialog = new TimeChangeDialogAlpha(initialHour, initialMinute, listener);
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment currentDialogFragment = getSupportFragmentManager().findFragmentByTag("timeChangeDialog");
        if (currentDialogFragment != null) {
            fragmentTransaction.remove(currentDialogFragment);
        }
        timeChangeDialog.show(fragmentTransaction, "timeChangeDialog");
    }

    /**
     * The tag is "dateChangeDialog_" plus the field identifier's string form, so each field has
     * its own dialog and reconnectDateSetListener must get the same identifier. calendarView only
     * affects the Alpha dialog.
     */
    public void showDateChangeDialog(int initialDayOfMonth, int initialMonth, int initialYear, boolean calendarView,
                                     Object fieldIdentifier, DateChangeDialogAlpha.OnDateSetListener listener) {
        BaseDialog dateChangeDialog;
        if (LayoutUtils.getDefaultUIGeneration(this) == Types.UIGeneration.BETA) {
            dateChangeDialog = DateChangeDialogBeta.getInstance(initialDayOfMonth, initialMonth, initialYear);
            ((DateChangeDialogBase) dateChangeDialog).setOnDateSetListener(listener);
        } else {
            dateChangeDialog = new DateChangeDialogAlpha(initialDayOfMonth, initialMonth, initialYear, calendarView, listener);
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment currentDialogFragment = getSupportFragmentManager().findFragmentByTag("dateChangeDialog_" + fieldIdentifier);
        if (currentDialogFragment != null) {
            fragmentTransaction.remove(currentDialogFragment);
        }
        dateChangeDialog.show(fragmentTransaction, "dateChangeDialog_" + fieldIdentifier);
    }

    /**
     * Finds the dialog under that tag and attaches the listener, for example to give a dialog
     * restored with the activity a listener from the current instance; does nothing when none is
     * attached or it is no DateChangeDialogBase.
     */
    public void reconnectDateSetListener(Object fieldIdentifier, DateChangeDialogAlpha.OnDateSetListener listener) {
        Fragment currentDialogFragment = getSupportFragmentManager().findFragmentByTag("dateChangeDialog_" + fieldIdentifier);
        if (currentDialogFragment instanceof DateChangeDialogBase) {
            ((DateChangeDialogBase) currentDialogFragment).setOnDateSetListener(listener);
        }
    }

    public void reconnectTimeSetListener(TimeChangeDialogAlpha.OnTimeSetListener listener) {
        Fragment currentDialogFragment = getSupportFragmentManager().findFragmentByTag("timeChangeDialog");
        if (currentDialogFragment instanceof TimeChangeDialogBase) {
            ((TimeChangeDialogBase) currentDialogFragment).setOnTimeSetListener(listener);
        }
    }

    /**
     * widgetId must equal the dialogId passed to showSingleChoiceDialog, since both build the tag
     * "singleChoiceDialog" plus that number.
     */
    public void reconnectSingleChoiceListener(SingleChoiceDialogAlpha.OnSingleChoiceListener listener, int widgetId) {
        Fragment currentDialogFragment = getSupportFragmentManager().findFragmentByTag("singleChoiceDialog" + widgetId);
        if (currentDialogFragment instanceof SingleChoiceDialogBase) {
            ((SingleChoiceDialogBase) currentDialogFragment).setSingleChoiceListener(listener);
        }
    }

    public void login(boolean update) {
        startLoginActivity(LOGIN_PROCESS_REQUEST_CODE, update);
    }

    /**
     * Clears displayable data and restarts this activity without animation.
     */
    public void reset() {
        // overridePendingTransition(0, 0) around finish and the restart, with NO_ANIMATION on the
        // reused intent, removes the transition both ways; the same intent, extras included,
        // starts the new instance.
        DisplayableReader.clearData(false);
        LayoutCollection.getInstance(this).clearData();
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * Prepares input to show single choice dialog.
     *
     * @param dialogTitle   dialog title
     * @param entryList     entry list
     * @param entryValues   entry values
     * @param dialogId      dialog identifier
     * @param choiceListner listener on selected item
     */
    public void showSingleChoiceDialog(String dialogTitle, String[] entryList, Object[] entryValues,
                                       int dialogId, SingleChoiceDialogAlpha.OnSingleChoiceListener choiceListner) {
        showSingleChoiceDialog(dialogTitle, entryList, entryValues, dialogId, choiceListner, null);
    }

    /**
     * The dismiss listener is only passed to the Alpha dialog; the Beta dialog gets the choice
     * listener after creation.
     */
    public void showSingleChoiceDialog(String dialogTitle, String[] entryList, Object[] entryValues,
                                       int dialogId, SingleChoiceDialogAlpha.OnSingleChoiceListener choiceListner,
                                       DialogInterface.OnDismissListener dismissListener) {
        BaseDialog dialogFragment;
        if (LayoutUtils.getDefaultUIGeneration(this) == Types.UIGeneration.BETA) {
            dialogFragment = SingleChoiceDialogBeta.getInstance(dialogTitle, entryList, entryValues);
            ((SingleChoiceDialogBase) dialogFragment).setSingleChoiceListener(choiceListner);
        } else {
            dialogFragment = new SingleChoiceDialogAlpha(dialogTitle, entryList, entryValues, choiceListner, dismissListener);
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment currentDialogFragment = getSupportFragmentManager().findFragmentByTag(
                "singleChoiceDialog" + dialogId);
        if (currentDialogFragment != null) {
            fragmentTransaction.remove(currentDialogFragment);
        }
        dialogFragment.show(fragmentTransaction, "singleChoiceDialog" + dialogId);
    }

    public void setRequestsUrl(String requestsUrl) {
        mNonConfigurationHolder.credentialsManager.setRequestsUrl(requestsUrl);
    }

    /**
     * Sets requested view ID/value pairs.
     */
    public void setRequestedViewValues(List<Pair<String, String>> valueList) {
        // A null list leaves the previous map untouched; null pairs are skipped and a repeated key
        // keeps its last value, so [(a,1),(a,2)] maps a to 2.
        if (valueList != null) {
            mRequestedViewValues = new HashMap<String, String>(valueList.size());
            for (Pair<String, String> value : valueList) {
                if (value != null) {
                    mRequestedViewValues.put(value.first, value.second);
                }
            }
        }
    }

    /**
     * Gets requested view value basing on its key.
     *
     * @param key requested key
     * @return view value
     */
    public String getRequestedViewValue(String key) {
        if (mRequestedViewValues != null) {
            return mRequestedViewValues.get(key);
        } else
            return null;
    }

    /**
     * @param convertedScreen indicates whether given displayable ID is a screen ID taken from (converted by the client) Action
     */
    public void startNextStageActivity(String displayableId, Types.Permission permission, String serverName, Intent extras, boolean convertedScreen) {
        // Extras are added after the displayable keys, so a matching key in extras overrides them.
        // Started for NEXT_STAGE_REQUEST_CODE, the new screen's RESULT_OK also finishes this one;
        // with an exit scheduled this one finishes at once with RESULT_OK.
        Intent intent = new Intent(getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION));
        intent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_ID", displayableId);
        intent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_CONVERTED_SCREEN", convertedScreen);
        if (permission != null) {
            intent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_PERMISSION", permission.toString());
        }
        if (serverName != null) {
            intent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_SERVER_NAME", serverName);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }

        startActivityForResult(intent, NEXT_STAGE_REQUEST_CODE);

        if (isScheduledToExit()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Shows loader, either inside the activity layout or as a dialog.
     *
     * @param loaderText          - text to be shown in Loader
     * @param showAsIndeterminate - if to show the loader as a dialog instead of inside the activity layout
     * @return fragment tag ID needed for further managing loader dialog, or null
     */
    public String showLoader(CharSequence loaderText, boolean showAsIndeterminate) {
        return showLoader(loaderText, showAsIndeterminate, Types.ProgressType.HORIZONTAL);
    }

    /**
     * The in-layout loader is used only when the loader and text views exist and
     * showAsIndeterminate is false; it returns null after hiding the keyboard, swapping content
     * for the loader and, if allowed, starting the long-running timer. Otherwise a dialog under
     * "loaderDialog" replaces any earlier one and that tag is returned, or null when the
     * transaction cannot commit now.
     */
    public String showLoader(CharSequence loaderText, boolean showAsIndeterminate, Types.ProgressType progressType) {
        initViews();
        if (mLoaderContainer == null || mLoaderText == null || showAsIndeterminate) {
            try {
                BaseDialog loaderDialog;
                if (LayoutUtils.getDefaultUIGeneration(this) == Types.UIGeneration.BETA) {
                    loaderDialog = LoaderDialogBeta.getInstance(loaderText, true, progressType);
                } else {
                    loaderDialog = new LoaderDialogAlpha(loaderText, progressType, null);
                }
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                Fragment currentDialogFragment = getSupportFragmentManager().findFragmentByTag("loaderDialog");
                if (currentDialogFragment != null) {
                    fragmentTransaction.remove(currentDialogFragment);
                }
                loaderDialog.show(fragmentTransaction, "loaderDialog");
                return "loaderDialog";
            } catch (IllegalStateException e) {
                // dialog cannot be shown in the current state
                return null;
            }
        } else {
            // hide keyboard, it may be shown
            if (getCurrentFocus() != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
            mLoaderContainer.setVisibility(View.VISIBLE);
            mContentContainer.setVisibility(View.GONE);
            mLoaderText.setText(loaderText);
            if (allowLongRunningOperationsDetection()) {
                initLongRunningOperationsDetector();
            }
            return null;
        }
    }

    /**
     * Always uses a dialog configured by ProgressConfig, with the same tag and replacement as the
     * other loaders.
     */
    public String showLoader(ProgressConfig config) {
        try {
            BaseDialog loaderDialog;
            if (LayoutUtils.getDefaultUIGeneration(this) == Types.UIGeneration.BETA) {
                loaderDialog = LoaderDialogBeta.getInstance(config);
            } else {
                loaderDialog = new LoaderDialogAlpha(config);
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment currentDialogFragment = getSupportFragmentManager().findFragmentByTag("loaderDialog");
            if (currentDialogFragment != null) {
                fragmentTransaction.remove(currentDialogFragment);
            }
            loaderDialog.show(fragmentTransaction, "loaderDialog");
            return "loaderDialog";
        } catch (IllegalStateException e) {
            // dialog cannot be shown in the current state
            return null;
        }
    }

    public String showLoader(CharSequence loaderText) {
        return showLoader(loaderText, false);
    }

    /**
     * Returns the dialog itself instead of its tag; it still sits under "loaderDialog", so
     * hideLoader dismisses it too.
     */
    public BaseDialog showNonCancelableDialogLoader(CharSequence loaderText) {
        try {
            BaseDialog loaderDialog;
            if (LayoutUtils.getDefaultUIGeneration(this) == Types.UIGeneration.BETA) {
                loaderDialog = LoaderDialogBeta.getInstance(loaderText, false, Types.ProgressType.HORIZONTAL);
            } else {
                loaderDialog = new LoaderDialogAlpha(loaderText, false);
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment currentDialogFragment = getSupportFragmentManager().findFragmentByTag("loaderDialog");
            if (currentDialogFragment != null) {
                fragmentTransaction.remove(currentDialogFragment);
            }
            loaderDialog.show(fragmentTransaction, "loaderDialog");
            return loaderDialog;
        } catch (IllegalStateException e) {
            // dialog cannot be shown in the current state
            return null;
        }
    }

    /**
     * Initializes {@link Timer Timer} for showing detector for taking long running operations.
     */
    private void initLongRunningOperationsDetector() {
        // Does nothing when DETECT_LONG_RUNNING_OPERATIONS is false. Any running timer is
        // cancelled first, so only one is active. Example: with
        // LONG_RUNNING_OPERATIONS_TIMEOUT_SECONDS at 30 the deadline is now plus 30000 ms.
        if (getResources().getBoolean(R.bool.DETECT_LONG_RUNNING_OPERATIONS)) {
            cancelLongRunningOperationsDetector();
            mLongRunningOperationCheckpoint = System.currentTimeMillis()
                    + getResources().getInteger(R.integer.LONG_RUNNING_OPERATIONS_TIMEOUT_SECONDS) * 1000;
            mLongRunningOperationsDetector = new Timer();
            mLongRunningOperationsDetector.schedule(
                    getLongRunningOperationHandler(),
                    new Date(mLongRunningOperationCheckpoint));
        }
    }

    /**
     * Restores {@link Timer Timer} for showing detector for taking long running operations.
     */
    private void restoreLongRunningOperationsDetector() {
        // Acts only for a visible in-layout loader without a timer. A deadline still ahead, such
        // as one restored from the saved state, is kept; one already passed starts a new full
        // timeout rather than showing the dialog at once.
        if (mLoaderContainer != null
                && mLoaderContainer.getVisibility() == View.VISIBLE
                && mLongRunningOperationsDetector == null) {
            if (mLongRunningOperationCheckpoint > System.currentTimeMillis()) {
                mLongRunningOperationsDetector = new Timer();
                mLongRunningOperationsDetector.schedule(
                        getLongRunningOperationHandler(),
                        new Date(mLongRunningOperationCheckpoint));
            } else {
                initLongRunningOperationsDetector();
            }
        }
    }

    /**
     * Cancels {@link Timer Timer} for showing detector for taking long running operations.
     */
    private void cancelLongRunningOperationsDetector() {
        // Timer.cancel discards its scheduled task and ends its thread; the field is nulled so the
        // restore and init methods see no active timer.
        if (mLongRunningOperationsDetector != null) {
            mLongRunningOperationsDetector.cancel();
            mLongRunningOperationsDetector = null;
        }
    }

    /**
     * Returns {@link TimerTask TimerTask} showing dialog for longer taking operations.
     *
     * @return {@code TimerTask}
     */
    private TimerTask getLongRunningOperationHandler() {
        // The task runs on the Timer's own thread, so it posts to the decor view to show the
        // dialog on the UI thread.
        return new TimerTask() {
            @Override
            public void run() {
                // ensure to get UI element and present under UI thread
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        showLongRunningOperationsDialog("longRunningOperationDialog");
                    }
                });
            }
        };
    }

    /**
     * Checks if there is some unregistered session opened.
     */
    protected boolean checkUserHasNotFinishedRegistration() {
        // True when a session id exists and contains "unregisteredUser".
        return LoginSessionManager.getInstance().hasSessionId()
                && LoginSessionManager.getInstance().getSessionId().contains("unregisteredUser");
    }

    /**
     * Works whether or not a loader is showing: both loader dialogs are dismissed allowing state
     * loss, and the in-layout loader is swapped back for the content with its timer cancelled.
     * Photo hooks are cleared as well.
     */
    public void hideLoader() {
        Fragment loaderDialog = getSupportFragmentManager().findFragmentByTag("loaderDialog");
        if (loaderDialog instanceof DialogFragment) {
            ((DialogFragment) loaderDialog).dismissAllowingStateLoss();
        }

        Fragment longRunningLoaderDialog = getSupportFragmentManager().findFragmentByTag("longRunningOperationDialog");
        if (longRunningLoaderDialog instanceof DialogFragment) {
            ((DialogFragment) longRunningLoaderDialog).dismissAllowingStateLoss();
        }

        initViews();
        if (mLoaderContainer != null && mLoaderText != null) {
            mLoaderContainer.setVisibility(View.GONE);
            mContentContainer.setVisibility(View.VISIBLE);
            cancelLongRunningOperationsDetector(); // loader is hidden, so the long running operation detector is not needed
        }

        clearPhotoHooks();
    }

    /**
     * Starts from the generic title and message; a response that can describe itself supplies
     * both, and the two pay-confirmation errors also select a custom layout, which only the Beta
     * dialog uses.
     */
    public void showErrorDialog(ErrorResponse errorResponse, ErrorDialogAlpha.CloseActivityAction closeActivityAction,
                                DialogInterface.OnDismissListener dismissListener) {
        String title = getString(R.string.error_default_title);
        String message = getString(R.string.error_default_msg);
        int customLayoutResId = 0;

        if (errorResponse != null && errorResponse.canGenerateDescription()) {
            title = errorResponse.generateErrorTitle(this);
            message = errorResponse.generateErrorMessage(this);

            if (errorResponse == ErrorResponse.CONFIRM_PAY_COMMUNICATION_ERROR) {
                customLayoutResId = R.layout.money_transfer_error_communication_custom_dialog_view;
            } else if (errorResponse == ErrorResponse.CONFIRM_PAY_FAILURE) {
                customLayoutResId = R.layout.money_transfer_error_custom_dialog_view;
            }
        }
        showErrorDialog(title, message, closeActivityAction,
                null, getErrorExtraButtonTextResId(errorResponse), getErrorExtraButtonIntent(errorResponse),
                customLayoutResId, dismissListener);
    }

    /**
     * Before onSaveInstanceState the runnable goes to runOnUiThread, which runs it at once when
     * already on the UI thread; afterwards it waits in mPostponedRunnables until onResume.
     */
    public void postponeRunnable(Runnable runnable) {
        if (mAfterOnSaveInstance) {
            mPostponedRunnables.add(runnable);
        } else {
            runOnUiThread(runnable);
        }
    }


    /**
     * Derives a view id from the string's hashCode made non-negative; null or empty gives -1.
     * Example: "a" has hashCode 97, so its id is 97. Different strings can share a hash and so an
     * id.
     */
    public static int convertStringToWidgetViewId(String viewID) {
        if (!TextUtils.isEmpty(viewID)) {
            return Math.abs(viewID.hashCode());
        } else {
            return -1;
        }

    }

    protected boolean isOutsideCallActivity() {
        return mOutsideCallActivity;
    }

    protected void setOutsideCallActivity(boolean outsideCallActivity) {
        mOutsideCallActivity = outsideCallActivity;
    }

    /**
     * Set in onCreate from EXTRA_OUTSIDE_CALL_ACTIVITY or from the intent action.
     */
    private boolean mOutsideCallActivity;

    /**
     * Acts only when the context is an EASEActivity already flagged as an outside call; the flag
     * is added to the intent, never removed.
     */
    public static void processIntentForOutsideCallActivity(Context context, Intent intent) {
        if (context instanceof EASEActivity) {
            if (((EASEActivity) context).isOutsideCallActivity()) {
                intent.putExtra(EXTRA_OUTSIDE_CALL_ACTIVITY, true);
            }
        }
    }

    public void setInfoPopupShown(boolean infoPopupShown) {
        mInfoPopupShown = infoPopupShown;
    }

    public boolean isInfoPopupShown() {
        return mInfoPopupShown;
    }

    /**
     * A pre-parsed wrapper is used when the response has one, else the body is converted with
     * Jackson. A Screen starts a new activity with the displayable extras, for
     * NEXT_STAGE_REQUEST_CODE when startForResult is set; a Popup is shown as a generic popup. An
     * IllegalArgumentException from conversion is ignored, and either way the activity then
     * finishes with RESULT_OK when setResultOk is set or else hides the loader.
     */
    public void handleScreenResponse(SuccessResponse successResponse, Types.Permission permission, String serverName,
                                     Intent extraData, boolean setResultOk, final boolean startForResult) {
        // We try to open new activity that handles incoming displayable.
        try {
            DisplayableWrapper displayableWrapper;
            if (successResponse.getPreparsedNode() instanceof DisplayableWrapper) {
                displayableWrapper = (DisplayableWrapper) successResponse.getPreparsedNode();
            } else {
                displayableWrapper = JsonMapperProvider.getJsonMapper().convertValue(successResponse.getResponseBody(), DisplayableWrapper.class);
            }
            if (displayableWrapper != null && displayableWrapper.displayable instanceof Screen) {
                String displayableId = displayableWrapper.displayable.getId();
                // Screens whose version number is -1 are neither registered nor saved; others are
                // saved to storage in the background before the activity starts.
                if (displayableWrapper.displayable.getVersionNumber() != -1) {
                    DisplayableReader.registerServerVersion(displayableWrapper.displayable.getId(), displayableWrapper.displayable.getVersionNumber());
                    DisplayableReader.asyncSaveDisplayableToPersistanMemory(this, displayableWrapper.displayable);
                }
                Intent intent = new Intent(getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION));
                intent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_ID", displayableId);
                if (permission != null) {
                    intent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_PERMISSION", permission.toString());
                }
                if (serverName != null) {
                    intent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_SERVER_NAME",
                            serverName);
                }
                if (extraData != null) {
                    intent.putExtras(extraData);
                }
                processIntentForOutsideCallActivity(this, intent);
                if (startForResult) {
                    startActivityForResult(intent, NEXT_STAGE_REQUEST_CODE);
                } else {
                    startActivity(intent);
                }
            } else if (displayableWrapper != null && displayableWrapper.displayable instanceof Popup) {
                showGenericPopup(displayableWrapper.displayable.getUIGeneration(), ((Popup) displayableWrapper.displayable).getTitle(), displayableWrapper.displayable.getId());
            }
        } catch (IllegalArgumentException e) {
            // ignored
        }
        if (setResultOk) {
            setResult(RESULT_OK);
            finish();
        } else {
            hideLoader();
        }
    }

    /**
     * Returns true only when the wrapper carries an action, which runs before the loader is
     * hidden; false leaves the response to handleScreenResponse. Unlike there, a conversion
     * exception is not caught here.
     */
    public boolean handleActionResponse(SuccessResponse successResponse) {
        DisplayableWrapper displayableWrapper;
        if (successResponse.getPreparsedNode() instanceof DisplayableWrapper) {
            displayableWrapper = (DisplayableWrapper) successResponse.getPreparsedNode();
        } else {
            displayableWrapper = JsonMapperProvider.getJsonMapper().convertValue(successResponse.getResponseBody(), DisplayableWrapper.class);
        }
        if (displayableWrapper != null && displayableWrapper.action != null) {
            executeAction(displayableWrapper.action);
            hideLoader();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onSuccess(Request request, SuccessResponse successResponse, int apiProcedureCode) {
        LogAnalyticsResolver.getInstance().logSuccessfulResponse(getApplicationContext(), apiProcedureCode);

        // Only responses to procedure GENERIC_ACTION are routed to displayables;
        // SET_ANDROID_PAY_AVAILABILITY continues the payment flow. Other procedure codes are just
        // logged.
        if (apiProcedureCode == ApiConnector.GENERIC_ACTION) {

            OfflineItemsController.getInstance(this).retrieveItemsFromResponse(successResponse.getResponseBody());

            // A home-screen widget description in the response updates the placed widget whose
            // stored id matches, when there is one; the id string is parsed with Integer.valueOf.
            MobiparkingAppWidget appWidget = MobiparkingWidgetProvider.retriveWidgetFromResponse(successResponse.getResponseBody());
            if (appWidget != null) {
                // Update widget if exists
                String id = MobiparkingWidgetProvider.getAppWidgetId(this, appWidget.getId());
                if (id != null) {
                    MobiparkingWidgetProvider.updateWidget(this, Integer.valueOf(id), appWidget);
                }
            }
            // A non-null screen id takes the converted-screen path below; null falls back to
            // action handling and then screen handling.
            String screenId = convertToDisplayable(successResponse.getResponseBody());
            if (screenId != null) {
                Intent intent = new Intent(getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION));
                intent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_ID", screenId);
                intent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_CONVERTED_SCREEN", true);

                // set permission and server name basing on the last API request - to allow to use credentials used basing on last API request
                if (request instanceof APIRequest) {
                    APIRequest aPIRequest = (APIRequest) request;
                    Types.Permission permission = aPIRequest.getPermission();
                    String serverName = aPIRequest.getServerName();
                    long timeout = aPIRequest.getTimeout();
                    if (permission != null) {
                        intent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_PERMISSION", permission.toString());
                    }
                    if (serverName != null) {
                        intent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_SERVER_NAME", serverName);
                    }
                    // For an APIRequest the timeout is passed on every time, even when permission
                    // or server name are null.
                    intent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_REQUEST_TIMEOUT", timeout);
                }

                // set permission if not set in API request
                if (!intent.hasExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_PERMISSION")) {
                    intent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_PERMISSION",
                            Types.Permission.REGISTERED_USER.toString());
                }

                startActivity(intent);
                hideLoader();
                // With an exit scheduled, this screen closes with RESULT_OK after the next one has
                // been started.
                if (isScheduledToExit()) {
                    setResult(RESULT_OK);
                    finish();
                }
            } else {
                // No displayable => check if action, eg. payment
                if (!handleActionResponse(successResponse)) {
                    // Only non-APIRequest requests fall back to REGISTERED_USER; an APIRequest's
                    // own permission is used as it is, even null, and then handleScreenResponse
                    // adds no permission extra.
                    Types.Permission permission = Types.Permission.REGISTERED_USER;
                    String serverName = null;
                    if (request instanceof APIRequest) {
                        APIRequest aPIRequest = (APIRequest) request;
                        permission = aPIRequest.getPermission();
                        serverName = aPIRequest.getServerName();
                    }
                    // The scheduled exit becomes setResultOk, and the screen is started with a
                    // plain startActivity rather than for a result.
                    handleScreenResponse(successResponse, permission, serverName, null, isScheduledToExit(), false);
                }
            }
        }

        if (apiProcedureCode == ApiConnector.SET_ANDROID_PAY_AVAILABILITY) {
            AndroidPayManager.getInstance().showNextDisplayable();
        }
    }

    @Override
    public void onError(Request request, ErrorResponse errorResponse, int apiProcedureCode, boolean isHandled) {
        // Every error is logged, but only GENERIC_ACTION and SET_ANDROID_PAY_AVAILABILITY are
        // handled. For a generic action an APIRequest's failure action replaces the error handling
        // entirely, so the loader is not hidden here then; otherwise isHandled is passed as
        // prevent.
        LogAnalyticsResolver.getInstance().logBasicFailureResponse(this, errorResponse, apiProcedureCode);

        if (apiProcedureCode == ApiConnector.GENERIC_ACTION) {
            if (request instanceof APIRequest) {
                APIRequest apiRequest = (APIRequest) request;
                if (apiRequest.getOnFailureAction() != null) {
                    executeAction(apiRequest.getOnFailureAction());
                } else {
                    handleError(errorResponse, isHandled, apiProcedureCode);
                }
            } else {
                handleError(errorResponse, isHandled, apiProcedureCode);
            }
        }

        if (apiProcedureCode == ApiConnector.SET_ANDROID_PAY_AVAILABILITY) {
            handleError(errorResponse, isHandled, apiProcedureCode);
        }
    }


    public static void registerResourceFilename(String filename, int resourceId) {
        FILENAME_TO_RES_ID.put(filename, resourceId);
    }

    /**
     * Gets resource ID by filename.
     *
     * @param context  - {@link Context} for resources
     * @param filename - filename with extension to get resource
     * @return resource Id
     */
    public static Integer filenameToResourceId(Context context, String filename) {
        // Checks the static cache first; on a miss the name is cut at its last dot and the rest
        // looked up as a drawable of this package. Example: "icon.png" looks up drawable "icon"; a
        // positive id is cached under "icon.png" and returned, while 0 (not found) gives null. A
        // null name or one without a dot returns null with no lookup.
        Integer resourceId = FILENAME_TO_RES_ID.get(filename);
        if (resourceId == null && filename != null) {
            int extStart = filename.lastIndexOf('.');
            String resFilename = null;
            if (extStart >= 0) {
                resFilename = filename.substring(0, extStart);
            }
            if (resFilename != null) {
                resourceId = context.getResources().getIdentifier(resFilename, "drawable", context.getPackageName());
                if (resourceId > 0) {
                    registerResourceFilename(filename, resourceId);
                } else {
                    resourceId = null;
                }
            }
        }
        return resourceId;
    }

    public static boolean containsResource(int resourceId) {
        // Searches only cached ids, so a resource counts once it was registered or found through
        // filenameToResourceId.
        return FILENAME_TO_RES_ID.containsValue(resourceId);
    }

    public void processGooglePayInitAction(GooglePayInitAction action) {
        // Ignored while a payment is in progress; otherwise a non-cancelable loader is shown, the
        // payment started and the next refresh blocked for the return to this screen.
        if (!AndroidPayManager.getInstance().isPaying()) {
            showNonCancelableDialogLoader(getString(R.string.loader_text_loading));
            Log.d("EASEActivity", "android pay init action");
            AndroidPayManager.getInstance().initPayment(action);
            blockNextRefresh();
        }
    }

    public void processAndroidPayAvailabilityAction(AndroidPayAvailabilityAction action) {
        // Passing true forces the loader into a dialog even when an in-layout loader exists.
        showLoader(getString(R.string.loader_text_loading), true);
        AndroidPayManager.getInstance().checkAndroidPayAvailability(action.getShowDisplayableAction(), action.isCloseCurrent());
    }

    public void processAddAppointmentAction(AddAppointmentAction action) {
        showNonCancelableDialogLoader(getString(R.string.loader_text_add_appointment));
        // Remembered so the calendar opens at the event time; the listener resets it to 0, meaning
        // "now". An event without a time is left to the controller, which reports it.
        latestCalendarEventTime = action.getRealStartTime() != null ? action.getRealStartTime().getTime() : 0;
        // The result comes back through mCalendarEventsListener, which hides this loader; while
        // the activity is paused that listener is detached.
        mNonConfigurationHolder.calendarEventsController.addEventFromAction(this, action);
    }

    public void askForContactsPermission() {
        // No follow-up runnable is given, so only the permission request is made.
        PermissionsRequester.askPermission(this, Manifest.permission.READ_CONTACTS, this);
    }

    public void showPersistentMemoryReport() {
        // The report is built only in the runnable that PermissionsRequester runs once the storage
        // permission is available.
        PermissionsRequester.askPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, this, new Runnable() {
            @Override
            public void run() {
                showMemoryReportInternal();
            }
        });
    }

    private void showMemoryReportInternal() {
        // Sizes are gathered on the shared executor; the loader is then hidden and the report
        // shown on the UI thread through the error dialog.
        showLoader(getResources().getString(R.string.loader_text_loading), true);

        ExecutorProvider.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder report = new StringBuilder();
                long totalSize = 0;

                report.append("Internal data");
                report.append("\n");
                report.append("-------------");
                report.append("\n");
                // One counter numbers both sections, so image cache entries continue after the
                // internal files. Directories and empty files are skipped. Example: 1536 bytes
                // prints "1.50 kB" and a total of 2097152 bytes prints "2.00MB". String.format
                // uses the default locale, so the decimal separator may be a comma.
                int index = 1;
                File cacheRoot = getFilesDir();
                for (File file : cacheRoot.listFiles()) {
                    if (!file.isDirectory()) {
                        long fileSize = file.length();
                        if (fileSize > 0) {
                            totalSize += fileSize;
                            report.append(index).append(". ").append(file.getName())
                                    .append(" = ").append(String.format("%.2f", ((double) fileSize / 1024.0))).append(" kB")
                                    .append("\n");
                            index++;
                        }
                    }
                }

                report.append("-------------\n").append("Total: ")
                        .append(String.format("%.2f", ((double) totalSize / 1024.0 / 1024.0))).append("MB\n\n");

                report.append("Image cache data");
                report.append("\n");
                report.append("-------------");
                report.append("\n");
                totalSize = 0;
                DynamicCache cache = new DynamicCache();
                // The image cache folder is the DynamicCache root named after the MD5 of that
                // cache name string.
                cacheRoot = cache.getRootFolder(getApplicationContext(), CryptoUtils.md5("com.garlaro.android.ease.net.ImageLoader.PERSISTENT_CACHE_NAME"));
                for (File file : cacheRoot.listFiles()) {
                    if (!file.isDirectory()) {
                        long fileSize = file.length();
                        if (fileSize > 0) {
                            totalSize += fileSize;
                            report.append(index).append(". ").append("Cached image file")
                                    .append(" = ").append(String.format("%.2f", ((double) fileSize / 1024.0))).append(" kB")
                                    .append("\n");
                            index++;
                        }
                    }
                }

                report.append("-------------\n").append("Total: ")
                        .append(String.format("%.2f", ((double) totalSize / 1024.0 / 1024.0))).append("MB");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoader();
                        showErrorDialog("Memory report", report.toString(), null);
                    }
                });
            }
        });
    }

    public void showGenericPopup(Types.UIGeneration uiGeneration, String title, String displayableId) {
        BaseDialog popupDialog;
        // For the Beta generation, a cached Popup that QuickPopupCompat can translate is
        // registered as a QuickPopup and shown through showQuickPopup instead, returning early.
        // Otherwise a popup dialog of the resolved generation replaces any earlier
        // "genericPopupDialog", the tag findViewById also searches.
        if (getLayoutResolver().resolveUIGeneration(null, uiGeneration) == Types.UIGeneration.BETA) {
            Displayable displayable = DisplayableReader.getCachedDisplayable(displayableId);
            if (displayable instanceof Popup) {
                Popup popup = (Popup) displayable;
                QuickPopupCompat adapter = new QuickPopupCompat(popup);
                if (adapter.isTranslatable()) {
                    QuickPopup quickPopup = adapter.translate();
                    DisplayableReader.registerDisplayable(quickPopup);
                    showQuickPopup(quickPopup.getId());
                    return;
                } else {
                    popupDialog = GenericPopupDialogBeta.getInstance(title, displayableId);
                }
            } else {
                popupDialog = GenericPopupDialogBeta.getInstance(title, displayableId);
            }
        } else {
            popupDialog = new GenericPopupDialogAlpha(title, displayableId, null);
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment currentDialogFragment = getSupportFragmentManager().findFragmentByTag("genericPopupDialog");
        if (currentDialogFragment != null) {
            fragmentTransaction.remove(currentDialogFragment);
        }
        popupDialog.show(fragmentTransaction, "genericPopupDialog");
    }

    public void showQuickPopup(String displayableId) {
        // Replaces any dialog already attached under "quickPopupDialog".
        QuickPopupDialog popupDialog = QuickPopupDialog.getInstance(displayableId);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment currentDialogFragment = getSupportFragmentManager().findFragmentByTag("quickPopupDialog");
        if (currentDialogFragment != null) {
            fragmentTransaction.remove(currentDialogFragment);
        }
        popupDialog.show(fragmentTransaction, "quickPopupDialog");
    }
}
