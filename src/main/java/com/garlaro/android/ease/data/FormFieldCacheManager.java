/*
 * Keeps form field values as string maps keyed by field tag: one map for anonymous use and one for
 * the current user, each paired with a map of expiry deadlines in epoch milliseconds. getInstance
 * hands out one shared instance and refreshes its context each time, loading maps from private
 * Smile-encoded files named by an MD5 hash of a constant plus "anonymous" or the user id. getValue
 * and setValue work on the in-memory maps, preferring the user maps when present. Changes reach
 * the files only when save is called.
 */
package com.garlaro.android.ease.data;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.cnl.android.utils.CryptoUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class FormFieldCacheManager {
    /**
     * Shared by every caller; clearInstance drops it, so the next getInstance starts with no maps
     * loaded.
     */
    private static FormFieldCacheManager sInstance;

    private Context mContext;

    private String mUserId;

    private static final String FORM_FIELD_CACHE_NAME = "com.garlaro.android.ease.data.FormFieldCacheManager.NAME";
    private static final String FORM_FIELD_EXPIRATION_CACHE_NAME = "com.garlaro.android.ease.data.FormFieldCacheManager.EXPIRATION_CACHE_NAME";

    private String mUserCacheMapName;
    private HashMap<String, String> mUserCacheMap;
    /**
     * Set by setValue, cleared by save; tells save whether the user maps need writing.
     */
    private boolean mUserChanged;

    private String mUserExpirationCacheMapName;
    /**
     * Deadline per tag in epoch milliseconds; tags absent here never expire.
     */
    private HashMap<String, Long> mUserExpirationCacheMap;

    private String mAnonymousCacheMapName;
    private HashMap<String, String> mAnonymousCacheMap;
    private boolean mAnonumousChanged;

    private String mAnonymousExpirationCacheMapName;
    private HashMap<String, Long> mAnonymousExpirationCacheMap;

    /** Get class instance. It will always return an instance even if user is not logged in!
     * @return Instance of class. */
    public static FormFieldCacheManager getInstance(Context context) {
        // Created lazily on first use, with no maps until updateContext runs below.
        if (sInstance == null) {
            sInstance = new FormFieldCacheManager();
        }

        // Runs on every call, so a change of logged-in user is picked up here.
        sInstance.updateContext(context);
        return sInstance;
    }

    public static void clearInstance() {
        sInstance = null;
    }

    private FormFieldCacheManager() {
        super();
    }

    private void updateContext(Context context) {
        // Holds the application context rather than the passed one, so the instance does not keep
        // a passed activity alive.
        mContext = context.getApplicationContext();

        // Load anonymous cache map, only when the file name differs from the one already loaded

        try {
            // Same naming scheme that saveToPersistentMemory uses, so reads and writes meet the
            // same files.
            String cacheMapName = CryptoUtils.md5(FORM_FIELD_CACHE_NAME + "anonymous") + ".smile";
            String expirationCacheMapName = CryptoUtils.md5(FORM_FIELD_EXPIRATION_CACHE_NAME + "anonymous")
                    + ".smile";

            // The anonymous name never changes, so this block runs once per instance.
            if (!cacheMapName.equals(mAnonymousCacheMapName)) {
                mAnonymousCacheMapName = cacheMapName;
                mAnonymousExpirationCacheMapName = expirationCacheMapName;

                // The names are already stored above, so if either file is missing the catch
                // leaves empty maps and later calls do not retry reading.
                InputStream in = context.openFileInput(mAnonymousCacheMapName);
                InputStream inExp = context.openFileInput(mAnonymousExpirationCacheMapName);

                try {
                    mAnonymousCacheMap = (HashMap<String, String>) JsonMapperProvider.getSmileMapper().readValue(in,
                            new TypeReference<HashMap<String, String>>() {
                            });
                    mAnonymousExpirationCacheMap = (HashMap<String, Long>) JsonMapperProvider.getSmileMapper()
                            .readValue(inExp, new TypeReference<HashMap<String, Long>>() {
                            });

                } finally {
                    // Streams are closed even when decoding throws.
                    in.close();
                    inExp.close();
                }
            }

        } catch (Exception e) {
            // Any failure, including a partly finished read, leaves both anonymous maps empty.
            mAnonymousCacheMap = new HashMap<String, String>();
            mAnonymousExpirationCacheMap = new HashMap<String, Long>();
        }

        // Load user cache map

        if (context instanceof EASEActivity) {
            // Only an EASEActivity context updates the user id; any other context keeps the
            // previous id.
            mUserId = ((EASEActivity) context).getCredentialsManager().getUserId(Types.Permission.REGISTERED_USER);
        }

        // With no user id, as after logout, the user maps are dropped, and getValue and setValue
        // fall back to the anonymous cache.
        if (!TextUtils.isEmpty(mUserId)) {
            try {
                String cacheMapName = CryptoUtils.md5(FORM_FIELD_CACHE_NAME + mUserId) + ".smile";
                String expirationCacheMapName = CryptoUtils.md5(FORM_FIELD_EXPIRATION_CACHE_NAME + mUserId)
                        + ".smile";

                // Reloads only when the hashed name differs, that is when a different user id
                // arrives.
                if (!cacheMapName.equals(mUserCacheMapName)) {
                    mUserCacheMapName = cacheMapName;
                    mUserExpirationCacheMapName = expirationCacheMapName;

                    InputStream in = context.openFileInput(mUserCacheMapName);
                    InputStream inExp = context.openFileInput(mUserExpirationCacheMapName);

                    try {
                        mUserCacheMap = (HashMap<String, String>) JsonMapperProvider.getSmileMapper().readValue(in,
                                new TypeReference<HashMap<String, String>>() {
                                });
                        mUserExpirationCacheMap = (HashMap<String, Long>) JsonMapperProvider.getSmileMapper()
                                .readValue(inExp, new TypeReference<HashMap<String, Long>>() {
                                });

                    } finally {
                        in.close();
                        inExp.close();
                    }
                }

            } catch (Exception e) {
                // As with the anonymous maps, the name is already set, so the same user gets empty
                // maps without a retry.
                mUserCacheMap = new HashMap<String, String>();
                mUserExpirationCacheMap = new HashMap<String, Long>();
            }
        }
        else {
            // Clearing the name makes the next login reload from file even for the same user id.
            mUserCacheMap = null;
            mUserExpirationCacheMap = null;
            mUserCacheMapName = null;
        }
    }

    /**
     * The user map is used only when it holds the tag; otherwise the anonymous map answers, even
     * for a logged-in user. Expired entries are removed in memory only, without marking the map as
     * changed.
     */
    public String getValue(String fieldTag) {
        // For example, a user map without "email" and an anonymous map with it returns the
        // anonymous value.
        if (mUserCacheMap != null && mUserCacheMap.containsKey(fieldTag)) {
            if (processExpirationTime(mUserCacheMap, mUserExpirationCacheMap, fieldTag)) {
                return null;
            }

            return mUserCacheMap.get(fieldTag);

        } else if (mAnonymousCacheMap != null) {
            if (processExpirationTime(mAnonymousCacheMap, mAnonymousExpirationCacheMap, fieldTag)) {
                return null;
            }

            return mAnonymousCacheMap.get(fieldTag);
        }

        return null;
    }

    /**
     * Returns true and drops the value when the stored deadline is before now. The expiration
     * entry is dropped with it, so a later value for the same tag is not removed by the old
     * deadline. Tags with no deadline never expire.
     */
    private static boolean processExpirationTime(HashMap<String, String> cache,
            HashMap<String, Long> expirationCache,
            String fieldTag) {

        if (expirationCache.containsKey(fieldTag)) {
            // For example, a deadline of 1000 with the clock at 1500 counts as expired.
            if (expirationCache.get(fieldTag) < System.currentTimeMillis()) {
                cache.remove(fieldTag);
                expirationCache.remove(fieldTag);
                return true;
            }
        }

        return false;
    }

    public void setValue(String fieldTag, String fieldValue) {
        // An expiration time of zero stores no deadline.
        setValue(fieldTag, fieldValue, 0);
    }

    public void setValue(String fieldTag, String fieldValue, long expirationTime) {
        // Writes go to the user map whenever one is loaded, and never to both maps.
        if (mUserCacheMap != null) {
            mUserCacheMap.put(fieldTag, fieldValue);
            if (expirationTime > 0) {
                // The deadline is relative to now: 60000 stores now plus 60000, expiring one
                // minute later.
                mUserExpirationCacheMap.put(fieldTag, System.currentTimeMillis() + expirationTime);
            }
            mUserChanged = true;

        } else if (mAnonymousCacheMap != null) {
            mAnonymousCacheMap.put(fieldTag, fieldValue);
            if (expirationTime > 0) {
                mAnonymousExpirationCacheMap.put(fieldTag, System.currentTimeMillis() + expirationTime);
            }
            mAnonumousChanged = true;
        }
    }

    public void save() {
        // Flags are cleared whatever saveToPersistentMemory returns.
        if (mAnonumousChanged) {
            saveToPersistentMemory(CacheType.ANONYMOUS_CACHE);
            mAnonumousChanged = false;
        }

        if (mUserChanged) {
            saveToPersistentMemory(CacheType.USER_CACHE);
            mUserChanged = false;
        }
    }

    /**
     * Overwrites both files of the chosen pair and returns false if opening, writing or closing
     * throws an IOException. A user cache with no user id opens nothing and returns true.
     */
    private boolean saveToPersistentMemory(CacheType cacheType) {
        boolean success = true;
        FileOutputStream os = null;
        FileOutputStream osExp = null;

        try {
            if (cacheType == CacheType.ANONYMOUS_CACHE) {
                os = mContext.openFileOutput(CryptoUtils.md5(FORM_FIELD_CACHE_NAME + "anonymous")
                        + ".smile", Context.MODE_PRIVATE);

                osExp = mContext.openFileOutput(CryptoUtils.md5(FORM_FIELD_EXPIRATION_CACHE_NAME + "anonymous")
                        + ".smile", Context.MODE_PRIVATE);

            } else if (cacheType == CacheType.USER_CACHE && !TextUtils.isEmpty(mUserId)) {
                os = mContext.openFileOutput(CryptoUtils.md5(FORM_FIELD_CACHE_NAME + mUserId)
                        + ".smile", Context.MODE_PRIVATE);

                osExp = mContext.openFileOutput(CryptoUtils.md5(FORM_FIELD_EXPIRATION_CACHE_NAME + mUserId)
                        + ".smile", Context.MODE_PRIVATE);
            }

            // A null stream means no pair was chosen, so nothing is written.
            if (os != null) {
                try {
                    if (cacheType == CacheType.ANONYMOUS_CACHE) {
                        JsonMapperProvider.getSmileMapper().writeValue(os, mAnonymousCacheMap);
                        JsonMapperProvider.getSmileMapper().writeValue(osExp, mAnonymousExpirationCacheMap);
                    } else {
                        JsonMapperProvider.getSmileMapper().writeValue(os, mUserCacheMap);
                        JsonMapperProvider.getSmileMapper().writeValue(osExp, mUserExpirationCacheMap);
                    }

                } finally {
                    // Both streams are closed even if the first writeValue throws.
                    if (os != null) {
                        os.close();
                    }

                    if (osExp != null) {
                        osExp.close();
                    }
                }
            }

        } catch (IOException e) {
            success = false;
        }

        return success;
    }

    /**
     * Selects which pair of maps and files saveToPersistentMemory works on.
     */
    private enum CacheType {
        USER_CACHE,
        ANONYMOUS_CACHE
    }

}
