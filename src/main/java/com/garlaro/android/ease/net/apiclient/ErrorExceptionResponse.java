/*
 * An ErrorResponse built around a caught exception. It never reports an invalid session and
 * ignores the alternative-message switch. It can describe itself only when an exception was given.
 */
package com.garlaro.android.ease.net.apiclient;

import android.content.Context;
import android.text.TextUtils;

import com.garlaro.android.ease.widget.dialog.ErrorDialogAlpha;

/**
 *	Error response built from an exception: the exception class name as title,
 *	its message followed by its stack trace as message.
 */

public class ErrorExceptionResponse extends ErrorResponse {

    private Exception mException;

    /**
     * Leaves the exception null, so canGenerateDescription is false and the title and message are
     * null.
     */
    public ErrorExceptionResponse() {
    }

    public ErrorExceptionResponse(Exception exception) {
        mException = exception;
    }

    @Override
    public boolean isInvalidSessionError() {
        return false;
    }

    @Override
    public void showAlternativeErrorMessage(boolean pShowAlternativeErrorMessage) {
        // ignore
    }

    @Override
    public boolean canGenerateDescription() {
        return mException != null;
    }

    @Override
    public String generateErrorTitle(Context context) {
        return mException != null ? mException.getClass().getName() : null;
    }

    @Override
    public String generateErrorMessage(Context context) {
        StringBuilder sb = new StringBuilder();

        if (mException != null) {

            if (!TextUtils.isEmpty(mException.getMessage())) {
                sb.append(mException.getMessage());
            }

            // Example: message "timeout" with two frames gives
            // "timeout\nStackTrace:\nframe0\nframe1". With an empty message, the text starts at
            // "StackTrace:".
            if (mException.getStackTrace() != null) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }

                sb.append("StackTrace:");
                sb.append('\n');

                for (int i = 0; i < mException.getStackTrace().length; i++) {
                    if (i != 0) {
                        sb.append('\n');
                    }
                    sb.append(mException.getStackTrace()[i].toString());
                }
            }
        }

        // An empty builder, which happens when there is no exception, gives null rather than "".
        return sb.length() > 0 ? sb.toString() : null;
    }

    @Override
    public ErrorDialogAlpha.CloseActivityAction getCloseActivityAction() {
        return super.getCloseActivityAction();
    }
}
