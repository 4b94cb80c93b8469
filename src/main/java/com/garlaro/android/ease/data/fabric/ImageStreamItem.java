/*
 * Describes one entry of an image stream, with its image, its label, a click action and a separate
 * action run when the item is centred; Jackson fills it through setters.
 */
package com.garlaro.android.ease.data.fabric;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.action.ChangeViewDataAction;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ImageStreamItem {

	private Image	mImage;

	private String	mLabel;

	private Action	mOnClick;

	/**
	 * Kept apart from mOnClick and typed narrowly to ChangeViewDataAction; null when the stream
	 * gives none.
	 */
	private ChangeViewDataAction mOnItemCenteredAction;

	public void setOnItemCenteredAction(ChangeViewDataAction action) {
		mOnItemCenteredAction = action;
	}

	public ChangeViewDataAction getOnItemCenteredAction() {
		return mOnItemCenteredAction;
	}

	public void setImage(Image image) {
		this.mImage = image;
	}

	public void setLabel(String label) {
		this.mLabel = label;
	}

	public void setOnClick(Action action) {
		this.mOnClick = action;
	}

	public Image getImage() {
		return mImage;
	}

	public String getLabel() {
		return mLabel;
	}

	public Action getOnClick() {
		return mOnClick;
	}

}
