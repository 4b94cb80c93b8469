/*
 * Data holder for an image-stream widget decoded from JSON: an aspect ratio, an array of items, a
 * cacheable flag, a default choice string and a label text decoration. Setters store and getters
 * return each value unchanged, and the items array is shared by reference rather than copied.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.ImageStreamItem;

@JsonTypeName(".ImageStreamView")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImageStreamView extends WidgetView {

	/**
	 * Stays 0.0 when the JSON leaves it out, since nothing else assigns it.
	 */
	private float mImageAspect; // image aspect ratio
	private ImageStreamItem[] mItems; // Array of image stream items
	private boolean mCacheable;
	/**
	 * Null until set; nothing here ties it to any entry in the items array.
	 */
	private String mDefaultChoice;
	private TextDecoration mLabelTextDecoration;

	public void setImageAspect(float imageAspect) {
		mImageAspect = imageAspect;
	}

	public void setItems(ImageStreamItem[] items) {
		mItems = items;
	}

	public void setCacheable(boolean cacheable) {
		this.mCacheable = cacheable;
	}

	/**
	 * @param defaultChoice
	 *            the defaultChoice to set
	 */
	public void setDefaultChoice(String defaultChoice) {
		this.mDefaultChoice = defaultChoice;
	}

	/**
	 * @param labelTextDecoration
	 *            the labelTextDecoration to set
	 */
	public void setLabelTextDecoration(TextDecoration labelTextDecoration) {
		this.mLabelTextDecoration = labelTextDecoration;
	}

	public float getImageAspect() {
		return mImageAspect;
	}

	public ImageStreamItem[] getItems() {
		return mItems;
	}

	public boolean isCacheable() {
		return mCacheable;
	}

	public String getDefaultChoice() {
		return mDefaultChoice;
	}

	public TextDecoration getLabelTextDecoration() {
		return mLabelTextDecoration;
	}

}
