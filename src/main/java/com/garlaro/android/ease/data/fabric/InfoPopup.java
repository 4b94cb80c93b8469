/*
 * Wraps a popup together with its repeat settings, a count and an explicit series, for Jackson
 * binding; the series array is stored and returned as the same reference.
 */
package com.garlaro.android.ease.data.fabric;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.garlaro.android.ease.data.fabric.displayable.Popup;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InfoPopup {

	private Popup	mPopup;

	private int		mRepeatCount;

	/**
	 * The same array reference is kept and returned, so changes made by a caller are visible here;
	 * it may be null.
	 */
	private int[]	mRepeatSeries;

	public void setPopup(Popup popup) {
		this.mPopup = popup;
	}

	public void setRepeatCount(int repeatCount) {
		this.mRepeatCount = repeatCount;
	}

	public void setRepeatSeries(int[] repeatSeries) {
		this.mRepeatSeries = repeatSeries;
	}

	public Popup getPopup() {
		return mPopup;
	}

	public int getRepeatCount() {
		return mRepeatCount;
	}

	public int[] getRepeatSeries() {
		return mRepeatSeries;
	}

}
