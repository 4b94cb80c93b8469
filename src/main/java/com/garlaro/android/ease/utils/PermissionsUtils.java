package com.garlaro.android.ease.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garlaro.android.ease.activities.SplashScreenActivity;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import pl.mobiparking.R;

/**
 * Runtime permission helpers: state checks, the persisted set of permissions the user denied for
 * good (the system no longer asks for them), their names and usage texts for dialogs, and the dialog
 * that sends the user to the app's system settings page. Requests themselves go through
 * {@link com.evtevex.android.utils.permissions.PermissionsRequester}.
 */
public final class PermissionsUtils {

    /**
     * Request codes of the app settings page opened by the never-ask-again dialogs, returned to the
     * activity's onActivityResult.
     */
    public static final class PermissionCodeRequests {
        /** Permissions the app cannot run without (SplashScreenActivity). */
        public static final int CRITICAL_REQUEST_CODE = 12001;
        /**
         * The codes are distinct, so onActivityResult can tell which settings visit has returned.
         */
        public static final int PHONE_REQUEST_CODE = 12002;
        public static final int LOCATION_REQUEST_CODE = 12003;
        public static final int CALENDAR_REQUEST_CODE = 12004;
        public static final int CONTACTS_REQUEST_CODE = 12005;

        private PermissionCodeRequests() {

        }
    }

    /** The permissions asked for before the app starts (SplashScreenActivity.askForCriticalPermissions). */
    private static final String[] APPLICATION_NECESSARY_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * A preferences file of its own, holding only the permanently denied set.
     */
    private static final String PERMISSIONS_PREFERENCES_NAME = "com.garlaro.android.ease.utils.PermissionsUtils";
    private static final String PERMANENTLY_DENIED_PERMISSIONS_KEY = "com.garlaro.android.ease.utils.PermissionsUtils.PERMANENTLY_DENIED_PERMISSIONS";

    private PermissionsUtils() {

    }

    /**
     * Reflects the system state at the moment of the call, so a revocation made in the settings
     * shows on the next call.
     */
    public static boolean isPermisionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads only the app's own record, which holds what putPermanentlyDeniedPermission saved; the
     * system is not asked.
     */
    public static boolean checkIfPermissionIsPermanentlyDenied(Context context, String permission) {
        return getPermanentlyDeniedPermissions(context).contains(permission);
    }

    /**
     * Adding a permission twice keeps one entry. commit writes synchronously, so a read that
     * follows sees the change.
     */
    public static void putPermanentlyDeniedPermission(Context context, String permission) {
        Set<String> permissions = getPermanentlyDeniedPermissions(context);
        permissions.add(permission);
        getPreferences(context).edit().putStringSet(PERMANENTLY_DENIED_PERMISSIONS_KEY, permissions).commit();
    }

    /**
     * Removing a permission that is not in the set still rewrites the set unchanged.
     */
    public static void removePermanentlyDeniedPermission(Context context, String permission) {
        Set<String> permissions = getPermanentlyDeniedPermissions(context);
        permissions.remove(permission);
        getPreferences(context).edit().putStringSet(PERMANENTLY_DENIED_PERMISSIONS_KEY, permissions).commit();
    }

    /** A short name for dialogs, e.g. "contacts"; unknown permissions give their lower-cased constant name. */
    public static String resolveShortPermissionName(Context context, String permission) {
        int nameRes = getNameRes(permission);
        if (nameRes != 0) {
            return context.getString(nameRes);
        }
        // Keeps the text after the last dot: android.permission.RECORD_AUDIO gives "record audio".
        // A name with no dot is used whole.
        String name = permission.substring(permission.lastIndexOf('.') + 1);
        return name.replace('_', ' ').toLowerCase(Locale.getDefault());
    }

