/*
 * Concrete time field that stacks an optional label above an inflated time area; the area's change
 * button opens the time dialog. The base class pushes each formatted time into the area's text
 * display. The label stays hidden until setLabel receives non-empty text.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlaro.android.ease.data.fabric.Types;

import pl.mobiparking.R;

public class TimeWidgetAlpha extends TimeWidget {

    /**
     * Assigned during the base constructor through onCreateLayout, so this field and mLabelText
     * carry no initializers.
     */
    private TextDisplay mTimeDisplay;
    private TextView mLabelText;

    private boolean mForceUnshownValidation;

    public TimeWidgetAlpha(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Types.UIGeneration getUIGeneration() {
        return Types.UIGeneration.ALPHA;
    }

    @Override
    protected void onCreateLayout(LayoutInflater inflater) {
        // Inflated without attaching, so it can be added explicitly in a fixed order below.
        mLabelText = (TextView) inflater.inflate(R.layout.text_field_label_alpha, this, false);
        mLabelText.setVisibility(GONE);

        LinearLayout timeChangeArea = (LinearLayout) inflater.inflate(R.layout.time_change_area, TimeWidgetAlpha.this, false);

        mTimeDisplay = (TextDisplay) timeChangeArea.findViewById(R.id.time_display);
        View changeButton = timeChangeArea.findViewById(R.id.change_button);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeChangeDialog();
            }
        });

        // Added in this order, the vertical layout places the label above the time area.
        addView(mLabelText);
        addView(timeChangeArea);
    }

    @Override
    protected void updateDisplay(CharSequence textToDisplay) {
        mTimeDisplay.setText(textToDisplay);
    }

    @Override
    public void setLabel(final CharSequence text) {
        mLabelText.setText(text);

        // Null or empty text hides the label so it takes no space.
        if (TextUtils.isEmpty(text)) {
            mLabelText.setVisibility(GONE);
        } else {
            mLabelText.setVisibility(VISIBLE);
        }
    }

    @Override
    public String getName() {
        // Returns the label text, or null when the label holds none.
        if (mLabelText.getText() != null) {
            return mLabelText.getText().toString();
        } else {
            return null;
        }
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
