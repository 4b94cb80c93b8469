/*
 * Describes a progress bar widget read from JSON: its kind, a range given by minValue and
 * maxValue, the current progress, an optional drawing, a reverse flag, an action held under
 * onMaxEvent, and text styling. A "currentServerTime" value in the JSON is not kept here; its
 * setter passes it on to the shared ServerTimeController.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.drawing.Drawing;
import com.garlaro.android.ease.utils.ServerTimeController;

/**
 * {"@type": ".ProgressBar", "type": "HORIZONTAL",
 * <p/>
 * "minValue": 5000, "maxValue": 10000, "progress": 6000,
 * <p/>
 * "revers": false,
 * <p/>
 * "progressDrawing": {
 * "@type": ".ImageDrawing",
 * "image": "base64StringHere..."
 * }
 */

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ProgressBar")
public class ProgressBar extends WidgetView {

	private Types.ProgressBarType mType;

	/**
	 * Progress is an Integer while the limits are Long; like the other wrapper fields, each is
	 * null rather than zero when the JSON omits it.
	 */
	private Integer mProgress;

	private Long mMinValue;

	private Long mMaxValue;

	private Drawing mProgressDrawing;

	/**
	 * Boolean wrapper, so readers must tell null (absent) apart from false.
	 */
	private Boolean mRevers;

	private Action mOnMaxEvent;

	private TextDecoration mTextDecoration;

	/**
	 * This method set server time.
	 *
	 * @param time server time.
	 */
	public void setCurrentServerTime(final Long time) {
		// getInstance may return null, which is checked before use; a null time also leaves the
		// controller untouched, so in either case the call does nothing.
		final ServerTimeController controller = ServerTimeController.getInstance();
		if (controller != null && time != null) {
			// The time is not stored on this bar, and no getter here returns it.
			controller.setCurrentServerTime(time);
		}
	}

	public void setTextDecoration(final TextDecoration textDecoration) {
		this.mTextDecoration = textDecoration;
	}

	public TextDecoration getTextDecoration() {
		return this.mTextDecoration;
	}

	public void setMinValue(final Long minValue) {
		this.mMinValue = minValue;
	}

	public Long getMinValue() {
		return this.mMinValue;
	}

	public void setMaxValue(final Long maxValue) {
		this.mMaxValue = maxValue;
	}

	public Long getMaxValue() {
		return this.mMaxValue;
	}

	public void setType(final Types.ProgressBarType type) {
		this.mType = type;
	}

	public Types.ProgressBarType getType() {
		return this.mType;
	}

	public void setProgress(final Integer progress) {
		this.mProgress = progress;
	}

	public Integer getProgress() {
		return this.mProgress;
	}

	public void setProgressDrawing(final Drawing progressDrawing) {
		this.mProgressDrawing = progressDrawing;
	}

	public Drawing getProgressDrawing() {
		return this.mProgressDrawing;
	}

	public Boolean getRevers() {
		return this.mRevers;
	}

	public void setRevers(final Boolean revers) {
		this.mRevers = revers;
	}

	public Action getOnMaxEvent() {
		return this.mOnMaxEvent;
	}

	public void setOnMaxEvent(final Action onMaxEvent) {
		this.mOnMaxEvent = onMaxEvent;
	}
}
