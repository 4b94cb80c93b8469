package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Plain value object with no type name: one choice of a list, radio group, seek bar or switch,
 * read from {"label": ..., "value": ...}. The label is shown, the value is what the field sends.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChoiceData {

	private String mLabel;
	/**
	 * Always a string, even for seek bars and switches; a missing value stays null.
	 */
	private String mValue;

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}

}
