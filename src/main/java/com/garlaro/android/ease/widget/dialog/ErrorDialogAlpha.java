/*
 * Error dialog with a title, message and either a single OK button or OK plus an extra button that
 * starts an intent. On dismiss it can finish the host activity with a cancelled result or with an
 * OK result carrying data, per the close action. Title, message and close action go into the
 * saved-state bundle and are restored in onCreateView.
 */
package com.garlaro.android.ease.widget.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlaro.android.ease.widget.view.SimpleButton;
import com.garlaro.android.ease.widget.view.TextDisplay;

import pl.mobiparking.R;

public class ErrorDialogAlpha extends BaseDialogAlpha
{

    private String mTitle;
    private String mMessage;
    /**
     * Null leaves the activity running after dismissal.
     */
    private CloseActivityAction mCloseActivityAction;
    private Intent mResultData;
    /**
     * Greater than zero selects the two-button layout and labels the extra button; zero or less
     * shows only OK.
     */
    private int mExtraButtonTextId;
    private Intent mExtraButtonIntent;

    //Android must have empty constructors
    public ErrorDialogAlpha()
    {
    }

    public ErrorDialogAlpha( String title, String message, CloseActivityAction closeActivityAction, Intent resultData, int extraButtonTextId, Intent extraButtonIntent, DialogInterface.OnDismissListener dismissListener )
    {
        super( dismissListener );
        mTitle = title;
        mMessage = message;
        mCloseActivityAction = closeActivityAction;
        mResultData = resultData;
        mExtraButtonTextId = extraButtonTextId;
        mExtraButtonIntent = extraButtonIntent;
    }

    @Override
    public void onDismiss( DialogInterface dialogInterface )
    {
        // The parent's dismiss handling runs before the activity may be finished.
        super.onDismiss( dialogInterface );

        final Activity activity = getActivity();
        if ( activity != null )
        {
            // SOFT_CLOSE ends with RESULT_CANCELED and no data; HARD_CLOSE ends with RESULT_OK and
            // mResultData.
            if ( mCloseActivityAction == CloseActivityAction.SOFT_CLOSE )
            {
                activity.setResult( Activity.RESULT_CANCELED );
                activity.finish();
            }
            else if ( mCloseActivityAction == CloseActivityAction.HARD_CLOSE )
            {
                activity.setResult( Activity.RESULT_OK, mResultData );
                activity.finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        outState.putString( "title", mTitle );
        outState.putString( "message", mMessage );
        if ( mCloseActivityAction != null )
        {
            // Stored as the enum ordinal, so restoring depends on the constant order; with no
            // action the key is left out.
            outState.putInt( "closeActivityAction", mCloseActivityAction.ordinal() );
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {

        if ( savedInstanceState != null )
        {
            mTitle = savedInstanceState.getString( "title" );
            mMessage = savedInstanceState.getString( "message" );

            // The -1 default marks a missing key and leaves the field as it is.
            final int closeActivityActionOrdinal = savedInstanceState.getInt( "closeActivityAction", -1 );
            if ( closeActivityActionOrdinal != -1 )
            {
                mCloseActivityAction = CloseActivityAction.values()[closeActivityActionOrdinal];
            }
        }

        View v = inflater.inflate( R.layout.error_dialog, container, false );

        TextDisplay messageTextDisplay = (TextDisplay)v.findViewById( R.id.message );
        TextDisplay titleTextDisplay = (TextDisplay)v.findViewById( R.id.title );

        messageTextDisplay.setText( mMessage );
        titleTextDisplay.setText( mTitle );

        SimpleButton okButton = (SimpleButton)v.findViewById( R.id.ok_button );
        SimpleButton okDoubleButton = (SimpleButton)v.findViewById( R.id.ok_double_button );

        if ( mExtraButtonTextId > 0 ) //Show two buttons - ok and extra button
        {
            okButton.setVisibility( View.GONE );
            okDoubleButton.setVisibility( View.VISIBLE );

            okDoubleButton.setButton1OnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    try
                    {
                        // A NullPointerException thrown during dismissal is caught and ignored, as
                        // in the other button handlers here.
                        dismissAllowingStateLoss();
                    }
                    catch ( NullPointerException npe )
                    {
                    }
                }
            } );

            okDoubleButton.setButton2TextRes( mExtraButtonTextId );
            okDoubleButton.setButton2OnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    try
                    {
                        // The dialog is dismissed first, then the extra intent is started from
                        // this fragment when one was given.
                        dismissAllowingStateLoss();
                        if ( mExtraButtonIntent != null )
                        {
                            startActivity( mExtraButtonIntent );
                        }
                    }
                    catch ( NullPointerException npe )
                    {
                    }
                }
            } );
        }
        else
        { //Show just ok button
            okButton.setVisibility( View.VISIBLE );
            okDoubleButton.setVisibility( View.GONE );

            okButton.setButton1OnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    try
                    {
                        dismissAllowingStateLoss();
                    }
                    catch ( NullPointerException npe )
                    {
                    }
                }
            } );
        }

        return v;
    }

    public enum CloseActivityAction
    {
        SOFT_CLOSE, ///The activity will be closed with Activity.RESULT_CANCELED
        HARD_CLOSE ///The activity will be closed with Activity.RESULT_OK and intent
    }
}
