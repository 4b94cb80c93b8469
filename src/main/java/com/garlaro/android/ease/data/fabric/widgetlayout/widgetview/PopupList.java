/*
 * Holds the settings of a pop-up choice widget read from JSON: a label, a list of choices, a
 * default choice, whether a choice may be left out, action maps for the selected and not-selected
 * cases, and text and control colouring. Jackson builds it for objects whose type id is
 * ".PopupList" and fills it through the setters, skipping JSON keys it has no setter for. The
 * class has no logic of its own, and readers get back the references that were set.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.action.Action;

import java.util.Map;

/**
 * PopupList {
 * "@type": ".PopupList",
 * "cacheable": false,
 * "choiceData": [
 * ...
 * ],
 * "defaultChoice": "...",
 * "label": "Username",
 * "onSelected": {
 * "input": {
 * "@type": ".UpdateWidgetDataByValueAction",
 * "value": "..."
 * }
 * },
 * "optional": true
 * }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".PopupList")
public class PopupList extends WidgetView {

	/**
	 * Primitive, so it reads false when the JSON leaves "cacheable" out.
	 */
	private boolean mCacheable;

	private String mLabel;

	/**
	 * Choices offered in the list; stays null when the JSON has no "choiceData".
	 */
	private ChoiceData[] mChoiceData;

	private boolean mOptional;

	/**
	 * Default choice given as text, not as an index or a ChoiceData; nothing here checks that it
	 * matches an entry of mChoiceData.
	 */
	private String mDefaultChoice;

	/**
	 * Actions keyed by name, such as the "input" key in the sample above; null when absent.
	 */
	private Map<String, Action> mOnSelected;

	private Map<String, Action> mOnNotSelected;

	private TextDecoration mLabelDecoration;

	private TextDecoration mItemDecoration;

	/**
	 * Colour kept as a raw string; no parsing happens here.
	 */
	private String mControlColor;

	public Map<String, Action> getOnSelected() {
		return this.mOnSelected;
	}

	public void setOnSelected(final Map<String, Action> onSelected) {
		this.mOnSelected = onSelected;
	}

	public boolean isCacheable() {
		return this.mCacheable;
	}

	public void setCacheable(final boolean cacheable) {
		this.mCacheable = cacheable;
	}

	public String getLabel() {
		return this.mLabel;
	}

	/**
	 * Returns the stored array itself, so changes made by a caller show up in this widget.
	 */
	public ChoiceData[] getChoiceData() {
		return this.mChoiceData;
	}

	public void setLabel(final String label) {
		this.mLabel = label;
	}

	public void setChoiceData(final ChoiceData[] choiceData) {
		this.mChoiceData = choiceData;
	}

	public boolean isOptional() {
		return this.mOptional;
	}

	public void setOptional(final boolean optional) {
		this.mOptional = optional;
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

	public TextDecoration getItemDecoration() {
		return this.mItemDecoration;
	}

	public void setItemDecoration(final TextDecoration itemDecoration) {
		this.mItemDecoration = itemDecoration;
	}

	public String getControlColor() {
		return this.mControlColor;
	}

	public void setControlColor(final String controlColor) {
		this.mControlColor = controlColor;
	}
}
