/*
 * Wraps the platform DatePickerDialog, with its starting date taken from fragment arguments that
 * getInstance writes, and forwards the chosen date to the listener in day, month, year order.
 */
package com.garlaro.android.ease.widget.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

public class DateChangeDialogBeta extends BaseDialogBeta implements DateChangeDialogBase
{
    private int mDay;
    private int mMonth;
    private int mYear;

    private DateChangeDialogAlpha.OnDateSetListener mListener;

    /**
     * Values go into arguments rather than fields so the framework can rebuild the fragment with
     * its empty constructor and still read them in onCreate.
     */
    public static DateChangeDialogBeta getInstance( int day, int month, int year )
    {
        DateChangeDialogBeta dialog = new DateChangeDialogBeta();
        Bundle args = new Bundle();
        args.putInt( "day", day );
        args.putInt( "month", month );
        args.putInt( "year", year );
        dialog.setArguments( args );
        return dialog;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        mDay = getArguments().getInt( "day" );
        mMonth = getArguments().getInt( "month" );
        mYear = getArguments().getInt( "year" );
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        // The platform callback gives year, month, day; they are reordered to day, month, year,
        // and the choice is dropped when no listener is set.
        return new DatePickerDialog( getContext(), new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet( DatePicker view, int year, int month, int dayOfMonth )
            {
                if ( mListener != null )
                {
                    mListener.onDateSet( DateChangeDialogBeta.this, dayOfMonth, month, year );
                }
            }
        }, mYear, mMonth, mDay );

    }

    @Override
    public void setOnDateSetListener( DateChangeDialogAlpha.OnDateSetListener onDateSetListener )
    {
        this.mListener = onDateSetListener;
    }
}
