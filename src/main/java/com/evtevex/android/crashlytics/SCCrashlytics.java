/*
 * Gates Firebase Crashlytics reporting behind a static flag: init sets up Firebase and the
 * collection setting, and logException and log reach Crashlytics only after init has succeeded
 * with enabled true.
 */
package com.evtevex.android.crashlytics;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SCCrashlytics {

    /**
     * Stays false when init throws, because the assignment comes after both Firebase calls, so a
     * failed init leaves both reporting methods doing nothing.
     */
    private static boolean isEnabled = false;

    public static void init(Context context, boolean enabled) {
        try {
            FirebaseApp.initializeApp(context);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
            isEnabled = enabled;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void logException(Throwable t) {
        if (!isEnabled) {
            return;
        }
        FirebaseCrashlytics.getInstance().recordException(t);
    }

    public static void log(String msg) {
        if (!isEnabled) {
            return;
        }
        FirebaseCrashlytics.getInstance().log(msg);
    }

}
