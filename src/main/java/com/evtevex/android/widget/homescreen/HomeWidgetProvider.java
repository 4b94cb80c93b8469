/*
 * Runs a home-screen widget that shows a saved HomeScreenWidget displayable. The user can step
 * through its subtypes with left and right arrows, and the buy button opens a displayable activity
 * for the selected subtype. State for each widget lives in one SharedPreferences file: the
 * displayable id under "prefix_" plus the widget id, and a subtype counter under "subtypeIndex_"
 * plus the widget id. The counter is never bounded, so code that reads it wraps it into range with
 * a non-negative modulo. updateWidget attaches the arrow and buy clicks as broadcasts back to this
 * provider, and onReceive routes them. A widget id must have a displayable id saved through
 * saveWidgetDisplayableId before move or buy do anything.
 */
package com.evtevex.android.widget.homescreen;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.data.fabric.Image;
import com.garlaro.android.ease.data.fabric.Types;
import com.evtevex.android.R;
import com.evtevex.android.data.fabric.displayable.HomeScreenWidget;
import com.evtevex.android.offline.PendingIntentFlagsProvider;

public class HomeWidgetProvider extends AppWidgetProvider {
    /**
     * SharedPreferences file that holds every key below; both per-widget keys end in the app
     * widget id, so widget instances never share state.
     */
    private static final String PREFERENCES_NAME = "com.evtevex.android.core.widget.homescreen.HomeWidgetProvider";
    private static final String PREFERENCES_SUBTYPE_INDEX_PREFIX = "subtypeIndex_";
    private static final String PREFERENCES_PREFIX = "prefix_";
    /**
     * onReceive matches incoming intents against these custom actions, and updateWidget sets the
     * same strings on the click intents, so both sides must stay equal.
     */
    private static final String ACTION_RIGHT_ARROW = "com.evtevex.android.core.widget.homescreen.HomeWidgetProvider.ACTION_RIGHT";
    private static final String ACTION_LEFT_ARROW = "com.evtevex.android.core.widget.homescreen.HomeWidgetProvider.ACTION_LEFT";
    private static final String ACTION_BUY = "com.evtevex.android.core.widget.homescreen.HomeWidgetProvider.ACTION_BUY";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Only before Android O is the refresh handed to HomeWidgetUpdateService; on O and later
        // this method does nothing, because starting a service from a background broadcast can
        // throw there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The application context is used so the started service is not bound to the
            // short-lived receiver context.
            Intent i = new Intent( context.getApplicationContext(),  HomeWidgetUpdateService.class);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.getApplicationContext().startService(i);
        }
    }
    /**
     * Handles the three custom click actions; every other broadcast goes to AppWidgetProvider,
     * which dispatches standard widget events such as update to onUpdate.
     */
    public void onReceive(Context context, Intent intent) {
        if (ACTION_RIGHT_ARROW.equals(intent.getAction())) {
            move(context, intent, true);
        } else if (ACTION_LEFT_ARROW.equals(intent.getAction())) {
            move(context, intent, false);
        } else if (ACTION_BUY.equals(intent.getAction())) {
            buy(context, intent);
        } else {
            super.onReceive(context, intent);
        }
    }

    private static void buy(Context context, Intent intent) {
        // An intent with no widget id yields 0; the id is still looked up, but the appWidgetId !=
        // 0 check below stops any action for it.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        String displayableId = getWidgetDisplayableId(context, appWidgetId);
        if (displayableId != null) {
            HomeScreenWidget w = (HomeScreenWidget) DisplayableReader.getSavedDisplayable(context, displayableId);
            if(w != null && w.getSubTypeDisplayableIds() != null && appWidgetId != 0) {
                SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, 0);
                int count = w.getSubTypes().length;
                // Uses the same wrap as updateWidget, so the buy opens the subtype position that
                // is on screen. For example, with count 3 and stored -4: -4 % 3 = -1, plus 3 gives
                // 2, and 2 % 3 = 2.
                int subTypeIndex = ((prefs.getInt(PREFERENCES_SUBTYPE_INDEX_PREFIX + appWidgetId, 0) % count) + count) % count;
                Intent displayableIntent = new Intent(context.getResources().getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION));
                // NEW_TASK is required because startActivity is called from a broadcast receiver
                // context, not from an activity.
                displayableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                displayableIntent.addCategory("android.intent.category.DEFAULT");
                // The extras are keyed by literal strings, so they must match exactly the names
                // the receiving activity reads.
                displayableIntent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_ID", w.getSubTypeDisplayableIds()[subTypeIndex]);
                displayableIntent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_PERMISSION", Types.Permission.REGISTERED_USER.toString());
                displayableIntent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_REQUEST_TIMEOUT", -1);
                displayableIntent.putExtra("com.garlaro.android.ease.activities.EASEActivity.EXTRA_OUTSIDE_CALL_ACTIVITY", true);
                context.startActivity(displayableIntent);
            }
        }
    }

    /**
     * Changes the stored subtype counter for a configured widget, then redraws it from the saved
     * displayable, which shows the new subtype.
     */
    private static void move(Context context, Intent intent, boolean moveRight) {
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        String displayableId = getWidgetDisplayableId(context, appWidgetId);
        if (displayableId != null) {
            HomeScreenWidget w = (HomeScreenWidget) DisplayableReader.getSavedDisplayable(context, displayableId);
            if (w != null && appWidgetId != 0) {
                // The counter is written before updateWidget runs because updateWidget reads the
                // index back from preferences; if the order were reversed, the old subtype would
                // be shown.
                if (moveRight) {
                    moveRight(context, appWidgetId);
                } else {
                    moveLeft(context, appWidgetId);
                }
                updateWidget(context, appWidgetId, w);
            }
        }
    }

    /**
     * Adds one to the raw counter with no upper bound; wrapping to the subtype count happens only
     * where the value is read.
     */
    private static void moveRight(Context context, int appWidgetId){
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, 0);
        int subtypeIndex = prefs.getInt(PREFERENCES_SUBTYPE_INDEX_PREFIX + appWidgetId, 0);
        subtypeIndex++;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(PREFERENCES_SUBTYPE_INDEX_PREFIX + appWidgetId, subtypeIndex);
        prefsEditor.commit();
    }

    /**
     * Subtracts one from the raw counter, so the value may go below zero; readers wrap it with a
     * non-negative modulo.
     */
    private static void moveLeft(Context context, int appWidgetId){
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, 0);
        int subtypeIndex = prefs.getInt(PREFERENCES_SUBTYPE_INDEX_PREFIX + appWidgetId, 0);
        subtypeIndex--;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(PREFERENCES_SUBTYPE_INDEX_PREFIX + appWidgetId, subtypeIndex);
        prefsEditor.commit();
    }

    /**
     * Returns the unwrapped counter, which is 0 for a widget never moved; callers must reduce it
     * modulo the subtype count.
     */
    private static int getSubtypeIndex(Context context, int appWidgetId){
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, 0);
        return prefs.getInt(PREFERENCES_SUBTYPE_INDEX_PREFIX + appWidgetId, 0);
    }


    /**
     * Binds a displayable id to a widget instance; getWidgetDisplayableId, move, buy and the
     * update service all depend on this entry.
     */
    public static void saveWidgetDisplayableId(Context context, int appWidgetId, String displayableId) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, 0);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(PREFERENCES_PREFIX + appWidgetId, displayableId);
            prefsEditor.commit();
    }

    /**
     * Returns null when nothing has been saved for the widget id, which callers treat as an
     * unconfigured widget and skip.
     */
    public static String getWidgetDisplayableId(Context context, int appWidgetId) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, 0);
            return prefs.getString(PREFERENCES_PREFIX + appWidgetId, null);
    }

    /**
     * Builds a new RemoteViews with only the loading panel visible; updateAppWidget replaces the
     * widget's whole view with it.
     */
    static public void updateWidgetLoading(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.home_widget);
        views.setViewVisibility(R.id.home_widget_main_content, View.GONE);
        views.setViewVisibility(R.id.home_widget_loading_content, View.VISIBLE);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Redraws the whole widget from a displayable. Each call sends a fresh RemoteViews, so every
     * visibility, text and click handler must be set again on each call.
     */
    static public void updateWidget(Context context, int appWidgetId, HomeScreenWidget widget) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.home_widget);
        views.setViewVisibility(R.id.home_widget_main_content, View.VISIBLE);
        views.setViewVisibility(R.id.home_widget_loading_content, View.GONE);

        views.setTextViewText(R.id.home_widget_title, widget.getTitle());
        views.setTextViewText(R.id.home_widget_type_desc, widget.getType());

        String subLabel = widget.getSubTypeLabel();
        String typeLabel = widget.getTypeLabel();
        // An empty or null label hides its view, so stale text from the layout is never shown.
        if (!TextUtils.isEmpty(subLabel)) {
            views.setInt(R.id.home_widget_subtype_label, "setVisibility", View.VISIBLE);
            views.setTextViewText(R.id.home_widget_subtype_label, subLabel);
        } else {
            views.setInt(R.id.home_widget_subtype_label, "setVisibility", View.GONE);
        }
        if (!TextUtils.isEmpty(typeLabel)) {
            views.setInt(R.id.home_widget_type_label, "setVisibility", View.VISIBLE);
            views.setTextViewText(R.id.home_widget_type_label, typeLabel);
        } else {
            views.setInt(R.id.home_widget_type_label, "setVisibility", View.GONE);
        }

        String[] subTypes = widget.getSubTypes();
        // When subTypes is null, the arrows, subtype text and buy button keep their layout
        // defaults, and no click handlers are attached.
        if (subTypes != null) {
            // With a single subtype there is nothing to cycle through, so the arrows are hidden
            // and no arrow intents are created.
            if (subTypes.length == 1) {
                views.setInt(R.id.home_widget_left_arrow, "setVisibility", View.GONE);
                views.setInt(R.id.home_widget_right_arrow, "setVisibility", View.GONE);
                views.setTextViewText(R.id.home_widget_subtype_desc, subTypes[0]);
            } else if (subTypes.length > 1) {
                views.setInt(R.id.home_widget_left_arrow, "setVisibility", View.VISIBLE);
                views.setInt(R.id.home_widget_right_arrow, "setVisibility", View.VISIBLE);

                Intent intentL = new Intent(context.getApplicationContext(), HomeWidgetProvider.class);
                intentL.setAction(ACTION_LEFT_ARROW);
                intentL.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The request code is the widget id, so each widget instance gets its own
                // PendingIntent. The left and right intents share that code but differ in action,
                // so they stay separate. FLAG_UPDATE_CURRENT refreshes the extras of any existing
                // match.
                PendingIntent pendingIntentL = PendingIntent.getBroadcast(context, appWidgetId, intentL, PendingIntentFlagsProvider.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT));

                Intent intentR = new Intent(context.getApplicationContext(), HomeWidgetProvider.class);
                intentR.setAction(ACTION_RIGHT_ARROW);
                intentR.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                PendingIntent pendingIntentR = PendingIntent.getBroadcast(context, appWidgetId, intentR, PendingIntentFlagsProvider.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT));

                views.setOnClickPendingIntent(R.id.home_widget_left_arrow, pendingIntentL);
                views.setOnClickPendingIntent(R.id.home_widget_right_arrow, pendingIntentR);

                int size = subTypes.length;
                int tmpIndex = getSubtypeIndex(context, appWidgetId);
                // Wraps the unbounded counter into 0..size-1: with size 4, a stored 5 shows index
                // 1 and a stored -1 shows index 3.
                int subtypeIndex = ((tmpIndex % size) + size) % size;
                views.setTextViewText(R.id.home_widget_subtype_desc, subTypes[subtypeIndex]);
            }
            // The buy button is wired for one or more subtypes; its intent has its own action, so
            // it does not replace the arrow PendingIntents despite sharing the request code.
            if (subTypes.length > 0) {
                Intent intentBuy = new Intent(context.getApplicationContext(), HomeWidgetProvider.class);
                intentBuy.setAction(ACTION_BUY);
                intentBuy.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                PendingIntent pendingIntentB = PendingIntent.getBroadcast(context.getApplicationContext(), appWidgetId, intentBuy, PendingIntentFlagsProvider.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
                // The button image is optional; if no image or bitmap is available, the layout's
                // own image stays, but the click handler is still attached.
                if (widget.getButtonImage() != null) {
                    Bitmap bitmap = widget.getButtonImage().getBitmap(context, true);
                    if (bitmap != null) {
                        Image.setBitmapDensity(context, widget.getButtonImage().getDensity(), bitmap, false);
                        views.setImageViewBitmap(R.id.home_widget_buy_button, bitmap);
                    }
                }
                views.setOnClickPendingIntent(R.id.home_widget_buy_button, pendingIntentB);
            }
        }
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
