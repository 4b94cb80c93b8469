/*
 * Wraps the platform TimePickerDialog in 24-hour mode. getInstance stores hour and minute in
 * fragment arguments, onCreate reads them, and onCreateDialog opens the picker at that time and
 * forwards the chosen time with this dialog as the source. The listener is held only in a field.
 */
package com.garlaro.android.ease.widget.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

public class TimeChangeDialogBeta extends BaseDialogBeta implements TimeChangeDialogBase {

    private int mHour, mMinute;
    private TimeChangeDialogAlpha.OnTimeSetListener mListener;

    public static TimeChangeDialogBeta getInstance(int hour, int minute) {
        TimeChangeDialogBeta newInstance = new TimeChangeDialogBeta();
        Bundle args = new Bundle();
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        newInstance.setArguments(args);
        return newInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments set by getInstance; the hour and minute are read from them.
        mHour = getArguments().getInt("hour");
        mMinute = getArguments().getInt("minute");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                if (mListener != null) {
                    mListener.onTimeSet(TimeChangeDialogBeta.this, hour, minute);
                }
            }
        }, mHour, mMinute, true);
    }

    public void setOnTimeSetListener(TimeChangeDialogAlpha.OnTimeSetListener listener) {
        mListener = listener;
    }
}
