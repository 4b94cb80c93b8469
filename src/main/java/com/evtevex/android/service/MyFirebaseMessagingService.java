/*
 * Turns each incoming Firebase message into a system notification. The data map's "notification"
 * entry, when present, is parsed as JSON and rendered through MessagingServiceUtils; otherwise the
 * message's own notification payload is used, and a message with neither shows nothing. Both paths
 * post to the same channel id, created on Android O and later before posting, and pass the full
 * data map so deep-link extras reach the opened activity.
 */
package com.evtevex.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evtevex.android.R;

import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		super.onMessageReceived(remoteMessage);

		Log.d("FirebaseMsgService", "New remote message has arrived");

		if (remoteMessage != null)
		{
			Map<String, String> data = remoteMessage.getData();
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					// Creating a channel whose id already exists keeps the user's settings for it,
					// so this can run on every message.
					NotificationChannel notificationChannel = new NotificationChannel("pl.mobiparking", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
					notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT);
					notificationManager.createNotificationChannel(notificationChannel);
				}

				String notificationDataJson = data.get("notification");
				if (notificationDataJson != null)
				{
					try
					{
						JSONObject jsonObject = new JSONObject(notificationDataJson);
						// The notification id is random, so each message posts a new notification
						// rather than replacing an earlier one, unless two ids happen to match.
						notificationManager.notify(
								new Random(System.currentTimeMillis()).nextInt(Integer.MAX_VALUE),
								MessagingServiceUtils.getInstance().createNotification(this, jsonObject, "pl.mobiparking", data));
					}
					catch (Exception e)
					{
						// Malformed JSON or a missing title or body is only logged, and the
						// message then produces no notification.
						e.printStackTrace();
					}
				}
				else
				{
					RemoteMessage.Notification notification = remoteMessage.getNotification();
					if (notification != null)
						notificationManager.notify(
								new Random(System.currentTimeMillis()).nextInt(Integer.MAX_VALUE),
								createGoogleNotification(notification, "pl.mobiparking", data));
				}
			}
		}
	}

	private Notification createGoogleNotification(RemoteMessage.Notification notification, String channelId, Map<String, String> notificationExtra)
	{
		androidx.core.app.NotificationCompat.Builder builder = MessagingServiceUtils.getInstance().createNotificationBuilder(this, channelId, notificationExtra);
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(notification.getBody());
		Notification notification1 = builder.setContentTitle(notification.getTitle()).setContentText(notification.getBody()).setStyle(bigTextStyle).build();
		// The legacy sound field gives the default sound on versions without channels, where the
		// channel's sound setting does not apply.
		notification1.sound = Settings.System.DEFAULT_NOTIFICATION_URI;

		return notification1;
	}
}
