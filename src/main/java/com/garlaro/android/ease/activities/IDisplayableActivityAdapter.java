/*
 * Shared constants and callbacks for activities that build a Screen: intent extra keys, request
 * codes and methods to build content, defer actions until the build is done, and look up views by
 * tag. Implementations are not shown, so only the contract is fixed here.
 */
package com.garlaro.android.ease.activities;

import android.view.View;

import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.displayable.Screen;

public interface IDisplayableActivityAdapter {

    /**
     * Keys carry the full interface name as a prefix so they cannot clash with other extras in the
     * same intent; ScreenshotLocker reads the screenshot and displayable ID keys.
     */
    String EXTRA_RECOVERY_EXTRA_INFO = "com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_RECOVERY_EXTRA_INFO";
    String EXTRA_CONVERTED_SCREEN = "com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_CONVERTED_SCREEN";
    String EXTRA_DISPLAYABLE_ID = "com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_ID";
    String EXTRA_DISPLAYABLE_PERMISSION = "com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_PERMISSION";
    String EXTRA_DISPLAYABLE_REQUEST_TIMEOUT = "com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_REQUEST_TIMEOUT";
    String EXTRA_DISPLAYABLE_SERVER_NAME = "com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_SERVER_NAME";
    String EXTRA_HOME_SCREEN_WIDGET_CONFIGURE = "com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_HOME_SCREEN_WIDGET_CONFIGURE";
    String EXTRA_LOGIN_SKIP_ALLOWED = "com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_LOGIN_SKIP_ALLOWED";
    String EXTRA_SCREENSHOT_DISABLED = "com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_SCREENSHOT_DISABLED";
    String EXTRA_SKIP_CACHE = "com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_SKIP_CACHE";

    /**
     * Request codes are offsets from one base, so the four codes are 11001 to 11004 and stay in
     * one block apart from other request codes in the app.
     */
    int REQUEST_CODES_BASE = 11000;
    int CLOSE_CURRENT_REQUEST_CODE = REQUEST_CODES_BASE + 1;
    int REFRESH_SCREEN_REQUEST_CODE = REQUEST_CODES_BASE + 2;
    int SHOW_SPLASH_SCREEN_REQUEST_CODE = REQUEST_CODES_BASE + 3;
    int HOME_SCREEN_WIDGET_CONFIGURE_REQUEST_CODE = REQUEST_CODES_BASE + 4;

    String getId();

    int getAppWidgetId();

    boolean isHomeScreenWidgetConfigure();

    void buildContent( Screen result );

    void scheduleActionAfterBuild( Action action );

    void executeScheduledActions();

    View findViewByTag( String tag );
}
