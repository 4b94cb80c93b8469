/*
 * Holds appointment data read from JSON and keeps two Date values derived from the start and end
 * date/time strings. Each of the four date and time setters re-runs resolveRealDates. As a result,
 * the parsed start and end reflect whichever pairs are complete after the latest setter, whatever
 * order Jackson calls the setters in. Running this action never changes context.
 */
package com.garlaro.android.ease.data.fabric.action;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".AddAppointmentAction")
public class AddAppointmentAction extends Action {
    /**
     * Shared by all instances. The pattern is day, month, four-digit year, hour and minute with no
     * separators, and parsing uses the device's default time zone.
     */
    private static SimpleDateFormat REAL_DATE_FORMATTER = new SimpleDateFormat("ddMMyyyyHHmm", Locale.getDefault());

    private String mStartDate;
    private String mStartTime;
    private String mEndDate;
    private String mEndTime;
    private String mTopic;
    private String mDetails;
    private String mLocation;
    private int mReminderAdvance;
    /**
     * Set only by resolveRealDates, and there are no setters for them. Each stays null until both
     * strings of its pair are non-empty and parse.
     */
    private Date mRealEndTime;
    private Date mRealStartTime;

    public String getStartDate() {
        return mStartDate;
    }

    public void setStartDate(String startDate) {
        mStartDate = startDate;
        resolveRealDates();
    }

    public String getStartTime() {
        return mStartTime;
    }

    public void setStartTime(String startTime) {
        mStartTime = startTime;
        resolveRealDates();
    }

    public String getEndDate() {
        return mEndDate;
    }

    public void setEndDate(String endDate) {
        mEndDate = endDate;
        resolveRealDates();
    }

    public String getEndTime() {
        return mEndTime;
    }

    public void setEndTime(String endTime) {
        mEndTime = endTime;
        resolveRealDates();
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public String getDetails() {
        return mDetails;
    }

    public void setDetails(String details) {
        mDetails = details;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public int getReminderAdvance() {
        return mReminderAdvance;
    }

    public void setReminderAdvance(int reminderAdvance) {
        mReminderAdvance = reminderAdvance;
    }

    public Date getRealEndTime() {
        return mRealEndTime;
    }

    public Date getRealStartTime() {
        return mRealStartTime;
    }

    /**
     * Concatenates date and time before parsing. An 8-character ddMMyyyy date followed by a
     * 4-character HHmm time gives the 12-character input the formatter expects.
     */
    private void resolveRealDates() {
        // If either string of a pair is null or empty, the value already resolved for that pair is
        // kept, not cleared.
        if (!TextUtils.isEmpty(mStartDate) && !TextUtils.isEmpty(mStartTime)) {
            try {
                mRealStartTime = REAL_DATE_FORMATTER.parse(mStartDate + mStartTime);
            } catch (ParseException e) {
                // A pair that is present but fails to parse clears the resolved value, so
                // getRealStartTime then returns null.
                mRealStartTime = null;
            }
        }

        if (!TextUtils.isEmpty(mEndDate) && !TextUtils.isEmpty(mEndTime)) {
            try {
                mRealEndTime = REAL_DATE_FORMATTER.parse(mEndDate + mEndTime);
            } catch (ParseException e) {
                mRealEndTime = null;
            }
        }
    }

    @Override
    public boolean mayChangeContext() {
        return false;
    }
}
