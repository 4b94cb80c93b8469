/*
 * Shows a cached QuickPopup, looked up by an id passed as an argument, as a MaterialDialog. Its
 * title, message and up to three buttons appear only when their texts are non-empty. A button
 * press runs the matching positive, negative or neutral action through the current EASEActivity.
 * When the cached item is missing or not a QuickPopup, onCreateDialog flags the dialog as
 * corrupted and onActivityCreated dismisses it. Once the fragment's view exists, the host's
 * scheduled actions run.
 */
package com.garlaro.android.ease.widget.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.activities.IDisplayableActivityAdapter;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.data.fabric.displayable.Displayable;
import com.garlaro.android.ease.data.fabric.displayable.QuickPopup;

public class QuickPopupDialog extends DialogFragment {

    private String mPopupId;

    /**
     * Set in onCreateDialog, which runs before onActivityCreated reads it.
     */
    private boolean mDialogCorrupted;

    public static QuickPopupDialog getInstance(String popupId) {
        QuickPopupDialog quickPopupDialog = new QuickPopupDialog();
        Bundle args = new Bundle();
        args.putString("popupId", popupId);
        quickPopupDialog.setArguments(args);
        return quickPopupDialog;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Read from the arguments on every creation, so the id survives recreation without any
        // saved state.
        mPopupId = getArguments().getString("popupId");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mDialogCorrupted) {
            dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A host that is not an IDisplayableActivityAdapter has no scheduled actions run.
        if (getActivity() instanceof IDisplayableActivityAdapter) {
            ((IDisplayableActivityAdapter) getActivity()).executeScheduledActions();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());

        EASEActivity activity = getActivity() instanceof EASEActivity ? (EASEActivity) getActivity() : null;
        // Without an EASEActivity host the builder gets no content and the corrupted flag stays
        // false.
        if (activity != null) {

            final Displayable displayable = DisplayableReader.getCachedDisplayable(mPopupId);

            // instanceof is false for null, so an id missing from the cache also flags the dialog.
            if (displayable instanceof QuickPopup) {
                QuickPopup popup = ((QuickPopup) displayable);

                if (!TextUtils.isEmpty(popup.getTitle())) {
                    builder.title(popup.getTitle());
                }
                if (!TextUtils.isEmpty(popup.getMessage())) {
                    builder.content(popup.getMessage());
                }
                // An empty text leaves that button out, so its action cannot be triggered.
                if (!TextUtils.isEmpty(popup.getPositiveText())) {
                    builder.positiveText(popup.getPositiveText());
                }
                if (!TextUtils.isEmpty(popup.getNeutralText())) {
                    builder.neutralText(popup.getNeutralText());
                }
                if (!TextUtils.isEmpty(popup.getNegativeText())) {
                    builder.negativeText(popup.getNegativeText());
                }

                // onAny fires for every button. The activity is fetched again at click time, so a
                // click after the fragment has detached finds null and does nothing.
                builder.onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (getActivity() instanceof EASEActivity) {
                            // Each case takes its action from the displayable captured when the
                            // dialog was built.
                            switch (which) {
                                case POSITIVE:
                                    ((EASEActivity) getActivity()).executeAction(((QuickPopup) displayable).getPositiveAction());
                                    break;
                                case NEGATIVE:
                                    ((EASEActivity) getActivity()).executeAction(((QuickPopup) displayable).getNegativeAction());
                                    break;
                                case NEUTRAL:
                                    ((EASEActivity) getActivity()).executeAction(((QuickPopup) displayable).getNeutralAction());
                                    break;
                            }
                        }
                    }
                });
            } else {
                mDialogCorrupted = true;
            }
        }

        return builder.build();
    }
}
