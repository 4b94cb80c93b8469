package com.garlaro.android.ease.utils;

import android.os.Handler;

import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.widget.dialog.BaseDialog;
import com.garlaro.android.ease.widget.view.TextDisplay;

/**
 * Cycles loader dialog messages on a handler and decides whether the dialog can be cancelled.
 */
public class LoaderDialogManager {

    private Handler mLabelChangeHandler;

    /**
     * Set message handler that will change the message in given {@link TextDisplay}
     * following array of messages and times in milliseconds when to change the label
     *
     * @param delayMillis time in milliseconds at which each message is shown; the delay between
     *                    messages is the difference of consecutive values
     * @param message message to display on given {@link TextDisplay}
     */
    public LoaderDialogManager initMessageTransition(
            final int[] delayMillis,
            final String[] message,
            final TextDisplay bodyTextView) {
        // The Handler binds to the calling thread's looper, so this must run on a thread with a
        // looper, normally the main one.
        mLabelChangeHandler = new Handler();
        mLabelChangeHandler.post(new Runnable() {

            int index = 0;

            @Override
            public void run() {
                // Messages past the last timing entry are never shown; missing messages display as
                // empty text.
                if (index > delayMillis.length - 1) {
                    return;
                }

                if (bodyTextView != null) {
                    bodyTextView.setText(index <= message.length - 1 ? message[index] : "");

                    if (index < delayMillis.length - 1) {
                        // Delays are differences of absolute times; for example, {0, 1000, 3000}
                        // shows messages at 0, 1 and 3 seconds.
                        int mDelay = (delayMillis[index + 1] - delayMillis[index]);
                        index++;
                        mLabelChangeHandler.postDelayed(this, mDelay);
                    } else {
                        mLabelChangeHandler.removeCallbacksAndMessages(null);
                    }
                }
            }
        });

        return this;
    }

    public void setDialogCancelable(BaseDialog baseDialog, boolean cancelable, Types.ProgressType type) {
        // Money transfer progress is never cancelable, whatever the caller asks.
        if (type != null && (type == Types.ProgressType.MONEY_TRANSFER || type == Types.ProgressType.MONEY_TRANSFER_VERIFICATION)) {
            baseDialog.setCancelable(false);
        } else {
            baseDialog.setCancelable(cancelable);
        }
    }

    /**
     * Must be called when the dialog goes away, so pending label changes stop touching the view.
     */
    public void destroy() {
        if (mLabelChangeHandler != null) {
            mLabelChangeHandler.removeCallbacksAndMessages(null);
            mLabelChangeHandler = null;
        }
    }
}
