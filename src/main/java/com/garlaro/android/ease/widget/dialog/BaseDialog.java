/*
 * Base for app dialogs that can be tied to one network request by its sequence number. On dismiss
 * it cancels that request through the hosting EASEActivity's request sender and cancels any
 * location lookup registered under the fragment's tag. The sequence survives recreation through
 * the saved-state bundle, and subclasses add their own state through the restoreState and
 * saveState hooks.
 */
package com.garlaro.android.ease.widget.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.GeoLocationProvider;
import com.garlaro.android.ease.net.Request;

public abstract class BaseDialog extends DialogFragment
{
    private boolean mDismissed;

    /**
     * Stays 0 if tieRequest was never called, and that 0 is still what cancelTiedRequest passes
     * on.
     */
    private int mTiedRequestSequence;

    public void tieRequest( Request request )
    {
        mTiedRequestSequence = request.getSequence();
    }

    public void cancelTiedRequest()
    {
        // Does nothing unless the host is an EASEActivity whose non-configuration holder is
        // initialized.
        if ( getActivity() instanceof EASEActivity && ( (EASEActivity)getActivity() ).isNonConfigurationHolderInitialized() )
        {
            ( (EASEActivity)getActivity() ).getRequestSender().cancelRequest( mTiedRequestSequence );
        }
    }

    @Override
    public void onDismiss( DialogInterface dialogInterface )
    {
        mDismissed = true;
        cancelTiedRequest();
        GeoLocationProvider.getInstance().cancelLocationObtaining( getTag() );
        super.onDismiss( dialogInterface );
    }

    public boolean isDismissed()
    {
        return mDismissed;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        if ( savedInstanceState != null )
        {
            // Read before restoreState runs, so subclasses already see the restored sequence.
            mTiedRequestSequence = savedInstanceState.getInt( "mTiedRequestSequence" );
        }
        restoreState( savedInstanceState );
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        outState.putInt( "mTiedRequestSequence", mTiedRequestSequence );
        saveState( outState );
    }

    /**
     * Called from onCreate even on a fresh start, when the bundle is null.
     */
    protected void restoreState( Bundle savedInstanceState )
    {
    }

    protected void saveState( Bundle outState )
    {
    }
}
