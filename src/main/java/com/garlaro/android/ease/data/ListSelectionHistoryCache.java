/*
 * Keeps, for each list name, a history of the choices picked from lists: one history for anonymous
 * use and one per registered user, each stored as a Smile file in app-private storage. getInstance
 * refreshes the context and user id, and loads a file when its name differs from the last one
 * loaded. Reads and addNewChoice then work on the user map when a user id is set and loaded,
 * otherwise on the anonymous map. Changes only set a dirty flag, and nothing reaches disk until
 * save is called.
 */
package com.garlaro.android.ease.data;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.ListLayoutData;
import com.garlaro.cnl.android.utils.CryptoUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ListSelectionHistoryCache {

	private static final String LIST_SELECTION_HISTORY_CACHE_NAME = ListSelectionHistoryCache.class.getName() + ".NAME";

	private Context mContext;

	private static ListSelectionHistoryCache sInstance;
	private boolean mAnonymousListChanged;
	private String mAnonymousListName;
	private HashMap<String, List<ListLayoutData>> mAnonymousLists;
	private boolean mUserListChanged;
	private String mUserListName;
	private HashMap<String, List<ListLayoutData>> mUserLists;
	private String mUserId;

	/**
	 * The single instance is created once, but every call refreshes the context, which may switch
	 * to another user's history when the signed-in user has changed.
	 */
	public static ListSelectionHistoryCache getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ListSelectionHistoryCache();
		}

		sInstance.updateContext(context);

		return sInstance;
	}

	public static void clearInstance() {
		sInstance = null;
	}

	private void updateContext(Context context) {
		mContext = context.getApplicationContext();

		try {
			String anonymousListName = getAnonymousCacheFileName();
			// The file name is recorded before reading, so a missing or unreadable file leaves an
			// empty map and is not read again by this instance.
			if (!anonymousListName.equals(mAnonymousListName)) {
				mAnonymousListName = anonymousListName;

				InputStream is = context.openFileInput(anonymousListName);

				try {
					mAnonymousLists = JsonMapperProvider.getSmileMapper().readValue(is,
							new TypeReference<HashMap<String, List<ListLayoutData>>>() {
							});
				}
				finally {
					is.close();
				}
			}
		}
		catch (IOException e) {
			mAnonymousLists = new HashMap<String, List<ListLayoutData>>();
		}

		// Only an EASEActivity updates the user id; any other context keeps the previous one.
		if (context instanceof EASEActivity) {
			mUserId = ((EASEActivity) context).getCredentialsManager().getUserId(
					Types.Permission.REGISTERED_USER);
		}

		// With no registered user, mUserLists stays as it was, but reads and writes use the
		// anonymous lists.
		if (!TextUtils.isEmpty(mUserId)) {
			try {
				String userListName = getCurrentUserCacheFileName();
				if (!userListName.equals(mUserListName)) {
					mUserListName = userListName;

					InputStream is = context.openFileInput(userListName);

					try {
						mUserLists = JsonMapperProvider.getSmileMapper().readValue(is,
								new TypeReference<HashMap<String, List<ListLayoutData>>>() {
								});
					}
					finally {
						is.close();
					}
				}
			}
			catch (IOException e) {
				mUserLists = new HashMap<String, List<ListLayoutData>>();
			}
		}
	}

	public List<ListLayoutData> getListHistoryChoices(String listName) {

		// The user history takes precedence whenever a registered user is set and it has been
		// loaded; otherwise the anonymous history is used.
		HashMap<String, List<ListLayoutData>> lists = !TextUtils.isEmpty(mUserId) && mUserLists != null ? mUserLists : mAnonymousLists;

		if (lists != null) {
			// Returns the stored list itself, so callers see later additions; null when nothing
			// has been chosen for this list yet.
			return lists.get(listName);
		}

		return null;
	}

	public void addNewChoice(String listName, ListLayoutData listChoice) {

		HashMap<String, List<ListLayoutData>> lists = !TextUtils.isEmpty(mUserId) && mUserLists != null ? mUserLists : mAnonymousLists;

		if (lists != null) {

			List<ListLayoutData> currentListChoices = lists.get(listName);

			if (currentListChoices == null) {
				currentListChoices = new ArrayList<ListLayoutData>();
				lists.put(listName, currentListChoices);
			}

			// Drops earlier entries with the same name, then appends, so the newest choice sits
			// last: with A, B, C, adding B gives A, C, B. There is no size limit.
			Iterator<ListLayoutData> it = currentListChoices.iterator();
			while (it.hasNext()) {
				if (TextUtils.equals(listChoice.getName(), it.next().getName())) {
					it.remove();
				}
			}

			currentListChoices.add(listChoice);

			if (lists == mAnonymousLists) {
				mAnonymousListChanged = true;
			}
			else if (lists == mUserLists) {
				mUserListChanged = true;
			}

		}
	}

	public void save() {
		// Only changed maps are written, and each flag is reset whatever the write returns.
		if (mAnonymousListChanged) {
			saveToPersistentMemory(CacheType.ANONYMOUS_CACHE);
			mAnonymousListChanged = false;
		}

		if (mUserListChanged) {
			saveToPersistentMemory(CacheType.USER_CACHE);
			mUserListChanged = false;
		}
	}

	private String getAnonymousCacheFileName() {
		return CryptoUtils.md5(LIST_SELECTION_HISTORY_CACHE_NAME + "anonymous") + ".smile";
	}

	private String getCurrentUserCacheFileName() {
		return CryptoUtils.md5(LIST_SELECTION_HISTORY_CACHE_NAME + mUserId) + ".smile";
	}

	/**
	 * Overwrites the whole file. A user cache with no user id opens no stream and still returns
	 * true; only an IOException gives false.
	 */
	private boolean saveToPersistentMemory(CacheType cacheType) {
		FileOutputStream fos = null;
		try {
			if (cacheType == CacheType.ANONYMOUS_CACHE) {
				fos = mContext.openFileOutput(getAnonymousCacheFileName(), Context.MODE_PRIVATE);
			}
			else if (cacheType == CacheType.USER_CACHE && !TextUtils.isEmpty(mUserId)) {
				fos = mContext.openFileOutput(getCurrentUserCacheFileName(), Context.MODE_PRIVATE);
			}

			if (fos != null) {
				try {
					if (cacheType == CacheType.ANONYMOUS_CACHE) {
						JsonMapperProvider.getSmileMapper().writeValue(fos, mAnonymousLists);
					}
					else if (cacheType == CacheType.USER_CACHE) {
						JsonMapperProvider.getSmileMapper().writeValue(fos, mUserLists);
					}
				}
				finally {
					fos.close();
				}
			}

			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	public void clearData() {
		mContext.deleteFile(getAnonymousCacheFileName());
		if (!TextUtils.isEmpty(mUserId)) {
			mContext.deleteFile(getCurrentUserCacheFileName());
		}

		// Dropping the instance makes the next getInstance reload from scratch, which finds no
		// files and starts with empty maps.
		clearInstance();
	}

	private enum CacheType {
		USER_CACHE, ANONYMOUS_CACHE
	}
}
