/*
 * Records when each procedure identifier was called, keeping the latest 20 timestamps per
 * identifier. They are kept in an anonymous map and in one map per registered user, each stored as
 * a Smile file. acknowledgeNewCall appends a timestamp and schedules a save ten seconds later on a
 * single background thread, so a burst of calls leads to one write. Before writing, identifiers
 * whose latest call is over two weeks old are dropped. fillObjectNode copies the stored timestamps
 * into a Jackson ObjectNode.
 */
package com.garlaro.android.ease.data;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.stats.ProcedureCallStats;
import com.garlaro.android.ease.net.apiclient.CredentialsManager;
import com.garlaro.cnl.android.utils.CryptoUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ProcedureCallStatsCache {

	private static final String PROCEDURE_CALL_STATS_CACHE_NAME = ProcedureCallStatsCache.class.getName() + ".NAME";
	private static final int POST_SAVE_DELAY_SECONDS = 10;
	/**
	 * 1,209,600,000 ms; the product still fits in an int.
	 */
	private static final long TWO_WEEKS = 1000 * 60 * 60 * 24 * 14;
	private static final int PROCEDURE_CALL_TIMESTAMPS_LIMIT = 20;

	private static ProcedureCallStatsCache sInstance;

	private Context mContext;
	private ScheduledExecutorService mExecutor;
	private boolean mSaveScheduled;

	private String mUserId;
	private boolean mAnonymousStatsChanged;
	private String mAnonymousStatsName;
	private HashMap<String, ProcedureCallStats> mAnonymousStats;
	private boolean mUserStatsChanged;
	private String mUserStatsName;
	private HashMap<String, ProcedureCallStats> mUserStats;

	/**
	 * The context is only used when the instance is first created; the credentials are read again
	 * on every call.
	 */
	public static ProcedureCallStatsCache getInstance(Context context, CredentialsManager credentialsManager) {
		if (sInstance == null) {
			sInstance = new ProcedureCallStatsCache(context);
		}

		sInstance.updateContext(credentialsManager);

		return sInstance;
	}

	private ProcedureCallStatsCache(Context context) {
		mContext = context.getApplicationContext();

		mExecutor = Executors.newSingleThreadScheduledExecutor();
	}

	private void updateContext(CredentialsManager credentialsManager) {

		try {

			String statsCacheName = CryptoUtils.md5(PROCEDURE_CALL_STATS_CACHE_NAME + "anonymous") + ".smile";
			// The anonymous name never changes, so the file is read at most once per instance. The
			// name is recorded before reading, so a failed read leaves an empty map.
			if (!statsCacheName.equals(mAnonymousStatsName)) {
				mAnonymousStatsName = statsCacheName;

				InputStream is = mContext.openFileInput(statsCacheName);

				try {
					mAnonymousStats = JsonMapperProvider.getSmileMapper().readValue(is,
							new TypeReference<HashMap<String, ProcedureCallStats>>() {
							});
				}
				finally {
					is.close();
				}
			}

		}
		catch (IOException e) {
			mAnonymousStats = new HashMap<String, ProcedureCallStats>();
		}

		// Unlike the list history, the user id here is always replaced, so it becomes empty after
		// logout. The loaded user stats are then dropped, so reads and new calls use the anonymous
		// stats.
		mUserId = credentialsManager.getUserId(Types.Permission.REGISTERED_USER);

		if (!TextUtils.isEmpty(mUserId)) {
			try {
				String statsCacheName = CryptoUtils.md5(PROCEDURE_CALL_STATS_CACHE_NAME + mUserId) + ".smile";
				// A different user id gives a different file name and triggers a reload; the same
				// user keeps the map already in memory, along with its unsaved changes.
				if (!statsCacheName.equals(mUserStatsName)) {
					mUserStatsName = statsCacheName;

					InputStream is = mContext.openFileInput(statsCacheName);

					try {
						mUserStats = JsonMapperProvider.getSmileMapper().readValue(is,
								new TypeReference<HashMap<String, ProcedureCallStats>>() {
								});
					}
					finally {
						is.close();
					}
				}
			}
			catch (IOException e) {
				mUserStats = new HashMap<String, ProcedureCallStats>();
			}
		}
		else {
			mUserStats = null;
			mUserStatsName = null;
		}
	}

	public void fillObjectNode(ObjectNode objectNode, String nodeName, String identifier) {

		// The array is added under nodeName first, then each stored timestamp is appended in list
		// order.
		ArrayNode arrayNode = objectNode.putArray(nodeName);

		List<Long> timestamps = getLastTimestamps(identifier);

		for (Long timestamp : timestamps) {
			arrayNode.add(timestamp);
		}

	}

	public synchronized List<Long> getLastTimestamps(String identifier) {

		// User stats win whenever they are loaded, which happens only while a user id is set.
		HashMap<String, ProcedureCallStats> stats = mUserStats != null ? mUserStats : mAnonymousStats;

		if (stats != null && stats.containsKey(identifier)) {
			return stats.get(identifier).getLastCallTimestamps();
		}

		return null;
	}

	public synchronized void acknowledgeNewCall(String identifier) {

		HashMap<String, ProcedureCallStats> stats = mUserStats != null ? mUserStats : mAnonymousStats;

		if (stats != null) {

			if (!stats.containsKey(identifier)) {
				ProcedureCallStats callStats = new ProcedureCallStats();
				callStats.setIdentifier(identifier);

				stats.put(identifier, callStats);
			}

			ProcedureCallStats callStats = stats.get(identifier);

			// New times go to the end and index 0 is dropped past the limit, so the list runs
			// oldest to newest: a 21st call removes the first and leaves 20.
			callStats.getLastCallTimestamps().add(System.currentTimeMillis());
			if (callStats.getLastCallTimestamps().size() > PROCEDURE_CALL_TIMESTAMPS_LIMIT) {
				callStats.getLastCallTimestamps().remove(0);
			}

			// The flag matches the map that was changed, so save writes only that file.
			if (stats == mAnonymousStats) {
				mAnonymousStatsChanged = true;
			}
			else if (stats == mUserStats) {
				mUserStatsChanged = true;
			}

			postSave();
		}
	}

	private synchronized void postSave() {
		// Only the first change schedules a save; later changes within the delay just set flags.
		// save clears mSaveScheduled, so the next change schedules again.
		if (!mSaveScheduled) {
			mExecutor.schedule(new Runnable() {
				@Override
				public void run() {
					save();
				}
			}, POST_SAVE_DELAY_SECONDS, TimeUnit.SECONDS);

			mSaveScheduled = true;
		}
	}

	/**
	 * Runs on the executor thread and shares the instance lock with acknowledgeNewCall, so a new
	 * call waits until pruning and writing finish.
	 */
	private synchronized void save() {

		if (mAnonymousStatsChanged) {
			clearOldData(mAnonymousStats);

			saveToPersistentMemory(CacheType.ANONYMOUS_CACHE);

			mAnonymousStatsChanged = false;
		}

		if (mUserStatsChanged) {
			clearOldData(mUserStats);

			saveToPersistentMemory(CacheType.USER_CACHE);

			mUserStatsChanged = false;
		}

		mSaveScheduled = false;
	}

	private static void clearOldData(HashMap<String, ProcedureCallStats> stats) {
		if (stats != null) {
			Iterator<Map.Entry<String, ProcedureCallStats>> it = stats.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, ProcedureCallStats> next = it.next();
				// Entries with no timestamps are kept. Otherwise the last timestamp, the latest
				// call, decides: one from fifteen days ago is removed, one from thirteen days ago
				// stays.
				if (next.getValue().getLastCallTimestamps().size() > 0) {
					long ts = next.getValue().getLastCallTimestamps().get(next.getValue().getLastCallTimestamps().size() - 1);

					if (ts < System.currentTimeMillis() - TWO_WEEKS) {
						it.remove();
					}
				}

			}
		}
	}

	private boolean saveToPersistentMemory(CacheType cacheType) {
		FileOutputStream fos = null;
		try {
			if (cacheType == CacheType.ANONYMOUS_CACHE) {
				fos = mContext.openFileOutput(CryptoUtils.md5(PROCEDURE_CALL_STATS_CACHE_NAME + "anonymous")
						+ ".smile", Context.MODE_PRIVATE);
			}
			else if (cacheType == CacheType.USER_CACHE && !TextUtils.isEmpty(mUserId)) {
				fos = mContext.openFileOutput(CryptoUtils.md5(PROCEDURE_CALL_STATS_CACHE_NAME + mUserId)
						+ ".smile", Context.MODE_PRIVATE);
			}

			// For a user cache with no user id, as after logout, no stream is opened and nothing
			// is written, yet true is still returned.
			if (fos != null) {
				try {
					if (cacheType == CacheType.ANONYMOUS_CACHE) {
						JsonMapperProvider.getSmileMapper().writeValue(fos, mAnonymousStats);
					}
					else {
						JsonMapperProvider.getSmileMapper().writeValue(fos, mUserStats);
					}
				}
				finally {
					if (fos != null) {
						fos.close();
					}
				}
			}

			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	private enum CacheType {
		USER_CACHE, ANONYMOUS_CACHE
	}
}
