/*
 * Presents a pair of choices as an on/off switch that takes part in form submission. setChoices
 * stores the two choices and relabels the switch, and the checked-change listener relabels it on
 * each toggle, so the text follows the active choice. getValue reports the active choice's value,
 * or its label when it has no value, and caches it for cacheable fields. setValue moves the switch
 * by matching either the value or the label. fillFieldsValuesDescription puts that value and the
 * field's flags into the map under the view's tag.
 */
package com.garlaro.android.ease.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.FormFieldCacheManager;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ChoiceData;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.widget.FormFieldWidget;

import java.util.Map;

/**
 * Two-state form field: unchecked picks the first choice, checked the second. The label of the
 * current choice is shown next to the switch.
 */
public class SwitchWidget extends SwitchCompat implements FormFieldWidget {

    private ChoiceData mFirstChoice;
    private ChoiceData mSecondChoice;

    private boolean mCacheable;
    private String mCipherKeyId;
    private boolean mForceUnshownValidation;

    public SwitchWidget(Context context) {
        super(context);
        // Registration happens only when the context is the EASE activity itself; a wrapped
        // context skips it.
        if (context instanceof EASEActivity)
            ((EASEActivity) context).registerField(this);

        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showChosenLabel();
            }
        });
    }

    public void setChoices(ChoiceData firstChoice, ChoiceData secondChoice) {
        mFirstChoice = firstChoice;
        mSecondChoice = secondChoice;
        // Needed because storing choices fires no checked change, so the listener would not
        // refresh the label.
        showChosenLabel();
    }

    private ChoiceData getChosen() {
        // Before setChoices this is null, so the label is cleared and the value is null.
        return isChecked() ? mSecondChoice : mFirstChoice;
    }

    private void showChosenLabel() {
        ChoiceData chosen = getChosen();
        setText(chosen != null ? chosen.getLabel() : null);
    }

    /**
     * A choice without a value stands for its label, as in a Switch defined with labels only.
     */
    private static String valueOf(ChoiceData choice) {
        if (choice == null)
            return null;
        return choice.getValue() != null ? choice.getValue() : choice.getLabel();
    }

    @Override
    public String getValue() {
        // Reading the value also writes it to the cache when the field is cacheable.
        String value = valueOf(getChosen());
        if (isCacheable())
            FormFieldCacheManager.getInstance(getBaseContext()).setValue((String) getTag(), value);
        return value;
    }

    /**
     * Matches the value, or the label, of either choice; anything else, including null, leaves the
     * state unchanged.
     */
    @Override
    public void setValue(String value) {
        if (value == null)
            return;
        // The second choice is tested first, so if both choices share a value or label, say both
        // "yes", setValue("yes") checks the switch.
        if (value.equals(valueOf(mSecondChoice)) || (mSecondChoice != null && value.equals(mSecondChoice.getLabel())))
            setChecked(true);
        else if (value.equals(valueOf(mFirstChoice)) || (mFirstChoice != null && value.equals(mFirstChoice.getLabel())))
            setChecked(false);
    }

    @Override
    public void fillFieldsValuesDescription(Map<String, FormFieldValueDescription> fieldsValues) {
        // Calling getValue here also refreshes the cache for cacheable fields, so each description
        // fill rewrites the cached value.
        FormFieldValueDescription fvd = new FormFieldValueDescription(isOptional(), isShown(), needsEncryption(), getValue(),
                getCipherKeyId(), isForceUnshownValidation());

        fieldsValues.put((String) getTag(), fvd);
    }

    @Override
    public String getViewId() {
        return (String) getTag();
    }

    @Override
    public String getName() {
        // The shown text is the current choice's label, so the name changes when the switch is
        // toggled.
        CharSequence charSequence = getText();
        return charSequence != null ? charSequence.toString() : null;
    }

    @Override
    public boolean isOptional() {
        // A switch always holds one of its two choices.
        return false;
    }

    @Override
    public void setOptional(boolean optional) {
        // not used here
    }

    @Override
    public void setCacheable(boolean cacheable) {
        mCacheable = cacheable;
    }

    @Override
    public boolean isCacheable() {
        return mCacheable;
    }

    @Override
    public void setCipherKeyId(String cipherKeyId) {
        mCipherKeyId = cipherKeyId;
    }

    @Override
    public boolean needsEncryption() {
        return mCipherKeyId != null;
    }

    @Override
    public String getCipherKeyId() {
        return mCipherKeyId;
    }

    @Override
    public boolean isForceUnshownValidation() {
        return mForceUnshownValidation;
    }

    @Override
    public void setForceUnshownValidation(boolean forceUnshownValidation) {
        mForceUnshownValidation = forceUnshownValidation;
    }

    /**
     * Unwraps a single wrapper layer so instanceof EASEActivity checks still work.
     */
    protected Context getBaseContext() {
        Context context = getContext();
        // With a ContextThemeWrapper around the activity, the activity is returned; with two
        // wrappers, only the outer is removed and the inner wrapper is returned.
        if (context instanceof Activity)
            return context;

        if (context instanceof ContextWrapper)
            return ((ContextWrapper) context).getBaseContext();

        return context;
    }
}
