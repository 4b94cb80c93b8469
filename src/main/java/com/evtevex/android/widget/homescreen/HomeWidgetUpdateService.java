/*
 * Refreshes the home-screen widgets whose ids arrive in the start intent. For each widget with a
 * stored displayable id, it first draws the last saved HomeScreenWidget, then requests a fresh
 * copy through DisplayableReader and redraws when the request succeeds or fails.
 * mProceedingRequests counts requests still in flight; each callback lowers it and calls
 * checkFinish, which stops the RequestSender and the service once the count reaches zero. If no
 * request was issued, onStart stops the service straight away. ExecutorProvider stays bound from
 * onCreate to onDestroy, covering the service's whole life.
 */
package com.evtevex.android.widget.homescreen;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.displayable.Displayable;
import com.garlaro.android.ease.net.RequestSender;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.net.apiclient.CredentialsManager;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.utils.ExecutorProvider;
import com.evtevex.android.apiclient.EvteVexApiConnector;
import com.evtevex.android.apiclient.EvteVexCredentialsManager;
import com.evtevex.android.data.fabric.displayable.HomeScreenWidget;

public class HomeWidgetUpdateService extends Service {
    /**
     * These three are built on each onStart that carries widget ids, and are shared by every load
     * started in that call.
     */
    private CredentialsManager mCredentialsManager;
    private RequestSender mRequestSender;
    private ApiConnector mApiConnector;
    /**
     * Number of displayable loads whose callback has not yet fired; onStart increases it and the
     * listener callbacks lower it.
     */
    private int mProceedingRequests;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (intent != null) {
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (appWidgetIds != null) {
                // Setup required stuff
                mCredentialsManager = new EvteVexCredentialsManager(getApplicationContext());
                mRequestSender = new RequestSender(getApplicationContext());
                mApiConnector = new EvteVexApiConnector();
                mApiConnector.setup(getApplicationContext(), mRequestSender, mCredentialsManager);
                // Go through Appwidget's binded id's
                for (int widgetId : appWidgetIds) {
                    String displayableId = HomeWidgetProvider.getWidgetDisplayableId(getApplicationContext(), widgetId);
                    EASEActivity.ContextProvider contextProvider = new EASEActivity.ContextProvider(getApplicationContext());
                    // Widgets with no saved displayable id are skipped entirely: they are neither
                    // redrawn nor synced.
                    if (!TextUtils.isEmpty(displayableId)) {
                        // Get last saved widget and update it
                        final Displayable lastDisplayable = DisplayableReader.getSavedDisplayable(getApplicationContext(), displayableId);
                        if (lastDisplayable instanceof HomeScreenWidget) {
                            HomeWidgetProvider.updateWidget(getApplicationContext(), widgetId, (HomeScreenWidget) lastDisplayable);
                        }
                        // Sync widget
                        mProceedingRequests++;
                        DisplayableReader.getInstance(new DisplayableReader.DisplayableLoaderListner() {
                            @Override
                            public void onDisplayableLoaded(JsonNode preparsedNode, String loadedDisplayableId, Types.Permission displayablePermission, String displayableServerName, int requestCode, long displayableRequestTimeout) {
                                // On success the fresh copy is read from the reader's cache by the
                                // returned loadedDisplayableId, not by the stored displayable id.
                                Displayable updatedDisplayable = DisplayableReader.getCachedDisplayable(loadedDisplayableId);
                                if (updatedDisplayable instanceof HomeScreenWidget) {
                                    HomeWidgetProvider.updateWidget(getApplicationContext(), widgetId, (HomeScreenWidget) updatedDisplayable);
                                }
                                mProceedingRequests--;
                                checkFinish();
                            }

                            @Override
                            public void onDisplayableLoadingError(ErrorResponse errorResponse, boolean canBeRetried) {
                                // On failure, the widget is redrawn from the saved copy, keyed by
                                // the stored displayable id.
                                Displayable updatedDisplayable = DisplayableReader.getSavedDisplayable(getApplicationContext(), displayableId);
                                if (updatedDisplayable instanceof HomeScreenWidget) {
                                    HomeWidgetProvider.updateWidget(getApplicationContext(), widgetId, (HomeScreenWidget) updatedDisplayable);
                                }
                                mProceedingRequests--;
                                checkFinish();
                            }
                        }).loadDisplayable(mApiConnector, null, contextProvider, displayableId, Types.Permission.REGISTERED_USER, null, -1, null, false, -1L);
                    }
                }
            }
        }
        // The sender starts only if at least one load was queued; otherwise the service stops at
        // once, also when the intent or its id array is missing.
        if (mProceedingRequests > 0) {
            mRequestSender.start();
        } else {
            stopSelf();
        }
        super.onStart(intent, startId);
    }

    private void checkFinish() {
        // The service is torn down only after the last callback, so the sender keeps running while
        // any load is in flight.
        if (mProceedingRequests <= 0) {
            mRequestSender.stop();
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        // onCreate runs before any onStart, so the executor is bound before the first request is
        // sent.
        ExecutorProvider.bindInstance();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        ExecutorProvider.unbindInstance();
        super.onDestroy();
    }
}
