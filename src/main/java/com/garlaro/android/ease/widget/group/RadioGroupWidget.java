/*
 * Presents a set of choices as radio buttons and reports the chosen value through the
 * FormFieldWidget methods. setChoiceData builds one button per ChoiceData, plus a leading
 * placeholder button when the field is optional. Each button's id is derived from its value and
 * its tag holds its array index. This lets setValue check a button by value and getChosenValue map
 * a checked button back to its value. When a button becomes checked, the on-not-selected actions
 * for other values are scheduled on the base context, then the on-selected action for its own
 * value. Cacheable fields read from and write to FormFieldCacheManager under the view tag.
 */
package com.garlaro.android.ease.widget.group;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.activities.IDisplayableActivityAdapter;
import com.garlaro.android.ease.data.FormFieldCacheManager;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ChoiceData;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.TextDecoration;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.view.RadioButtonWidget;

import java.util.Map;

import pl.mobiparking.R;

public class RadioGroupWidget extends RadioGroup implements FormFieldWidget {

    private boolean mOptional;
    private boolean mCacheable;
    private String mCipherKeyId;
    private TextDecoration mLabelDecoration;
    private ChoiceData[] mChoiceData;

    private static final String OPTIONAL_RADIO_BUTTON_TAG =
            "com.garlaro.android.ease.widget.group.RadioGroupWidget.OPTIONAL_RADIO_BUTTON_TAG";

    private static final String OPTIONAL_RADIO_BUTTON_VALUE =
            "com.garlaro.android.ease.widget.group.RadioGroupWidget.OPTIONAL_RADIO_BUTTON_VALUE";

    private Map<String, Action> mOnSelectedActions;
    private Map<String, Action> mOnNotSelectedActions;
    private boolean mForceUnshownValidation;

