// Small stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), written from the
// app's callers; only what they use is here. Reports go to the device log, not to a server.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Records exceptions and log lines into android.util.Log while collection is enabled.
 */
public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    /**
     * Off until enabled, unlike the library, which defaults to on.
     */
    private volatile boolean mCollectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public void recordException(Throwable throwable) {
        if (mCollectionEnabled) {
            Log.w(TAG, "Non-fatal exception", throwable);
        }
    }

    public void log(String message) {
        if (mCollectionEnabled) {
            Log.i(TAG, message);
        }
    }
}
