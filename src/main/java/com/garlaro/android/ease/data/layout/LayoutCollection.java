/*
 * Keeps one process-wide set of versioned widget layouts and supplies them by id. It fills the set
 * from the app's private file, or else from a bundled asset, and then asks the server for newer
 * layouts. loadLayoutSet sends the loaded version number, or -1, to ApiConnector. Its response
 * listener parses the reply on an executor thread, replaces the set and writes it back to the
 * private file. On success and on error alike, the caller's LayoutLoaderListener is then told the
 * load has finished. A response also passes displayable server versions and the image version
 * number on to their owners.
 */
package com.garlaro.android.ease.data.layout;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;
import com.garlaro.android.ease.net.ImageLoader;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.ResponseListener;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.garlaro.android.ease.utils.ExecutorProvider;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import pl.mobiparking.R;

public final class LayoutCollection {

	private static LayoutCollection sInstance;

	/**
	 * Holds the application context, so the long-lived singleton does not keep the shorter-lived
	 * context it was created with.
	 */
	private Context mContext;

	/**
	 * Null until a load succeeds and again after clearData; every check also treats a non-null
	 * value with a null layouts map as not loaded.
	 */
	private VersionedLayouts mLayouts;

	public static final String SPECIAL_SECTION_LIST_LAYOUT_WIDGET_ID = "com.garlaro.android.ease.data.layout.SPECIAL_SECTION_LIST_LAYOUT_WIDGET_ID";
	public static final String SPECIAL_SECTION_ALPHA_LIST_LAYOUT_WIDGET_ID = "com.garlaro.android.ease.data.layout.SPECIAL_SECTION_ALPHA_LIST_LAYOUT_WIDGET_ID";

	/**
	 * Only the first caller's context is used; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static LayoutCollection getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LayoutCollection(context);
		}
		return sInstance;
	}

	private LayoutCollection(Context context) {
		mContext = context.getApplicationContext();
	}

	public void clearData() {
		// The next loadLayoutSet then rereads the stored file or asset and asks the server again.
		mLayouts = null;
	}

	public void processResponse(SuccessResponse successResponse) {
		processResponse(null, successResponse);
	}

	/**
	 * A null response or body only notifies the listener. Otherwise it records versions, and it
	 * replaces and persists the layouts only when layoutsMap is a JSON object. An
	 * IllegalArgumentException from convertValue escapes before the listener is called, and
	 * GetLayoutResponseListener turns it into an error.
	 */
	private void processResponse(LayoutLoaderListener listener, SuccessResponse successResponse) throws IllegalArgumentException {
		if (successResponse == null || successResponse.getResponseBody() == null) {
			if (listener != null) {
				listener.onLoadingFinished();
			}
			return;
		}

		DisplayableReader.setDisplayableServerVersions(successResponse.getResponseBody().get("displayableVersions"));

		if (successResponse.getResponseBody().has("imageVersionNumber")) {
			// asInt(0) yields 0 when the value cannot be read as an int.
			ImageLoader.updateImageVersionNumber(mContext, successResponse.getResponseBody().get("imageVersionNumber").asInt(0));
		}

		JsonNode layoutsMap = successResponse.getResponseBody().get("layoutsMap");

		// A missing, null or non-object layoutsMap fails this test and leaves the current layouts
		// unchanged.
		if (layoutsMap instanceof ObjectNode) {
			((ObjectNode) layoutsMap).put("className", ".LayoutsMap");  //to JACKSON works like it has in annotation
			// The whole body is converted, not just layoutsMap, so the version number comes from
			// the same reply.
			mLayouts = JsonMapperProvider.getJsonMapper().convertValue(successResponse.getResponseBody(), VersionedLayouts.class);
			writeLayoutsToPersistentMemory();
		}

		if (listener != null) {
			listener.onLoadingFinished();
		}
	}

	public void loadLayoutSet(ApiConnector apiConnector, Types.Permission permission, LayoutLoaderListener listener) {
		// When layouts are already in memory, the listener is called at once on the caller's
		// thread with no request; otherwise it is called later from the executor.
		if (mLayouts == null || mLayouts.getLayoutsMap() == null) {
			loadFromMemory();
			int currentVersionNumber;
			if (mLayouts != null) {
				// For example, a stored file at version 12 sends 12, while nothing readable
				// locally sends -1.
				currentVersionNumber = mLayouts.getVersionNumber();
			} else {
				currentVersionNumber = -1;
			}

			// The listener is bound before the request is sent, so the reply finds it under the
			// same id.
			apiConnector.bindResponseListener(ApiConnector.LAYOUT_COLLECTION_RESPONSE_LISTENER_ID, new GetLayoutResponseListener(listener));
			apiConnector.getLayoutsSet(currentVersionNumber, permission, null, ApiConnector.LAYOUT_COLLECTION_RESPONSE_LISTENER_ID);
		} else {
			listener.onLoadingFinished();
		}
	}

