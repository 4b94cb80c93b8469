/*
 * Adds an appointment to the device calendar through the CalendarContract provider.
 * addEventFromAction does all provider work on a shared background executor. It queries the
 * calendars, picks one, inserts the event and an optional reminder, then posts the outcome to the
 * listener on the main thread. Nothing is returned to the caller; every result, success or error
 * code, arrives only through the listener.
 */
package com.garlaro.android.ease.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.garlaro.android.ease.data.fabric.action.AddAppointmentAction;
import com.garlaro.android.ease.utils.ExecutorProvider;
import com.evtevex.android.crashlytics.SCCrashlytics;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarEventsController {

    /**
     * onEventAdded gets the chosen calendar's display name and the new event row id; onEventError
     * gets one of the three codes below; both are called on the main thread.
     */
    public interface CalendarEventsListener {
        int ERROR_CALENDAR_UNAVAILABLE = 1;
        int ERROR_NO_EVENT_TIME = 2;
        int ERROR_UNKNOWN = 3;

        void onEventAdded(String calendarName, long eventId);
        void onEventError(int errorId);
    }

    private CalendarEventsListener mCalendarEventsListener;
    /**
     * Bound to the main looper so listener callbacks run on the UI thread although the provider
     * work runs on the executor.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Calendar events listener
     */
    public void setCalendarEventsListener(CalendarEventsListener calendarEventsListener) {
        mCalendarEventsListener = calendarEventsListener;
    }

    /**
     * The order here must match the index constants below, 0 to 3, since rows are read by
     * position.
     */
    private static final String[] CALENDARS_PROJECTION = new String[]{
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
            CalendarContract.Calendars.OWNER_ACCOUNT,                 // 2
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME          // 3
    };

    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_ACCOUNT_NAME = 1;
    private static final int PROJECTION_OWNER_ACCOUNT = 2;
    private static final int PROJECTION_CALENDAR_DISPLAY_NAME = 3;


    /**
     * Adds event to first usable calendar.
     * To receive notification about added event {@link #setCalendarEventsListener(CalendarEventsListener)} should be called before.
     *
     * @param context          {@link Context}
     * @param eventDescription event description
     */
    public void addEventFromAction(Context context, final AddAppointmentAction eventDescription) {
        try {
            // Only the application context is captured by the background task, not the context
            // passed in.
            final Context appContext = context.getApplicationContext();

            // SecurityException thrown while scheduling is caught here; a missing calendar
            // permission at query time is caught inside the background task and reported as an
            // unavailable calendar.
            ExecutorProvider.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    final ContentResolver cr = appContext.getContentResolver();
                    Uri uri = CalendarContract.Calendars.CONTENT_URI;

                    // The result can be null, for example when the provider is unavailable or the
                    // permission is missing; no calendar is then found.
                    Cursor cur;
                    try {
                        cur = cr.query(uri, CALENDARS_PROJECTION, null, null, null);
                    } catch (SecurityException e) {
                        SCCrashlytics.logException(e);
                        cur = null;
                    }

                    // -1 means no calendar found; any id of 0 or more counts as found in the check
                    // after the loop.
                    long calendarId = -1L;
                    String calendarDisplayName = null;

                    while (cur != null && cur.moveToNext()) {
                        long id = cur.getLong(PROJECTION_ID_INDEX);
                        String accountName = cur.getString(PROJECTION_ACCOUNT_NAME);
                        String ownerAccountName = cur.getString(PROJECTION_OWNER_ACCOUNT);
                        String calendarDisplayNameString = cur.getString(PROJECTION_CALENDAR_DISPLAY_NAME);

                        // An own calendar (account equals owner) with an e-mail-like account wins
                        // at once. Otherwise the last matching own calendar is kept. Example: rows
                        // (id 2, "local"/"local") then (id 3, "a@b"/"a@b") end with id 3 and stop
                        // the loop. Two rows with no "@" would leave the later one chosen.
                        if (TextUtils.equals(accountName, ownerAccountName)) {
                            if (!TextUtils.isEmpty(accountName) && accountName.contains("@")) {
                                calendarId = id;
                                calendarDisplayName = calendarDisplayNameString;
                                break;
                            }
                            // own calendar without an e-mail account: remember it, keep looking
                            calendarId = id;
                            calendarDisplayName = calendarDisplayNameString;
                        } else {
                            // A calendar owned by another account is taken only when its id is 1;
                            // it replaces any earlier choice and can itself be replaced by a later
                            // own calendar.
                            if (id == 1) {
                                // .. Primary Calendar
                                calendarId = id;
                                calendarDisplayName = calendarDisplayNameString;
                            }
                        }
                    }

                    // Closed once the scan ends, before any insert, whichever calendar was chosen.
                    if (cur != null) {
                        cur.close();
                    }

                    // A calendar and a start time are both required; if either is missing, the
                    // error branch below picks the code.
                    if (calendarId >= 0 && eventDescription.getRealStartTime() != null) {
                        ContentValues values = new ContentValues();
                        values.put(CalendarContract.Events.DTSTART, eventDescription.getRealStartTime().getTime());
                        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                        // The event is stored in the device's default time zone.
                        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

                        if (eventDescription.getTopic() != null) {
                            values.put(CalendarContract.Events.TITLE, eventDescription.getTopic());
                        }
                        if (eventDescription.getDetails() != null) {
                            values.put(CalendarContract.Events.DESCRIPTION, eventDescription.getDetails());
                        }
                        if (eventDescription.getLocation() != null) {
                            values.put(CalendarContract.Events.EVENT_LOCATION, eventDescription.getLocation());
                        }
                        if (eventDescription.getRealEndTime() != null) {
                            values.put(CalendarContract.Events.DTEND, eventDescription.getRealEndTime().getTime());
                        } else {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(eventDescription.getRealStartTime());
                            // Hour 24 rolls the lenient Calendar over to midnight at the start of
                            // the next day, so a start at 14:30 on day D gives an end of 00:00 on
                            // day D+1.
                            calendar.set(Calendar.HOUR_OF_DAY, 24);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            values.put(CalendarContract.Events.DTEND, calendar.getTime().getTime());
                        }

                        // Returns null when the provider rejects the insert, which is reported as
                        // an unknown error.
                        Uri event = cr.insert(CalendarContract.Events.CONTENT_URI, values);

                        if (event == null) {
                            if (mCalendarEventsListener != null) {
                                mMainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCalendarEventsListener.onEventError(CalendarEventsListener.ERROR_UNKNOWN);
                                    }
                                });
                            }
                            return;
                        }

                        // The new row id is the last path segment of the returned uri; a failed
                        // insert is reported above as an unknown error.
                        final long eventId = Long.parseLong(event.getLastPathSegment());

                        // A negative advance means no reminder; 0 still adds one. The reminder
                        // insert's result is not checked, so success is reported either way.
                        if (eventDescription.getReminderAdvance() >= 0) {
                            ContentValues reminderValues = new ContentValues();
                            reminderValues.put(CalendarContract.Reminders.MINUTES, eventDescription.getReminderAdvance());
                            reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventId);
                            reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT); // Alert Methods: Default(0), Alert(1), Email(2), SMS(3)

                            cr.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);
                        }

                        if (mCalendarEventsListener != null) {
                            // Copied into a final local so the posted runnable can capture it.
                            final String calendarName = calendarDisplayName;
                            mMainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCalendarEventsListener.onEventAdded(calendarName, eventId);
                                }
                            });
                        }
                    } else {
                        if (mCalendarEventsListener != null) {
                            // The error is chosen on the main thread in this order: a missing
                            // calendar first, then a missing start time.
                            final long foundCalendarId = calendarId;
                            mMainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (foundCalendarId < 0) {
                                        mCalendarEventsListener.onEventError(CalendarEventsListener.ERROR_CALENDAR_UNAVAILABLE);
                                    } else if (eventDescription.getRealStartTime() == null) {
                                        mCalendarEventsListener.onEventError(CalendarEventsListener.ERROR_NO_EVENT_TIME);
                                    } else {
                                        mCalendarEventsListener.onEventError(CalendarEventsListener.ERROR_UNKNOWN);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        } catch (SecurityException e) {
            // Reached only by a SecurityException thrown while scheduling the task; failures
            // inside the task are handled there.
            SCCrashlytics.logException(e);
        }
    }
}
