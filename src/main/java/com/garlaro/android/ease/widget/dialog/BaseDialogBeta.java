/*
 * Dialog base that stops touches outside the dialog from cancelling it, set before the default
 * view is created.
 */
package com.garlaro.android.ease.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseDialogBeta extends BaseDialog
{
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        getDialog().setCanceledOnTouchOutside( false );
        return super.onCreateView( inflater, container, savedInstanceState );
    }
}
