/*
 * Builds the rate prompt as a MaterialDialog with rate, later and never buttons. One onAny
 * callback switches on the pressed button and reuses the static rateNow and rateNever from the
 * older variant, so both variants store the same opt-out value.
 */
package com.evtevex.android.widget.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garlaro.android.ease.widget.dialog.BaseDialogBeta;
import com.evtevex.android.R;

public class RateAppDialogBeta extends BaseDialogBeta {

    /**
     * Takes no arguments, so there is nothing to store in a Bundle.
     */
    public static RateAppDialogBeta getInstance() {
        return new RateAppDialogBeta();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getContext())
                .title(R.string.rate_app_dialog_title)
                .content(R.string.rate_app_desc)
                .positiveText(R.string.rate_app_button)
                .neutralText(R.string.rate_app_later)
                .negativeText(R.string.rate_app_never)
                .positiveColorRes(R.color.text_dialog_positive_action)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // NEUTRAL (later) has no case and does nothing, so the counter keeps
                        // running and the prompt returns after the next reminder period.
                        switch (which) {
                            case POSITIVE:
                                RateAppDialogAlpha.rateNow(getActivity());
                                break;
                            case NEGATIVE:
                                RateAppDialogAlpha.rateNever(getActivity());
                                break;
                        }
                    }
                })
                .build();
    }
}
