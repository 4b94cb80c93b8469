package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Photo input description read from JSON.
 */
@JsonTypeName(".Photo")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Photo extends WidgetView {

	private String mLabel;
	/**
	 * Both flags default to false, so a photo is required and the camera is not used unless the
	 * JSON says so.
	 */
	private boolean mOptional;
	private boolean mTakePhotoFromCamera;
	private TextDecoration mLabelDecoration;

	/**
	 * @return the optional
	 */
	public boolean isOptional() {
		return mOptional;
	}

	/**
	 * @param optional
	 *            the optional to set
	 */
	public void setOptional(boolean optional) {
		this.mOptional = optional;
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

	/**
	 * @return the labelDecoration
	 */
	public TextDecoration getLabelDecoration() {
		return mLabelDecoration;
	}

	/**
	 * @param labelDecoration
	 *            the labelDecoration to set
	 */
	public void setLabelDecoration(TextDecoration labelDecoration) {
		this.mLabelDecoration = labelDecoration;
	}

	/**
	 * @return the set takePhotoFromCamera param 
	 */
	public boolean isTakePhotoFromCamera() {
		return mTakePhotoFromCamera;
	}

	/**
	 * Sets takePhotoFromCamera param.
	 * @param take the set takePhotoFromCamera param 
	 */
	public void setTakePhotoFromCamera(boolean take) {
		mTakePhotoFromCamera = take;
	}
}
