/*
 * A dialog fragment that lets the user pick an hour and minute on a 24-hour TimePicker and shows
 * the starting time as a zero-padded "HH:MM" title. Hour and minute come from the constructor, are
 * saved to the bundle and are restored in onCreateView. The first button reports the picker's
 * current time to the OnTimeSetListener and dismisses, and the second only dismisses. The listener
 * is not saved, so after re-creation it has to be set again through setOnTimeSetListener.
 */
package com.garlaro.android.ease.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.garlaro.android.ease.widget.view.SimpleButton;
import com.garlaro.android.ease.widget.view.TextDisplay;

import pl.mobiparking.R;

public class TimeChangeDialogAlpha extends BaseDialogAlpha implements TimeChangeDialogBase {

    /**
     * The dialog that fired is passed in, so one listener can serve either time-dialog
     * implementation.
     */
    public interface OnTimeSetListener {
        void onTimeSet(TimeChangeDialogBase dialog, int hour, int minute);
    }

    private int mHour, mMinute;
    private OnTimeSetListener mListener;

    public TimeChangeDialogAlpha() {
    }

    public TimeChangeDialogAlpha(int hour, int minute, OnTimeSetListener listener) {
        super(null);
        mHour = hour;
        mMinute = minute;
        mListener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("hour", mHour);
        outState.putInt("minute", mMinute);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only on re-creation; the restored values replace whatever the constructor set.
        if (savedInstanceState != null) {
            mHour = savedInstanceState.getInt("hour");
            mMinute = savedInstanceState.getInt("minute");
        }
        View v = inflater.inflate(R.layout.time_change_dialog, container, false);

        // Title
        TextDisplay title = (TextDisplay) v.findViewById(R.id.title);
        // The title shows the starting time and is not updated as the picker moves; hour 9 and
        // minute 5 give "09:05".
        title.setText(new StringBuilder().append(pad(mHour)).append(":").append(pad(mMinute)));

        final TimePicker timePicker = (TimePicker) v.findViewById(R.id.time_picker);
        // The 24-hour view lets hours 0 to 23 be set directly without an AM/PM choice.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(mHour);
        timePicker.setCurrentMinute(mMinute);

        // Buttons
        final SimpleButton buttons = (SimpleButton) v.findViewById(R.id.set_cancel_button);
        buttons.setButton1OnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // The picker is read at click time, so the listener gets the time the user
                    // chose, not the starting values.
                    mListener.onTimeSet(TimeChangeDialogAlpha.this, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                }
                dismiss();
            }
        });
        buttons.setButton2OnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return v;
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        mListener = listener;
    }

    /**
     * Values below 10 get a leading zero: 7 becomes "07", while 12 stays "12".
     */
    private String pad(int i) {
        if (i < 10) return "0" + String.valueOf(i);
        else return String.valueOf(i);
    }
}
