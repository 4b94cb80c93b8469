/*
 * Holds two parallel arrays for timed progress messages, delays in milliseconds and message texts,
 * bound by Jackson.
 */
package com.garlaro.android.ease.data.fabric;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeMessage {

	/**
	 * Nothing here keeps this array the same length as mMessageText; both are stored and returned
	 * as given, including null.
	 */
	private int[]	mMessageDelayMillis;

	private String[]	mMessageText;

	public int[] getMessageDelayMillis() {
		return mMessageDelayMillis;
	}

	public void setMessageDelayMillis(int[] messageDelayMillis) {
		this.mMessageDelayMillis = messageDelayMillis;
	}

	public String[] getMessageText() {
		return mMessageText;
	}

	public void setMessageText(String[] messageText) {
		this.mMessageText = messageText;
	}

}
