/*
 * Common type for both time dialogs, so callers can set the listener on either.
 */
package com.garlaro.android.ease.widget.dialog;

public interface TimeChangeDialogBase {
    void setOnTimeSetListener(TimeChangeDialogAlpha.OnTimeSetListener listener);
}
