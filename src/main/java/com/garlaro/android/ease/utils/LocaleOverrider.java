package com.garlaro.android.ease.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.garlaro.android.ease.activities.SplashScreenActivity;
import com.garlaro.android.ease.data.DisplayableReader;

import java.util.Locale;

/**
 * Keeps the language chosen in the app (overriding the system one), applies it to activities and
 * detects a change of the language in use since it was last remembered, so cached displayables
 * (which hold texts in the old language) can be dropped.
 */
public final class LocaleOverrider {

    private static final String OVERRIDEN_LOCALE_KEY = "com.garlaro.android.ease.utils.LocaleOverrider.OVERRIDEN_LOCALE_KEY";
    private static final String RECENT_LANGUAGE_KEY = "com.garlaro.android.ease.utils.LocaleOverrider.RECENT_LANGUAGE_KEY";

    private LocaleOverrider() {

    }

    /** Saves the language to use instead of the system one; null or empty goes back to the system language. */
    public static void setOverridenLocale(Context context, String language) {
        // An empty string is stored as null, so an empty string never counts as a chosen language.
        new SettingsManager(context, null).set(OVERRIDEN_LOCALE_KEY, TextUtils.isEmpty(language) ? null : language);
    }

    /** The overriding language, or the system language when none is set. */
    public static String getCurrentLanguage(Context context) {
        String language = new SettingsManager(context, null).get(OVERRIDEN_LOCALE_KEY);
        if (TextUtils.isEmpty(language)) {
            // The system configuration is not touched by overrideSystemLocale.
            language = Resources.getSystem().getConfiguration().locale.getLanguage();
        }
        return language;
    }

    public static void rememberCurrentLanguageAsRecent(Context context) {
        new SettingsManager(context, null).set(RECENT_LANGUAGE_KEY, getCurrentLanguage(context));
    }

    /** True when a language was remembered before and the current one differs from it. */
    public static boolean hasLanguageChanged(Context context) {
        String recentLanguage = new SettingsManager(context, null).get(RECENT_LANGUAGE_KEY);
        // False until rememberCurrentLanguageAsRecent has stored a language once, e.g. on the
        // first run.
        return recentLanguage != null && !recentLanguage.equals(getCurrentLanguage(context));
    }

    /** Applies the overriding language (if any) to the activity's and the application's resources. */
    public static void overrideSystemLocale(Activity activity) {
        String language = new SettingsManager(activity, null).get(OVERRIDEN_LOCALE_KEY);
        if (TextUtils.isEmpty(language)) {
            return;
        }

        // Only a language code, no country, e.g. a stored "en" gives a locale with no country
        // part.
        Locale locale = new Locale(language);
        // Also the default for formatting code that does not read resources.
        Locale.setDefault(locale);
        applyLocale(activity.getResources(), locale);
        // The application resources too, so texts read through the application context follow the
        // chosen language.
        applyLocale(activity.getApplicationContext().getResources(), locale);
    }

    /**
     * Drops the displayables kept in memory and saved on disk, then starts the app anew from its
     * launcher screen, closing every activity of the current task.
     */
    public static void clearDisplayablesCacheAndRestartApp(Activity activity) {
        // The cache is cleared before the restart, so the splash screen loads displayables again
        // in the new language.
        DisplayableReader.clearData(false);
        DisplayableReader.onAppUpdated(activity.getApplicationContext());

        Intent intent = new Intent(activity, SplashScreenActivity.class);
        // CLEAR_TASK only takes effect with NEW_TASK; together they remove every activity of the
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    private static void applyLocale(Resources resources, Locale locale) {
        // A copy, so the configuration object held by the resources is not changed in place.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
