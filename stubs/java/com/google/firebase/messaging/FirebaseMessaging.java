// Small stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), written from the
// app's callers; only what they use is here. No messaging server is contacted.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Gives the registration token for push messages, made on the device for the life of the process.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    /**
     * New each run; the library's token persists.
     */
    private final String mToken = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    public Task<String> getToken() {
        return Task.forResult(mToken);
    }
}
