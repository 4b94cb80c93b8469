package com.garlaro.android.ease.utils;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Calendar;

/**
 * Keeps the difference between the server clock and the device clock, learnt from the
 * "currentServerTime" values (epoch milliseconds) the server sends, and gives the device time
 * corrected by it. Until a server time is known the difference is 0.
 */
public class ServerTimeController {

    private static final String CURRENT_SERVER_TIME_FIELD = "currentServerTime";

    private static ServerTimeController sInstance;

    /** Server time minus device time, in milliseconds. */
    private volatile long mServerTimeOffset;

    /**
     * The context is not kept. The first call creates the single instance, and every later call
     * returns that same instance.
     */
    public static ServerTimeController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ServerTimeController();
        }
        return sInstance;
    }

    /** Returns null until {@link #getInstance(Context)} has created the instance. */
    public static ServerTimeController getInstance() {
        return sInstance;
    }

    private ServerTimeController() {
    }

    public void setCurrentServerTime(Long serverTime) {
        if (serverTime != null) {
            // The offset is worked out once, here. For example, a server time of 1,000,500 read
            // when the device shows 1,000,000 gives an offset of 500. Every later read then adds
            // 500 to the device clock.
            mServerTimeOffset = serverTime - System.currentTimeMillis();
        }
    }

    /** Takes the server time from the first "currentServerTime" field found anywhere in the response. */
    public void retrieveServerTimeFromResponse(JsonNode response) {
        if (response != null) {
            // findValue searches the whole tree. A field that is present but not numeric leaves
            // the old offset untouched.
            JsonNode serverTime = response.findValue(CURRENT_SERVER_TIME_FIELD);
            if (serverTime != null && serverTime.isNumber()) {
                setCurrentServerTime(serverTime.asLong());
            }
        }
    }

    public Long getServerSynchronizedTimeInMillis() {
        // This recomputes from the live device clock, so the result keeps advancing between server
        // updates.
        return System.currentTimeMillis() + mServerTimeOffset;
    }

    public Calendar getServerSynchronizedCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getServerSynchronizedTimeInMillis());
        return calendar;
    }
}
