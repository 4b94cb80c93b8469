/*
 * Holds an optional time window in which an image is shown, plus texts for the periods before and
 * after it, as a Jackson bean. It also accepts the server's current time while being read and
 * passes it to the shared ServerTimeController instead of keeping it.
 */
package com.garlaro.android.ease.data.fabric;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.utils.ServerTimeController;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ImageShowingProperties")
public class ImageShowingProperties {

	/**
	 * Boxed so that an absent bound stays null rather than 0.
	 */
	private Long	mShowFromTime, mShowToTime;
	private String	mBeforeShowText, mAfterShowText;

	/**
	 * Nothing is stored here. A "currentServerTime" value read from JSON updates the process-wide
	 * controller, and it is skipped when that value or the controller is null.
	 */
	public void setCurrentServerTime(Long currentServerTime) {
		ServerTimeController controller = ServerTimeController.getInstance();

		if ((controller != null) && (currentServerTime != null)) {
			controller.setCurrentServerTime(currentServerTime);
		}
	}

	public Long getShowFromTime() {
		return mShowFromTime;
	}

	public void setShowFromTime(Long showFromTime) {
		this.mShowFromTime = showFromTime;
	}

	public Long getShowToTime() {
		return mShowToTime;
	}

	public void setShowToTime(Long showToTime) {
		this.mShowToTime = showToTime;
	}

	public String getBeforeShowText() {
		return mBeforeShowText;
	}

	public void setBeforeShowText(String beforeShowText) {
		this.mBeforeShowText = beforeShowText;
	}

	public String getAfterShowText() {
		return mAfterShowText;
	}

	public void setAfterShowText(String afterShowText) {
		this.mAfterShowText = afterShowText;
	}

}
