/*
 * Shows a two-button layout: the first button opens the offline items stash screen and leaves this
 * dialog open, and the second button only dismisses it.
 */
package com.evtevex.android.widget.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlaro.android.ease.widget.dialog.BaseDialogAlpha;
import com.garlaro.android.ease.widget.view.SimpleButton;
import com.evtevex.android.R;
import com.evtevex.android.activities.OfflineItemsStashActivity;

public class LongRunningOperationDialogAlpha extends BaseDialogAlpha {

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.long_running_operation_dialog, container, false);

        SimpleButton button1 = v.findViewById(R.id.offline_ticket_control_button);
        // Does not dismiss, so the dialog is still showing when the user returns from the stash
        // screen.
        button1.setButton1OnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Uses the host activity as the Intent context and the fragment's startActivity to
                // launch it.
                Intent intent = new Intent(getActivity(), OfflineItemsStashActivity.class);
                startActivity(intent);
            }
        });

        button1.setButton2OnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }
}
