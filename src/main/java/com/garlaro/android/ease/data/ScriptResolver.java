/*
 * Evaluates a string that may be a single script call such as "=getSetting(...)" and returns the
 * computed value. When no call is recognised, it returns the input unchanged. Supported calls read
 * a setting through the activity's settings manager, build a ticket control number from the
 * server-synchronised clock, read the active tab of a tagged tab widget, or return BaseActivity's
 * status text. Arguments are split on commas, and most helpers unwrap quoted or null literals
 * through getStringParam.
 */
package com.garlaro.android.ease.data;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.utils.ServerTimeController;
import com.garlaro.android.ease.widget.layout.TabLayoutWidget;
import com.evtevex.android.activities.BaseActivity;
import com.evtevex.android.activities.ScreenActivity;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptResolver {

    public static String runScriptForString(Context context, String s) {
        if (s == null) {
            return s;
        }

        // Patterns are tried in order with matches(), so a call must fill the whole string except
        // for surrounding whitespace. With empty parentheses, as in "=getSetting()", the branch is
        // skipped and, unless a later pattern matches, the original string is returned.
        Matcher matcher = GET_SETTING_PATTERN.matcher(s);
        if (matcher.matches()) {
            String params = matcher.group(1);
            if (!TextUtils.isEmpty(params)) {
                // The split is on every comma, including commas inside quotes.
                String result = getSetting(context, params.split(","));
                return result;
            }
        }
        matcher = GET_TICKET_CONTROL_NUMBER_PATTERN.matcher(s);
        if (matcher.matches()) {
            String params = matcher.group(1);
            if (!TextUtils.isEmpty(params)) {
                String result = getTicketControlNumber(context, params.split(","));
                return result;
            }
        }
        matcher = GET_ACTIVE_TAB_INDEX_PATTERN.matcher(s);
        if (matcher.matches()) {
            String params = matcher.group(1);
            if (!TextUtils.isEmpty(params)) {
                String result = getActiveTabIndex(context, params.split(","));
                return result;
            }
        }
        matcher = GET_STATUS_TEXT.matcher(s);
        if (matcher.matches()) {
            // Arguments are ignored here, and empty parentheses also match.
            return BaseActivity.getStatusText();
        }

        return s;
    }

    // Define Control Number Format
    private static final String FORMAT_WEEK = "XX";

    private static final String FORMAT_DAY = "Y";

    private static final String FORMAT_VEHICLE_TYPE = "ZZZ";

    private static final String FORMAT_HOUR_FIRST = "A";

    private static final String FORMAT_HOUR_SECOND = "B";

    private static final Pattern GET_TICKET_CONTROL_NUMBER_PATTERN = Pattern.compile(
            "^\\s*=getTicketControlNumber\\((.*)\\)\\s*$");

    /**
     * Fills the format template from the server-synchronised clock. Returns null on a null context
     * or args, and replace throws if the format resolves to null.
     */
    private static String getTicketControlNumber(Context context, String[] args) {
        if (context == null || args == null) {
            return null;
        }
        final String format = args.length > 0 ? getStringParam(args[0]) : null;
        final String prefix = args.length > 1 ? getStringParam(args[1]) : null;

        // Time
        Calendar calendar = ServerTimeController.getInstance(context).getServerSynchronizedCalendar();

        int week = calendar.get(Calendar.WEEK_OF_YEAR);
        int day = getDayOfWeek(calendar);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Example: format "ZZZXXYAB", prefix "BUS", week 5, a Monday, 14:00 gives "ZZZ05YAB", then
        // "ZZZ051AB", "ZZZ0511B", "ZZZ05114", and finally "BUS05114". With a null prefix, "ZZZ"
        // stays in the result.
        String result = format;
        // The week is zero-padded: week 5 puts "05" in place of "XX".
        result = result.replace(FORMAT_WEEK, String.format("%02d", week));
        result = result.replace(FORMAT_DAY, String.valueOf(day));

        // The padded hour is split across the two placeholders: 9 gives "09", so A becomes "0" and
        // B becomes "9". Each replace is literal and hits every occurrence, so any Y, A or B in
        // the format is replaced.
        String hourString = String.format("%02d", hour);
        result = result.replace(FORMAT_HOUR_FIRST, hourString.substring(0, 1));
        result = result.replace(FORMAT_HOUR_SECOND, hourString.substring(1, 2));
        // The vehicle type is replaced last, so placeholder letters inside the prefix are kept.
        if (prefix != null) {
            result = result.replace(FORMAT_VEHICLE_TYPE, prefix);
        }
        return result;
    }

    /**
     * Renumbers Calendar's Sunday-first days to Monday=1 through Sunday=7; any other value passes
     * through.
     */
    private static int getDayOfWeek(Calendar calendar) {
        int dowUsa = calendar.get(Calendar.DAY_OF_WEEK);
        switch (dowUsa) {
            case Calendar.SUNDAY:
                return 7;
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            case Calendar.SATURDAY:
                return 6;
            default:
                return dowUsa;
        }
    }

    private static final Pattern GET_SETTING_PATTERN = Pattern.compile("^\\s*=getSetting\\((.*)\\)\\s*$");

    /**
     * Needs an EASEActivity context; a missing key, or one written as null, yields null, and the
     * default is unwrapped the same way.
     */
    private static String getSetting(Context context, String[] args) {
        if (!(context instanceof EASEActivity) || args == null) {
            return null;
        }
        final String key = args.length > 0 ? getStringParam(args[0]) : null;
        final String defaultValue = args.length > 1 ? getStringParam(args[1]) : null;
        return (key != null) ? ((EASEActivity) context).getSettingsManager().get(key, defaultValue) : null;
    }

    private static final Pattern GET_ACTIVE_TAB_INDEX_PATTERN = Pattern.compile(
            "^\\s*=getActiveTabIndex\\((.*)\\)\\s*$");

    /**
     * Expects exactly a tag and a fallback; any other count, or a context that is not a
     * ScreenActivity, yields "0". Both arguments are used raw, without getStringParam, so quotes
     * and spaces stay part of them. When the tagged view is not a TabLayoutWidget, the fallback is
     * returned.
     */
    private static String getActiveTabIndex(Context context, String[] args) {
        if (!(context instanceof ScreenActivity) || args == null || args.length != 2) {
            return String.valueOf(0);
        }
        final String tag = args[0];
        TabLayoutWidget tabWidget = null;
        View view = ((ScreenActivity) context).findViewByTag(tag);
        if (view instanceof TabLayoutWidget) {
            tabWidget = (TabLayoutWidget) view;
        }
        return tabWidget != null ? String.valueOf(tabWidget.getActiveTab()) : args[1];
    }

    private static final Pattern NULL_PARAM_PATTERN = Pattern.compile("^\\s*null\\s*$");

    private static final Pattern STRING_PARAM_PATTERN = Pattern.compile("^\\s*\"(.*)\"\\s*$");

    /**
     * The word null with any surrounding whitespace becomes null; a double-quoted value loses its
     * quotes and outer whitespace, so ' "abc" ' gives abc; anything else is returned as is, spaces
     * included.
     */
    private static String getStringParam(String s) {
        if (s == null) {
            return s;
        }
        if (NULL_PARAM_PATTERN.matcher(s).matches()) {
            return null;
        }
        Matcher m = STRING_PARAM_PATTERN.matcher(s);
        if (m.matches()) {
            String s2 = m.group(1);
            return s2 != null ? s2 : s;
        } else {
            return s;
        }
    }

    private static final Pattern GET_STATUS_TEXT = Pattern.compile("^\\s*=getStatusText\\((.*)\\)\\s*$");

}
