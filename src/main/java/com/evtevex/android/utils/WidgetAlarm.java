/*
 * Schedules and cancels a repeating broadcast that refreshes one app widget. Both methods build
 * the same PendingIntent, keyed by the widget id as request code. That way stopAlarm cancels
 * exactly the alarm that startAlarm set for that widget.
 */
package com.evtevex.android.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.evtevex.android.offline.PendingIntentFlagsProvider;

import java.util.Calendar;

public class WidgetAlarm {
	private Context mContext;

	public WidgetAlarm(Context context) {
		mContext = context;
	}

	public void startAlarm(int appWidgetId, int refreshInterval) {
		// first trigger one interval from now
		Calendar calendar = Calendar.getInstance();

		// refreshInterval is in milliseconds: 60000 puts the first trigger one minute from now.
		calendar.add(Calendar.MILLISECOND, refreshInterval);

		// The widget id goes in an extra and also serves as the request code below, so each widget
		// gets its own PendingIntent.
		Intent intent = new Intent("android.appwidget.action.APPWIDGET_REFRESH");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		// create a pending intent, which broadcasts the specified intent
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, appWidgetId, intent, PendingIntentFlagsProvider.getImmutable(PendingIntent.FLAG_CANCEL_CURRENT));

		AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// RTC alarms do not wake the device; after the first trigger the broadcast repeats every
		// refreshInterval milliseconds.
		alarm.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), refreshInterval, pendingIntent);
	}

	/**
	 * Stop the refresh alarm of the given widget
	 *
	 */
	public void stopAlarm(int appWidgetId) {
		// create a pending intent, which broadcasts the specified intent
		Intent intent = new Intent("android.appwidget.action.APPWIDGET_REFRESH");
		// Extras are not part of PendingIntent matching, so the request code and action are what
		// tie this to the alarm set in startAlarm.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		// FLAG_CANCEL_CURRENT replaces any existing matching PendingIntent; AlarmManager still
		// finds the alarm because it matches by request code and intent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, appWidgetId, intent, PendingIntentFlagsProvider.getImmutable(PendingIntent.FLAG_CANCEL_CURRENT));
		AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pendingIntent);
	}
}
