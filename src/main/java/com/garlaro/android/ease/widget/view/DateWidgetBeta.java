/*
 * Shows a date as a one-row spinner whose only item has an optional label above the formatted
 * date, and opens the date-change dialog when tapped instead of a dropdown. formatDateText and
 * updateDisplay are overrides, so the caller decides when the date is formatted and shown.
 * updateDisplay and setLabel only store their text in fields and tell the adapter to refresh, and
 * getView then rebuilds the row from those fields and the two decorations. onCreateLayout must run
 * before setLabel or updateDisplay, because both read mSpinner.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import pl.mobiparking.R;

public class DateWidgetBeta extends DateWidget {
    /**
     * One formatter is shared by all instances and uses the device locale taken when the class
     * loads, giving a weekday abbreviation, two-digit day, month abbreviation and four-digit year.
     */
    private static final SimpleDateFormat DISPLAY_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault());

    private TextDecoration mLabelDecoration;
    private TextDecoration mItemDecoration;
    private CharSequence mCurrentDateText;
    private CharSequence mLabelText;
    private DateWidgetBetaSpinner mSpinner;
    private boolean mForceUnshownValidation;

    public DateWidgetBeta(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Types.UIGeneration getUIGeneration() {
        return Types.UIGeneration.BETA;
    }

    @Override
    protected void onCreateLayout(LayoutInflater inflater) {
        mSpinner = new DateWidgetBetaSpinner(getContext());
        addView(mSpinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The adapter always reports a single item, so the spinner only ever shows the current
        // date row.
        mSpinner.setAdapter(new DateWidgetBetaSpinnerAdapter());
        LayoutUtils.disableLongClickPopupShow(mSpinner);
    }

    @Override
    protected void updateDisplay(CharSequence date) {
        // The text is kept in a field rather than set on a view because the row view is created
        // and rebound by the adapter's getView.
        mCurrentDateText = date;

        // Refreshing the adapter makes the spinner call getView again, which reads the new
        // mCurrentDateText.
        if (mSpinner.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) mSpinner.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected CharSequence formatDateText(int day, int month, int year) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so a month of 11 gives December; the time of day stays
        // the current time, but the pattern prints only the date.
        calendar.set(year, month, day);

        return DISPLAY_DATE_FORMAT.format(calendar.getTime());
    }

    @Override
    public void setLabel(CharSequence label) {
        mLabelText = label;

        if (mSpinner.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) mSpinner.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public String getName() {
        // The widget's name is its label text, or null when no label has been set.
        return mLabelText != null ? mLabelText.toString() : null;
    }

    public void setLabelDecoration(TextDecoration labelDecoration) {
        mLabelDecoration = labelDecoration;
    }

    public void setItemDecoration(TextDecoration itemDecoration) {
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

    private class DateWidgetBetaSpinnerAdapter extends BaseAdapter {

        @Override
        public CharSequence getItem(int position) {
            // Every position returns the same text, and it is null until updateDisplay has been
            // called.
            return mCurrentDateText;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.spinner_with_label_beta, parent, false);
            }

            TextDisplay label = (TextDisplay) convertView.findViewById(R.id.label);

            // Decorations are applied on every bind because a reused convertView may still carry
            // earlier styling.
            if (mLabelDecoration != null) {
                LayoutUtils.applyTextDisplayDecoration(convertView.getContext(), mLabelDecoration, label);
            }

            // An empty or null label uses GONE, so the label takes no space and only the date
            // shows.
            if (TextUtils.isEmpty(mLabelText)) {
                label.setVisibility(View.GONE);
            } else {
                label.setVisibility(View.VISIBLE);
                label.setText(mLabelText);
            }

            TextDisplay item = (TextDisplay) convertView.findViewById(R.id.text);

            if (mItemDecoration != null) {
                LayoutUtils.applyTextDisplayDecoration(convertView.getContext(), mItemDecoration, item);
            }

            item.setText(getItem(position));

            return convertView;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    private class DateWidgetBetaSpinner extends AppCompatSpinner {
        public DateWidgetBetaSpinner(Context context) {
            super(context);
        }

        @Override
        public boolean performClick() {
            // The click opens the dialog, and returning false reports that no click listener ran,
            // so the spinner's own dropdown never opens.
            showDateChangeDialog();
            return false;
        }
    }
}
