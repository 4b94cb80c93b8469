package com.garlaro.android.ease.widget.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garlaro.android.ease.data.GeoLocationProvider;
import com.garlaro.android.ease.net.Request;

public abstract class BaseDialog extends DialogFragment
{
    private boolean mDismissed;

    public abstract void tieRequest( Request request );

    public abstract void cancelTiedRequest();

    @Override
    public void onDismiss( DialogInterface dialogInterface )
    {
        // Set before the cancellations so isDismissed already reports true to anything they
        // trigger.
        mDismissed = true;
        cancelTiedRequest();
        // Location requests are keyed by this fragment's tag, so only requests started under the
        // same tag are cancelled.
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
        // Runs after the superclass restore; savedInstanceState is null on first creation, so
        // overrides must handle null.
        restoreState( savedInstanceState );
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        saveState( outState );
    }

    protected void restoreState( Bundle savedInstanceState )
    {
    }

    protected void saveState( Bundle outState )
    {
    }
}
