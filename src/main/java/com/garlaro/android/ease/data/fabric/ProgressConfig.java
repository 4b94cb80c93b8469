/*
 * Groups the settings for a progress indicator: the timed messages to show, the indicator style
 * and a locked flag, all read by Jackson through setters.
 */
package com.garlaro.android.ease.data.fabric;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.garlaro.android.ease.data.fabric.Types.ProgressType;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProgressConfig {

	/**
	 * Null when no timed messages are configured; locked defaults to false.
	 */
	private TimeMessage		mMessage;
	private ProgressType	mProgressType;
	private boolean			mLocked;

	public TimeMessage getMessage() {
		return mMessage;
	}

	public void setMessage(TimeMessage message) {
		mMessage = message;
	}

	public ProgressType getProgressType() {
		return mProgressType;
	}

	public void setProgressType(ProgressType progressType) {
		mProgressType = progressType;
	}

	public boolean isLocked() {
		return mLocked;
	}

	public void setLocked(boolean locked) {
		mLocked = locked;
	}

}
