/*
 * Describes a seek bar widget from JSON: its indicator type, the choices the bar steps through, a
 * default choice, colour strings for the indicator, its highlight, its content and the bar, flags
 * for showing only the limits and for caching, and action maps for the selected and not-selected
 * cases. Jackson builds it for the ".SeekBar" type id and fills it through the setters, skipping
 * unknown keys. No value is checked or converted here, so colour references such as
 * "@colorPrimary" in the sample reach readers unchanged.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;

import java.util.Map;

/**
 * SeekBar {
 * "@type": ".SeekBar",
 * "type": "PROGRESSIVE | DISCRETE",
 * <p/>
 * "choiceData": [
 * "",
 * "",
 * ""
 * ],
 * <p/>
 * "defaultChoice":
 * <p/>
 * "indicatorColor": "@colorPrimary",
 * "indicatorHighlightColor": "@colorSecondary",
 * "indicatorContentColor": "@android:color/white",
 * "barColor": "@color/progress_bg_end",
 * <p/>
 * "cacheable": false,
 * "showLimitsOnly": false,
 * <p/>
 * "onSelected": "ListLayoutData reference or inline DrawerLayoutData or InlineListLayoutData"
 * "onNotSelected": "ListLayoutData reference or inline DrawerLayoutData or InlineListLayoutData"
 * }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".SeekBar")
public class SeekBar extends WidgetView {

    /**
     * Indicator kind, such as PROGRESSIVE or DISCRETE per the sample; null when missing.
     */
    private Types.SeekBarIndicatorType mType;

    /**
     * Ordered choices; getChoiceData hands back this same array.
     */
    private ChoiceData[] mChoiceData;

    /**
     * Text of the default choice; it is not matched against mChoiceData here.
     */
    private String mDefaultChoice;

    private String mIndicatorColor;

    private String mIndicatorHighlightColor;

    private String mBarColor;

    private String mIndicatorContentColor;

    /**
     * Primitive, as is mCacheable, so both read false when the JSON omits them.
     */
    private boolean mShowLimitsOnly;

    private boolean mCacheable;

    /**
     * Actions keyed by name; null when absent, so readers need a null check.
     */
    private Map<String, Action> mOnSelected;

    private Map<String, Action> mOnNotSelected;

    public Map<String, Action> getOnSelected() {
        return this.mOnSelected;
    }

    public void setOnSelected(final Map<String, Action> onSelected) {
        this.mOnSelected = onSelected;
    }

    public Map<String, Action> getOnNotSelected() {
        return this.mOnNotSelected;
    }

    public void setOnNotSelected(final Map<String, Action> onNotSelected) {
        this.mOnNotSelected = onNotSelected;
    }

    public ChoiceData[] getChoiceData() {
        return this.mChoiceData;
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

    public void setIndicatorColor(final String indicatorColor) {
        this.mIndicatorColor = indicatorColor;
    }

    public void setIndicatorHighlightColor(final String indicatorHighlightColor) {
        this.mIndicatorHighlightColor = indicatorHighlightColor;
    }

    public String getIndicatorColor() {
        return this.mIndicatorColor;
    }

    public String getIndicatorHighlightColor() {
        return this.mIndicatorHighlightColor;
    }

    public void setIndicatorContentColor(final String indicatorContentColor) {
        this.mIndicatorContentColor = indicatorContentColor;
    }

    public String getIndicatorContentColor() {
        return this.mIndicatorContentColor;
    }

    public void setBarColor(final String barColor) {
        this.mBarColor = barColor;
    }

    public String getBarColor() {
        return this.mBarColor;
    }

    /**
     * The setter name sets the JSON key, so it is "type", not "indicatorType".
     */
    public void setType(final Types.SeekBarIndicatorType type) {
        this.mType = type;
    }

    public Types.SeekBarIndicatorType getType() {
        return this.mType;
    }

    public void setShowLimitsOnly(final boolean showLimitsOnly) {
        this.mShowLimitsOnly = showLimitsOnly;
    }

    public boolean isShowLimitsOnly() {
        return this.mShowLimitsOnly;
    }

    public void setCacheable(final boolean cacheable) {
        this.mCacheable = cacheable;
    }

    public boolean isCacheable() {
        return this.mCacheable;
    }
}
