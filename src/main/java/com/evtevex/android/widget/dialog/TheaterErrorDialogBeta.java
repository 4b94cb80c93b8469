/*
 * Shows a theater error as a MaterialDialog with retry and cancel buttons. getInstance stores the
 * title, message and widget id as fragment arguments, and onCreate copies them into fields, which
 * the framework calls before onCreateDialog so the builder sees them. Retry reloads a
 * MovieTheaterWidget found in the host activity by view id, and cancel finishes the activity.
 */
package com.evtevex.android.widget.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garlaro.android.ease.widget.dialog.BaseDialogBeta;
import com.evtevex.android.R;
import com.evtevex.android.widget.view.movietheater.MovieTheaterWidget;

public class TheaterErrorDialogBeta extends BaseDialogBeta {

    private String mTitle;
    private String mMessage;
    private int mTheaterWidgetId;

    /**
     * Uses arguments instead of a constructor so the values stay in the Bundle kept with the
     * fragment.
     */
    public static TheaterErrorDialogBeta getInstance(String title, String message, int theaterWidgetId) {
        TheaterErrorDialogBeta dialog = new TheaterErrorDialogBeta();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("theaterWidgetId", theaterWidgetId);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are non-null only when the instance comes from getInstance.
        mTitle = getArguments().getString("title");
        mMessage = getArguments().getString("message");
        mTheaterWidgetId = getArguments().getInt("theaterWidgetId");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getContext())
                .title(mTitle)
                .content(mMessage)
                .positiveText(R.string.retry_button)
                .negativeText(R.string.cancel_button)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // A missing view with this id makes retry do nothing but close the dialog.
                        MovieTheaterWidget theaterWidget = getActivity().findViewById(mTheaterWidgetId);
                        if (theaterWidget != null) {
                            theaterWidget.reload();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Ends the host activity itself rather than only closing the dialog.
                        getActivity().finish();
                    }
                })
                .build();
    }
}
