// Small stand-in for Firebase Installations (com.google.firebase.installations), written from the
// app's callers; only what they use is here.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Gives this installation an id, made on the device for the life of the process.
 */
public class FirebaseInstallations {

    private static final FirebaseInstallations sInstance = new FirebaseInstallations();

    /**
     * New each run; the library's persists.
     */
    private final String mId = UUID.randomUUID().toString();

    private FirebaseInstallations() {
    }

    public static FirebaseInstallations getInstance() {
        return sInstance;
    }

    public Task<String> getId() {
        return Task.forResult(mId);
    }
}
