package com.garlaro.android.ease.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garlaro.android.ease.utils.SettingsManager;

/**
 * This class checks if application was updated - if version code was changed.
 */
public final class AppUpdateManager {

    /**
     * Stored in settings; a missing value reads as 0, so a fresh install counts as an update.
     */
    private static final String APP_VERSION_CODE_KEY = "com.garlaro.android.ease.data.APP_VERSION_CODE_KEY"; // previous version code key

    private AppUpdateManager() {

    }

    /**
     * Checks if app was updated.
     *
     * @return true when version code was changed
     */
    public static boolean hasAppUpdated(Context context) {
        SettingsManager settingsManager = new SettingsManager(context, null);

        int oldVersionCode = settingsManager.getInt(APP_VERSION_CODE_KEY, 0);
        int newVersionCode = getAppVersionCode(context);

        if (newVersionCode > oldVersionCode) {
            settingsManager.set(APP_VERSION_CODE_KEY, newVersionCode);
            return true;
        }
        return false;
    }

    private static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to 0, which is never greater than the stored code, so a lookup failure
            // never reports an update.
            return 0;
        }
    }
}
