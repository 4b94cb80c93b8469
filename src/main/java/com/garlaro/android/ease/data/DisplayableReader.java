/*
 * Loads Displayable objects from an in-memory cache, from files saved in app storage or from
 * bundled Smile assets, and asks the server through ApiConnector for a fresh copy when the local
 * one may be stale. Static maps, guarded by the class lock, hold cached displayables, layouts,
 * list layouts and the server's known version for each displayable id. Each instance holds only
 * the listener that gets results. A load runs on the shared executor: optional layout-set loading,
 * then a local lookup, then either a main-thread callback or a network request. That request's
 * GetDisplayableResponseListener updates the caches, persists new copies and reports to the
 * listener. Ids become file names through percent-style escaping, which is reversed when saved ids
 * are listed.
 */
package com.garlaro.android.ease.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlaro.android.ease.activities.EASEActivity.ContextProvider;
import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.data.fabric.DisplayableWrapper;
import com.garlaro.android.ease.data.fabric.Types.Permission;
import com.garlaro.android.ease.data.fabric.displayable.Displayable;
import com.garlaro.android.ease.data.fabric.displayable.Popup;
import com.garlaro.android.ease.data.fabric.displayable.Screen;
import com.garlaro.android.ease.data.fabric.layout.FreeLayout;
import com.garlaro.android.ease.data.fabric.layout.Layout;
import com.garlaro.android.ease.data.fabric.layout.TabLayout;
import com.garlaro.android.ease.data.fabric.layout.TileLayout;
import com.garlaro.android.ease.data.fabric.widgetlayout.ListLayout;
import com.garlaro.android.ease.data.layout.LayoutCollection;
import com.garlaro.android.ease.net.APIRequest;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.net.apiclient.ErrorExceptionResponse;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.ResponseListener;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.garlaro.android.ease.utils.ExecutorProvider;
import com.evtevex.android.offline.OfflineItemsController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.mobiparking.R;

import static com.garlaro.android.ease.net.apiclient.ErrorResponse.SYSTEM_ERRROR;

public final class DisplayableReader {
	/**
	 * Receives load results. In calls from this class, onDisplayableLoaded gets either null or the
	 * JSON body of the request that was sent, plus the id of the resolved displayable.
	 * onDisplayableLoadingError gets the error and whether a retry makes sense.
	 */
	public interface DisplayableLoaderListner {
		public void onDisplayableLoaded (JsonNode preparsedNode, String displayableId, Permission displayablePermission, String displayableServerName, int requestCode, long displayableRequestTimeout);
		public void onDisplayableLoadingError(ErrorResponse response, boolean canBeRetried);
	}

	/**
	 * These maps are plain HashMaps touched from the executor thread and the main thread, so they
	 * are accessed only while holding the DisplayableReader class lock.
	 */
	private static HashMap<String, Displayable> sDisplayablesCache = new HashMap<String, Displayable>();

    /**
     * Keyed by layout id, filled only through registerLayout and read through getCachedLayout,
     * with no expiry.
     */
    private static HashMap<String, Layout> sLayoutsCache = new HashMap<String, Layout>();

	private static HashMap<String, ListLayout> sListLayoutsCache = new HashMap<String, ListLayout>();

	/**
	 * Server-side version for each displayable id. Entries come from setDisplayableServerVersions,
	 * which swaps in a whole new map, and from registerServerVersion. A cached copy whose version
	 * differs from the entry here counts as stale.
	 */
	private static HashMap<String, Integer> sDisplayableServerVersions = new HashMap<String, Integer>();
	
	/**
	 * Runs each command on the main thread by posting it to a Handler on the main looper, so
	 * callbacks from loadDisplayableInternal reach the UI thread even though loading runs on the
	 * background executor.
	 */
	private static Executor sResponsePoster = new Executor() {
		private Handler mResponseHandler = new Handler(Looper.getMainLooper());
		
		@Override
		public void execute(Runnable command) {
			mResponseHandler.post(command);
			
		}
	};
	
	/**
	 * Read at callback time, not captured per load, so setReceiver can redirect a load already in
	 * flight; null drops the results.
	 */
	private DisplayableLoaderListner mReceiver;

