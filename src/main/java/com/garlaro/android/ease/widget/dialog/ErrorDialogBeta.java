/*
 * Error dialog built with the MaterialDialog library from values placed in fragment arguments by
 * getInstance. It shows either the message as plain content or a custom layout whose message
 * TextView receives it, plus an optional neutral button that starts an intent. On dismiss it
 * applies the same close actions as ErrorDialogAlpha, then notifies an optional dismiss listener.
 */
package com.garlaro.android.ease.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import pl.mobiparking.R;

public class ErrorDialogBeta extends BaseDialogBeta
{

    private String mTitle;
    private String mMessage;
    private ErrorDialogAlpha.CloseActivityAction mCloseActivityAction;
    private Intent mResultData;
    private int mExtraButtonTextId;
    private Intent mExtraButtonIntent;
    private int mCustomViewResId;

    private DialogInterface.OnDismissListener mDismissListener;

    /**
     * A customViewResId of 0 means plain message content; a null closeActivityAction leaves the
     * activity open.
     */
    public static ErrorDialogBeta getInstance( String title, String message, ErrorDialogAlpha.CloseActivityAction closeActivityAction, Intent resultData, int extraButtonTextId, Intent extraButtonIntent, int customViewResId )
    {
        ErrorDialogBeta fragment = new ErrorDialogBeta();

        Bundle args = new Bundle();
        args.putString( "title", title );
        args.putString( "message", message );
        args.putSerializable( "closeActivityAction", closeActivityAction );
        args.putParcelable( "resultData", resultData );
        args.putInt( "extraButtonTextId", extraButtonTextId );
        args.putParcelable( "extraButtonIntent", extraButtonIntent );
        args.putInt( "customViewResId", customViewResId );
        fragment.setArguments( args );

        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        mTitle = getArguments().getString( "title" );
        mMessage = getArguments().getString( "message" );
        // A missing or null action comes back null, which skips both close branches in onDismiss.
        mCloseActivityAction = (ErrorDialogAlpha.CloseActivityAction)getArguments().getSerializable( "closeActivityAction" );
        mResultData = getArguments().getParcelable( "resultData" );
        mExtraButtonTextId = getArguments().getInt( "extraButtonTextId" );
        mExtraButtonIntent = getArguments().getParcelable( "extraButtonIntent" );
        mCustomViewResId = getArguments().getInt( "customViewResId", 0 );
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {

        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder( getContext() )
                .title( mTitle )
                .positiveText( android.R.string.ok );

        // With a custom layout the message is not given to the builder and is filled in later by
        // onCreateView.
        if ( mCustomViewResId == 0 )
        {
            dialogBuilder.content( mMessage );
        }
        else
        {
            dialogBuilder.customView( mCustomViewResId, true );
        }

        // Only a text id above zero adds the neutral button; its click starts mExtraButtonIntent
        // when present.
        if ( mExtraButtonTextId > 0 )
        {
            dialogBuilder.neutralText( mExtraButtonTextId ).onNeutral( new MaterialDialog.SingleButtonCallback()
            {
                @Override
                public void onClick( MaterialDialog dialog, DialogAction which )
                {
                    if ( mExtraButtonIntent != null )
                    {
                        startActivity( mExtraButtonIntent );
                    }
                }
            } );
        }

        return dialogBuilder.build();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // The custom layout must contain a TextView with id message, since it is looked up and
        // cast here without a null check.
        if ( getDialog() instanceof MaterialDialog && mCustomViewResId != 0 )
        {
            TextView message = (TextView)((MaterialDialog)getDialog()).getCustomView().findViewById( R.id.message );
            message.setText( mMessage );
        }

        return super.onCreateView( inflater, container, savedInstanceState );
    }

    /**
     * Held only in a field, not in arguments, so it must be set again after recreation.
     */
    public void setDismissListener( DialogInterface.OnDismissListener listener )
    {
        mDismissListener = listener;
    }

    @Override
    public void onDismiss( DialogInterface dialogInterface )
    {
        // Close actions run first, then the dismiss listener, then the base handling that cancels
        // the tied request and location lookup.
        final Activity activity = getActivity();
        if ( activity != null )
        {
            if ( mCloseActivityAction == ErrorDialogAlpha.CloseActivityAction.SOFT_CLOSE )
            {
                activity.setResult( Activity.RESULT_CANCELED );
                activity.finish();
            }
            else if ( mCloseActivityAction == ErrorDialogAlpha.CloseActivityAction.HARD_CLOSE )
            {
                activity.setResult( Activity.RESULT_OK, mResultData );
                activity.finish();
            }
        }

        if ( mDismissListener != null )
        {
            mDismissListener.onDismiss( dialogInterface );
        }

        super.onDismiss( dialogInterface );
    }
}
