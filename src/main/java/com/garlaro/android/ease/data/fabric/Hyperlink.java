/*
 * Holds a link's visible text and target address as a Jackson bean; either value may be null.
 */
package com.garlaro.android.ease.data.fabric;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Hyperlink {

	private String mText;

	private String mHref;

	public String getText() {
		return mText;
	}

	public String getHref() {
		return mHref;
	}

	public void setText(String text) {
		this.mText = text;
	}

	public void setHref(String href) {
		this.mHref = href;
	}

}
