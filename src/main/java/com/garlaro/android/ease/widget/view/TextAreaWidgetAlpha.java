/*
 * Builds the ALPHA text area from two children added in order: a label TextView inflated from a
 * layout, then a full-width AppCompatEditText. The label starts hidden and appears only once
 * setLabelText gets non-empty text. enable and disable run the superclass step first and then
 * recolor the label.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.garlaro.android.ease.data.fabric.Types;

import pl.mobiparking.R;

/**
 * ALPHA-generation text area: the Alpha text field's label above a multi-line edit text.
 */
public class TextAreaWidgetAlpha extends TextAreaWidget {

    private TextView mLabelText;
    private EditText mEditText;

    public TextAreaWidgetAlpha(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Types.UIGeneration getUIGeneration() {
        return Types.UIGeneration.ALPHA;
    }

    @Override
    protected void onCreateLayout(LayoutInflater inflater) {
        // attachToRoot is false, so the returned view is the label itself, which is then added by
        // hand. It must exist before setLabelText, enable or disable touch it.
        mLabelText = (TextView) inflater.inflate(R.layout.text_field_label_alpha, this, false);
        mLabelText.setVisibility(View.GONE);
        addView(mLabelText);

        mEditText = new AppCompatEditText(getContext());
        mEditText.setId(View.NO_ID); // No ID, so Android does not restore stale text state into the field.
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected EditText getEditText() {
        return mEditText;
    }

    @Override
    protected void setLabelText(CharSequence label) {
        mLabelText.setText(label);
        // GONE rather than INVISIBLE, so a hidden label takes no space. For example, null or ""
        // hides it and "Notes" shows it.
        mLabelText.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
    }

    @Override
    protected CharSequence getLabelText() {
        return mLabelText.getText();
    }

    @Override
    public void enable() {
        super.enable();
        // The label color tracks the state: emphasized while enabled, dimmed while disabled.
        mLabelText.setTextColor(ContextCompat.getColor(getContext(), R.color.emphasized_color));
    }

    @Override
    public void disable() {
        super.disable();
        mLabelText.setTextColor(ContextCompat.getColor(getContext(), R.color.light_dim_color));
    }
}
