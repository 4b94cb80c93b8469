package com.garlaro.android.ease.widget.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import pl.mobiparking.R;

/**
 * Base of the first-generation dialogs, whose layouts draw their own title. The dismiss listener
 * lives only in a field, so a dialog recreated by the system has none.
 */
public abstract class BaseDialogAlpha extends BaseDialog
{
    private DialogInterface.OnDismissListener mOnDismissListener;

    //Android must have empty constructors
    public BaseDialogAlpha()
    {
    }

    public BaseDialogAlpha( DialogInterface.OnDismissListener onDismissListener )
    {
        // The system recreates the dialog with the empty constructor, so the listener passed here
        // does not survive recreation.
        mOnDismissListener = onDismissListener;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // setStyle only takes effect before the dialog is built in onCreateDialog, and onCreate
        // runs before that.
        super.onCreate( savedInstanceState );
        // Subclasses may set another style after this call.
        setStyle( DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_NoTitleBar );
    }

    @Override
    public void onDismiss( DialogInterface dialogInterface )
    {
        // Super runs first, so the fragment has finished dismissing before the listener is told.
        super.onDismiss( dialogInterface );
        if ( mOnDismissListener != null )
        {
            mOnDismissListener.onDismiss( dialogInterface );
        }
    }
}
