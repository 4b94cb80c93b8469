// Small stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), written from the
// app's callers; only what they use is here.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message: its data entries and, optionally, a notification part.
 */
public class RemoteMessage {

    private final Map<String, String> mData;
    private final Notification mNotification;

    public RemoteMessage(Map<String, String> data, Notification notification) {
        mData = data != null ? new HashMap<>(data) : Collections.<String, String>emptyMap();
        mNotification = notification;
    }

    public Map<String, String> getData() {
        return mData;
    }

    /**
     * Null when the message has no notification part.
     */
    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {

        private final String mTitle;
        private final String mBody;

        public Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
