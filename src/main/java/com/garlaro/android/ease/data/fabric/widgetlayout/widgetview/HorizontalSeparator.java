package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Types;

/**
 * Separator description read from JSON.
 */
@JsonTypeName(".HorizontalSeparator")
@JsonIgnoreProperties(ignoreUnknown = true)
public class HorizontalSeparator extends WidgetView {

	private int mWidth;
	private String mColor;
	/**
	 * No 0 to 100 range is enforced, and -1 means the value was not set.
	 */
	private int mLengthPercent;
	private Types.Alignment mInternalAlignment;

	/**
	 * -1 marks width and length percent as not given, unlike the 0 an int field would get by
	 * default; JSON values overwrite it.
	 */
	public HorizontalSeparator() {
		this.mWidth = -1;
		this.mLengthPercent = -1;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return mWidth;
	}

	/**
	 * @param width
	 *            the width to set
	 */
	public void setWidth(int width) {
		this.mWidth = width;
	}

	/**
	 * @return the color
	 */
	public String getColor() {
		return mColor;
	}

	/**
	 * @param color
	 *            the color to set
	 */
	public void setColor(String color) {
		this.mColor = color;
	}

	/**
	 * @return the lengthPercent
	 */
	public int getLengthPercent() {
		return mLengthPercent;
	}

	/**
	 * @param lengthPercent
	 *            the lengthPercent to set
	 */
	public void setLengthPercent(int lengthPercent) {
		this.mLengthPercent = lengthPercent;
	}

	/**
	 * @return the internal alignment
	 */
	public Types.Alignment getInternalAlignment() {
		return mInternalAlignment;
	}

	/**
	 * @param internalAlignment
	 *            the internal alignment to set
	 */
	public void setInternalAlignment(Types.Alignment internalAlignment) {
		this.mInternalAlignment = internalAlignment;
	}

}