	private DisplayableReader(DisplayableLoaderListner receiver) {
		mReceiver = receiver;
	}

	/**
	 * Creates a new reader on each call; readers share only the static caches, not the receiver.
	 */
	public static DisplayableReader getInstance(DisplayableLoaderListner receiver) {
		return new DisplayableReader(receiver);
	}

	public void setReceiver(DisplayableLoaderListner receiver) {
		mReceiver = receiver;
	}

    /**
     * Function fills DisplayableServerVersions hashmap with values read from json node.
     * The node should contain key-value pairs. Keys should be strings (ids of displayables),
     * values should be int values (versions of displayables with given id)
     */
    public static synchronized void setDisplayableServerVersions(JsonNode displayableServerVersionsNode) {
        if (displayableServerVersionsNode != null) {
            try {
                // Replaces the whole map rather than merging. If conversion fails the previous map
                // stays, and a null node leaves it untouched.
                sDisplayableServerVersions = JsonMapperProvider.getJsonMapper().convertValue(displayableServerVersionsNode, new TypeReference<HashMap<String, Integer>>(){});
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * clears data loaded from network and/or takes data out of memory cache if present. - upon such request the data for displayable/layout is to be taken from resources and then from network
	 * @param clearLayouts also clears cached layouts, list layouts and known server versions.
	 */
	public static synchronized void clearData(boolean clearLayouts) {
		// Displayables are always dropped; layouts, list layouts and server versions are dropped
		// only when clearLayouts is set.
		sDisplayablesCache.clear();
		if (clearLayouts) {
			sLayoutsCache.clear();
			sListLayoutsCache.clear();
            sDisplayableServerVersions.clear();
		}
	}
	
	/**
	 * Checks run in order. An entry whose expiration date is set and has passed is removed and
	 * null is returned. Then an entry whose version differs from the known server version is
	 * removed and null is returned.
	 */
	public static synchronized Displayable getCachedDisplayable(String id) {
		Displayable d = sDisplayablesCache.get(id);
		if (d != null && d.getExpirationDate() != 0 && System.currentTimeMillis() > d.getExpirationDate()) {
			sDisplayablesCache.remove(id);
			d = null; // the item in cache has expired so it should be returned as null
		}
		if (d != null && sDisplayableServerVersions.containsKey(d.getId())
			&& sDisplayableServerVersions.get(d.getId()) != d.getVersionNumber())
			{
				sDisplayablesCache.remove(id);
                d = null;
			}
		// An entry whose layout has no content is removed from the cache yet still returned to
		// this caller; only later lookups miss it.
		if (d != null) {
			if (hasEmptyContent(d)) {
				sDisplayablesCache.remove(id);
            } 
		}
		return d;
	}
	
	/**
	 * Only Screen and Popup carry a layout to inspect; any other Displayable counts as non-empty.
	 */
	private static boolean hasEmptyContent(Displayable d) {
		if (d instanceof Screen) {
			return hasEmptyContent(((Screen)d).getContent());
		} else if (d instanceof Popup) {
			return hasEmptyContent(((Popup)d).getContent());
		} else return false;
	}
	
	/**
	 * A tile layout is empty only when both portrait and landscape content are null; layout types
	 * not listed here are never treated as empty.
	 */
	private static boolean hasEmptyContent(Layout l) {
		if (l instanceof FreeLayout) {
			return ((FreeLayout) l).getContent() == null;
		} else if (l instanceof TabLayout) {
			return ((TabLayout) l).getContent() == null;
		} else if (l instanceof TileLayout) {
			return ((TileLayout) l).getContentPortrait() == null && ((TileLayout) l).getContentLandscape() == null;
		} else return false;
	}
	
	public static synchronized Layout getCachedLayout(String id) {
		return sLayoutsCache.get(id);
	}

	public static synchronized ListLayout getCachedListLayout (String id) {
		return sListLayoutsCache.get (id);
	}

	/**
	 * Unlike getCachedDisplayable, this uses the raw cache entry without expiry or version checks.
	 * On a miss it reads only the saved file, not the bundled assets, and returns null when
	 * neither has the displayable.
	 */
	public static Displayable getSavedDisplayable (Context context, String displayableId) {
		Displayable d;
		synchronized (DisplayableReader.class) {
			d = sDisplayablesCache.get(displayableId);
		}
		if (d == null) {
			String fileName = idToFileName(displayableId);
			d = loadDisplayableFromPersistentMemory(fileName, context);
		}
		return d;
	}

	/**
	 * Returns at once; the work runs on the shared executor. With a connector, the layout set for
	 * the permission is loaded first and the displayable is looked up when that finishes. Without
	 * one, only local sources are tried and no request is made.
	 */
	public void loadDisplayable(final ApiConnector apiConnector, final String baseDialogTag, final ContextProvider contextProvider, final String displayableId,  final Permission displayablePermission, final String displayableServerName, final int requestCode, final ObjectNode parameters, final boolean forceReload, final long displayableRequestTimeout) {
		ExecutorProvider.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (apiConnector != null) {
					LayoutCollection.getInstance(contextProvider.getContext()).loadLayoutSet (apiConnector, displayablePermission, new LayoutCollection.LayoutLoaderListener() {
						@Override
						public void onLoadingFinished () {
							loadDisplayableInternal(apiConnector, baseDialogTag, contextProvider, displayableId, displayablePermission, displayableServerName, requestCode, parameters, forceReload, displayableRequestTimeout);
						}
					});
				} else {
					loadDisplayableInternal(null, baseDialogTag, contextProvider, displayableId, displayablePermission, displayableServerName, requestCode, parameters, forceReload, displayableRequestTimeout);
				}
			}
		});
	}

