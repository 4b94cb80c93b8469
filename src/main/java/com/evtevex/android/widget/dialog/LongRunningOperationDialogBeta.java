/*
 * Builds a MaterialDialog about a slow operation with three buttons. The positive button opens the
 * offline items stash screen, the negative button finishes the whole hosting activity, and the
 * neutral wait button has no callback, so pressing it only triggers the library's own handling for
 * that button.
 */
package com.evtevex.android.widget.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garlaro.android.ease.widget.dialog.BaseDialogBeta;
import com.evtevex.android.R;
import com.evtevex.android.activities.OfflineItemsStashActivity;

public class LongRunningOperationDialogBeta extends BaseDialogBeta {

    /**
     * Takes no arguments, so there is nothing to store in a Bundle.
     */
    public static LongRunningOperationDialogBeta getInstance() {
        return new LongRunningOperationDialogBeta();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getContext())
                .title(R.string.connection_problems_dialog_title)
                .content(R.string.long_running_operation_desc)
                .positiveText(R.string.offline_items_long_button)
                .neutralText(R.string.wait_button)
                .negativeText(R.string.cancel_button)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Same target screen as the older dialog variant's first button.
                        Intent intent = new Intent(getActivity(), OfflineItemsStashActivity.class);
                        startActivity(intent);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Ends the host activity itself, not just the dialog, so cancelling leaves
                        // that screen.
                        getActivity().finish();
                    }
                })
                .build();
    }
}
