/*
 * Shows a title and message in a material dialog and asks the user to confirm. getInstance stores
 * both strings in the fragment arguments, onCreate copies them into fields, and onCreateDialog,
 * which runs after onCreate, builds the dialog from them. Only the positive button reports back,
 * through the listener given to setOnConfirmationAquiredListener; the cancel button has no
 * callback here.
 */
package com.garlaro.android.ease.widget.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import pl.mobiparking.R;

public class ConfirmationDialogBeta extends BaseDialogBeta
{
    private String mTitle;
    private String mMessage;

    private ConfirmationDialogAlpha.OnConfirmationAquiredListener mOnConfirmationAquiredListener;

    /**
     * Title and message travel in the arguments and survive recreation; the listener does not and
     * must be set again.
     */
    public static ConfirmationDialogBeta getInstance( String title, String message )
    {
        ConfirmationDialogBeta fragment = new ConfirmationDialogBeta();

        Bundle args = new Bundle();
        args.putString( "title", title );
        args.putString( "message", message );
        fragment.setArguments( args );

        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Needs the arguments that getInstance sets: an instance made with the bare constructor
        // has none, and these reads throw.
        mTitle = getArguments().getString( "title" );
        mMessage = getArguments().getString( "message" );
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        return new MaterialDialog.Builder( getContext() )
                .title( mTitle )
                .content( mMessage )
                .positiveText( android.R.string.ok )
                .negativeText( R.string.cancel_button )
                .onPositive( new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick( MaterialDialog dialog, DialogAction which )
                    {
                        // The listener is null for a dialog the system recreated, and for one
                        // shown before any listener was set; pressing OK then reports nothing.
                        if ( mOnConfirmationAquiredListener != null )
                        {
                            mOnConfirmationAquiredListener.onConfirm();
                        }
                    }
                } )
                .build();
    }

    public void setOnConfirmationAquiredListener( ConfirmationDialogAlpha.OnConfirmationAquiredListener listener )
    {
        mOnConfirmationAquiredListener = listener;
    }
}
