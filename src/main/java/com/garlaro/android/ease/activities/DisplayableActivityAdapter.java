/*
 * Adapts an EASEActivity so it can show a Screen described by the server. On creation it reads
 * launch parameters from the intent and inflates the shared screen layout. It then builds content
 * at once, starts an auto-login or asks for a manual login. Loaded displayables arrive through a
 * listener that hides the loader and hands each Screen to buildContent. buildContent resolves the
 * content, side and navigation menus, overlay, title and info popup. A holder retained across
 * configuration changes keeps the reader and the built screen id, so a recreated activity shows
 * the same screen again; lifecycle hooks forwarded by the activity handle refresh on resume,
 * scanner brightness, drawers, menus and child results, and actions requested before the content
 * exists are queued until the build ends.
 */
package com.garlaro.android.ease.activities;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlaro.android.ease.analytics.AnalyticsManager;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.data.DisplayableReader.DisplayableLoaderListner;
import com.garlaro.android.ease.data.fabric.Image;
import com.garlaro.android.ease.data.fabric.InfoPopup;
import com.garlaro.android.ease.data.fabric.MenuItem;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.Types.Permission;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.displayable.Displayable;
import com.garlaro.android.ease.data.fabric.displayable.Screen;
import com.garlaro.android.ease.data.fabric.layout.FreeLayout;
import com.garlaro.android.ease.data.layout.LayoutResolver;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.widget.TitleView;
import com.garlaro.android.ease.widget.dialog.ErrorDialogAlpha;
import com.garlaro.android.ease.widget.dialog.GenericPopupDialogAlpha;
import com.garlaro.android.ease.widget.dialog.GenericPopupDialogBeta;
import com.garlaro.android.ease.widget.dialog.QuickPopupDialog;
import com.garlaro.android.ease.widget.layout.TabLayoutWidget;
import com.evtevex.android.activities.ScreenActivity;
import com.evtevex.android.widget.dialog.RateAppDialogAlpha;
import com.evtevex.zxing.ZxingCaptureManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

import pl.mobiparking.R;

/**
 * The view fields are looked up in onCreate, so the methods that touch views expect onCreate to
 * have run first.
 */
public class DisplayableActivityAdapter implements IDisplayableActivityAdapter {

    /**
     * Handed out by onRetainInstance under the activity class and read back in prepareContent, so
     * the reader and the built screen id outlive an activity recreation.
     */
    private static class NonConfigurationHolder {
        public DisplayableReader displayableReader;
        /**
         * Set whenever a loaded displayable is a Screen. When it is non-empty, prepareContent
         * rebuilds that screen instead of deciding content from scratch, and getId returns it.
         */
        public String contentScreenId;
    }

    /**
     * Completed with the screen id to form per-screen settings keys. The repeat counter counts
     * finished passes over the repeat series, and the series counter is the current position in
     * it.
     */
    private static final String INFO_POPUP_REPEAT_COUNTER_PREFIX = "com.garlaro.android.ease.activities.INFO_POPUP_REPEAT_COUNTER_";
    private static final String INFO_POPUP_SERIES_COUNTER_PREFIX = "com.garlaro.android.ease.activities.INFO_POPUP_SERIES_COUNTER_";
    private EASEActivity mEaseActivity;
    /**
     * The activity-specific side, which supplies content decisions, login handling and intent data
     * resolution.
     */
    private IDisplayableActivity mIDisplayableActivity;

    // fields in this section are preserved during configuration changes
    private NonConfigurationHolder mNonConfigurationHolder;

    // fields in this section are not preserved during configuration changes
    private boolean mInitialized = false;
    /**
     * Null when the launch intent has no id extra. In that case onCreate fills in the default
     * permission and server, and buildContent adopts the built screen's id.
     */
    private String mDisplayableId;
    private boolean mCodeScannerFriendlyMode;
    /**
     * Parsed from a string by setDisplayablePermission. It is null when absent or when the text is
     * not a constant name.
     */
    private Types.Permission mDisplayablePermission;
    private String mDisplayableServerName;
    private String mRecoveryExtraInfo;
    private LayoutResolver mLayoutResolver;
    /**
     * Is -1 when the intent carries no timeout extra.
     */
    private long mDisplayableRequestTimeout;
    private boolean mLoginSkipAllowed;
    private boolean mHomeScreenWidgetConfigure;
    private Action mOnShowAction;
    /**
     * Reset in onPause, so the on-show action runs again each time the screen comes back without a
     * refresh.
     */
    private boolean mOnShowActionHandled;
    private MenuItem[] mMenuItems;
    private boolean mOutsideLoginRequest;
    /**
     * Comes from the converted-screen extra. Such screens never refresh, and refresh keeps their
     * cache entry.
     */
    private boolean mCompatibilityScreen;
    /**
     * True when the screen's version number is -1. Together with mReloadScreen and a zero expiry,
     * it makes shouldRefresh return true after a pause.
     */
    private boolean mDynamicScreen;
    private boolean mReloadScreen;
    /**
     * Milliseconds compared against System.currentTimeMillis in shouldRefresh, where 0 means no
     * expiry.
     */
    private long mExpirationDate;
    /**
     * Defaults to 0 when the launch intent has no widget id extra.
     */
    private int mAppWidgetId;
    /**
     * Filled by scheduleActionAfterBuild while content is missing or a popup is not ready, and
     * drained by executeScheduledActions at the end of buildContent. An action that is already
     * queued is not added again.
     */
    private ArrayList<Action> mAfterBuildScheduledActions = new ArrayList<Action>();

    private DrawerLayout mScreenDrawer;
    private LinearLayout mSideMenuContentContainer;
    private LinearLayout mNavigationMenuContentContainer;
    private ActionBarDrawerToggle mDrawerToggle;
    private View mRefreshProgress;
    /**
     * Kept so the next fade can cancel this one before it finishes.
     */
    private ObjectAnimator mRefreshProgressAnimator;