    public RadioGroupWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registration happens only when the context is itself an EASEActivity; a wrapped context
        // skips it.
        if (context instanceof EASEActivity) {
            ((EASEActivity) context).registerField(this);
        }
    }

    public void setLabelDecoration(TextDecoration labelDecoration) {
        mLabelDecoration = labelDecoration;
    }

    @Override
    public String getViewId() {
        return (String) getTag();
    }

    @Override
    public String getName() {
        return null;
    }

    /**
     * Null or empty data returns early and leaves any existing buttons. Each call adds buttons
     * without removing earlier ones. setOptional and setLabelDecoration must come first, since the
     * placeholder and each button's decoration are decided here.
     */
    public void setChoiceData(ChoiceData[] choiceData) {
        if(choiceData == null || choiceData.length <= 0) {
            return;
        }
        mChoiceData = choiceData;

        if(isOptional()) {
            addView(generateRadioButton(getResources().getString(R.string.optional_choice_label), OPTIONAL_RADIO_BUTTON_VALUE, OPTIONAL_RADIO_BUTTON_TAG));
        }

        for (int i = 0; i < mChoiceData.length; i++) {
            // The tag is the index into mChoiceData that getChosenValue later reads.
            addView(generateRadioButton(mChoiceData[i].getLabel(), mChoiceData[i].getValue(), i));
        }
        if(isCacheable()) {
            // Checks the button whose id matches the cached value; a null entry is ignored by
            // setValue.
            setValue(FormFieldCacheManager.getInstance(getBaseContext()).getValue((String) getTag()));
        }
        // -1 means nothing is checked, for example with no cache entry. The first child is then
        // checked, which is the placeholder when the field is optional.
        if(getCheckedRadioButtonId() == -1) {
            check(getChildAt(0).getId());
        }
        setVisibility(View.VISIBLE);
    }

    private RadioButtonWidget generateRadioButton(String text, String value, Object tag) {
        RadioButtonWidget radioButton = new RadioButtonWidget(getContext(), null);
        // Ids come from the value string, so two choices with the same value get the same id.
        radioButton.setId(EASEActivity.convertStringToWidgetViewId(value));
        radioButton.setTag(tag);
        radioButton.setLabelDecoration(mLabelDecoration);
        radioButton.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
        radioButton.setLabel(text);
        radioButton.setOnCheckedChangeListener(mOnCheckedChangeListener);
        return radioButton;
    }

    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Only the newly checked button triggers actions; the matching uncheck callback is
            // ignored.
            if (isChecked) {
                executeOnNotSelectedAction(compoundButton);
                executeOnSelectedAction(compoundButton);
            }
        }
    };

    public void setOnSelectedActionsMap(Map<String, Action> actionsMap) {
        mOnSelectedActions = actionsMap;
    }

    public void setOnNotSelectedActionsMap(Map<String, Action> actionsMap) {
        mOnNotSelectedActions = actionsMap;
    }

    /**
     * Replays the actions for the current selection without a click. With nothing checked, the
     * chosen value is null and no not-selected action is scheduled.
     */
    public void triggerSelectionActions() {
        executeOnNotSelectedAction(findViewById(getCheckedRadioButtonId()));
        executeOnSelectedAction(findViewById(getCheckedRadioButtonId()));
    }

    /**
     * Actions are scheduled, not run here. They are dropped when the base context does not
     * implement IDisplayableActivityAdapter.
     */
    private void executeOnSelectedAction(View radioButton) {
        if(mOnSelectedActions != null) {
            Action action = mOnSelectedActions.get(getChosenValue(radioButton));
            if(action != null) {
                Context baseContext = getBaseContext();
                if(baseContext instanceof IDisplayableActivityAdapter) {
                    ((IDisplayableActivityAdapter) baseContext).scheduleActionAfterBuild(action);
                }
            }
        }
    }

    /**
     * Example: with keys A, B and C and B chosen, the actions for A and C are scheduled.
     */
    private void executeOnNotSelectedAction(View theRadioButton) {
        if(mOnNotSelectedActions != null) {
            String checkedRadioButtonValue = getChosenValue(theRadioButton);
            for (String key : mOnNotSelectedActions.keySet()) {
                if(checkedRadioButtonValue != null && !checkedRadioButtonValue.equals(key)) {
                    Action action = mOnNotSelectedActions.get(key);
                    if(action != null) {
                        Context baseContext = getBaseContext();
                        if(baseContext instanceof IDisplayableActivityAdapter) {
                            ((IDisplayableActivityAdapter) baseContext).scheduleActionAfterBuild(action);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setOptional(boolean optional) {
        mOptional = optional;
    }

    @Override
    public boolean isOptional() {
        return mOptional;
    }

    @Override
    public String getValue() {
        // When cacheable, every read also writes the cache, including the read in
        // fillFieldsValuesDescription. The placeholder's marker is cached as is and only turned
        // into null on return.
        String value = getChosenValue(findViewById(getCheckedRadioButtonId()));
        if(isCacheable()) {
            FormFieldCacheManager.getInstance(getBaseContext()).setValue((String) getTag(), value);
        }
        return OPTIONAL_RADIO_BUTTON_VALUE.equals(value) && mOptional ? null : value;
    }

    private String getChosenValue(View theRadioButton) {
        if(theRadioButton != null) {
            if(theRadioButton.getTag() instanceof Integer) {
                return mChoiceData[(int) theRadioButton.getTag()].getValue();
            } else if(OPTIONAL_RADIO_BUTTON_TAG.equals(theRadioButton.getTag())) {
                return OPTIONAL_RADIO_BUTTON_VALUE;
            }
        }
        return null;
    }

    @Override
    public void setValue(String value) {
        if(value != null) {
            check(EASEActivity.convertStringToWidgetViewId(value));
        }
    }

    @Override
    public void fillFieldsValuesDescription(Map<String, FormFieldValueDescription> outValuesDescriptions) {
        FormFieldValueDescription description = new FormFieldValueDescription(
                isOptional(),
                isShown(),
                needsEncryption(),
                getValue(),
                getCipherKeyId(),
                isForceUnshownValidation());
        // Keyed by the view tag, the same string that getViewId returns and that the cache uses.
        outValuesDescriptions.put((String) getTag(), description);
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

    protected Context getBaseContext() {
        Context baseContext = getContext();
        // An Activity is itself a ContextWrapper, so it is returned before the unwrap below. Any
        // other wrapper is unwrapped one level only.
        if(baseContext instanceof Activity) {
            return baseContext;
        }
        return baseContext instanceof ContextWrapper ? ((ContextWrapper) baseContext).getBaseContext() : baseContext;
    }

    @Override
    public boolean isForceUnshownValidation() {
        return mForceUnshownValidation;
    }

    @Override
    public void setForceUnshownValidation(boolean validateUnshown) {
        mForceUnshownValidation = validateUnshown;
    }
}
