/*
 * Holds pages of list data in memory only, keyed by registered user id and tag, with an optional
 * expiry for each entry. A lookup falls back to the entry stored without a user.
 */
package com.garlaro.android.ease.data;

import android.content.Context;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.ListLayoutData;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PagingDataCacheManager {

	private Map<String, ListLayoutData[]> mCache = new HashMap<String, ListLayoutData[]>();
	private Map<String, Date> mExpirationDates = new HashMap<String, Date>();

	private static PagingDataCacheManager sInstance;

	public static PagingDataCacheManager getInstance() {
		if (sInstance == null) {
			sInstance = new PagingDataCacheManager();
		}
		return sInstance;
	}

	public void cacheData(Context context, String tag, ListLayoutData[] data, long expiramtion) {
		// String concatenation turns a missing user into the text null. A non-EASEActivity context
		// or no user gives a key like null:feed, while user u1 gives u1:feed.
		String fullKey = (context instanceof EASEActivity
				? ((EASEActivity) context).getCredentialsManager().getUserId(Types.Permission.REGISTERED_USER) : null)
				+ ":" + tag;
		mCache.put(fullKey, data);

		// A positive value is milliseconds from now; zero or less clears any old deadline, so the
		// entry never expires.
		if (expiramtion > 0) {
			mExpirationDates.put(fullKey, new Date(System.currentTimeMillis() + expiramtion));
		}
		else {
			mExpirationDates.remove(fullKey);
		}
	}

	public ListLayoutData[] getData(Context context, String tag) {
		String fullKey = (context instanceof EASEActivity
				? ((EASEActivity) context).getCredentialsManager().getUserId(Types.Permission.REGISTERED_USER) : null)
				+ ":" + tag;
		if (!mCache.containsKey(fullKey)) {
			// fall back to the entry cached without a user
			fullKey = null + ":" + tag;
		}

		// An expired entry is kept, but reads as null until it is cached again or cleared.
		if (mCache.containsKey(fullKey) && (!mExpirationDates.containsKey(fullKey) || mExpirationDates.get(fullKey).after(new Date()))) {
			return mCache.get(fullKey);
		}

		return null;
	}

	public void clearData(Context context, String tag) {
		String fullKey = (context instanceof EASEActivity
				? ((EASEActivity) context).getCredentialsManager().getUserId(Types.Permission.REGISTERED_USER) : null)
				+ ":" + tag;

		// Removes only the exact key for this user; the fallback entry stored without a user
		// stays.
		mCache.remove(fullKey);
		mExpirationDates.remove(fullKey);
	}

}
