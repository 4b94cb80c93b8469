// Small stand-in for Firebase (com.google.firebase), written from the app's callers; only what
// they use is here. Nothing is sent anywhere.
package com.google.firebase;

import android.content.Context;

/**
 * The process-wide Firebase app; the other stand-ins need nothing from it.
 */
public class FirebaseApp {

    private static FirebaseApp sInstance;

    private FirebaseApp() {
    }

    /**
     * Initialises once; later calls return the same app.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseApp();
        }
        return sInstance;
    }
}
