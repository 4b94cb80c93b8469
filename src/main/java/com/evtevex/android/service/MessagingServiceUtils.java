/*
 * Builds the app's push notifications. createNotificationBuilder sets the shared look (small icon,
 * accent color, auto-cancel, priority) and a content intent that opens SplashScreenActivity;
 * createNotification fills it with title and body from a JSON object. Deep-link values found in
 * the message data under three resource-defined keys are copied onto that intent, so the opened
 * activity receives them as extras. A single lazily created instance is shared through
 * getInstance.
 */
package com.evtevex.android.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.garlaro.android.ease.activities.SplashScreenActivity;
import com.evtevex.android.R;
import com.evtevex.android.offline.PendingIntentFlagsProvider;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingServiceUtils
{
	private static MessagingServiceUtils instance;

	private MessagingServiceUtils()
	{
	}

	public static MessagingServiceUtils getInstance()
	{
		if (instance == null)
			instance = new MessagingServiceUtils();
		return instance;
	}

	/**
	 * Throws JSONException if the object lacks a "title" or "body" string; the body is used both
	 * as the collapsed text and as the expanded big-text content.
	 */
	public Notification createNotification(Context context, JSONObject notification, String channelId, Map<String, String> notificationExtra) throws JSONException
	{
		NotificationCompat.Builder builder = createNotificationBuilder(context, channelId, notificationExtra);
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(notification.getString("body"));

		return builder.setContentTitle(notification.getString("title")).setContentText(notification.getString("body")).setStyle(bigTextStyle).build();
	}

	public NotificationCompat.Builder createNotificationBuilder(Context context, String channelId, Map<String, String> notificationExtra)
	{
		// Auto-cancel removes the notification once the user taps it.
		return new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(R.drawable.ic_small_icon)
				.setColor(ContextCompat.getColor(context, R.color.emphasized_color))
				.setAutoCancel(true)
				.setPriority(4)
				.setContentIntent(createSplashIntent(context, notificationExtra));
	}

	private PendingIntent createSplashIntent(Context context, Map<String, String> notificationExtra)
	{
		Intent mainIntent = new Intent(context, SplashScreenActivity.class);
		// CLEAR_TOP closes any activities above an existing SplashScreenActivity in the task when
		// the notification is opened.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		handleDeepLinking(context, mainIntent, notificationExtra);
		// The request code is the hash of the message's data, so each notification keeps its own
		// PendingIntent and opens with its own extras.
		return PendingIntent.getActivity(context, notificationExtra.hashCode(), mainIntent, PendingIntentFlagsProvider.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
	}

	private void handleDeepLinking(Context context, Intent mainIntent, Map<String, String> notificationExtra)
	{
		// Each key is looked up through its resource string; a missing value adds no extra, and
		// each extra keeps the same key it had in the message data.
		String key = context.getString(R.string.INSIDER_HTTPS_LINKS_DEEP_LINK_KEY);
		String deeplink = notificationExtra.get(key);
		if (deeplink != null)
			mainIntent.putExtra(key, deeplink);
		key = context.getString(R.string.INSIDER_HTTP_LINKS_DEEP_LINK_KEY);
		deeplink = notificationExtra.get(key);
		if (deeplink != null)
			mainIntent.putExtra(key, deeplink);
		key = context.getString(R.string.INSIDER_DEEP_LINK_KEY);
		deeplink = notificationExtra.get(key);
		if (deeplink != null)
			mainIntent.putExtra(key, deeplink);

	}
}
