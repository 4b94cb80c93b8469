/*
 * Draws the choice field as a label above a button that shows the selected choice's label. Tapping
 * the button asks the hosting EASEActivity for a single-choice dialog keyed by the view id. The
 * dialog's answer comes back through a listener into setValue, which redraws the button through
 * processSelectedValue. After state restore, the listener is handed to the activity again under
 * the same id.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.utils.TypefaceProvider;
import com.garlaro.android.ease.widget.dialog.SingleChoiceDialogAlpha;

import pl.mobiparking.R;

public class PopupListWidgetAlpha extends PopupListWidget {

    private TextView mLabelText;
    private Button mDropDownButton;
    private boolean mForceUnshownValidation;

    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getChoiceData() != null) {
                Context context = getBaseContext();

                if (context instanceof EASEActivity) {
                    // The two arrays run in parallel. For an optional field with choices A and B,
                    // the labels are [placeholder, A, B] against values [null, A, B], the same
                    // positions findSelectedIndex uses.
                    final String[] choices = new String[getChoiceData().length + (isOptional() ? 1 : 0)];
                    final String[] values = new String[getChoiceData().length + (isOptional() ? 1 : 0)];

                    if (isOptional()) {
                        choices[0] = getOptionalText();
                        values[0] = null;
                    }

                    for (int i = 0; i < getChoiceData().length; i++) {
                        choices[i + (isOptional() ? 1 : 0)] = getChoiceData()[i].getLabel();
                        values[i + (isOptional() ? 1 : 0)] = getChoiceData()[i].getValue();
                    }

                    ((EASEActivity) context).showSingleChoiceDialog(getLabelText(), choices, values, getId(), mOnSingleChoiceListener);
                }
            }
        }
    };

    private SingleChoiceDialogAlpha.OnSingleChoiceListener mOnSingleChoiceListener = new SingleChoiceDialogAlpha.OnSingleChoiceListener() {
        @Override
        public void onSingleChoice(String title, Object value) {
            // Picking the placeholder delivers null, which fails the instanceof check, so the
            // current value stays as it is.
            if (value instanceof String) {
                setValue((String) value);
            }
        }
    };

    public PopupListWidgetAlpha(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The views are inflated unattached and then added in order, so the label sits above the
        // button in the vertical layout. The label starts hidden until setLabelText receives
        // non-empty text.
        mLabelText = (TextView) inflater.inflate(R.layout.text_field_label_alpha, this, false);
        mLabelText.setVisibility(GONE);
        mDropDownButton = (Button) inflater.inflate(R.layout.popup_list_button, this, false);
        mDropDownButton.setOnClickListener(mOnClickListener);
        TypefaceProvider.convertSystemTypeface(mDropDownButton);
        addView(mLabelText);
        addView(mDropDownButton);
    }

    @Override
    public Types.UIGeneration getUIGeneration() {
        return Types.UIGeneration.ALPHA;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        Context context = getBaseContext();

        // Only an EASEActivity base context gets the listener back. Otherwise an answer from the
        // dialog reaches no widget.
        if (context instanceof EASEActivity) {
            ((EASEActivity) context).reconnectSingleChoiceListener(mOnSingleChoiceListener, getId());
        }
    }

    @Override
    protected void processSelectedValue(int index) {
        // Index 0 on an optional field is the placeholder. Other indexes are shifted back by one,
        // so index 2 on an optional field shows choice 1.
        if (index == 0 && isOptional()) {
            mDropDownButton.setText(getOptionalText());
        } else {
            if (getChoiceData() != null && getChoiceData().length > 0) {
                mDropDownButton.setText(getChoiceData()[index - (isOptional() ? 1 : 0)].getLabel());
            } else {
                // With no choices the button is left blank.
                mDropDownButton.setText(null);
            }
        }
    }

    @Override
    public void setLabelText(CharSequence text) {
        if (mLabelText != null) {
            mLabelText.setText(text);

            // The label row is hidden whenever the text is empty, so it takes no space.
            if (TextUtils.isEmpty(text)) {
                mLabelText.setVisibility(GONE);
            } else {
                mLabelText.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public String getLabelText() {
        return mLabelText != null ? mLabelText.getText().toString() : null;
    }

    @Override
    public String getName() {
        // The field name reported to the form is the visible label text.
        return mLabelText != null && mLabelText.getText() != null ?
                mLabelText.getText().toString() : null;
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
