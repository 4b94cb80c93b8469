/*
 * Time-of-day form field that keeps an hour and a minute, shows them as "HH:MM" through subclass
 * hooks, and exchanges them with the form as a four-digit 24-hour string. The constructor
 * registers the widget with a hosting EASEActivity, asks the subclass for its UI generation and
 * layout, then seeds the time from the clock. Picking a time goes through the activity's dialog,
 * whose callback writes mHour and mMinute and refreshes the display. getValue, setValue and
 * instance-state saving read or write those same two fields. Margins are stored in a MarginHelper
 * and pushed to the view whenever layout params are set.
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
import com.garlaro.android.ease.widget.dialog.TimeChangeDialogAlpha;
import com.garlaro.android.ease.widget.dialog.TimeChangeDialogBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public abstract class TimeWidget extends LinearLayout implements ViewWidget,
        FormFieldWidget, FormFieldValidator.ConstraintValidator {

    private MarginHelper mMarginHelper;

    private boolean mCacheable;
    private String mCipherKeyId;

    private ValidationConstraint mValidationConstraint;

    /**
     * Pattern "HHmm" gives 24-hour hours and minutes with no separator, so 9:05 pm becomes "2105".
     * setValue parses with the same pattern, and Locale.US keeps the digits independent of the
     * device locale.
     */
    public static final SimpleDateFormat VALUE_TIME_FORMAT = new SimpleDateFormat("HHmm", Locale.US);

    /**
     * Each widget instance has its own listener. The dialog reports the chosen hour and minute
     * here; they become the widget's value and are redrawn at once.
     */
    private TimeChangeDialogAlpha.OnTimeSetListener mOnTimeSetListener = new TimeChangeDialogAlpha.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimeChangeDialogBase dialog, int hour, int minute) {
            TimeWidget.this.mHour = hour;
            TimeWidget.this.mMinute = minute;

            updateDisplay(formatTimeText());
        }
    };

    /**
     * The hour is kept in 24-hour form (HOUR_OF_DAY). Every path in this class that changes these
     * fields calls updateDisplay afterwards.
     */
    private int mHour, mMinute;

    public TimeWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Registration uses the unwrapped context, so a widget inflated with a wrapped context
        // still reaches its activity.
        Context baseContext = getBaseContext();
        if (baseContext instanceof EASEActivity) {
            ((EASEActivity) baseContext).registerField(TimeWidget.this);
        }

        // getUIGeneration runs here, inside the superclass part of the concrete widget's
        // constructor, so it must not depend on subclass instance state.
        mMarginHelper = new MarginHelper(context, getUIGeneration());

        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        // onCreateLayout also runs before the subclass constructor body and its field
        // initializers. Fields it assigns must have no initializers of their own, or they would be
        // reset afterwards.
        onCreateLayout(inflater);

        // start with the current time
        Calendar cal = Calendar.getInstance();
        mHour = cal.get(Calendar.HOUR_OF_DAY);
        mMinute = cal.get(Calendar.MINUTE);

        // The layout must exist before this first updateDisplay, which is why the time is set only
        // after onCreateLayout.
        updateDisplay(formatTimeText());
    }

    private CharSequence formatTimeText() {
        // For example, hour 9 and minute 5 give "09:05".
        return new StringBuilder().append(pad(mHour)).append(":").append(pad(mMinute));
    }

    /**
     * Does nothing unless the unwrapped context is an EASEActivity. The current hour and minute
     * seed the dialog.
     */
    protected void showTimeChangeDialog() {
        Context baseContext = getBaseContext();
        if(baseContext instanceof EASEActivity) {
            ((EASEActivity) baseContext).showTimeChangeDialog(mHour, mMinute, mOnTimeSetListener);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the parent's state in a Bundle together with the time, so onRestoreInstanceState
        // can split them apart again under the same keys.
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putInt("hour", mHour);
        bundle.putInt("minute", mMinute);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // If a key is missing, the current field is used, so the time stays unchanged.
            mHour = bundle.getInt("hour", mHour);
            mMinute = bundle.getInt("minute", mMinute);


            updateDisplay(formatTimeText());


            // The listener object is new with every widget instance. After recreation, the
            // activity is handed this instance's listener for a dialog that may still be showing.
            Context baseContext = getBaseContext();
            if(baseContext instanceof EASEActivity) {
                ((EASEActivity) baseContext).reconnectTimeSetListener(mOnTimeSetListener);
            }

            // The parent gets back exactly the nested state it produced in onSaveInstanceState.
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
        } else {
            // Any state not produced by onSaveInstanceState above goes straight to the parent.
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Left-pads values below 10 to two digits: 7 becomes "07", while 23 stays "23".
     */
    private static String pad(int c) {
        if (c >= 10) {
            return String.valueOf(c);
        } else {
            return "0" + String.valueOf(c);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        // Margins live in the layout params, so the stored margin values are reapplied whenever
        // new params arrive.
        mMarginHelper.applyMargins(this);
    }

    @Override
    public String getViewId() {
        // The tag doubles as the field id. It is also the cache key and the map key in
        // fillFieldsValuesDescription.
        return (String) getTag();
    }

    @Override
    public void setMargins(int left, int top, int right, int bottom) {
        // A negative argument leaves that side's stored margin unchanged.
        if (left >= 0) mMarginHelper.setLeftMarginValue(left);
        if (right >= 0) mMarginHelper.setRightMarginValue(right);
        if (top >= 0) mMarginHelper.setTopMarginValue(top);
        if (bottom >= 0) mMarginHelper.setBottomMarginValue(bottom);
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

    @Override
    public String getValue() {
        // Today's date only carries the time, because the format keeps just the hour and minute;
        // 14:30 gives "1430".
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, mHour);
        c.set(Calendar.MINUTE, mMinute);
        String value = VALUE_TIME_FORMAT.format(c.getTime());
        // When caching is on, reading the value also stores it in the field cache under the tag.
        // fillFieldsValuesDescription therefore caches too.
        if (isCacheable()) {
            FormFieldCacheManager.getInstance(getBaseContext()).setValue((String) getTag(), value);
        }

        return value;
    }

    @Override
    public void setValue(String valueStr) {
        // A null value is ignored and the current time is kept.
        if (valueStr != null) {
            try {

                // For example, "0730" parses to 07:30 on a fixed date, and only hour 7 and minute
                // 30 are read back from it.
                Date date = VALUE_TIME_FORMAT.parse(valueStr);

                Calendar c = Calendar.getInstance();
                c.setTime(date);

                mHour = c.get(Calendar.HOUR_OF_DAY);
                mMinute = c.get(Calendar.MINUTE);

                updateDisplay(formatTimeText());
            } catch (ParseException e) {
                // Unparsable input is dropped silently, and the previous time and display stay as
                // they were.
                return;
            }
        }
    }

    @Override
    public void fillFieldsValuesDescription(Map<String, FormFieldValueDescription> result) {
        FormFieldValueDescription valDesc = new FormFieldValueDescription(
                isOptional(),
                isShown(),
                needsEncryption(),
                getValue(),
                getCipherKeyId(),
                isForceUnshownValidation()
        );
        // Entries are keyed by tag, so a second widget with the same tag replaces the first entry.
        result.put((String) getTag(), valDesc);
    }

    @Override
    public void setCacheable(boolean cacheable) {
        mCacheable = cacheable;
    }

    @Override
    public boolean isCacheable() {
        return mCacheable;
    }

    @Override
    public void setCipherKeyId(String cipherKeyId) {
        mCipherKeyId = cipherKeyId;
    }

    @Override
    public boolean needsEncryption() {
        // Having a cipher key id implies encryption; setting the id to null turns it off.
        return mCipherKeyId != null;
    }

    @Override
    public String getCipherKeyId() {
        return mCipherKeyId;
    }

    @Override
    public boolean isOptional() {
        // The field is always mandatory, and setOptional below is a no-op.
        return false;
    }

    @Override
    public void setOptional(boolean optional) {
        // always mandatory
    }

    /**
     * Returns the context itself if it is an Activity; otherwise it unwraps one ContextWrapper
     * level. The activity-dependent calls in this class rely on this to reach an EASEActivity.
     */
    protected Context getBaseContext() {
        Context baseContext = getContext();
        if (baseContext instanceof Activity) {
            return baseContext;
        } else if (baseContext instanceof ContextWrapper) {
            return ((ContextWrapper) baseContext).getBaseContext();
        } else {
            return baseContext;
        }
    }

    @Override
    public void setManagedByAdapter(final BaseAdapter adapter, final ViewWidget.ManagingListViewAdapter managingAdapter) {

    }

    @Override
    public void setConstraint(ValidationConstraint validationConstraint) {
        mValidationConstraint = validationConstraint;
    }

    @Override
    public ValidationConstraint getConstraint() {
        return mValidationConstraint;
    }


    protected abstract Types.UIGeneration getUIGeneration();

    protected abstract void onCreateLayout(LayoutInflater factory);

    /**
     * Called from the constructor and on every time change, always with the "HH:MM" text.
     */
    protected abstract void updateDisplay(final CharSequence textToDisplay);

    public abstract void setLabel(final CharSequence text);
}
