/*
 * An abstract date form field that keeps a day, a 0-based month and a year, exposes them as a
 * "ddMMyyyy" GMT string, and leaves layout, label, display text and UI generation to subclasses.
 * The constructor calls getUIGeneration and onCreateLayout before any subclass constructor body or
 * field initializer has run. Subclass fields assigned in onCreateLayout must therefore have no
 * initializers. Picking a date goes through the activity's dialog, which reports back through
 * mOnDateSetListener. The date survives recreation in a Bundle, and the listener is handed to the
 * activity again on restore.
 */
package com.garlaro.android.ease.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.FormFieldCacheManager;
import com.garlaro.android.ease.data.FormFieldValidator;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.validation.ValidationConstraint;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;
import com.garlaro.android.ease.widget.dialog.DateChangeDialogAlpha;
import com.garlaro.android.ease.widget.dialog.DateChangeDialogBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public abstract class DateWidget extends LinearLayout implements ViewWidget, FormFieldWidget, FormFieldValidator.ConstraintValidator {

    /* Date format for form values */
    public static final SimpleDateFormat VALUE_DATE_FORMAT = new SimpleDateFormat("ddMMyyyy", Locale.US);

    static {
        // Formatting and parsing both happen in GMT, matching the GMT calendars in getValue and
        // setValue, so the local time zone cannot shift the day.
        VALUE_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private MarginHelper mMarginHelper;

    private int mDay;

    /**
     * Uses Calendar's 0-based months, where January is 0.
     */
    private int mMonth;// Month in calendar format

    private int mYear;

    /**
     * Forwarded unchanged to the activity's date dialog.
     */
    private boolean mCalendarView;

    private boolean mCacheable;
    /**
     * Passed with every cached value as the cache expiry interval.
     */
    private long mCacheableExpirationInterval;
    private String mCipherKeyId;
    private ValidationConstraint mValidationConstraint;

    /**
     * The callback used to indicate the user is done filling in the date.
     */
    private DateChangeDialogAlpha.OnDateSetListener mOnDateSetListener = new DateChangeDialogAlpha.OnDateSetListener() {
        // Stores the picked date and refreshes the shown text; getValue later reads these same
        // fields.
        public void onDateSet(DateChangeDialogBase datePicker, int day,
                              int month, int year) {
            mDay = day;
            mMonth = month;
            mYear = year;
            updateDisplay(getSelectedText());
        }
    };

    public DateWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (getBaseContext() instanceof EASEActivity)
            ((EASEActivity) getBaseContext()).registerField(this);

        // Called during the superclass constructor, so getUIGeneration must not depend on subclass
        // fields.
        mMarginHelper = new MarginHelper(context, getUIGeneration());

        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);

        // Must come before updateDisplay below, because the subclass creates its display views
        // here.
        onCreateLayout(inflater);

        // Get current date/time
        final Calendar calendar = Calendar.getInstance();

        // Set default values to day, month and year
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        // The default is today's date in the device's default time zone.
        mMonth = calendar.get(Calendar.MONTH);
        mYear = calendar.get(Calendar.YEAR);

        updateDisplay(getSelectedText());
    }

    protected abstract Types.UIGeneration getUIGeneration();

    /**
     * Called to create layout specific for generation
     *
     * @param inflater
     */
    protected abstract void onCreateLayout(LayoutInflater inflater);

    /**
     * Shows the given text as the selected date
     *
     * @param display
     */
    protected abstract void updateDisplay(CharSequence display);

    public abstract void setLabel(CharSequence label);

    /**
     * Casts without a check, so callers must make sure the base context is an EASEActivity. The
     * tag identifies this widget to the dialog and is used again in reconnectDateSetListener.
     */
    protected void showDateChangeDialog() {
        ((EASEActivity) getBaseContext()).showDateChangeDialog(mDay, mMonth,
                mYear, mCalendarView, getTag(), mOnDateSetListener);
    }

    /**
     * Returns string to display in main view
     *
     * @return String
     */
    private CharSequence getSelectedText() {
        return formatDateText(mDay, mMonth, mYear);
    }

    /**
     * Generation-specific implementation of value formatting
     *
     * @param day
     * @param month
     * @param year
     * @return Displayed string
     */
    protected abstract CharSequence formatDateText(int day, int month, int year);

    @Override
    public String getViewId() {
        return (String) this.getTag();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Save instance state
        Bundle state = new Bundle();
        // The superclass state is nested under "instanceState", and onRestoreInstanceState unwraps
        // it from there.
        state.putParcelable("instanceState", super.onSaveInstanceState());
        state.putInt("day", mDay);
        state.putInt("month", mMonth);
        state.putInt("year", mYear);

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Restore instance state
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Missing keys fall back to day 1, month index 1 and year 1970.
            mDay = bundle.getInt("day", 1);
            mMonth = bundle.getInt("month", 1);
            mYear = bundle.getInt("year", 1970);
            updateDisplay(getSelectedText());

            Context ctx = getBaseContext();
            // Gives the activity this instance's listener under the same tag, so a date picked
            // after recreation reaches this widget.
            if (ctx instanceof EASEActivity)
                ((EASEActivity) ctx).reconnectDateSetListener(getTag(),
                        mOnDateSetListener);

            // The nested superclass state is unwrapped before being passed up. A state that is not
            // a Bundle is passed up unchanged.
            state = bundle.getParcelable("instanceState");
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Margins are applied again every time new layout params are set.
        mMarginHelper.applyMargins(this);
    }

    /**
     * A negative argument leaves that side unchanged, while 0 is applied.
     */
    public void setMargins(int left, int top, int right, int bottom) {
        if (left >= 0)
            mMarginHelper.setLeftMarginValue(left);

        if (right >= 0)
            mMarginHelper.setRightMarginValue(right);

        if (top >= 0)
            mMarginHelper.setTopMarginValue(top);

        if (bottom >= 0)
            mMarginHelper.setBottomMarginValue(bottom);
    }

    public void setCalendarView(boolean calendarView) {
        this.mCalendarView = calendarView;
    }

    public void setCacheable(boolean cache) {
        this.mCacheable = cache;
    }

    public void setCacheableExpirationInterval(long interval) {
        this.mCacheableExpirationInterval = interval;
    }

    public void setValue(String date) {
        // A null or unparseable string leaves the current date and display unchanged.
        if (date != null) {
            try {
                Date parsedDate = VALUE_DATE_FORMAT.parse(date);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                calendar.setTime(parsedDate);

                mDay = calendar.get(Calendar.DAY_OF_MONTH);
                mMonth = calendar.get(Calendar.MONTH);
                mYear = calendar.get(Calendar.YEAR);
                updateDisplay(getSelectedText());
            } catch (ParseException e) {
                // ignore when not parsed
            }
        }
    }

    public void setOptional(boolean optional) {
        // not used here
    }

    public void setCipherKeyId(String cipherKeyId) {
        this.mCipherKeyId = cipherKeyId;
    }

    public boolean isCacheable() {
        return mCacheable;
    }

    public boolean needsEncryption() {
        return mCipherKeyId != null;
    }

    public boolean isOptional() {
        return false;
    }

    public String getValue() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Only the date fields are set, and the time of day stays as "now". That has no effect
        // because only the GMT date is formatted. Example: day 7 and month index 0 give "0701"
        // followed by the four-digit year.
        calendar.set(mYear, mMonth, mDay);
        String value = VALUE_DATE_FORMAT.format(calendar.getTime());

        // Each read also writes the value to the cache with its expiry interval when the field is
        // cacheable.
        if (isCacheable())
            FormFieldCacheManager.getInstance(getBaseContext()).setValue((String) getTag(), value,
                    mCacheableExpirationInterval);

        return value;
    }

    public String getCipherKeyId() {
        return mCipherKeyId;
    }

    public void fillFieldsValuesDescription(Map<String, FormFieldValueDescription> fieldsValues) {
        // Calling getValue here also refreshes the cache entry when the field is cacheable.
        FormFieldValueDescription fvd = new FormFieldValueDescription(isOptional(), isShown(),
                needsEncryption(), getValue(), getCipherKeyId(), isForceUnshownValidation());
        fieldsValues.put((String) getTag(), fvd);
    }

    @Override
    public void setDisableBottomMargin(boolean disable) {
        mMarginHelper.bottomDisabled(disable, this);
    }

    @Override
    public void setDisableTopMargin(boolean disable) {
        mMarginHelper.topDisabled(disable, this);
    }

    @Override
    public void setDisableLeftMargin(boolean disable) {
        mMarginHelper.leftDisabled(disable, this);
    }

    @Override
    public void setDisableRightMargin(boolean disable) {
        mMarginHelper.rightDisabled(disable, this);
    }

    /**
     * An Activity is returned directly, because it is also a ContextWrapper. Any other
     * ContextWrapper is unwrapped by one level.
     */
    protected Context getBaseContext() {
        Context context = getContext();
        if (context instanceof Activity)
            return context;

        if (context instanceof ContextWrapper)
            return ((ContextWrapper) context).getBaseContext();

        return context;
    }

    @Override
    public void setManagedByAdapter(BaseAdapter adapter, ViewWidget.ManagingListViewAdapter wrapper) {
        // not used here
    }

    @Override
    public void setConstraint(ValidationConstraint constraint) {
        this.mValidationConstraint = constraint;
    }

    @Override
    public ValidationConstraint getConstraint() {
        return mValidationConstraint;
    }
}
