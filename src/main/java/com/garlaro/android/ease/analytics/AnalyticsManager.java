/*
 * Lazily creates one shared analytics entry object whose construction initialises the CSV log
 * store with the application context. Of its logging methods only logBuildScreenEvent does work,
 * passing the screen straight to that store; the others have empty bodies.
 */
package com.garlaro.android.ease.analytics;

import android.content.Context;

import com.garlaro.android.ease.data.fabric.action.Action;
import com.evtevex.android.data.internal.LoginSession;

/**
 * Entry point for analytics events; build screen events are forwarded to {@link LogAnalyticsResolver},
 * the other events are ignored.
 */
public class AnalyticsManager {

    public static final String PARAM_ACTION_NAME ="Action_Name";
    private static AnalyticsManager sInstance;

    /**
     * The first caller's context builds the instance; later calls ignore their context and return
     * the same object.
     */
    public static AnalyticsManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AnalyticsManager(context);
        }
        return sInstance;
    }

    private AnalyticsManager(Context context) {
        // The resolver must be initialised before it logs anything, so getInstance has to run
        // before logBuildScreenEvent.
        LogAnalyticsResolver.getInstance().init(context.getApplicationContext());
    }

    public void onStart(Context context) {}

    public void onStop(Context context) {}

    public void setCampaignParametersForGoogleAnalytics(String campaign, String source) {}

    public void logActionExecution(Context context, Action action) {}

    public void logUserLoggedIn(Context context, LoginSession.AccountInfo accountInfo) {}

    public void logBuildScreenEvent(Context context, String screen) {
        LogAnalyticsResolver.getInstance().logBuildScreenEvent(context, screen);
    }

    public void logDebugData(Context context, Exception exception) {}
}
