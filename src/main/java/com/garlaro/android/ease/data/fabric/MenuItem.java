/*
 * Describes a menu entry with a title, an icon image, the action it triggers and a flag about
 * merging with action bar info, bound by Jackson through setters.
 */
package com.garlaro.android.ease.data.fabric;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.garlaro.android.ease.data.fabric.action.Action;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MenuItem {

	private String	mTitle;
	private Image	mIcon;
	private Action	mAction;

	/**
	 * Defaults to false when the JSON leaves it out.
	 */
	private boolean mMergeWithActionBarInfo;

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public void setIcon(Image icon) {
		this.mIcon = icon;
	}

	public void setAction(Action action) {
		this.mAction = action;
	}

	public String getTitle() {
		return mTitle;
	}

	public Image getIcon() {
		return mIcon;
	}

	public Action getAction() {
		return mAction;
	}

	public boolean isMergeWithActionBarInfo() {
		return mMergeWithActionBarInfo;
	}

	public void setMergeWithActionBarInfo(boolean mergeWithActionBarInfo) {
		this.mMergeWithActionBarInfo = mergeWithActionBarInfo;
	}

}