	/**
	 * Tries the private file first and the bundled asset second; neither runs if layouts with a
	 * map are already loaded.
	 */
	public void loadFromMemory() {
		if (mLayouts != null && mLayouts.getLayoutsMap() != null) {
			return;
		}

		loadLayoutsFromPersistentMemory();

		if (mLayouts == null || mLayouts.getLayoutsMap() == null) {
			try {
				InputStream is = mContext.getResources().getAssets().open(mContext.getResources().getString(R.string.LAYOUTS_COLLECTION_FILENAME));
				// The asset is read with the same Smile mapper that writes the private file.
				mLayouts = JsonMapperProvider.getSmileMapper().readValue(is, VersionedLayouts.class);
			} catch (IOException | IllegalArgumentException e) {
				// bundled asset could not be read; layouts stay unset
			}
		}
	}

	public int getVersionNumber() {
		if (mLayouts != null) {
			return mLayouts.getVersionNumber();
		}

		// Same -1 sentinel that loadLayoutSet sends when nothing is loaded.
		return -1;
	}

	/**
	 * Forwards replies to the outer instance; it does nothing unless a LayoutLoaderListener was
	 * given.
	 */
	private class GetLayoutResponseListener implements ResponseListener {

		private LayoutLoaderListener mLayoutLoaderListener;

		public GetLayoutResponseListener(LayoutLoaderListener listener) {
			mLayoutLoaderListener = listener;
		}

		@Override
		public void onSuccess(final Request request, final SuccessResponse response, final int apiProcedureCode) {
			// Only procedure GET_LAYOUT_SET with a listener is processed; other successes are
			// ignored, so layouts are not stored without a listener.
			if (apiProcedureCode == ApiConnector.GET_LAYOUT_SET && mLayoutLoaderListener != null) {
				// Parsing and file writing run on the executor, so the listener is called from
				// that thread.
				ExecutorProvider.getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						try {
							processResponse(mLayoutLoaderListener, response);

						} catch (IllegalArgumentException e) {
							// A reply that cannot be converted is logged as a server error, and
							// the listener still gets onLoadingFinished through onError.
							onError(request, ErrorResponse.SERVER_ERROR, apiProcedureCode, false);
						}
					}
				});
			}
		}

		@Override
		public void onError(Request request, ErrorResponse error, int apiProcedureCode, boolean willRetry) {
			if (mContext != null) {
				LogAnalyticsResolver.getInstance().logBasicFailureResponse(mContext, error, apiProcedureCode);
			}

			// Completion is posted to the executor as in onSuccess, so the listener runs on that
			// thread in both paths.
			if (apiProcedureCode == ApiConnector.GET_LAYOUT_SET && mLayoutLoaderListener != null) {
				ExecutorProvider.getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						mLayoutLoaderListener.onLoadingFinished();
					}
				});
			}
		}
	}

	private void writeLayoutsToPersistentMemory() {
		try {
			// MODE_PRIVATE replaces any earlier file under the name the loaders read. Write
			// failures are swallowed and the in-memory copy stays.
			FileOutputStream fos = mContext.openFileOutput(mContext.getResources().getString(R.string.LAYOUTS_COLLECTION_FILENAME), Context.MODE_PRIVATE);
			try {
				JsonMapperProvider.getSmileMapper().writeValue(fos, mLayouts);
			} finally {
				fos.close();
			}
		} catch (IOException | NullPointerException e) {
		}
	}

	public static void onAppUpdated(Context context) {
		// Static, so it needs no instance; without the file, the next load falls back to the
		// bundled asset and that asset's version.
		context.deleteFile(context.getResources().getString(R.string.LAYOUTS_COLLECTION_FILENAME));
	}

	/**
	 * Leaves mLayouts unchanged when the file is missing or cannot be parsed.
	 */
	private void loadLayoutsFromPersistentMemory() {
		try {
			InputStream fis = mContext.openFileInput(mContext.getResources().getString(R.string.LAYOUTS_COLLECTION_FILENAME));
			try {
				mLayouts = JsonMapperProvider.getSmileMapper().readValue(fis, VersionedLayouts.class);
			} finally {
				fis.close();
			}
		} catch (IOException | IllegalArgumentException e) {
		}
	}

	/**
	 * Returns null when nothing is loaded or the id has no layout.
	 */
	public WidgetLayout getWidgetLayout(String id) {
		if (mLayouts != null && mLayouts.getLayoutsMap() != null) {
			return mLayouts.getLayoutsMap().get(id);
		} else {
			return null;
		}
	}

	/**
	 * Called once per load request when it ends, whether layouts were updated or not.
	 */
	public interface LayoutLoaderListener {
		public void onLoadingFinished();
	}
}
