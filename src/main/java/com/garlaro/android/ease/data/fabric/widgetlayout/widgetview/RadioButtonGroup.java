/*
 * Holds a radio button group read from JSON: the choices, a default choice, whether answering is
 * optional, whether it may be cached, action maps for the selected and not-selected cases, and
 * label styling. It carries PopupList's choice settings without the label text, item styling and
 * control colour, and like that class has only plain accessors. Unknown JSON keys are skipped.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.action.Action;

import java.util.Map;

/**
 * RadioButtonGroup {
 * "@type": ".RadioButtonGroup",
 * "cacheable": false,
 * "choiceData": [
 * "7 pm- 8 pm",
 * "8 pm- 9 pm",
 * "9 pm- 10 pm"
 * ],
 * "defaultChoice": "7 pm- 8 pm",
 * "onSelected": "Additional information depending on user choice",
 * "onNotSelected": "Additional information depending on user choice",
 * "optional": false
 * }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".RadioButtonGroup")
public class RadioButtonGroup extends WidgetView {

    /**
     * Primitive, as is mOptional, so both default to false when their keys are missing.
     */
    private boolean mCacheable;

    private ChoiceData[] mChoiceData;

    private boolean mOptional;

    /**
     * Default given as the choice text, as in the sample above; it is not checked against
     * mChoiceData.
     */
    private String mDefaultChoice;

    /**
     * Typed as a map from name to Action; null when the JSON has no such key.
     */
    private Map<String, Action> mOnSelected;

    private Map<String, Action> mOnNotSelected;

    private TextDecoration mLabelDecoration;

    public Map<String, Action> getOnSelected() {
        return this.mOnSelected;
    }

    public void setOnSelected(final Map<String, Action> onSelected) {
        this.mOnSelected = onSelected;
    }

    public boolean isOptional() {
        return this.mOptional;
    }

    public boolean isCacheable() {
        return this.mCacheable;
    }

    /**
     * Returns the held array, not a copy.
     */
    public ChoiceData[] getChoiceData() {
        return this.mChoiceData;
    }

    public void setOptional(final boolean optional) {
        this.mOptional = optional;
    }

    public void setCacheable(final boolean cacheable) {
        this.mCacheable = cacheable;
    }

    public void setChoiceData(final ChoiceData[] choiceData) {
        this.mChoiceData = choiceData;
    }

    public String getDefaultChoice() {
        return this.mDefaultChoice;
    }

    public void setDefaultChoice(final String defaultChoice) {
        this.mDefaultChoice = defaultChoice;
    }

    public Map<String, Action> getOnNotSelected() {
        return this.mOnNotSelected;
    }

    public void setOnNotSelected(final Map<String, Action> onNotSelected) {
        this.mOnNotSelected = onNotSelected;
    }

    public TextDecoration getLabelDecoration() {
        return this.mLabelDecoration;
    }

    public void setLabelDecoration(final TextDecoration labelDecoration) {
        this.mLabelDecoration = labelDecoration;
    }
}