	/**
	 * forceReload skips only the memory cache. The saved file and the bundled asset are still
	 * tried before deciding whether to ask the server.
	 */
	private void loadDisplayableInternal (final ApiConnector apiConnector, final String baseDialogTag, final ContextProvider contextProvider, final String displayableId,  final Permission displayablePermission, final String displayableServerName, final int requestCode, ObjectNode parameters, final boolean forceReload, final long displayableRequestTimeout){
		Displayable displayable;
		if (forceReload) {
			displayable = null;
		} else {
			synchronized (DisplayableReader.class) {
				displayable = sDisplayablesCache.get(displayableId);
			}
		}
		if (displayable == null) {
			String fileName = idToFileName(displayableId);
			displayable = loadDisplayableFromPersistentMemory(fileName, contextProvider.getContext());
			if (displayable == null) {
				try {
					// Falls back to a Smile file shipped in assets under the same escaped name. A
					// missing or unreadable asset leaves displayable null, which makes
					// shouldCheckVersion ask the server.
					InputStream is = contextProvider.getContext().getResources().getAssets().open(fileName + ".smile");
					DisplayableWrapper wrapper = JsonMapperProvider.getSmileMapper().readValue(is, DisplayableWrapper.class);
					displayable = wrapper.displayable;
				} catch (IOException e) {
				} catch (IllegalArgumentException e) {
				}

			}
		}

		// When this is false the displayable is non-null, because shouldCheckVersion always
		// returns true for null.
		if (shouldCheckVersion(displayable)) {
			if (apiConnector != null) {
				// The listener is bound under DISPLAYABLE_READER_RESPONSE_LISTENER_ID, the id the
				// request below is sent with. Its callbacks get the procedure code, GET_DISPLAYABLE
				// for this request; other procedure codes are just logged.
				apiConnector.bindResponseListener(ApiConnector.DISPLAYABLE_READER_RESPONSE_LISTENER_ID, new GetDisplayableResponseListener(displayable, displayableId, displayablePermission, displayableServerName, requestCode, contextProvider, displayableRequestTimeout));
				// Version -1 tells the server there is no local copy; otherwise the local version
				// is sent. The listener falls back to the local copy if the reply brings no
				// displayable.
				apiConnector.getDisplayable(displayableId, displayable == null ? -1 : displayable.getVersionNumber(), parameters, displayablePermission, displayableServerName, displayableRequestTimeout, baseDialogTag, ApiConnector.DISPLAYABLE_READER_RESPONSE_LISTENER_ID);
			}
		} else {
			if (mReceiver != null) {
				final Displayable receivedDisplayable = displayable;
				// The local copy is used as is: the receiver gets a null JSON node and is called
				// on the main thread.
				sResponsePoster.execute (new Runnable() {
					@Override
					public void run() {
						mReceiver.onDisplayableLoaded(null, receivedDisplayable.getId(), displayablePermission, displayableServerName, requestCode, displayableRequestTimeout);
					}
				});
			}
		}
	}