    /**
     * Obtained by reflection from a scanner widget in buildContent. It stays null when the screen
     * has none, and then the pause/resume forwarding is skipped.
     */
    private ZxingCaptureManager mCapture;

    /**
     * A one-shot flag: the next loaded displayable leaves the loader visible and clears the flag.
     */
    private boolean mBlockLoaderHiding;
    private LinearLayout mContentContainer;
    private FrameLayout mScreenContainer;

    /**
     * The reader is given this listener in prepareContent. After recreation the retained reader is
     * pointed at the new instance's listener through setReceiver.
     */
    private DisplayableLoaderListner mDisplayableReceiver = new DisplayableLoaderListner() {

        @Override
        public void onDisplayableLoaded(JsonNode displayableJson, String id, Permission permission, String serverName, int requestCode, long requestTimeout) {
            // The displayable comes from the reader's cache by id, not from the JSON argument.
            // Anything other than a Screen is ignored after the loader step.
            Displayable displayable = DisplayableReader.getCachedDisplayable(id);
            // The loader is either hidden or the block is used up, so a block affects exactly one
            // load.
            if (!mBlockLoaderHiding) {
                mEaseActivity.hideLoader();
            }
            else {
                mBlockLoaderHiding = false;
            }
            if (displayable instanceof Screen) {
                // Recorded before building, so a recreation during or after the build rebuilds
                // this same screen.
                mNonConfigurationHolder.contentScreenId = displayable.getId();
                buildContent((Screen)displayable);
            }
        }

        @Override
        public void onDisplayableLoadingError(ErrorResponse error, boolean connectionError) {
            mEaseActivity.hideLoader();
            // Every load failure goes to the activity's error handling with the hard-close action,
            // after the loader is hidden.
            mEaseActivity.handleError(error, ErrorDialogAlpha.CloseActivityAction.HARD_CLOSE, null, connectionError, 0);
        }
    };

    /**
     * Only stores the two references; nothing is read from the activity until onCreate.
     */
    public DisplayableActivityAdapter(EASEActivity easeActivity, IDisplayableActivity idisplayableActivity) {
        mEaseActivity = easeActivity;
        mIDisplayableActivity = idisplayableActivity;
    }

