/*
 * Draws the Mobiparking home-screen widgets and routes their broadcasts to
 * MobiparkingWidgetService. The service loads and executes widget data off the main thread, then
 * calls back into updateWidget to paint the result. The class also keeps a two-way mapping between
 * widget ids and displayable ids in one SharedPreferences file, and it starts or stops a
 * per-widget WidgetAlarm. Clicks go through a broadcast to onReceive, which shows a progress state
 * and then asks the service to run the widget's action. All hand-offs to the service happen only
 * below API 26.
 */
package com.evtevex.android.widget.homescreen;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.fasterxml.jackson.databind.JsonNode;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.evtevex.android.R;
import com.evtevex.android.data.fabric.displayable.MobiparkingAppWidget;
import com.evtevex.android.offline.PendingIntentFlagsProvider;
import com.evtevex.android.utils.WidgetAlarm;

public abstract class MobiparkingWidgetProvider extends AppWidgetProvider {

	/**
	 * updateWidget puts this action on the content view's click intent, and onReceive sends it to
	 * onContentClicked.
	 */
	public static final String ACTION_CONTENT_CLICKED = "com.evtevex.android.widget.homescreen.ACTION_CONTENT_CLICKED";

	public static final String ACTION_REFRESH = "android.appwidget.action.APPWIDGET_REFRESH";

	/**
	 * Holds both directions of the mapping. For widget 42 showing displayable "abc", saveWidgetIds
	 * writes "app_widget_id_42"="abc" and "displayable_idabc"="42".
	 */
	private static final String PREFERENCES_NAME = "com.evtevex.android.core.widget.homescreen.MobiparkingWidgetProvider";

	private static final String PREFERENCES_APP_WIDGET_ID = "app_widget_id_";

	private static final String PREFERENCES_DISPLAYABLE_ID = "displayable_id";

	private WidgetAlarm mAppWidgetAlarm;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// From API 26 on, this override does nothing, so no service update is started from here.
		if (Build.VERSION.SDK_INT < 26) {
			Intent intent = new Intent(context, MobiparkingWidgetService.class);
			intent.setAction(MobiparkingWidgetService.ACTION_UPDATE_WIDGETS);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			context.startService(intent);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The default 0 equals AppWidgetManager.INVALID_APPWIDGET_ID. onContentClicked ignores it,
		// but refreshWidget forwards it unchanged.
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		if (ACTION_CONTENT_CLICKED.equals(intent.getAction())) {
			onContentClicked(context, appWidgetId);
		}
		if (ACTION_REFRESH.equals(intent.getAction())) {
			refreshWidget(context, appWidgetId);
		}
		// Still called after the custom actions so that standard widget broadcasts reach onUpdate
		// and onDeleted.
		super.onReceive(context, intent);
	}

	private static void refreshWidget(Context context, int appWidgetId) {
		if (Build.VERSION.SDK_INT < 26) {
			Intent intent = new Intent(context, MobiparkingWidgetService.class);
			intent.setAction(MobiparkingWidgetService.ACTION_REFRESH_WIDGET);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			context.startService(intent);
		}
	}

