package com.garlaro.android.ease.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.net.Request;

public abstract class BaseDialogBeta extends BaseDialog
{
    /**
     * Sequence number of the last tied request; only one request is tied at a time, and a later
     * tieRequest replaces it.
     */
    private int mTiedRequestSequence;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        if ( savedInstanceState != null )
        {
            // Restored so that a dialog recreated after a configuration change still cancels the
            // request tied before it.
            mTiedRequestSequence = savedInstanceState.getInt( "mTiedRequestSequence" );
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // getDialog() is already built when onCreateView runs, so touches outside no longer close
        // the dialog.
        getDialog().setCanceledOnTouchOutside( false );
        return super.onCreateView( inflater, container, savedInstanceState );
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        outState.putInt( "mTiedRequestSequence", mTiedRequestSequence );
    }

    @Override
    public void tieRequest( Request request )
    {
        mTiedRequestSequence = request.getSequence();
    }

    @Override
    public void cancelTiedRequest()
    {
        // Cancels only when the host is an EASEActivity whose non-configuration holder exists;
        // otherwise nothing is sent.
        if ( getActivity() instanceof EASEActivity && ( (EASEActivity)getActivity() ).isNonConfigurationHolderInitialized() )
        {
            ( (EASEActivity)getActivity() ).getRequestSender().cancelRequest( mTiedRequestSequence );
        }
    }
}
