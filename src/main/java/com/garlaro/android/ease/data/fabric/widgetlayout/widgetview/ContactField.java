package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Contact field description read from JSON; all fields are plain holders with no checks.
 */
@JsonTypeName(".ContactField")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactField extends WidgetView {

	private boolean mCacheable;
	private String mLabel;
	private TextDecoration mInputTextDecoration;
	private TextDecoration mLabelTextDecoration;
	/**
	 * Colors are kept as raw strings with no format check here.
	 */
	private String mControlColor;
	private String mHintColor;

	/**
	 * @return the cacheable
	 */
	public boolean isCacheable() {
		return mCacheable;
	}

	/**
	 * @param cacheable
	 *            the cacheable to set
	 */
	public void setCacheable(boolean cacheable) {
		this.mCacheable = cacheable;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return mLabel;
	}

	/**
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label) {
		this.mLabel = label;
	}

	public TextDecoration getInputTextDecoration() {
		return mInputTextDecoration;
	}

	public void setInputTextDecoration(TextDecoration inputTextDecoration) {
		this.mInputTextDecoration = inputTextDecoration;
	}

	/**
	 * @return the labelTextDecoration
	 */
	public TextDecoration getLabelTextDecoration() {
		return mLabelTextDecoration;
	}

	/**
	 * @param labelTextDecoration
	 *            the labelTextDecoration to set
	 */
	public void setLabelTextDecoration(TextDecoration labelTextDecoration) {
		this.mLabelTextDecoration = labelTextDecoration;
	}

	/**
	 * @return the picker control color
	 */
	public String getControlColor() {
		return this.mControlColor;
	}

	/**
	 * @param controlColor the picker control color to set
	 */
	public void setControlColor(String controlColor) {
		this.mControlColor = controlColor;
	}

	/**
	 * @return the text field hint color
	 */
	public String getHintColor() {
		return this.mHintColor;
	}

	/**
	 * @param hintColor the text field hint color
	 */
	public void setHintColor(String hintColor) {
		this.mHintColor = hintColor;
	}

}
