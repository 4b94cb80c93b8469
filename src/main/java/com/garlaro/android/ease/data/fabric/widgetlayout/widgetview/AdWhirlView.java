/*
 * Plain data holder for one SDK key string, read from JSON under the annotated type name with
 * unknown properties ignored.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(".AdWhirlView")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdWhirlView extends WidgetView {

	private String mSdkKey;

	public void setSdkKey(String sdkKey) {
		this.mSdkKey = sdkKey;
	}

	public String getSdkKey() {
		return mSdkKey;
	}

}
