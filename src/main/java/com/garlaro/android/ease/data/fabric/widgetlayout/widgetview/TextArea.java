/*
 * Describes a multi-line text input widget from JSON: initial text, a label, a line count, a
 * length limit, whether input is optional, a state, styling for input and label text, control and
 * hint colours, and a cache flag. Jackson builds it for the ".TextArea" type id through the
 * setters and skips unknown keys. Nothing here enforces the limits; the values are stored and
 * returned as given.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Types;

/**
 * TextArea {
 * "@type": ".TextArea",
 * "text" : "Initial text if any",
 * "label" : "*Notes: What should the driver know about the job? *"
 * "linesNumber": 3,
 * "textLength": 100,
 * "optional": true,
 * "state": "DEFAULT | OFF | SUCCESS | WARNING | ERROR",
 * "labelTextDecoration": "Text Decoration",
 * "inputTextDecoration": "Text Decoration",
 * "controlColor": "It is colorSecondary defined in application.json"
 * "hintColor": "It is colorSecondary defined in application.json"
 * cacheable
 * }
 */

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".TextArea")
public class TextArea extends WidgetView {

	/**
	 * False when "cacheable" is missing.
	 */
	private boolean mCacheable;

	private String mText;

	private String mLabel;

	private boolean mOptional;

	/**
	 * Primitive ints, so with the sample mLinesNumber is 3 and mTextLength 100, but without those
	 * keys both read 0 rather than null, and an absent key looks the same as an explicit 0.
	 */
	private int mLinesNumber;

	private int mTextLength;

	/**
	 * One of the states listed in the sample, such as ERROR; null when missing.
	 */
	private Types.TextFieldState mState;

	private TextDecoration mInputTextDecoration;

	private TextDecoration mLabelTextDecoration;

	/**
	 * Raw colour strings, here and in mHintColor; the sample says they may name a theme colour,
	 * and no conversion happens in this class.
	 */
	private String mControlColor;

	private String mHintColor;

	public boolean isCacheable() {
		return this.mCacheable;
	}

	public void setCacheable(final boolean cacheable) {
		this.mCacheable = cacheable;
	}

	public String getText() {
		return this.mText;
	}

	public String getLabel() {
		return this.mLabel;
	}

	public void setText(final String text) {
		this.mText = text;
	}

	public void setLabel(final String label) {
		this.mLabel = label;
	}

	public int getLinesNumber() {
		return this.mLinesNumber;
	}

	public int getTextLength() {
		return this.mTextLength;
	}

	public void setLinesNumber(final int linesNumber) {
		this.mLinesNumber = linesNumber;
	}

	public void setTextLength(final int textLength) {
		this.mTextLength = textLength;
	}

	public boolean isOptional() {
		return this.mOptional;
	}

	public void setOptional(final boolean optional) {
		this.mOptional = optional;
	}

	public Types.TextFieldState getState() {
		return this.mState;
	}

	public void setState(final Types.TextFieldState state) {
		this.mState = state;
	}

	public TextDecoration getInputTextDecoration() {
		return this.mInputTextDecoration;
	}

	public void setInputTextDecoration(final TextDecoration inputTextDecoration) {
		this.mInputTextDecoration = inputTextDecoration;
	}

	public TextDecoration getLabelTextDecoration() {
		return this.mLabelTextDecoration;
	}

	public void setLabelTextDecoration(final TextDecoration labelTextDecoration) {
		this.mLabelTextDecoration = labelTextDecoration;
	}

	public String getControlColor() {
		return this.mControlColor;
	}

	public void setControlColor(final String controlColor) {
		this.mControlColor = controlColor;
	}

	public String getHintColor() {
		return this.mHintColor;
	}

	public void setHintColor(final String hintColor) {
		this.mHintColor = hintColor;
	}
}
