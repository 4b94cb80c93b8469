package com.garlaro.android.ease.widget.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.net.Request;

import pl.mobiparking.R;

/**
 * Base of the first-generation dialogs, whose layouts draw their own title. The dismiss listener
 * lives only in a field, so a dialog recreated by the system has none.
 */
public abstract class BaseDialogAlpha extends BaseDialog
{
    private DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * Sequence number of the last tied request; only one request is tied at a time, and a later
     * tieRequest replaces it.
     */
    private int mTiedRequestSequence;

    //Android must have empty constructors
    public BaseDialogAlpha()
    {
    }

    public BaseDialogAlpha( DialogInterface.OnDismissListener onDismissListener )
    {
        mOnDismissListener = onDismissListener;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Subclasses may set another style after this call.
        setStyle( DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_NoTitleBar );
        if ( savedInstanceState != null )
        {
            mTiedRequestSequence = savedInstanceState.getInt( "mTiedRequestSequence" );
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        outState.putInt( "mTiedRequestSequence", mTiedRequestSequence );
    }

    @Override
    public void onDismiss( DialogInterface dialogInterface )
    {
        super.onDismiss( dialogInterface );
        if ( mOnDismissListener != null )
        {
            mOnDismissListener.onDismiss( dialogInterface );
        }
    }

    @Override
    public void tieRequest( Request request )
    {
        mTiedRequestSequence = request.getSequence();
    }

    @Override
    public void cancelTiedRequest()
    {
        // Cancels only when the host is an EASEActivity whose non-configuration holder exists.
        if ( getActivity() instanceof EASEActivity && ( (EASEActivity)getActivity() ).isNonConfigurationHolderInitialized() )
        {
            ( (EASEActivity)getActivity() ).getRequestSender().cancelRequest( mTiedRequestSequence );
        }
    }
}
