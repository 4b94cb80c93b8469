/*
 * Builds the BETA text area as a Material TextInputLayout wrapping a TextInputEditText, with the
 * label kept as the layout's hint instead of a separate view. enable and disable run the
 * superclass step and then switch the input layout's enabled state to match. The four styling
 * setters pass this widget's layout and edit text to the static helpers of TextFieldWidgetBeta, so
 * both widgets are styled by the same code. They need onCreateLayout to have run first, since they
 * use the fields it sets.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.TextDecoration;

/**
 * BETA-generation text area: a Material TextInputLayout whose floating hint is the label, styled
 * like TextFieldWidgetBeta.
 */
public class TextAreaWidgetBeta extends TextAreaWidget {

    private TextInputLayout mTextInputLayout;
    private EditText mEditText;

    public TextAreaWidgetBeta(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Types.UIGeneration getUIGeneration() {
        return Types.UIGeneration.BETA;
    }

    @Override
    protected void onCreateLayout(LayoutInflater inflater) {
        mTextInputLayout = new TextInputLayout(getContext());
        // Without a box the edit text keeps its own underline, which setControlColor tints.
        mTextInputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
        mEditText = new TextInputEditText(getContext());
        mEditText.setId(View.NO_ID); // No ID, so Android does not restore stale text state into the field.
        // The edit text sits inside the TextInputLayout, which lets the layout float the hint
        // above it. The layout is then added to this widget at full width.
        mTextInputLayout.addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mTextInputLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected EditText getEditText() {
        return mEditText;
    }

    @Override
    protected void setLabelText(CharSequence label) {
        // Null clears the hint, leaving the field with no floating label.
        mTextInputLayout.setHint(label);
    }

    @Override
    protected CharSequence getLabelText() {
        // Returns whatever setLabelText last stored as the hint.
        return mTextInputLayout.getHint();
    }

    @Override
    public void enable() {
        super.enable();
        mTextInputLayout.setEnabled(true);
    }

    @Override
    public void disable() {
        super.disable();
        mTextInputLayout.setEnabled(false);
    }

    public void setInputTextDecoration(TextDecoration decoration) {
        // The decoration is applied to both the typed text and the expanded hint.
        TextFieldWidgetBeta.applyInputTextDecoration(mTextInputLayout, mEditText, decoration);
    }

    public void setControlColor(String controlColor) {
        // A string that Color.parseColor rejects throws IllegalArgumentException. The parsed color
        // returned by the helper is not kept here.
        TextFieldWidgetBeta.applyControlColor(mTextInputLayout, mEditText, controlColor);
    }

    public void setLabelTextDecoration(TextDecoration decoration) {
        TextFieldWidgetBeta.applyLabelTextDecoration(mTextInputLayout, decoration);
    }

    public void setHintColor(String hintColor) {
        // Throws IllegalArgumentException for a color string that cannot be parsed.
        TextFieldWidgetBeta.applyHintColor(mTextInputLayout, hintColor);
    }
}
