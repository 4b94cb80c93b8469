/*
 * Model for a plain text widget with the ".Text" type id: the string to show and an optional
 * TextDecoration for its look, both null when the JSON omits them.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".Text")
public class Text extends WidgetView {

	private TextDecoration mDecoration;

	private String mText;

	public TextDecoration getDecoration() {
		return this.mDecoration;
	}

	public void setDecoration(final TextDecoration decoration) {
		this.mDecoration = decoration;
	}

	public String getText() {
		return this.mText;
	}

	public void setText(final String text) {
		this.mText = text;
	}
}