	/**
	 * Gives instant feedback by replacing the content with a spinner before the slow service call.
	 * The spinner stays until updateWidget or the service's error handling repaints the widget.
	 */
	private static void onContentClicked(Context context, int appWidgetId) {
		// getAppWidgetInfo returns null for a widget that no longer exists, and the click is then
		// ignored.
		if (Build.VERSION.SDK_INT < 26 && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

			AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
			if (info == null) {
				return;
			}
			// show progress
			RemoteViews views = new RemoteViews(context.getPackageName(), info.initialLayout);
			views.setViewVisibility(R.id.overlay, View.GONE);
			views.setViewVisibility(R.id.license_plate, View.GONE);
			views.setViewVisibility(R.id.city, View.GONE);
			views.setViewVisibility(R.id.progress, View.VISIBLE);
			// This RemoteViews is built fresh from the layout, so the widget shows the bare layout
			// plus these visibility changes until the next full repaint.
			AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);

			Intent intent = new Intent(context, MobiparkingWidgetService.class);
			intent.setAction(MobiparkingWidgetService.ACTION_EXECUTE_WIDGET_ACTION);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			context.startService(intent);
		}
	}

	/**
	 * Called from the service after data arrives, on success and on error. Each call re-arms the
	 * refresh alarm with the period taken from the widget data. If the widget id no longer
	 * resolves, the call clears its stored ids and alarm instead of drawing.
	 */
	public static void updateWidget(final Context context, int appWidgetId, final MobiparkingAppWidget widget) {

		AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);

		if (info == null) {
			// widget no longer exists, drop its stored ids and refresh alarm
			deleteWidgetIds(context, appWidgetId);
			stopWidgetRefreshing(context, appWidgetId);
			return;
		}

		RemoteViews views = new RemoteViews(context.getPackageName(), info.initialLayout);

		// The alarm is restarted on every repaint, so a changed period in new data takes effect at
		// once. The value is narrowed to int here.
		startWidgetRefreshing(context, appWidgetId, (int) widget.getRefreshStatusPeriod());

		views.setViewVisibility(R.id.progress, View.GONE);
		views.setViewVisibility(R.id.overlay, View.VISIBLE);
		views.setViewVisibility(R.id.license_plate, View.VISIBLE);
		views.setViewVisibility(R.id.city, View.VISIBLE);
		views.setTextViewText(R.id.license_plate, widget.getLicensePlate());
		views.setTextViewText(R.id.city, widget.getCity());

		// Any layout other than the large one gets the small-widget drawables for the content and
		// overlay views.
		if (info.initialLayout == R.layout.mobiparking_large_widget) {
			if (widget.isActive()) {
				views.setInt(R.id.icon, "setBackgroundResource",
						R.drawable.mobiparking_large_widget_active_background_a);
				views.setInt(R.id.content, "setBackgroundResource",
						R.drawable.mobiparking_large_widget_active_clickable_bg_b);
			} else {
				views.setInt(R.id.icon, "setBackgroundResource", R.drawable.mobiparking_large_widget_background_a);
				views.setInt(R.id.content, "setBackgroundResource",
						R.drawable.mobiparking_large_widget_clickable_bg_b);
			}
		} else {
			if (widget.isActive()) {
				views.setInt(R.id.content, "setBackgroundResource",
						R.drawable.mobiparking_small_widget_active_clickable_bg);
				views.setInt(R.id.overlay, "setBackgroundResource", R.drawable.mobiparking_small_widget_overlay_active);
			} else {
				views.setInt(R.id.content, "setBackgroundResource", R.drawable.mobiparking_small_widget_clickable_bg);
				views.setInt(R.id.overlay, "setBackgroundResource", R.drawable.mobiparking_small_widget_overlay);
			}
		}

		// Targets the concrete provider for this layout, so the click broadcast lands in that
		// provider's onReceive.
		Intent intent = new Intent(context.getApplicationContext(), decideClass(info));
		intent.setAction(ACTION_CONTENT_CLICKED);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Using appWidgetId as the request code keeps a separate PendingIntent for each widget.
		// FLAG_UPDATE_CURRENT then refreshes the extras of an existing one rather than reusing
		// stale ones.
		views.setOnClickPendingIntent(R.id.content, PendingIntent.getBroadcast(context, appWidgetId, intent,
				PendingIntentFlagsProvider.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT)));

		AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
	}

	/**
	 * The displayable id must be read before anything is removed, because the reverse key is built
	 * from it. Entries that are missing or empty are skipped.
	 */
	private static void deleteWidgetIds(Context context, int appWidgetId) {
		String displayableId = getWidgetDisplayableId(context, appWidgetId);
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, 0);
		SharedPreferences.Editor editor = preferences.edit();

		if (!TextUtils.isEmpty(displayableId)
				&& context.getSharedPreferences(PREFERENCES_NAME, 0).contains(PREFERENCES_DISPLAYABLE_ID + displayableId)) {
			editor.remove(PREFERENCES_DISPLAYABLE_ID + displayableId).apply();
		}

		if (context.getSharedPreferences(PREFERENCES_NAME, 0).contains(PREFERENCES_APP_WIDGET_ID + appWidgetId)) {
			editor.remove(PREFERENCES_APP_WIDGET_ID + appWidgetId).apply();
		}
	}

	/**
	 * Falls back to the abstract base class when the layout is neither the large nor the small
	 * one.
	 */
	private static Class<? extends MobiparkingWidgetProvider> decideClass(AppWidgetProviderInfo info) {
		if (info.initialLayout == R.layout.mobiparking_large_widget) {
			return MobiparkingLargeWidgetProvider.class;
		} else if (info.initialLayout == R.layout.mobiparking_small_widget) {
			return MobiparkingSmallWidgetProvider.class;
		} else {
			return MobiparkingWidgetProvider.class;
		}
	}

	/**
	 * Overwrites both keys. An older reverse entry for a previous displayable of the same widget
	 * is left in place.
	 */
	public static void saveWidgetIds(final Context context, final int appWidgetId, final String displayableId) {
		context.getSharedPreferences(PREFERENCES_NAME, 0).edit().putString(PREFERENCES_APP_WIDGET_ID + appWidgetId, displayableId).apply();
		context.getSharedPreferences(PREFERENCES_NAME, 0).edit().putString(PREFERENCES_DISPLAYABLE_ID + displayableId, Integer.toString(appWidgetId)).apply();
	}

	public static String getWidgetDisplayableId(Context context, int appWidgetId) {
		return context.getSharedPreferences(PREFERENCES_NAME, 0).getString(PREFERENCES_APP_WIDGET_ID + appWidgetId, null);
	}

	public static String getAppWidgetId(Context context, String displayableId) {
		return context.getSharedPreferences(PREFERENCES_NAME, 0).getString(PREFERENCES_DISPLAYABLE_ID + displayableId, null);
	}

	/**
	 * Only the refresh alarms are cancelled here. Preference entries are cleaned up later, when
	 * updateWidget finds the widget gone.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		for (int appId : appWidgetIds) {
			stopWidgetRefreshing(context, appId);
		}
	}

	private static void startWidgetRefreshing(final Context context, final int appWidgetId, final int refreshPeriod) {
		WidgetAlarm alarm = new WidgetAlarm(context);
		alarm.startAlarm(appWidgetId, refreshPeriod);
	}

	private static void stopWidgetRefreshing(final Context context, final int appWidgetId) {
		WidgetAlarm alarm = new WidgetAlarm(context);
		alarm.stopAlarm(appWidgetId);
	}

	/**
	 * findValue returns the first field with this name anywhere in the tree. If Jackson cannot
	 * convert the node, the method returns null instead of throwing.
	 */
	public static MobiparkingAppWidget retriveWidgetFromResponse(JsonNode node) {
		final JsonNode mobiparkingAppWidget = node.findValue("mobiparkingAppWidget");
		MobiparkingAppWidget widget = null;
		try {
			widget = JsonMapperProvider.getJsonMapper().convertValue(mobiparkingAppWidget, MobiparkingAppWidget.class);
		} catch (IllegalArgumentException ex) {
			// unconvertible node yields null
		}

		return widget;
	}
}
