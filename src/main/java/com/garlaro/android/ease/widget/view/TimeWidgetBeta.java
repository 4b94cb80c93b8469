/*
 * Concrete time field drawn as a single-item spinner whose one row shows the label above the
 * current time. A click on the spinner opens the base class's time dialog instead of a dropdown.
 * Changes to the time or label are stored in fields, and the adapter is notified so the row is
 * rebound from them. Text decorations are applied on every rebind.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;

import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.TextDecoration;
import com.garlaro.android.ease.utils.LayoutUtils;

import pl.mobiparking.R;

public class TimeWidgetBeta extends TimeWidget {

    /**
     * Created in onCreateLayout during the base constructor, so this field and mCurrentTimeText
     * carry no initializers.
     */
    private TimeWidgetBetaSpinner mSpinner;

    private TextDecoration mLabelDecoration;
    private TextDecoration mItemDecoration;

    private CharSequence mLabelText;
    /**
     * Holds the latest "HH:MM" text passed to updateDisplay. The adapter returns it as its only
     * item.
     */
    private CharSequence mCurrentTimeText;

    private boolean mForceUnshownValidation;

    public TimeWidgetBeta(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Types.UIGeneration getUIGeneration() {
        return Types.UIGeneration.BETA;
    }

    @Override
    protected void onCreateLayout(LayoutInflater inflater) {
        mSpinner = new TimeWidgetBetaSpinner(getContext());
        addView(mSpinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mSpinner.setAdapter(new TimeWidgetBetaSpinnerAdapter());

        LayoutUtils.disableLongClickPopupShow(mSpinner);
    }

    @Override
    protected void updateDisplay(CharSequence textToDisplay) {
        mCurrentTimeText = textToDisplay;
        // Notifying the adapter makes the spinner rebind its row with the new text.
        if (mSpinner.getAdapter() instanceof BaseAdapter) ((BaseAdapter) mSpinner.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void setLabel(CharSequence text) {
        mLabelText = text;
        if (mSpinner.getAdapter() instanceof BaseAdapter) ((BaseAdapter) mSpinner.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public String getName() {
        return mLabelText != null ? mLabelText.toString() : null;
    }

    /**
     * Decorations are applied in getView, so a change shows on the next rebind, such as after a
     * time or label change.
     */
    public void setLabelDecoration(final TextDecoration labelDecoration) {
        mLabelDecoration = labelDecoration;
    }

    public void setItemDecoration(final TextDecoration itemDecoration) {
        mItemDecoration = itemDecoration;
    }

    @Override
    public boolean isForceUnshownValidation() {
        return mForceUnshownValidation;
    }

    @Override
    public void setForceUnshownValidation(boolean forceUnshownValidation) {
        mForceUnshownValidation = forceUnshownValidation;
    }

    private class TimeWidgetBetaSpinnerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // There is always exactly one row, so getItem ignores the position.
            return 1;
        }

        @Override
        public CharSequence getItem(int position) {
            return mCurrentTimeText;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses convertView when one is given; the row layout is inflated only on first use.
            if (v == null) {

                LayoutInflater inflater = LayoutInflater.from(getContext());

                v = inflater.inflate(R.layout.spinner_with_label_beta, parent, false);
            }

            TextDisplay label = (TextDisplay) v.findViewById(R.id.label);
            if (mLabelDecoration != null) LayoutUtils.applyTextDisplayDecoration(v.getContext(), mLabelDecoration, label);
            // A null or empty label hides the label view instead of showing blank text.
            if (TextUtils.isEmpty(mLabelText)) {
                label.setVisibility(View.GONE);
            } else {
                label.setVisibility(View.VISIBLE);
                label.setText(mLabelText);
            }

            TextDisplay text = (TextDisplay) v.findViewById(R.id.text);
            if (mItemDecoration != null) LayoutUtils.applyTextDisplayDecoration(v.getContext(), mItemDecoration, text);
            text.setText(getItem(position));

            return v;
        }
    }

    private class TimeWidgetBetaSpinner extends AppCompatSpinner {

        public TimeWidgetBetaSpinner(Context context) {
            super(context);
        }

        @Override
        public boolean performClick() {
            // Opens the time dialog in place of the spinner's dropdown and returns false without
            // running the spinner's own click handling.
            showTimeChangeDialog();
            return false;
        }
    }
}
