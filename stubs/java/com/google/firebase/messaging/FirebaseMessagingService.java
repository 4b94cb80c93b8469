// Small stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), written from the
// app's callers; only what they use is here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the service that receives push messages; subclasses handle them in onMessageReceived.
 */
public class FirebaseMessagingService extends Service {

    /**
     * Called for each incoming message; the base has nothing to do with it.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
