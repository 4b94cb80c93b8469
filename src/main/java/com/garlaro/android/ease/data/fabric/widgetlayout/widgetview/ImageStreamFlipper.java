/*
 * Data holder for an image-stream flipper widget read from JSON: pixel width and height, a
 * per-item duration and an array of items. Every accessor stores or returns its value unchanged,
 * with no checks. The int fields stay 0 when the JSON omits them, since nothing else assigns them.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.ImageStreamItem;

@JsonTypeName(".ImageStreamFlipper")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImageStreamFlipper extends WidgetView {

	private int mWidthPx;
	private int mHeightPx;
	private int mItemDurationSec;
	private ImageStreamItem[] mItems; // Array of image stream items

	public void setWidthPx(int widthPx) {
		this.mWidthPx = widthPx;
	}

	public int getWidthPx() {
		return mWidthPx;
	}

	public int getHeightPx() {
		return mHeightPx;
	}

	public ImageStreamItem[] getItems() {
		return mItems;
	}

	public void setHeightPx(int heightPx) {
		this.mHeightPx = heightPx;
	}

	public void setItems(ImageStreamItem[] items) {
		this.mItems = items;
	}

	public int getItemDurationSec() {
		return mItemDurationSec;
	}

	public void setItemDurationSec(int itemDurationSec) {
		this.mItemDurationSec = itemDurationSec;
	}

}
