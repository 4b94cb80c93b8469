/*
 * Model for a progress placeholder widget with the ".ProgressView" type id; its only setting is
 * the progress type, which stays null when the JSON omits it.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Types;

/**
 * Progress fake view.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ProgressView")
public class ProgressView extends WidgetView {

	private Types.ProgressType mProgressType;

	public Types.ProgressType getProgressType() {
		return this.mProgressType;
	}

	public void setProgressType(final Types.ProgressType progressType) {
		this.mProgressType = progressType;
	}
}
