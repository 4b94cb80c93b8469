/*
 * Date picker dialog that shows either a calendar view or spinners, with the chosen mode kept
 * across recreation. In spinner mode a title shows the picked date formatted, refreshed on each
 * change and after view state is restored. The first button reports day, month and year to the
 * listener and then dismisses. All instances share one static Calendar and formatter, which every
 * title update and the Samsung range setup write into.
 */
package com.garlaro.android.ease.widget.dialog;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.garlaro.android.ease.widget.view.SimpleButton;
import com.garlaro.android.ease.widget.view.TextDisplay;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import pl.mobiparking.R;

public class DateChangeDialogAlpha extends BaseDialogAlpha implements DateChangeDialogBase
{
    /**
     * Day, month, year, then the full stand-alone weekday name in the default locale, e.g. 15 May
     * 2024 gives "15.05.2024 Wednesday" under an English locale.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat( "dd.MM.yyyy cccc", Locale.getDefault() );
    private static final Calendar CALENDAR = Calendar.getInstance();

    private int mDay;
    private int mMonth;
    private int mYear;
    /**
     * True shows the calendar view, false the spinners; saved under STATE_CALENDAR_VIEW.
     */
    private boolean mCalendarView;
    private static final String STATE_CALENDAR_VIEW = "calendar_view";

    private OnDateSetListener mListener;

    public DateChangeDialogAlpha()
    {
    }

    /**
     * Month is zero-based, as it goes straight into DatePicker.init.
     */
    public DateChangeDialogAlpha( int day, int month, int year, boolean calendarView, OnDateSetListener listener )
    {
        super( null );
        mDay = day;
        mMonth = month;
        mYear = year;
        mCalendarView = calendarView;
        mListener = listener;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        if ( savedInstanceState != null )
        {
            // Falls back to the constructor value when the key is absent.
            mCalendarView = savedInstanceState.getBoolean( STATE_CALENDAR_VIEW, mCalendarView );
        }

        // Only calendar mode on devices other than Samsung with API 21 or 22 keeps the default
        // style; spinner mode, and calendar mode on those Samsung builds, get the no-title
        // old-style theme.
        if ( mCalendarView && !( Build.MANUFACTURER.equalsIgnoreCase( "samsung" ) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ) )
        {
            return;
        }

        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = R.style.Theme_Dialog_NoTitleBar_OldStyle;
        setStyle( style, theme );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View v = inflater.inflate( R.layout.date_change_dialog, container, false );
        final TextDisplay title = (TextDisplay)v.findViewById( R.id.title );
        final DatePicker datePicker = (DatePicker)v.findViewById( R.id.date_picker );
        datePicker.init( mYear, mMonth, mDay, new DatePicker.OnDateChangedListener()
        {
            @Override
            public void onDateChanged( DatePicker view, int year, int monthOfYear, int dayOfMonth )
            {
                CALENDAR.set( year, monthOfYear, dayOfMonth );
                title.setText( DATE_FORMATTER.format( CALENDAR.getTime() ) );
            }
        } );

        if ( savedInstanceState == null )
        {
            // Skipped on recreation, where the picker's own restored state supplies the date.
            datePicker.updateDate( mYear, mMonth, mDay );
        }

        // Title is refreshed from the picker's actual date here and again once the picker's
        // saved state has been restored, since that may differ from the fields.
        CALENDAR.set( datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth() );
        title.setText( DATE_FORMATTER.format( CALENDAR.getTime() ) );

        SimpleButton buttons = (SimpleButton)v.findViewById( R.id.set_cancel_button );
        buttons.setButton1OnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if ( mListener != null )
                {
                    // The listener gets day, month, year, with the month zero-based as the picker
                    // returns it, and is called before dismissal.
                    mListener.onDateSet( DateChangeDialogAlpha.this, datePicker.getDayOfMonth(), datePicker.getMonth(), datePicker.getYear() );
                }
                dismiss();
            }
        } );

        buttons.setButton2OnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                dismiss();
            }
        } );

        // Runs last, so in calendar mode the title just filled in is hidden.
        applyCalendarView( datePicker, title, v.findViewById( R.id.title_separator ) );
        return v;
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        outState.putBoolean( STATE_CALENDAR_VIEW, mCalendarView );
    }

    @Override
    public void onViewStateRestored( Bundle savedInstanceState )
    {
        super.onViewStateRestored( savedInstanceState );
        // getView is null when no view was created, and then there is nothing to refresh.
        View v = getView();
        if ( v != null )
        {
            DatePicker datePicker = (DatePicker)v.findViewById( R.id.date_picker );
            CALENDAR.set( datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth() );
            ( (TextDisplay)v.findViewById( R.id.title ) ).setText( DATE_FORMATTER.format( CALENDAR.getTime() ) );
        }
    }

    private void applyCalendarView( DatePicker datePicker, View title, View titleSeparator )
    {
        // Below Honeycomb nothing is toggled and the layout's own setup stands.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
        {
            if ( mCalendarView )
            {
                // Only Samsung devices on API 21 or 22 get Sunday as the first weekday and a
                // bounded date range.
                if ( Build.MANUFACTURER.equalsIgnoreCase( "samsung" ) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 )
                {
                    datePicker.setFirstDayOfWeek( Calendar.SUNDAY );
                    // Works on the shared CALENDAR, which still holds the picker's date set in
                    // onCreateView, so the range is anchored on that date.
                    // Example: picker on 15 May 2024 gives a minimum of 15 March 2024; Calendar
                    // rolls an underflowing month back into the previous year.
                    CALENDAR.set( Calendar.MONTH, CALENDAR.get( Calendar.MONTH ) - 2 );
                    datePicker.setMinDate( CALENDAR.getTimeInMillis() );
                    // Applied to the already shifted date, so the maximum is two years after the
                    // minimum, e.g. 15 March 2026, and this also mutates the shared CALENDAR.
                    CALENDAR.set( Calendar.YEAR, CALENDAR.get( Calendar.YEAR ) + 2 );
                    datePicker.setMaxDate( CALENDAR.getTimeInMillis() );
                }

                // Calendar mode hides the title and its separator; spinner mode shows them again.
                datePicker.setCalendarViewShown( true );
                datePicker.setSpinnersShown( false );
                title.setVisibility( View.GONE );
                titleSeparator.setVisibility( View.GONE );
            }
            else
            {
                datePicker.setCalendarViewShown( false );
                datePicker.setSpinnersShown( true );
                title.setVisibility( View.VISIBLE );
                titleSeparator.setVisibility( View.VISIBLE );
            }
        }
    }

    @Override
    public void setOnDateSetListener( OnDateSetListener listener )
    {
        mListener = listener;
    }

    /**
     * Month is zero-based, matching what DatePicker reports.
     */
    public interface OnDateSetListener
    {
        void onDateSet( DateChangeDialogBase dialog, int dayOfMonth, int month, int year );
    }
}