    /** The sentence telling why the app needs the permission; for unknown ones the system description, if any. */
    public static String getDescriptionForSpecifiPermissionUsage(Context context, String permission) {
        int usageRes = getUsageRes(permission);
        if (usageRes != 0) {
            return context.getString(usageRes);
        }
        try {
            // Flag 0 asks for no extra metadata. A permission may have no description, so null
            // becomes an empty text.
            CharSequence description = context.getPackageManager().getPermissionInfo(permission, 0)
                    .loadDescription(context.getPackageManager());
            return description != null ? description.toString() : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Offers the app's settings page; the dialog can be cancelled. */
    public static void showNeverAskAgainCancelableDialog(Context context, int requestCode, String message) {
        showNeverAskAgainDialog(context, requestCode, message, true);
    }

    /** Offers the app's settings page with no way to close the dialog but going there. */
    public static void showNeverAskAgainNotCancelableDialog(Context context, int requestCode, String message) {
        showNeverAskAgainDialog(context, requestCode, message, false);
    }

    /**
     * The app cannot work without the permissions asked for at start: when one of them is missing
     * (e.g. revoked in the system settings meanwhile) the app starts anew from the splash screen,
     * which asks for them again.
     */
    public static void checkForApplicationNecessaryPermission(Activity activity) {
        // Stops at the first missing permission; the splash screen then asks for all of them
        // again.
        for (String permission : APPLICATION_NECESSARY_PERMISSIONS) {
            if (!isPermisionGranted(activity, permission)) {
                Intent intent = new Intent(activity, SplashScreenActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
                return;
            }
        }
    }

    /**
     * For a permission only some functions need: once it is granted (e.g. in the settings page) it
     * loses its permanently denied mark, and the activity is recreated when asked, so views built
     * without the permission are built again with it.
     */
    public static void checkForFunctionOptionalPermission(Activity activity, String permission, boolean recreateWhenGranted) {
        // Both must hold: a granted permission that was never marked denied leads to no change and
        // no recreation.
        if (isPermisionGranted(activity, permission) && checkIfPermissionIsPermanentlyDenied(activity, permission)) {
            removePermanentlyDeniedPermission(activity, permission);
            if (recreateWhenGranted) {
                activity.recreate();
            }
        }
    }

    private static void showNeverAskAgainDialog(final Context context, final int requestCode, String message, boolean cancelable) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(R.string.evtevex_permission_dialog_title)
                .content(message)
                .positiveText(R.string.permission_settings_button)
                .cancelable(cancelable)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        openApplicationSettings(context, requestCode);
                    }
                });
        // Without a negative button, the not-cancelable dialog can only be left through the
        // settings page.
        if (cancelable) {
            builder.negativeText(R.string.cancel_button);
        }
        builder.show();
    }

    private static void openApplicationSettings(Context context, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Only an Activity can start for a result. Any other context starts the page in a new
        // task, and no request code comes back.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Both calendar permissions share one name and one usage text.
     */
    private static int getNameRes(String permission) {
        switch (permission) {
            case Manifest.permission.READ_PHONE_STATE:
                return R.string.permission_name_phone;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return R.string.permission_name_storage;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return R.string.permission_name_location;
            case Manifest.permission.READ_CALENDAR:
            case Manifest.permission.WRITE_CALENDAR:
                return R.string.permission_name_calendar;
            case Manifest.permission.READ_CONTACTS:
                return R.string.permission_name_contacts;
            case Manifest.permission.CAMERA:
                return R.string.permission_name_camera;
            // 0 means no resource, and the caller then derives the name from the constant.
            default:
                return 0;
        }
    }

    private static int getUsageRes(String permission) {
        switch (permission) {
            case Manifest.permission.READ_PHONE_STATE:
                return R.string.permission_usage_phone;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return R.string.permission_usage_storage;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return R.string.permission_usage_location;
            case Manifest.permission.READ_CALENDAR:
            case Manifest.permission.WRITE_CALENDAR:
                return R.string.permission_usage_calendar;
            case Manifest.permission.READ_CONTACTS:
                return R.string.permission_usage_contacts;
            case Manifest.permission.CAMERA:
                return R.string.permission_usage_camera;
            // 0 means no resource, and the caller then falls back to the system description.
            default:
                return 0;
        }
    }

    private static Set<String> getPermanentlyDeniedPermissions(Context context) {
        // A copy: the set returned by SharedPreferences must not be modified.
        return new HashSet<String>(getPreferences(context).getStringSet(PERMANENTLY_DENIED_PERMISSIONS_KEY, new HashSet<String>()));
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PERMISSIONS_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