	/**
	 * Overwrites any version already known for the id.
	 */
	public static synchronized void registerServerVersion(String id, int version) {
		sDisplayableServerVersions.put (id, version);
	}

	/**
	 * True only when the cached entry has a non-zero version and the known server version differs
	 * from it, whether higher or lower. False if either is missing.
	 */
	public static synchronized boolean hasLowerVersion (String id) {
		Displayable d = sDisplayablesCache.get (id);
		return d != null && d.getVersionNumber () != 0 && sDisplayableServerVersions.containsKey(d.getId())
				&& sDisplayableServerVersions.get(d.getId()) != d.getVersionNumber();
	}


	/**
	 * Version 0 marks a copy that is never rechecked. Otherwise a check is needed when the
	 * expiration date is set and passed, when the known server version differs, or when no server
	 * version is known and no expiration is set. Example: version 3, a future expiration and no
	 * known server version give false; the same copy with expiration 0 gives true.
	 */
	private static synchronized boolean shouldCheckVersion (Displayable d) {
		if (d == null) {
			return true;
		}
		if (d.getVersionNumber() != 0) {
			if (d.getExpirationDate() != 0 && System.currentTimeMillis() > d.getExpirationDate()) {
				return true;
			} else {
				if (sDisplayableServerVersions.containsKey(d.getId())) {
					if (sDisplayableServerVersions.get(d.getId()) != d.getVersionNumber()) {
						return true;
					}
				} else if (d.getExpirationDate() == 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Overwrites the private file for the id. An IOException is ignored, so the caller cannot tell
	 * whether the write happened.
	 */
	private static void writeDisplayableToPersistentMemory (Context context, Displayable displayable) {
		try {
			FileOutputStream os = context.openFileOutput (idToFileName(displayable.getId()) + ".smile", Context.MODE_PRIVATE);
			try {
				DisplayableWrapper wrapper = new DisplayableWrapper();
				wrapper.displayable = displayable;
				JsonMapperProvider.getSmileMapper().writeValue(os, wrapper);
			} finally {
				os.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Only displayables with a version above zero are persisted; others stay in memory only.
	 */
	public static void asyncSaveDisplayableToPersistanMemory(final Context context, final Displayable displayable) {
		ExecutorProvider.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (displayable.getVersionNumber() > 0) {
					writeDisplayableToPersistentMemory (context, displayable);
				}
			}
		});
	}

	/**
	 * Returns null when the file is missing, unreadable or holds no wrapper; IOException and
	 * IllegalArgumentException are absorbed.
	 */
	private static Displayable loadDisplayableFromPersistentMemory (String fileName, Context context) {
		Displayable d = null;
		try {
			InputStream is = context.openFileInput(fileName + ".smile");
			try {
				DisplayableWrapper wrapper = JsonMapperProvider.getSmileMapper().readValue(is, DisplayableWrapper.class);
				if (wrapper != null) {
					d = wrapper.displayable;
				}
			} finally {
				is.close();
			}
		} catch (IllegalArgumentException e) {
		} catch (IOException e) {
		}

		return d;
	}

	/**
	 * Replaces any entry with the same id; a null displayable or null id is ignored.
	 */
	public static synchronized void registerDisplayable(Displayable d) {
		if (d != null && d.getId() != null) {
			sDisplayablesCache.put (d.getId(), d);
		}
	}
	
	/**
	 * Null or empty ids are ignored.
	 */
	public static synchronized void unregisterDisplayable( String id){
		if(!TextUtils.isEmpty(id))
			sDisplayablesCache.remove(id);
	}

	public static synchronized void registerLayout(final Layout layout) {
		if (layout != null && layout.getId() != null) {
			sLayoutsCache.put (layout.getId(), layout);
		}
	}

	public static synchronized void registerListLayout (final ListLayout listLayout) {
		if (listLayout != null && listLayout.getId() != null) {
			sListLayoutsCache.put (listLayout.getId(), listLayout);
		}
	}

	/**
	 * Collects ids from the bundled assets list and from app storage. The set merges ids found in
	 * both, and the returned list has no set order.
	 */
	public static ArrayList<String> getSavedDisplayableIds(Context context) {
		Set<String> ids = new HashSet<String>();
		fillResultsWithSavedDisplayableIds(context, context.getResources().getStringArray(R.array.assets_files_list), ids);
		File filesDir = context.getFilesDir();

		if (filesDir != null) {
			fillResultsWithSavedDisplayableIds(context, filesDir.listFiles(), ids);
		}

		return new ArrayList<String>(ids);

	}

	/**
	 * Deletes, in the background, the saved file for each id found in assets or storage. Bundled
	 * assets stay, since deleteFile reaches only the app's private files.
	 */
	public static void onAppUpdated(final Context context) {
		ExecutorProvider.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				for (String id : getSavedDisplayableIds(context)) {
					context.deleteFile(idToFileName(id) + ".smile");
				}
			}
		});
	}

	/**
	 * A file yields an id when it is not a directory, is not the layouts collection file, ends in
	 * .smile, and has a stem that is not exactly 32 lowercase hex digits. Example:
	 * home%2fmain.smile gives home/main.
	 */
	private static void fillResultsWithSavedDisplayableIds(Context context, File[] files, Set<String> results) {
		if (files != null) {
					String collectionFileName = context.getString(R.string.LAYOUTS_COLLECTION_FILENAME);
					Pattern p1 = Pattern.compile("(.*)\\.smile$");
					Pattern p2 = Pattern.compile("[0-9a-f]{32}");
					Matcher m1, m2;
					for (File file : files) {
						if (!file.isDirectory()) {
							String fileName = file.getName();
							if (!collectionFileName.equals(fileName)) {
								m1 = p1.matcher(fileName);
								if (m1.matches()) {
									String id = m1.group(1);
									m2 = p2.matcher(id);
									if (!m2.matches()) {		//ignore names made of 32 hex digits
										results.add(fileNameToId(id));
									}
								}
							}
						}
					}
				}
	}
	
		/**
		 * Same filtering as the File overload, applied to bare names from the assets list, which
		 * has no directories to skip.
		 */
		private static void fillResultsWithSavedDisplayableIds(Context context, String[] files, Set<String> results) {
		if (files != null) {
					String collectionFileName = context.getString(R.string.LAYOUTS_COLLECTION_FILENAME);
					Pattern p1 = Pattern.compile("(.*)\\.smile$");
					Pattern p2 = Pattern.compile("[0-9a-f]{32}");
					Matcher m1, m2;
					for (String fileName : files) {
							if (!collectionFileName.equals(fileName)) {
								m1 = p1.matcher(fileName);
								if (m1.matches()) {
									String id = m1.group(1);
									m2 = p2.matcher(id);
									if (!m2.matches()) {		//ignore names made of 32 hex digits
										results.add(fileNameToId(id));
									}
								}
							}
					}
				}
	}

	/**
	 * Each escaped character becomes '%' plus its lowercase hex code, zero-padded to two digits
	 * below 0x10. Escaped are control characters, codes from 0x7F up, '/', ':', '%' and a leading
	 * '.'. Example: .a/b becomes %2ea%2fb and char 0x05 becomes %05; null gives an empty name.
	 */
	private static String idToFileName (String id) {
		if (id != null) {
			int l = id.length ();
			StringBuilder builder = new StringBuilder (l);
			char c;
			for (int i = 0; i < l; i++) {
				c = id.charAt(i);
				if (c < 0x20 || c >= 0x7F || c == '/' || c == ':' || (c == '.' && i == 0) || c == '%') {		//escape characters not allowed in file names, a leading dot and '%' itself
					builder.append('%');
					if (c < 0x10) {
						builder.append('0');
					}
					builder.append(Integer.toHexString(c));
				} else {
					builder.append(c);
				}
			}
			return builder.toString();
		} else {
			return new String ();
		}
	}

	/**
	 * Reverses idToFileName by turning each '%' and the two characters after it into one
	 * character; it expects two hex digits after every '%'. Example: %2ea%2fb gives .a/b.
	 */
	private static String fileNameToId (String fileName) {
		int l = fileName.length ();
		StringBuilder builder = new StringBuilder (l);
		char c;
		for (int i = 0; i < l; i++) {
			c = fileName.charAt(i);
			if (c == '%') {		//'%' is followed by two hex digits of the escaped character
				builder.append((char)Integer.parseInt(new StringBuilder (2).append(fileName.charAt(++i)).append(fileName.charAt(++i)).toString(), 16));
			} else {
				builder.append(c);
			}
		}
		return builder.toString();
	}


	/**
	 * Bound to one getDisplayable request. It keeps the local copy found before the request so
	 * replies without a new displayable can fall back to it. As an inner class, it reports through
	 * the enclosing reader's current receiver.
	 */
	public class GetDisplayableResponseListener implements ResponseListener{
		private Displayable mLoadedDisplayable;
		private String mDisplayableId;
		private Permission mDisplayablePermission;
		private String mDisplayableServerName;
		private int mDisplayableRequestCode;
		private long mDisplayableRequestTimeout;
		private Context mAppContext;
		private ContextProvider mContextProvider;

		public GetDisplayableResponseListener(Displayable loadedDisplayable,
            String displayableId, Permission displayablePermission,
            String displayableServerName, int displayableRequestCode,
            ContextProvider contextProvider, long displayableRequestTimeout) {
            mLoadedDisplayable = loadedDisplayable;
            mDisplayableId = displayableId;
            mDisplayablePermission = displayablePermission;
            mDisplayableServerName = displayableServerName;
            mDisplayableRequestCode = displayableRequestCode;
            mDisplayableRequestTimeout = displayableRequestTimeout;
            // The application context is kept for logging, offline items and file writes, so the
            // listener holds no narrower context.
            mAppContext = contextProvider.getContext().getApplicationContext();
            mContextProvider = contextProvider;
        }

        public ContextProvider getContextProvider() {
            return mContextProvider;
        }

        @Override
		public void onSuccess(final Request request, SuccessResponse response, int apiProcedureCode) {

			// Only GET_DISPLAYABLE replies are handled; success for any other procedure is only
			// logged.
			if(apiProcedureCode==ApiConnector.GET_DISPLAYABLE) {
				LogAnalyticsResolver.getInstance().logSuccessfulResponse(mAppContext, apiProcedureCode);
	
					JsonNode json = null;
					if (request!= null) {
						// The request's own JSON body is what the receiver gets as its node.
						json = ((APIRequest)request).getJsonBody();
					}
					if (mReceiver != null) {
						// A null response brings no new content, so the local copy is registered
						// with its version and reused. With no local copy this is reported as an
						// error that is not retried.
						if(response == null){
							if (mLoadedDisplayable != null) {
								if (mLoadedDisplayable.getVersionNumber() != -1) {
									registerServerVersion(mLoadedDisplayable.getId(), mLoadedDisplayable.getVersionNumber());
								}
								// Registers the copy only when the cache lookup, which also drops
								// expired or mismatched entries, finds nothing usable.
								if (getCachedDisplayable(mLoadedDisplayable.getId()) == null) {
									registerDisplayable(mLoadedDisplayable);
								}
								mReceiver.onDisplayableLoaded(json, mLoadedDisplayable.getId(), mDisplayablePermission, mDisplayableServerName, mDisplayableRequestCode, mDisplayableRequestTimeout);
							} else {
								unregisterDisplayable(mDisplayableId);
								mReceiver.onDisplayableLoadingError(SYSTEM_ERRROR, false);
							}
						} else {
						try {
							// Offline items are extracted from the body before the displayable is
							// parsed.
							OfflineItemsController.getInstance(mAppContext).retrieveItemsFromResponse(response.getResponseBody());
							DisplayableWrapper wrapper;
							// A wrapper already parsed by the network layer is reused. Otherwise
							// the raw body is converted, and a conversion failure goes to the
							// IllegalArgumentException handler below.
							if (response.getPreparsedNode() instanceof DisplayableWrapper) {
								wrapper = (DisplayableWrapper)response.getPreparsedNode();
							} else {
								wrapper = JsonMapperProvider.getJsonMapper().convertValue(response.getResponseBody(), DisplayableWrapper.class);
							}
							Displayable d = wrapper.displayable;
							if (d == null) {
									if (mLoadedDisplayable != null) {
										if (mLoadedDisplayable.getVersionNumber() != -1) {
											registerServerVersion(mLoadedDisplayable.getId(), mLoadedDisplayable.getVersionNumber());
										}
										if (getCachedDisplayable(mLoadedDisplayable.getId()) == null) {
											registerDisplayable(mLoadedDisplayable);
										}
										mReceiver.onDisplayableLoaded(json, mLoadedDisplayable.getId(), mDisplayablePermission, mDisplayableServerName, mDisplayableRequestCode, mDisplayableRequestTimeout);
									} else {
										unregisterDisplayable(mDisplayableId);
										mReceiver.onDisplayableLoadingError(SYSTEM_ERRROR, false);
									}
								} else {
									// Version -1 is not recorded as a server version, so it cannot
									// mark other copies stale.
									if (d.getVersionNumber() != -1) {
										registerServerVersion(d.getId(), d.getVersionNumber());
									}
									registerDisplayable(d);
									mReceiver.onDisplayableLoaded(json, d.getId(), mDisplayablePermission, mDisplayableServerName, mDisplayableRequestCode, mDisplayableRequestTimeout);
									final Displayable displayable = d;
									// Persisting runs after the receiver is told, on the executor,
									// and only for versions above zero.
									ExecutorProvider.getExecutor().execute(new Runnable() {
										@Override
										public void run() {
											if (displayable.getVersionNumber() > 0) {
												writeDisplayableToPersistentMemory (mAppContext, displayable);
											}
										}
									});
								}
						} catch (IllegalArgumentException e) {
							unregisterDisplayable(mDisplayableId);
							mReceiver.onDisplayableLoadingError(new ErrorExceptionResponse(e), false);
						}
					}
				}
			} else {
				LogAnalyticsResolver.getInstance().logSuccessfulResponse(mAppContext, apiProcedureCode);
			}
		}

		@Override
		public void onError(Request request, ErrorResponse error, int apiProcedureCode, boolean canBeRetried) {
			if(apiProcedureCode==ApiConnector.GET_DISPLAYABLE) {
				String conversationId = null;
				// Logs the request body's id field, if present, as the conversation id.
				if(request instanceof APIRequest && ((APIRequest)request).getJsonBody().has("id"))
					conversationId = ((APIRequest)request).getJsonBody().get("id").asText();
				LogAnalyticsResolver.getInstance().logFailureResponse(mAppContext, apiProcedureCode, conversationId, error, "");
				if (mReceiver != null) {
					// An error that can describe itself goes to the receiver. Any other failure,
					// including a null error, falls back to the local copy as if the load
					// succeeded, with a null node.
					if (error != null && error.canGenerateDescription()) {
						unregisterDisplayable(mDisplayableId);
						mReceiver.onDisplayableLoadingError(error, canBeRetried);
					} else {
						if (mLoadedDisplayable != null) {
							if (mLoadedDisplayable.getVersionNumber() != -1) {
								registerServerVersion(mLoadedDisplayable.getId(), mLoadedDisplayable.getVersionNumber());
							}
							if (getCachedDisplayable(mLoadedDisplayable.getId()) == null) {
								registerDisplayable(mLoadedDisplayable);
								
							}
							mReceiver.onDisplayableLoaded(null, mLoadedDisplayable.getId(), mDisplayablePermission, mDisplayableServerName, mDisplayableRequestCode, mDisplayableRequestTimeout);
						} else {
							unregisterDisplayable(mDisplayableId);
							mReceiver.onDisplayableLoadingError(SYSTEM_ERRROR, canBeRetried);
						}
					}
				}
			} else {
				// Failures of other procedures get only the basic failure log.
				LogAnalyticsResolver.getInstance().logBasicFailureResponse(mAppContext, error, apiProcedureCode);
			}
		}


	}
}
