/*
 * Confirmation dialog showing a title and message with two buttons. The first button dismisses and
 * then calls the confirmation listener; the second only dismisses. Title and message are written
 * to the saved-state bundle and read back in onCreateView, so they survive recreation through the
 * empty constructor.
 */
package com.garlaro.android.ease.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlaro.android.ease.widget.view.SimpleButton;
import com.garlaro.android.ease.widget.view.TextDisplay;

import pl.mobiparking.R;

public class ConfirmationDialogAlpha extends BaseDialogAlpha
{
    private String mTitle;
    private String mMessage;

    private OnConfirmationAquiredListener mOnConfirmationAquiredListener;

    //Android must have empty constructors
    public ConfirmationDialogAlpha()
    {
    }

    /**
     * Passes null to the parent constructor; the listener is held only in this field and is not
     * written to the bundle.
     */
    public ConfirmationDialogAlpha( String title, String message, OnConfirmationAquiredListener listener )
    {
        super( null );
        mTitle = title;
        mMessage = message;
        mOnConfirmationAquiredListener = listener;
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        outState.putString( "title", mTitle );
        outState.putString( "message", mMessage );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // After recreation the fields start null, so the bundle values replace them before the
        // texts are set.
        if ( savedInstanceState != null )
        {
            mTitle = savedInstanceState.getString( "title" );
            mMessage = savedInstanceState.getString( "message" );
        }

        View v = inflater.inflate( R.layout.confirmation_dialog, container, false );

        TextDisplay messageTextDisplay = (TextDisplay)v.findViewById( R.id.message );
        TextDisplay titleTextDisplay = (TextDisplay)v.findViewById( R.id.title );

        messageTextDisplay.setText( mMessage );
        titleTextDisplay.setText( mTitle );

        SimpleButton okCancelButton = (SimpleButton)v.findViewById( R.id.ok_cancel_button );

        okCancelButton.setButton1OnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The dialog is dismissed before onConfirm runs, so the callback runs with the
                // dialog already closing.
                dismiss();
                if ( mOnConfirmationAquiredListener != null )
                {
                    mOnConfirmationAquiredListener.onConfirm();
                }
            }
        } );

        okCancelButton.setButton2OnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The second button never calls the listener.
                dismiss();
            }
        } );

        return v;
    }

    /**
     * Only the first button triggers onConfirm; dismissing any other way does not.
     */
    public interface OnConfirmationAquiredListener
    {

        public void onConfirm();
    }
}
