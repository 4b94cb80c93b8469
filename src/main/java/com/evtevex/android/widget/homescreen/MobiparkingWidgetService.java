/*
 * Runs widget work on the IntentService worker thread. For a widget id it looks up the stored
 * displayable id and loads the widget data, first from saved storage and then from the server. It
 * either repaints the widget or executes the widget's action request and paints the returned data.
 * Each network step is made synchronous with a semaphore wait of up to 60 seconds. Failures show a
 * toast on the main thread and repaint from saved data.
 */
package com.evtevex.android.widget.homescreen;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.data.fabric.DisplayableWrapper;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.displayable.Displayable;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.RequestSender;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.ResponseListener;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.evtevex.android.R;
import com.evtevex.android.apiclient.EvteVexApiConnector;
import com.evtevex.android.apiclient.EvteVexCredentialsManager;
import com.evtevex.android.data.fabric.displayable.MobiparkingAppWidget;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class MobiparkingWidgetService extends IntentService {

	public static final String ACTION_UPDATE_WIDGETS = "com.evtevex.android.widget.homescreen.ACTION_UPDATE_WIDGETS";

	public static final String ACTION_EXECUTE_WIDGET_ACTION = "com.evtevex.android.widget.homescreen.ACTION_EXECUTE_WIDGET_ACTION";

	public static final String ACTION_REFRESH_WIDGET = "com.evtevex.android.widget.homescreen.ACTION_REFRESH_WIDGET";

	/**
	 * Built when the service object is created on the main thread, so posted runnables run there
	 * rather than on the worker thread.
	 */
	private Handler mMainThreadHandler = new Handler();

	public MobiparkingWidgetService() {
		super("MobiparkingWidgetService");
	}

	@SuppressWarnings({ "deprecation" })
	@Override
	protected void onHandleIntent(Intent intent) {

		// The click and refresh paths share executeAction; the flag selects the refresh-status
		// action instead of the main action.
		if (ACTION_EXECUTE_WIDGET_ACTION.equals(intent.getAction())) {
			executeAction(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), false);
		} else if (ACTION_UPDATE_WIDGETS.equals(intent.getAction())) {
			int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			// Accepts a single-id intent too. A missing id becomes 0, which updateWidgets skips.
			if (appWidgetIds == null || appWidgetIds.length == 0) {
				appWidgetIds = new int[] { intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) };
			}
			updateWidgets(appWidgetIds);
		} else if (ACTION_REFRESH_WIDGET.equals(intent.getAction())) {
			executeAction(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), true);
		}

	}

	/**
	 * Ids run one after another, and each may block up to 60 seconds on a network load. Ids
	 * without a stored displayable are skipped silently.
	 */
	private void updateWidgets(int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			String widgetDisplayableId = MobiparkingWidgetProvider.getWidgetDisplayableId(this, appWidgetId);

			if (widgetDisplayableId != null && appWidgetId != 0) {

				MobiparkingAppWidget widget = loadAppWidgetDisplayable(widgetDisplayableId);

				if (widget != null) {
					MobiparkingWidgetProvider.updateWidget(getApplicationContext(), appWidgetId, widget);
				}
			}

		}
	}

	/**
	 * Returns the saved displayable when it already has the right type; otherwise it fetches the
	 * data and blocks. The result is null on a load error, a wrong type, a timeout or an
	 * interrupt.
	 */
	private MobiparkingAppWidget loadAppWidgetDisplayable(String widgetDisplayableId) {

		Displayable displayable = DisplayableReader.getSavedDisplayable(getApplicationContext(), widgetDisplayableId);
		if (displayable instanceof MobiparkingAppWidget) {
			return (MobiparkingAppWidget) displayable;
		}

		EASEActivity.ContextProvider contextProvider = new EASEActivity.ContextProvider(getApplicationContext());
		EvteVexCredentialsManager evteVexCredentialsManager = new EvteVexCredentialsManager(getApplicationContext());
		RequestSender requestSender = new RequestSender(getApplicationContext());
		ApiConnector apiConnector = new EvteVexApiConnector();
		apiConnector.setup(getApplicationContext(), requestSender, evteVexCredentialsManager);
		requestSender.start();

		// Taking the only permit now makes the later tryAcquire block until a listener callback
		// releases it.
		final Semaphore semaphore = new Semaphore(1);
		semaphore.acquireUninterruptibly();

		// A one-element array lets the anonymous listener hand its result back to this method.
		final MobiparkingAppWidget[] result = { null };

		final DisplayableReader.DisplayableLoaderListner displayableLoaderListener = new DisplayableReader.DisplayableLoaderListner() {

			@Override
			public void onDisplayableLoaded(JsonNode jsonNode, String displayableId, Types.Permission displayablePermission, String displayableServerName, int requestCode, long displayableRequestTimeout) {

				// The in-memory cache is checked first, with saved storage as the fallback.
				Displayable loadedDisplayable = DisplayableReader.getCachedDisplayable(displayableId);

				if (loadedDisplayable == null) {
					loadedDisplayable = DisplayableReader.getSavedDisplayable(getApplicationContext(), displayableId);
				}

				if (loadedDisplayable instanceof MobiparkingAppWidget) {
					result[0] = (MobiparkingAppWidget) loadedDisplayable;
				}

				semaphore.release();

			}

			@Override
			public void onDisplayableLoadingError(ErrorResponse errorResponse, boolean canBeRetried) {
				result[0] = null;
				semaphore.release();
			}
		};

		DisplayableReader displayableLoader = DisplayableReader.getInstance(displayableLoaderListener);
		displayableLoader.loadDisplayable(apiConnector, null, contextProvider, widgetDisplayableId, getDefaultPermission(), null, -1, null, false, -1L);

		try {
			// If no callback arrives within 60 seconds, null is returned even if the load
			// completes later.
			boolean acquired = semaphore.tryAcquire(60, TimeUnit.SECONDS);
			if (acquired) {
				return result[0];
			} else {
				return null;
			}

		} catch (InterruptedException e) {
			return null;
		} finally {
			// Runs on every return path, so the sender started above is always stopped.
			requestSender.stop();
		}
	}

	private static Types.Permission getDefaultPermission() {
		return Types.Permission.REGISTERED_USER;
	}

	/**
	 * Executes widget action
	 */
	private void executeAction(final int appWidgetId, boolean refreshWidgetStatus) {

		// With no stored mapping, the method returns without a toast or repaint, so any spinner
		// shown by the provider stays.
		String widgetDisplayableId = MobiparkingWidgetProvider.getWidgetDisplayableId(this, appWidgetId);
		if (widgetDisplayableId == null) {
			return;
		}

		MobiparkingAppWidget displayable = loadAppWidgetDisplayable(widgetDisplayableId);

		// Without a loaded widget or an action, nothing can be sent, so the error toast and cached
		// repaint are used instead.
		if (displayable == null || displayable.getAction() == null) {
			handleError(appWidgetId);
			return;
		}

		EvteVexCredentialsManager evteVexCredentialsManager = new EvteVexCredentialsManager(getApplicationContext());
		RequestSender requestSender = new RequestSender(getApplicationContext());
		ApiConnector apiConnector = new EvteVexApiConnector();
		apiConnector.setup(getApplicationContext(), requestSender, evteVexCredentialsManager);

        // Same blocking pattern as in loadAppWidgetDisplayable: the permit is held until
        // onSuccess, onError or the timeout.
        final Semaphore semaphore = new Semaphore(1);
        semaphore.acquireUninterruptibly();
		final int listenerId = ApiConnector.BASE_SERVICE_RESPONSE_LISTENER_ID;
		apiConnector.bindResponseListener(listenerId, new ResponseListener() {
			@Override
			public void onSuccess(Request request, SuccessResponse successResponse, int requestCode) {
                LogAnalyticsResolver.getInstance().logSuccessfulResponse(getApplicationContext(), requestCode);
				Displayable displayable;
				// The parsed payload may be wrapped or bare, and any other type counts as a
				// failure.
				if (successResponse.getPreparsedNode() instanceof DisplayableWrapper) {
					displayable = ((DisplayableWrapper) successResponse.getPreparsedNode()).displayable;
				} else if (successResponse.getPreparsedNode() instanceof Displayable) {
					displayable = (Displayable) successResponse.getPreparsedNode();
				} else {
					displayable = null;
				}

				if (displayable != null) {
					DisplayableReader.registerDisplayable(displayable);

					// The widget is repainted first, then both id mappings are rewritten to the id
					// of the displayable the server returned.
					MobiparkingWidgetProvider.updateWidget(getApplicationContext(), appWidgetId, (MobiparkingAppWidget) displayable);
					MobiparkingWidgetProvider.saveWidgetIds(MobiparkingWidgetService.this, appWidgetId, displayable.getId());
				} else {
					handleError(appWidgetId);
				}
                semaphore.release();
			}

			@Override
			public void onError(Request request, ErrorResponse errorResponse, int requestCode, boolean hideErrorDescription) {
				LogAnalyticsResolver.getInstance().logBasicFailureResponse(getApplicationContext(), errorResponse, requestCode);
				handleError(appWidgetId);
                semaphore.release();
			}
		});
		requestSender.start();
		// The request is sent only after the sender is started and the listener is bound, so the
		// response has a receiver.
		apiConnector.genericActionRequest(null, refreshWidgetStatus ? displayable.getRefreshStatusAction() : displayable.getAction(), null, listenerId);

        boolean acquired;
        try {
            acquired = semaphore.tryAcquire(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            acquired = false;
        }

        // A timeout or interrupt is reported like a failed request.
        if (!acquired)
            handleError(appWidgetId);

        requestSender.stop();
	}

	/**
	 * Besides the toast, this repaints from saved data so the progress state from a click is
	 * replaced. Nothing is repainted when no saved displayable exists.
	 */
	private void handleError(final int appWidgetId) {

		// show error toast
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), R.string.error_mobiparking_widget, Toast.LENGTH_SHORT).show();
			}
		});

		// update widget with data from cache
		final MobiparkingAppWidget displayable = (MobiparkingAppWidget) DisplayableReader.getSavedDisplayable(this, MobiparkingWidgetProvider.getWidgetDisplayableId(this, appWidgetId));
		if (displayable != null) {
			MobiparkingWidgetProvider.updateWidget(getApplicationContext(), appWidgetId, displayable);
		}
	}

}
