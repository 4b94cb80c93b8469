package com.garlaro.android.ease.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.net.apiclient.CredentialsManager;
import com.garlaro.cnl.android.utils.CryptoUtils;

/**
 * Key-value settings kept in private shared preferences. Without a credentials manager (or while no
 * user is known) the common settings are used; with a logged user the values are written to that
 * user's own preferences, and read from them first, falling back to the common ones.
 * <p>
 * Values are kept as strings. A value set with an expiration interval (milliseconds) reads as absent
 * once the interval has passed.
 */
public class SettingsManager {

    private static final String SETTINGS_PREFERENCES_NAME = "com.garlaro.android.ease.utils.SettingsManager";
    private static final String EXPIRATION_TIME_SUFFIX = ".EXPIRATION_TIME";

    private Context mContext;
    private CredentialsManager mCredentialsManager;

    public SettingsManager(Context context, CredentialsManager credentialsManager) {
        mContext = context.getApplicationContext();
        mCredentialsManager = credentialsManager;
    }

    public String get(String key) {
        return get(key, null);
    }

    public String get(String key, String defaultValue) {
        SharedPreferences userPreferences = getUserPreferences();
        // contains() decides which file is read. An expired user value therefore returns the
        // default, not the common value.
        if (userPreferences != null && userPreferences.contains(key)) {
            return readValue(userPreferences, key, defaultValue);
        }
        return readValue(getCommonPreferences(), key, defaultValue);
    }

    /** Returns the default when the value is absent, expired or not a number. */
    public int getInt(String key, int defaultValue) {
        // Integer.parseInt does not trim, so " 5" or "5.0" also yields the default.
        String value = get(key);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // not an int - default is used
            }
        }
        return defaultValue;
    }

    public void set(String key, int value) {
        set(key, String.valueOf(value));
    }

    /** A null value removes the setting. */
    public void set(String key, String value) {
        set(key, value, 0);
    }

    /**
     * @param expirationInterval milliseconds after which the value reads as absent; 0 or less keeps
     *                           it without expiration.
     */
    public void set(String key, String value, long expirationInterval) {
        SharedPreferences preferences = getUserPreferences();
        // With no known user, writes go to the common settings. Those writes are still visible
        // later as the fallback for users.
        if (preferences == null) {
            preferences = getCommonPreferences();
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
            editor.remove(key + EXPIRATION_TIME_SUFFIX);
        } else {
            editor.putString(key, value);
            if (expirationInterval > 0) {
                // The deadline is stored as an absolute device time. For example, an interval of
                // 60000 set at time T expires once the clock passes T + 60000.
                editor.putLong(key + EXPIRATION_TIME_SUFFIX, System.currentTimeMillis() + expirationInterval);
            } else {
                // An earlier deadline is cleared here. Otherwise a value rewritten without an
                // interval would still expire at the old time.
                editor.remove(key + EXPIRATION_TIME_SUFFIX);
            }
        }
        // commit() writes synchronously, so the value is readable as soon as set() returns.
        editor.commit();
    }

    private static String readValue(SharedPreferences preferences, String key, String defaultValue) {
        long expirationTime = preferences.getLong(key + EXPIRATION_TIME_SUFFIX, 0);
        // The comparison is strict, so a value whose deadline equals the current time is still
        // returned. A missing deadline reads as 0 and never expires.
        if (expirationTime > 0 && expirationTime < System.currentTimeMillis()) {
            // Expired values are dropped on the first read after their deadline.
            preferences.edit().remove(key).remove(key + EXPIRATION_TIME_SUFFIX).commit();
            return defaultValue;
        }
        return preferences.getString(key, defaultValue);
    }

    private SharedPreferences getCommonPreferences() {
        return mContext.getSharedPreferences(SETTINGS_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** The logged user's preferences, or null with no credentials manager or no user id. */
    private SharedPreferences getUserPreferences() {
        if (mCredentialsManager == null) {
            return null;
        }
        String userId = mCredentialsManager.getUserId(Types.Permission.REGISTERED_USER);
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        // Each user id gets its own preferences file. Its name is the common name plus a dot and
        // CryptoUtils.md5 of the id.
        return mContext.getSharedPreferences(SETTINGS_PREFERENCES_NAME + "." + CryptoUtils.md5(userId), Context.MODE_PRIVATE);
    }
}