    public void onCreate() {
        // Makes onCreate run once per adapter instance; any later call does nothing.
        if (mInitialized) {
            return;
        }
        mInitialized = true;

        // Either the standard widget-configure action or the explicit boolean extra turns on
        // widget-configure mode. The extra is read only when the action did not match.
        if (AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(mEaseActivity.getIntent().getAction())) {
            mHomeScreenWidgetConfigure = true;
        }

        if (!mHomeScreenWidgetConfigure) {
            mHomeScreenWidgetConfigure = mEaseActivity.getIntent().getBooleanExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_HOME_SCREEN_WIDGET_CONFIGURE", false);
        }

        // Absent string extras give null, the timeout defaults to -1 and login skip defaults to
        // false.
        setDisplayableId(mEaseActivity.getIntent().getStringExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_ID"));
        setDisplayablePermission(mEaseActivity.getIntent().getStringExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_PERMISSION"));
        setDisplayableServerName(mEaseActivity.getIntent().getStringExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_SERVER_NAME"));
        setDisplayableRequestTimeout(mEaseActivity.getIntent().getLongExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_REQUEST_TIMEOUT", -1));
        setLoginSkipAllowed(mEaseActivity.getIntent().getBooleanExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_LOGIN_SKIP_ALLOWED", false));
        setRecoveryExtraInfo(mEaseActivity.getIntent().getStringExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_RECOVERY_EXTRA_INFO"));
        
        // With no explicit id the default screen is meant, so a missing permission and server fall
        // back to the default-screen string resources. An explicit id keeps any nulls as they are.
        if (mDisplayableId == null) {
            if (mDisplayablePermission == null) {
                setDisplayablePermission(mEaseActivity.getString(R.string.EVTEVEX_DEFAULT_SCREEN_PERMISSION));
            }

            if (mDisplayableServerName == null) {
                setDisplayableServerName(mEaseActivity.getString(R.string.EVTEVEX_DEFAULT_SCREEN_SERVER));
            }
        }

        // The registration form screen defaults to REGISTERING_USER when no permission was passed.
        if (mDisplayableId != null && mDisplayableId.equals(mEaseActivity.getString(R.string.EVTEVEX_DEFAULT_REGISTRATION_FORM_SCREEN_ID))) {
            if (mDisplayablePermission == null) {
                setDisplayablePermission(Types.Permission.REGISTERING_USER.toString());
            }
        }

        mCompatibilityScreen = mEaseActivity.getIntent().getBooleanExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_CONVERTED_SCREEN", false);
        mAppWidgetId = mEaseActivity.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        // Resolved before setContentView, so the implementation sees the URI before any view
        // exists.
        mIDisplayableActivity.resolveIntentData(mEaseActivity.getIntent().getData());

        // Every view looked up below comes from this layout.
        mEaseActivity.setContentView(R.layout.screen);

        View toolbarView = mEaseActivity.findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only when the view really is a Toolbar and the
        // resource flag allows it. The built-in title is turned off because buildContent places
        // titles itself.
        if (toolbarView instanceof Toolbar && mEaseActivity.getResources().getBoolean(R.bool.USE_TOOLBAR_AS_ACTION_BAR)) {
            mEaseActivity.setSupportActionBar((Toolbar)toolbarView);
            if (mEaseActivity.getSupportActionBar() != null) {
                mEaseActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }

        // The elevation is set in both branches so the shadow always follows the resource flag; 0
        // removes any default shadow.
        if (mEaseActivity.getResources().getBoolean(R.bool.SHOW_SHADOW_UNDER_ACTION_BAR)) {
            if (mEaseActivity.getSupportActionBar() != null) {
                mEaseActivity.getSupportActionBar().setElevation(mEaseActivity.getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
            }
        }
        else {
            if (mEaseActivity.getSupportActionBar() != null) {
                mEaseActivity.getSupportActionBar().setElevation(0);
            }
        }

        // Placed after setContentView because it looks up the progress view.
        initRefreshProgress();

        mLayoutResolver = mEaseActivity.getLayoutResolver();

        mContentContainer = (LinearLayout)mEaseActivity.findViewById(R.id.content_container);
        mScreenContainer = (FrameLayout)mEaseActivity.findViewById(R.id.top_view);
        mSideMenuContentContainer = (LinearLayout)mEaseActivity.findViewById(R.id.side_menu_content_container);
        mNavigationMenuContentContainer = (LinearLayout)mEaseActivity.findViewById(R.id.navigation_menu_content_container);
        mScreenDrawer = (DrawerLayout)mEaseActivity.findViewById(R.id.screen_drawer);

        // Registered as the drawer listener so opening and closing the drawer update the action
        // bar indicator. onPostCreate and onConfigurationChanged keep it in sync.
        mDrawerToggle = new ActionBarDrawerToggle(mEaseActivity, mScreenDrawer, R.string.navigation_drawer_open_desc, R.string.navigation_drawer_close_desc);
        mScreenDrawer.setDrawerListener(mDrawerToggle);

        // Called last, once every container exists, because content may be built from here.
        prepareContent();
    }

    private void initRefreshProgress() {
        mRefreshProgress = mEaseActivity.findViewById(R.id.refresh_progress);
        // Starts fully transparent. Show and hide only animate alpha, so the view keeps its place
        // in the layout.
        mRefreshProgress.setAlpha(0f);
    }

    public void showRefreshProgress() {
        // Cancelling first stops two animators from fighting over alpha when calls come close
        // together, for example a hide right after a show. The new animator starts from the
        // current alpha.
        if (mRefreshProgressAnimator != null) {
            mRefreshProgressAnimator.cancel();
        }
        mRefreshProgressAnimator = ObjectAnimator.ofFloat(mRefreshProgress, "alpha", 1f);
        mRefreshProgressAnimator.start();
    }

    public void hideRefreshProgress() {
        if (mRefreshProgressAnimator != null) {
            mRefreshProgressAnimator.cancel();
        }
        mRefreshProgressAnimator = ObjectAnimator.ofFloat(mRefreshProgress, "alpha", 0f);
        mRefreshProgressAnimator.start();
    }

    /**
     * Returns false, leaving up navigation to the caller, on the default screen or when the
     * resource asks for back-style up. Otherwise it restarts at the default screen and returns
     * true.
     */
    public boolean navigateUp() {
        if (TextUtils.equals(getDisplayableId(), mEaseActivity.getString(R.string.EVTEVEX_DEFAULT_SCREEN_ID)) || mEaseActivity.getResources().getBoolean(R.bool.NAVIGATE_BACK_ON_ACTION_BAR_UP)) {
            return false;
        }
        else {
            // From SDK 11 the task is cleared through intent flags. Older versions start the
            // default screen and return CLOSE_ALL_ACTIVITIES_ACTION as the result, which
            // handleActivityResult passes down the stack.
            if(Build.VERSION.SDK_INT >= 11){
                resetActivities();
            } else {
                mEaseActivity.startActivity(new Intent(mEaseActivity.getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION)));
                mEaseActivity.setResult(Activity.RESULT_OK, new Intent(EASEActivity.CLOSE_ALL_ACTIVITIES_ACTION));
                mEaseActivity.finish();
            }
            return true;
        }
    }

    /**
     * A null or empty id counts as not navigable, the same as the default screen id.
     */
    public boolean canNavigateUp() {
        String displayableId = getDisplayableId();
        return !TextUtils.isEmpty(displayableId) && !TextUtils.equals(displayableId, mEaseActivity.getString(R.string.EVTEVEX_DEFAULT_SCREEN_ID));
    }

    /**
     * True only when the id equals the registration form screen id.
     */
    public boolean shouldCleanUserData() {
        String displayableId = getDisplayableId();
        return !TextUtils.isEmpty(displayableId) && TextUtils.equals(displayableId, mEaseActivity.getString(R.string.EVTEVEX_DEFAULT_REGISTRATION_FORM_SCREEN_ID));
    }

    /**
     * CLEAR_TASK together with NEW_TASK removes every activity in the task and starts the default
     * display action as its new root.
     */
    private void resetActivities() {
        Intent upIntent = new Intent(mEaseActivity.getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION));
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mEaseActivity.finish();
        mEaseActivity.startActivity(upIntent);
    }

    /**
     * A dynamic screen is marked for reload on the next resume. The on-show action is re-armed,
     * and full brightness and keep-screen-on are released while the activity is away.
     */
    public void onPause() {
        if (mDynamicScreen) {
            mReloadScreen = true;
        }
        mOnShowActionHandled = false;
        if (mCodeScannerFriendlyMode) {
            handleCodeScannerFriendlyMode(false);
        }
        if (mCapture != null) {
            mCapture.onPause();
        }
    }

    /**
     * Either refreshes, which starts a copy of this activity, or re-runs the on-show action and
     * reapplies the scanner mode that buildContent recorded.
     */
    public void onResume() {
        if (shouldRefresh()) {
            refresh();
        }
        else {
            handleOnShowAction();
            handleCodeScannerFriendlyMode(mCodeScannerFriendlyMode);
        }
        if (mCapture != null) {
            mCapture.onResume();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    public void onPostCreate() {
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    /**
     * Returns true when the result was consumed here. A close-all result still finishes this
     * activity but returns false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The close-all intent becomes this activity's own result before it finishes, so the chain
        // unwinds one activity at a time.
        if (data != null && EASEActivity.CLOSE_ALL_ACTIVITIES_ACTION.equals(data.getAction())) {
            mEaseActivity.setResult(resultCode, data);
            mEaseActivity.finish();
            return false;
        }
    
        // Only RESULT_OK closes this activity; any other result leaves it open but is still
        // consumed.
        if (requestCode == CLOSE_CURRENT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                mEaseActivity.setResult(Activity.RESULT_OK);
                mEaseActivity.finish();
            }
            return true;
        }
    
        // The refreshed copy has replaced this screen, so this instance always finishes and passes
        // on whatever result the copy returned.
        if (requestCode == REFRESH_SCREEN_REQUEST_CODE) {
            mEaseActivity.setResult(resultCode);
            mEaseActivity.finish();
            return true;
        }
        
        // A successful splash resumes the normal content path; any other result ends the activity.
        if (requestCode == SHOW_SPLASH_SCREEN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                prepareContent();
            } 
            else {
                mEaseActivity.finish();
            }
            return true;
        }
    
        // When the child finishes widget configuration with OK, its data becomes this activity's
        // result unchanged.
        if (requestCode == HOME_SCREEN_WIDGET_CONFIGURE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                mEaseActivity.setResult(Activity.RESULT_OK, data);
                mEaseActivity.finish();
            }
            return true;
        }
        
        return false;
    }

    /**
     * Stored under the concrete activity class, the same key prepareContent uses to read it back.
     */
    public void onRetainInstance(Map<Class<? extends EASEActivity>, Object> nonConfigurationInstances) {
        nonConfigurationInstances.put(mEaseActivity.getClass(), mNonConfigurationHolder);
    }

    public boolean onMenuItemSelected(android.view.MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
          return true;
        }

        // The side menu lives in the END drawer, and this item toggles it.
        if (item.getItemId() == R.id.action_side_menu) {
            if (mScreenDrawer.isDrawerOpen(Gravity.END)) {
                mScreenDrawer.closeDrawer(Gravity.END);
            } else {
                mScreenDrawer.openDrawer(Gravity.END);
            }
            return true;
        }

        Resources resources = mEaseActivity.getResources();
        // These items are matched only when their flag is on, the same flags onCreateOptionsMenu
        // uses to add them.
        if (resources.getBoolean(R.bool.ENABLE_RESET_MENU_ITEM) && item.getItemId() == resources.getInteger(R.integer.RESET_MENU_ITEM_ID)) {
            mEaseActivity.reset();
            return true;
        }
    
        if (resources.getBoolean(R.bool.ENABLE_PERSITANT_MEMORY_REPORT_MENU_ITEM) && item.getItemId() == resources.getInteger(R.integer.MEMORY_REPORT_MENU_ITEM_ID)) {
            mEaseActivity.showPersistentMemoryReport();
            return true;
        }

        if (resources.getBoolean(R.bool.ENABLE_CORRUPT_SESSION_MENU_ITEM) && item.getItemId() == resources.getInteger(R.integer.CORRUPT_SESSION_MENU_ITEM_ID)) {
            mEaseActivity.getCredentialsManager().corruptSessionId();
            return true;
        }
    
        // Screen menu items use their array index as item id, so the bounds check maps an id back
        // to its MenuItem. For example, id 2 with three items runs mMenuItems[2]'s action. The
        // checks above come first, so their ids win on a collision.
        if (mMenuItems != null && item.getItemId() >= 0 && item.getItemId() < mMenuItems.length) {
            mEaseActivity.executeAction(mMenuItems[item.getItemId()].getAction());
            return true;
        }
        return false;
    }

    /**
     * Items merged with the action bar info go to the activity instead of becoming menu items.
     * Their indexes are still skipped, because the remaining ids must match array positions.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        Resources resources = mEaseActivity.getResources();

        if (mMenuItems != null && mMenuItems.length > 0) {
            for (int i = 0; i < mMenuItems.length; i++) {
                if (mMenuItems[i].isMergeWithActionBarInfo()) {
                    mEaseActivity.addActionToActionBarInfo(mMenuItems[i].getAction());
                }
                else {
                    Drawable menuIconDrawable = null;
                    Image menuIcon = mMenuItems[i].getIcon();
                    if (menuIcon != null) {
                        menuIconDrawable = menuIcon.getDrawable(mEaseActivity, true);
                    }
                    // With an icon the item shows in the bar when there is room; without one it
                    // gets the menu's default placement.
                    if (menuIconDrawable != null) {
                        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, i, i, mMenuItems[i].getTitle()).setIcon(menuIconDrawable), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
                    } else {
                        menu.add(Menu.NONE, i, i, mMenuItems[i].getTitle());
                    }
                }
            }
        }

        // Added on every call, so onPrepareOptionsMenu can find it and hide it when the side menu
        // is empty. Its order is the current size, which places it after the screen items.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, R.id.action_side_menu, menu.size(), R.string.action_side_menu).setIcon(R.drawable.ic_side_menu_action), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        if (resources.getBoolean(R.bool.ENABLE_RESET_MENU_ITEM)) {
            menu.add(Menu.NONE, resources.getInteger(R.integer.RESET_MENU_ITEM_ID), menu.size(), resources.getString(R.string.RESET_MENU_ITEM_LABEL));
        }

        if (resources.getBoolean(R.bool.ENABLE_PERSITANT_MEMORY_REPORT_MENU_ITEM)) {
            menu.add(Menu.NONE, resources.getInteger(R.integer.MEMORY_REPORT_MENU_ITEM_ID), menu.size(), resources.getString(R.string.PERSISTENT_MEMORY_REPORT_MENU_ITEM_LABEL));
        }

        if (resources.getBoolean(R.bool.ENABLE_CORRUPT_SESSION_MENU_ITEM)) {
            menu.add(Menu.NONE, resources.getInteger(R.integer.CORRUPT_SESSION_MENU_ITEM_ID), menu.size(), resources.getString(R.string.CORRUPT_SESSION_MENU_ITEM_LABEL));
        }

        // Always true here, since the side-menu item was just added.
        return menu.size() > 0;
    }

    /**
     * Each drawer is unlocked only when its container has children and is locked closed otherwise,
     * so empty drawers cannot be swiped open.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mSideMenuContentContainer != null && mSideMenuContentContainer.getChildCount() > 0) {
            // findItem relies on onCreateOptionsMenu having added this item.
            menu.findItem(R.id.action_side_menu).setVisible(true);
            if (mScreenDrawer != null) {
                mScreenDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
            }
        }
        else {
            menu.findItem(R.id.action_side_menu).setVisible(false);
            if (mScreenDrawer != null) {
                mScreenDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
            }
        }

        if (mNavigationMenuContentContainer != null && mNavigationMenuContentContainer.getChildCount() > 0) {
            if (mDrawerToggle != null) {
                mDrawerToggle.setDrawerIndicatorEnabled(false);
                mDrawerToggle.setDrawerIndicatorEnabled(true);
            }

            // With navigation content present, the home button becomes the drawer control.
            if (mEaseActivity.getSupportActionBar() != null) {
                mEaseActivity.getSupportActionBar().setHomeButtonEnabled(true);
                mEaseActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
    
            if (mScreenDrawer != null) {
                mScreenDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
            }
        }
        else {
            if (mDrawerToggle != null) {
                mDrawerToggle.setDrawerIndicatorEnabled(false);
            }
    
            if (mScreenDrawer != null) {
                mScreenDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
            }
        }

        return true;
    }
    
    /**
     * Does nothing while an outside login request is set. Without retained state it creates a
     * reader and either decides content or starts an auto-login or manual login. With retained
     * state it re-attaches the reader and rebuilds the stored screen.
     */
    public void prepareContent() {
        if (!mOutsideLoginRequest) {
            mNonConfigurationHolder = (NonConfigurationHolder)mEaseActivity.getRetainedInstance(mEaseActivity.getClass());
            if (mNonConfigurationHolder == null) {
                mNonConfigurationHolder = new NonConfigurationHolder();
                mNonConfigurationHolder.displayableReader = DisplayableReader.getInstance(mDisplayableReceiver);
                // A user already logged in as REGISTERED_USER gets content at once, whatever the
                // screen's permission.
                if (mEaseActivity.getCredentialsManager().isLogged(Permission.REGISTERED_USER)) { 
                    mIDisplayableActivity.decideContent();
                }
                else {
                    // For example, an ANONYMOUS screen with login skip allowed does not try
                    // registered auto-login and falls through to the checks for its own
                    // permission. Any other permission, or skip not allowed, tries it when
                    // possible.
                    if (mEaseActivity.getCredentialsManager().canAutoLogin(Permission.REGISTERED_USER) && (mDisplayablePermission != Types.Permission.ANONYMOUS || !mLoginSkipAllowed)) { 
                        // The loader id goes with the auto-login request and the activity's
                        // autologin listener.
                        String loaderId = mEaseActivity.showLoader(mEaseActivity.getString(R.string.loader_text_signing_in));
                        mEaseActivity.getCredentialsManager().autoLogin(mEaseActivity.getApiConnector(), mDisplayablePermission, mIDisplayableActivity.getAutologinListener(), loaderId);
                    }
                    else {
                        if (mEaseActivity.getCredentialsManager().isLogged(mDisplayablePermission)) {
                            mIDisplayableActivity.decideContent();
                        }
                        else {
                            if (mEaseActivity.getCredentialsManager().canAutoLogin(mDisplayablePermission)) {
                                String loaderId = mEaseActivity.showLoader(mEaseActivity.getString(R.string.loader_text_signing_in));
                                mEaseActivity.getCredentialsManager().autoLogin(mEaseActivity.getApiConnector(), mDisplayablePermission, mIDisplayableActivity.getAutologinListener(), loaderId);
                            }
                            else {
                                // No stored login can serve the screen's permission, so the
                                // activity starts an interactive login.
                                mIDisplayableActivity.startManualLogin(false);
                            }
                        }
                    }
                }
            }
            else {
                // The retained reader is kept and only given this instance's listener; a missing
                // one is created anew.
                if (mNonConfigurationHolder.displayableReader != null) {
                    mNonConfigurationHolder.displayableReader.setReceiver(mDisplayableReceiver);
                } else {
                    mNonConfigurationHolder.displayableReader = DisplayableReader.getInstance(mDisplayableReceiver);
                }

                // An empty id means the previous instance never built a screen, so content is
                // decided afresh.
                if (!TextUtils.isEmpty(mNonConfigurationHolder.contentScreenId)) {
                    mIDisplayableActivity.decideContent(mNonConfigurationHolder.contentScreenId);
                }
                else {
                    mIDisplayableActivity.decideContent();
                }
            }
        }
    }

    /**
     * Needs the holder made by prepareContent. The current shouldRefresh result is passed to the
     * reader with the request.
     */
    public void loadDisplayable(String baseDialogTag, String displayableId, Permission permission, String serverName, int requestCode, ObjectNode inputData, long requestTimeout) {
        mNonConfigurationHolder.displayableReader.loadDisplayable(mEaseActivity.getApiConnector(), baseDialogTag, mEaseActivity.getContextProvider(), displayableId, permission, serverName, requestCode, inputData, shouldRefresh(), requestTimeout);
    }
    
    /**
     * Lets callers feed a displayable through the same path as the reader, including the loader
     * handling.
     */
    public void onDisplayableLoaded(JsonNode displayableJson, String id, Permission permission, String serverName, int requestCode, long requestTimeout) {
        mDisplayableReceiver.onDisplayableLoaded(displayableJson, id, permission, serverName, requestCode, requestTimeout);
    }

    public void setDisplayableId(String displayableId) {
        mDisplayableId = displayableId;
    }

    /**
     * Accepts exact enum constant names only. For example, "REGISTERING_USER" maps to that
     * constant, while null or an unknown name gives null instead of throwing.
     */
    public void setDisplayablePermission(String displayablePermission) {
        try {
            mDisplayablePermission = displayablePermission != null ? Types.Permission.valueOf(displayablePermission) : null;
        }
        catch (IllegalArgumentException e) {
            mDisplayablePermission = null;
        }
    }

    public void setDisplayableServerName(String displayableServerName) {
        mDisplayableServerName = displayableServerName;
    }

    public String getDisplayableServerName() {
        return mDisplayableServerName;
    }

    public long getDisplayableRequestTimeout() {
        return mDisplayableRequestTimeout;
    }

    public void setDisplayableRequestTimeout(long displayableRequestTimeout) {
        mDisplayableRequestTimeout = displayableRequestTimeout;
    }

    public void setLoginSkipAllowed(boolean loginSkipAllowed) {
        mLoginSkipAllowed = loginSkipAllowed;
    }

    public void setRecoveryExtraInfo(String recoveryExtraInfo) {
        this.mRecoveryExtraInfo = recoveryExtraInfo;
    }

    public String getRecoveryExtraInfo() {
        return mRecoveryExtraInfo;
    }

    public Types.Permission getDisplayablePermission() {
        return mDisplayablePermission;
    }

    public String getDisplayableId() {
        return mDisplayableId;
    }

    /**
     * Affects only the next onDisplayableLoaded call.
     */
    public void blockLoaderHiding() {
        mBlockLoaderHiding = true;
    }

    /**
     * While true, prepareContent returns without doing anything.
     */
    public void setOutsideLoginRequest(boolean value) {
        mOutsideLoginRequest = value;
    }
    
    /**
     * Closes both the side-menu drawer (END) and the navigation drawer (START); needs onCreate to
     * have found the DrawerLayout.
     */
    public void closeDrawers() {
        mScreenDrawer.closeDrawer(Gravity.END);
        mScreenDrawer.closeDrawer(Gravity.START);
    }

    /**
     * Enabling sets full brightness and keeps the screen on; disabling returns brightness to the
     * system setting and clears the flag.
     */
    private void handleCodeScannerFriendlyMode(boolean enable) {
        Window window = mEaseActivity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        if (enable) {
            lp.screenBrightness = 1.0f;
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The modified attributes must be written back for the brightness change to apply.
        window.setAttributes(lp);
    }

    @Override
    public void buildContent(Screen screen) {
        // Only landscape is forced; a portrait screen leaves the requested orientation as it was.
        if (screen.isLandscape()) {
            mEaseActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        mCodeScannerFriendlyMode = screen.isCodeScannerFriendlyMode();
        handleCodeScannerFriendlyMode(mCodeScannerFriendlyMode);

        AnalyticsManager.getInstance(mEaseActivity).logBuildScreenEvent(mEaseActivity, screen.getId());

        mOnShowAction = screen.getOnShow();
        mMenuItems = screen.getMenuContent();
        // Version -1 marks the screen dynamic, and with no expiry it then reloads after each
        // pause.
        mDynamicScreen = screen.getVersionNumber() == -1;
        mExpirationDate = screen.getExpirationDate();

        // An id from the intent is kept; a launch without one adopts the built screen's id.
        if (getDisplayableId() == null) {
            setDisplayableId(screen.getId());
        }

        refreshToolbarVisibility(screen.hideToolbar());
        // On a first build the content container is still empty here, so the on-show action is
        // queued and runs from executeScheduledActions at the end.
        handleOnShowAction();

        String screenTitle = screen.getTitle();
        if (null != screenTitle) {
            // The title goes to the action bar when the flag is set and the activity does not
            // force in-screen titles. Otherwise it goes to the TitleView in the layout.
            if (mEaseActivity.getResources().getBoolean(R.bool.SHOW_TITLE_IN_ACTION_BAR) && !mEaseActivity.isForcingTitleInScreen()) {
                if (mEaseActivity.getResources().getBoolean(R.bool.SHOW_TITLE_IN_CUSTOM_VIEW)) {
                    mEaseActivity.setActionBarCustomViewTitle(screenTitle);
                    if (screen.getOnAppBarTitleClick() != null) {
                        mEaseActivity.setActionBarCustomViewOnClickAction(screen.getOnAppBarTitleClick());
                    }
                    Image titleImage = screen.getAppBarTitleImage();
                    if (titleImage != null) {
                        mEaseActivity.setActionBarCustomViewTitleImage(titleImage);
                    }
                }
                else {
                    // Update the title in ActionBar
                    if (!TextUtils.isEmpty(screenTitle) && mEaseActivity.getSupportActionBar() != null) {
                        // A dedicated toolbar title view is used when present and the toolbar is
                        // the action bar. Otherwise the action bar's own title is shown, turning
                        // back on the title that onCreate disabled.
                        if (mEaseActivity.findViewById(R.id.toolbar_title) != null && mEaseActivity.getResources().getBoolean(R.bool.USE_TOOLBAR_AS_ACTION_BAR)) {
                            ((TextView)mEaseActivity.findViewById(R.id.toolbar_title)).setText(screenTitle);
                            if (screen.getOnAppBarTitleClick() != null) {
                                mEaseActivity.findViewById(R.id.toolbar_title).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mEaseActivity.executeAction(screen.getOnAppBarTitleClick());
                                    }
                                });
                            }
                        }
                        else {
                            mEaseActivity.getSupportActionBar().setTitle(screenTitle);
                            mEaseActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);
                        }
                    }
                }
            }
            else {
                // default behavior: use the TitleView
                TitleView titleView = (TitleView)mEaseActivity.findViewById(R.id.title_view);
                titleView.setText(screenTitle);
                titleView.setVisibility(View.VISIBLE);
                // With the in-screen title, the progress strip gets the alternative background
                // color.
                mRefreshProgress.setBackgroundColor(ContextCompat.getColor(mEaseActivity, R.color.screen_background_alternative));
            }
        } else if (screen.getAppBarTitleImage() != null && mEaseActivity.getResources().getBoolean(R.bool.SHOW_TITLE_IN_ACTION_BAR) && !mEaseActivity.isForcingTitleInScreen() && mEaseActivity.getResources().getBoolean(R.bool.SHOW_TITLE_IN_CUSTOM_VIEW)) {
            Image titleImage = screen.getAppBarTitleImage();
            if (titleImage != null) {
                mEaseActivity.setActionBarCustomViewTitleImage(titleImage);
                if (screen.getOnAppBarTitleClick() != null) {
                    mEaseActivity.setActionBarCustomViewOnClickAction(screen.getOnAppBarTitleClick());
                }
            }
        }

        // Resolution may return null, and then no content view is added.
        View contentView = mLayoutResolver.resolveView(screen.getContent(), screen.getUIGeneration());

        if (contentView != null) {
            // A tab layout fills the height and keeps its own width; any other content fills the
            // container both ways.
            if (contentView instanceof TabLayoutWidget) {
                contentView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
            else {
                contentView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            mContentContainer.addView(contentView);
        }
    
        // The scanner is found by tag in any of the three containers and accepted only by exact
        // class name. Its capture manager is fetched by reflection, so the widget class is
        // referred to only by name.
        View codeScannerWidget = findViewByTag("code_scanner");
        if (codeScannerWidget != null && codeScannerWidget.getClass().getName().equals("com.evtevex.zxing.BarcodeScannerWidget")) {
            try {
                Method getCaptureManagerMethod = codeScannerWidget.getClass().getMethod("getCaptureManager");
                getCaptureManagerMethod.setAccessible(true);
                mCapture = (ZxingCaptureManager) getCaptureManagerMethod.invoke(codeScannerWidget);
            } catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
            if (mCapture != null) {
                // Decoding starts here because the activity's onResume may already have run while
                // mCapture was still null.
                mCapture.decode();
                mCapture.onResume();
            }
        }

        // Side and navigation menu contents are wrapped in a FreeLayout so the resolver turns each
        // into a single view that fills its drawer container.
        if (screen.getSideMenuContent() != null) {
            FreeLayout freeLayout = new FreeLayout();
            freeLayout.setContent(screen.getSideMenuContent());
    
            View sideMenuContent = mLayoutResolver.resolveView(freeLayout, screen.getUIGeneration());
    
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            mSideMenuContentContainer.addView(sideMenuContent, params);
        }

        if (screen.getOverlayGroup() != null) {
            // The overlay is resolved without a UI generation and added to the top-level frame, so
            // it sits above the content.
            View overlayGroup = mLayoutResolver.resolveView(screen.getOverlayGroup());
            mScreenContainer.addView(overlayGroup);
        }

        if (screen.getNavigationMenuContent() != null) {
            FreeLayout freeLayout = new FreeLayout();
            freeLayout.setContent(screen.getNavigationMenuContent());

            View navigationMenuContent = mLayoutResolver.resolveView(freeLayout, screen.getUIGeneration());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            mNavigationMenuContentContainer.addView(navigationMenuContent, params);
        }
    
        // Skipped once the activity reports a popup already shown, and that flag is set below when
        // this one shows.
        if (!mEaseActivity.isInfoPopupShown() && screen.getInfoPopup() != null) {
            InfoPopup infoPopup = screen.getInfoPopup();
            if (infoPopup.getPopup() != null) {
                boolean showPopup = false;
            
                // Both counters are per screen id and persist in the settings manager. They start
                // at 0 passes and position 1.
                int repeatCount = mEaseActivity.getSettingsManager().getInt(INFO_POPUP_REPEAT_COUNTER_PREFIX + screen.getId(), 0);
                int seriesCounter = mEaseActivity.getSettingsManager().getInt(INFO_POPUP_SERIES_COUNTER_PREFIX + screen.getId(), 1);
            
                // Without a repeat series the popup shows on every build that gets here.
                if (infoPopup.getRepeatSeries() == null || infoPopup.getRepeatSeries().length == 0) {
                    showPopup = true;
                }
                else {
                    // A repeat count of 0 or less means an unlimited number of passes.
                    if (repeatCount < infoPopup.getRepeatCount() || infoPopup.getRepeatCount() <= 0) {
                        // Only the first and last series values are used for wrapping, so the
                        // series is expected in ascending order. For example, series {1,3,5} at
                        // position 6 gives a span of 4: the position goes back to 2 and one pass
                        // is counted. A single-value series {2} has span 0, so the position resets
                        // to 2 and matches every time.
                        if (seriesCounter > infoPopup.getRepeatSeries()[infoPopup.getRepeatSeries().length - 1]) {
                            int span = infoPopup.getRepeatSeries()[infoPopup.getRepeatSeries().length - 1] - infoPopup.getRepeatSeries()[0];
                            
                            if (span > 0) {
                                seriesCounter -= span;
                            }
                            else {
                                seriesCounter = infoPopup.getRepeatSeries()[infoPopup.getRepeatSeries().length - 1];
                            }
                            
                            repeatCount++;
                        }
    
                        // Checked again after a wrap, so reaching the limit shows nothing. For
                        // example, with repeat count 1 and series {1,3}, position 4 wraps to 2
                        // with one pass, and 1 < 1 fails.
                        if (repeatCount < infoPopup.getRepeatCount() || infoPopup.getRepeatCount() <= 0) {
                            for (int i = 0; i < infoPopup.getRepeatSeries().length; i++) {
                                if (seriesCounter == infoPopup.getRepeatSeries()[i]) {
                                    showPopup = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            
                if (showPopup) {
                    // Shown by id: a quick popup translated from it may have replaced it in the cache.
                    DisplayableReader.registerDisplayable(infoPopup.getPopup());
                    mEaseActivity.showGenericPopup(screen.getInfoPopup().getPopup().getUIGeneration(), screen.getInfoPopup().getPopup().getTitle(), screen.getInfoPopup().getPopup().getId());
                    mEaseActivity.setInfoPopupShown(true);
                }
            
                // The position moves forward on every build that reaches this point, shown or not,
                // and both counters are saved.
                seriesCounter++;
    
                mEaseActivity.getSettingsManager().set(INFO_POPUP_REPEAT_COUNTER_PREFIX + screen.getId(), repeatCount);
                mEaseActivity.getSettingsManager().set(INFO_POPUP_SERIES_COUNTER_PREFIX + screen.getId(), seriesCounter);
            }
        }
    
        // Queued actions, including the on-show action, run now that the content has been added.
        executeScheduledActions();
        // Rebuilds the menu so the screen's items and the drawer states set in
        // onPrepareOptionsMenu match the new content.
        mEaseActivity.supportInvalidateOptionsMenu();
        mEaseActivity.checkUpNavigation();
    }

    /**
     * Shows or hides the bar without animation, so content appears without a bar transition.
     */
    private void refreshToolbarVisibility(boolean hide) {
        ActionBar ab = mEaseActivity.getSupportActionBar();
        if (ab != null) {
            ab.setShowHideAnimationEnabled(false);
            if (hide) {
                ab.hide();
            }
            else {
                ab.show();
            }
        }
    }

    @Override
    public void executeScheduledActions() {
        boolean actionChangedContext = false;
        for (Action action: mAfterBuildScheduledActions) {
            mEaseActivity.executeAction(action);
            if (action.mayChangeContext()) {
                actionChangedContext = true;
            }
        }
        mAfterBuildScheduledActions.clear();
        if (!actionChangedContext && mEaseActivity instanceof ScreenActivity) {
            RateAppDialogAlpha.checkRateAppShowing((ScreenActivity)mEaseActivity);
        }
    }
    
    @Override
    public View findViewByTag(String tag) {
        View result = null;
        if (mContentContainer != null) {
            result = mContentContainer.findViewWithTag(tag);
        }
        if (result == null && mSideMenuContentContainer != null) {
            result = mSideMenuContentContainer.findViewWithTag(tag);
        }
        if (result == null && mNavigationMenuContentContainer != null) {
            result = mNavigationMenuContentContainer.findViewWithTag(tag);
        }
        return result;
    }
    
    @Override
    public int getAppWidgetId() {
        return mAppWidgetId;
    }
    
    @Override
    public String getId() {
        return mNonConfigurationHolder.contentScreenId;
    }
    
    @Override
    public boolean isHomeScreenWidgetConfigure() {
        return mHomeScreenWidgetConfigure;
    }
    
    /**
     * Refresh restarts this activity with a copy of its own intent, carrying over whether
     * screenshots were blocked and dropping task flags so it stays in the same task; the request
     * code REFRESH_SCREEN_REQUEST_CODE makes this instance finish with the child's result.
     */
    private void refresh() {
        // Compatibility screens keep their cache entry; any other screen's entry is removed from
        // the reader cache before the copy starts.
        if (!mCompatibilityScreen) {
            DisplayableReader.unregisterDisplayable(getDisplayableId());
        }
        
        // Views and registered widgets are cleared before the copy starts, so this instance holds
        // no built content while it waits for the result.
        mContentContainer.removeAllViews();
        mNavigationMenuContentContainer.removeAllViews();
        mSideMenuContentContainer.removeAllViews();
        mScreenContainer.removeAllViews();
        
        mEaseActivity.clearRegisteredWidgets();
    
        Intent refreshIntent = new Intent(mEaseActivity.getIntent());
        refreshIntent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_SCREENSHOT_DISABLED", (mEaseActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        refreshIntent.setFlags(refreshIntent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED & ~Intent.FLAG_ACTIVITY_NEW_TASK);
        mEaseActivity.startActivityForResult(refreshIntent, REFRESH_SCREEN_REQUEST_CODE);
    }
    
    /**
     * Queues or runs the on-show action at most once between pauses, because onPause re-arms it.
     */
    private void handleOnShowAction() {
        if (mOnShowAction != null && !mOnShowActionHandled) {
            mOnShowActionHandled = true;
            scheduleActionAfterBuild(mOnShowAction);
        }
    }
    
    @Override
    public void scheduleActionAfterBuild(Action action) {
        // The generic popup is looked up by its fragment tag; any other dialog fragment type is
        // ignored by the check below.
        Fragment dialog = mEaseActivity.getSupportFragmentManager().findFragmentByTag("genericPopupDialog");
        // Actions are deferred while no content is built yet or while a generic popup fragment
        // exists but has not created its dialog, since executing then could act on UI that
        // is not there; they run later from executeScheduledActions.
        if (mContentContainer.getChildCount() == 0
            || (dialog instanceof GenericPopupDialogAlpha && ((GenericPopupDialogAlpha)dialog).getDialog() == null)
            || (dialog instanceof GenericPopupDialogBeta && ((GenericPopupDialogBeta)dialog).getDialog() == null)
            || (dialog instanceof QuickPopupDialog && ((QuickPopupDialog)dialog).getDialog() == null)) {
            // An action is checked for duplicates with equals before it is queued.
            if (!mAfterBuildScheduledActions.contains(action)) {
                mAfterBuildScheduledActions.add(action);
            }
        }
        else {
            mEaseActivity.executeAction(action);
        }
    }
    
    /**
     * Checks in order: the activity's veto, the intent flags, and compatibility screens, each of
     * which stops a refresh. Then comes the reader's lower-version report for the id, a dynamic
     * screen resumed after a pause, or a passed expiry, each of which starts one.
     */
    public boolean shouldRefresh() {
        if (mEaseActivity.preventRefresh()) {
            return false;
        }
        
        // Any positive remainder of the intent flags modulo 33554432 stops a refresh; flags of 0
        // give 0 and let the checks continue.
        if (mEaseActivity.getIntent().getFlags() % 33554432 > 0) {
            return false;
        }
    
        if (mCompatibilityScreen) {
            return false;
        }
    
        if (DisplayableReader.hasLowerVersion(getDisplayableId())) {
            return true;
        }
        
        // Dynamic screens reload only when they have no expiry and onPause has set mReloadScreen.
        // For example, version -1, expiry 0 and one pause give true.
        if (mExpirationDate == 0 && mDynamicScreen && mReloadScreen) {
            return true;
        }

        // An expiry in the past triggers a refresh whether or not the screen is dynamic.
        if (mExpirationDate != 0 && System.currentTimeMillis() > mExpirationDate) {
            return true;
        }
        
        return false;
    }
}
