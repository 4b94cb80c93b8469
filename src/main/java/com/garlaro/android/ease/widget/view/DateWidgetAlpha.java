/*
 * The alpha-generation date field: a label above a change area that holds the date text and a
 * change button. The label starts hidden and is shown only when it has text. The button opens the
 * base class's date dialog, but only when the base context is an EASEActivity. The date is shown
 * as day/month/year with zero-padded day and month.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Types;

import pl.mobiparking.R;

public class DateWidgetAlpha extends DateWidget {

    /**
     * These fields have no initializers because onCreateLayout assigns them while the superclass
     * constructor is still running.
     */
    private TextView mLabelText;

    private LinearLayout mDateChangeArea;

    private TextDisplay mDateDisplay;

    private boolean mForceUnshownValidation;

    public DateWidgetAlpha(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Types.UIGeneration getUIGeneration() {
        return Types.UIGeneration.ALPHA;
    }

    @Override
    protected void onCreateLayout(LayoutInflater inflater) {

        // Inflated without attaching, then added below in order: label first, then the change
        // area.
        mLabelText = (TextView) inflater.inflate(R.layout.text_field_label_alpha, this, false);
        mLabelText.setVisibility(GONE);

        mDateChangeArea = (LinearLayout) inflater.inflate(R.layout.time_change_area, this, false);
        mDateDisplay = (TextDisplay) mDateChangeArea.findViewById(R.id.time_display);

        View dateChangeBtn = mDateChangeArea.findViewById(R.id.change_button);

        dateChangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _v) {
                Context context = getBaseContext();
                // This guard is needed because showDateChangeDialog casts the base context without
                // checking it.
                if (context instanceof EASEActivity)
                    showDateChangeDialog();
            }
        });

        this.addView(mLabelText);
        this.addView(mDateChangeArea);
    }

    @Override
    public void setLabel(CharSequence label) {
        mLabelText.setText(label);
        // An empty or null label hides the label view again.
        if (TextUtils.isEmpty(label))
            mLabelText.setVisibility(GONE);
        else
            mLabelText.setVisibility(VISIBLE);
    }

    @Override
    public String getName() {
        CharSequence charSequence = mLabelText.getText();
        if (charSequence != null)
            return charSequence.toString();

        return null;
    }

    @Override
    protected void updateDisplay(CharSequence display) {
        mDateDisplay.setText(display);
    }

    @Override
    protected CharSequence formatDateText(int day, int month, int year) {
        // Example: day 7 with month index 0 gives "07/01/" followed by the year.
        return new StringBuilder()
                // Month is 0 based so add 1
                .append(pad(day)).append("/").append(pad(month + 1)).append("/")
                .append(year);
    }

    private static String pad(int c) {
        // Values below 10 get a leading zero, for example 7 becomes "07".
        return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
    }

    @Override
    public boolean isForceUnshownValidation() {
        return mForceUnshownValidation;
    }

    @Override
    public void setForceUnshownValidation(boolean forceUnshownValidation) {
        mForceUnshownValidation = forceUnshownValidation;
    }
}
