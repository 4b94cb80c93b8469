/*
 * Lets callers attach a captcha text listener to either dialog variant.
 */
package com.evtevex.android.widget.dialog;

public interface CaptchaDialogBase {
    void setCaptchaTextListener(CaptchaDialogAlpha.CaptchaTextListener listener);
}
