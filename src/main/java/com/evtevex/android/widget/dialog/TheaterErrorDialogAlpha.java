/*
 * Shows an error title and message with retry and cancel buttons. Retry dismisses and then reloads
 * a MovieTheaterWidget found in the host activity by view id; cancel dismisses and finishes the
 * activity. The values come from the constructor, are written out in onSaveInstanceState and are
 * read back in onCreateView when the framework recreates the fragment.
 */
package com.evtevex.android.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlaro.android.ease.widget.dialog.BaseDialogAlpha;
import com.garlaro.android.ease.widget.view.SimpleButton;
import com.garlaro.android.ease.widget.view.TextDisplay;
import com.evtevex.android.R;
import com.evtevex.android.widget.view.movietheater.MovieTheaterWidget;

public class TheaterErrorDialogAlpha extends BaseDialogAlpha {

    private String mTitle;
    private String mMessage;
    /**
     * View id of the widget in the host activity's layout, used to find it on retry.
     */
    private int mTheaterWidgetId;

    public TheaterErrorDialogAlpha() {
    }

    public TheaterErrorDialogAlpha(String title, String message, int theaterWidgetId) {
        mTitle = title;
        mMessage = message;
        mTheaterWidgetId = theaterWidgetId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys must match the ones read back in onCreateView.
        outState.putString("title", mTitle);
        outState.putString("message", mMessage);
        outState.putInt("theaterWidgetId", mTheaterWidgetId);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Null on first creation, when the fields already hold the constructor values.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("title");
            mMessage = savedInstanceState.getString("message");
            mTheaterWidgetId = savedInstanceState.getInt("theaterWidgetId");
        }

        View v = inflater.inflate(R.layout.theater_error_dialog, container, false);

        final TextDisplay messageTextView = v.findViewById(R.id.message);
        final TextDisplay titleTextView = v.findViewById(R.id.title);

        messageTextView.setText(mMessage);
        titleTextView.setText(mTitle);

        SimpleButton retryCancelButton = v.findViewById(R.id.retry_cancel_button);

        retryCancelButton.setButton1OnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // The null check covers an activity whose layout has no widget with this id; in
                // that case retry only closes the dialog.
                MovieTheaterWidget theaterWidget = getActivity().findViewById(mTheaterWidgetId);
                if (theaterWidget != null) {
                    theaterWidget.reload();
                }
            }
        });

        retryCancelButton.setButton2OnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Cancelling ends the host screen, not just the dialog.
                getActivity().finish();
            }
        });

        return v;
    }
}
