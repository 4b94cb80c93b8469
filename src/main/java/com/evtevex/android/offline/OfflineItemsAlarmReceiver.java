/*
 * Schedules and receives a wake-up alarm that makes the offline items controller verify its items.
 * scheduleReceiver and cancelAllAlarms build the same broadcast PendingIntent (request code 0, no
 * action), so cancelling removes the alarm set by scheduleReceiver, and scheduling again replaces
 * the earlier alarm. On receipt, a block-notifications broadcast first passes its payment
 * references to the controller.
 */
package com.evtevex.android.offline;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OfflineItemsAlarmReceiver extends BroadcastReceiver
{
	public static final String ACTION_BLOCK_NOTIFICATIONS = "com.evtevex.android.offline.ACTION_BLOCK_NOTIFICATIONS";
	public static final String EXTRA_OFFLINE_ITEM_PAYMENT_REFERENCE_ARRAY = "com.evtevex.android.offline.EXTRA_OFFLINE_ITEM_PAYMENT_REFERENCE_ARRAY";

	public static void scheduleReceiver(Context context, long triggerAtMillis)
	{
		Intent intent = new Intent(context, OfflineItemsAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntentFlagsProvider.getImmutable());

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device when that time is reached.
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
	}

	public static void cancelAllAlarms(Context context)
	{
		Intent intent = new Intent(context, OfflineItemsAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntentFlagsProvider.getImmutable());

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Only broadcasts with this action carry references; alarm broadcasts from
		// scheduleReceiver have no action and go straight to verification.
		if ("com.evtevex.android.offline.ACTION_BLOCK_NOTIFICATIONS".equals(intent.getAction()))
		{
			String[] offlineItemsToBlockNotificationsRefs = intent.getStringArrayExtra(EXTRA_OFFLINE_ITEM_PAYMENT_REFERENCE_ARRAY);
			// A null or empty reference array blocks nothing.
			if (offlineItemsToBlockNotificationsRefs != null && offlineItemsToBlockNotificationsRefs.length > 0)
			{
				OfflineItemsController.getInstance(context.getApplicationContext()).blockNotifications(offlineItemsToBlockNotificationsRefs);
			}
		}
		// Verification runs for every broadcast, whether or not notifications were blocked first.
		OfflineItemsController.getInstance(context.getApplicationContext()).verifyItems();
	}
}
