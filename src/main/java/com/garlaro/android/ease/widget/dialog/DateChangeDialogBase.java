/*
 * Lets callers attach a date listener without knowing which dialog class they hold.
 */
package com.garlaro.android.ease.widget.dialog;

public interface DateChangeDialogBase
{

    void setOnDateSetListener( DateChangeDialogAlpha.OnDateSetListener listener );

}
