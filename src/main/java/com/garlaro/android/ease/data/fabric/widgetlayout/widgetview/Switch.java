/*
 * Holds a two-way switch widget from JSON: a first and a second choice, a default choice and a
 * cache flag, filled by Jackson for the ".Switch" type id.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Switch {
 * "@type": ".Switch",
 * "cacheable": false,
 * "firstChoice": {
 * "label": "Off"
 * },
 * "secondChoice": {
 * "label": "On"
 * },
 * "defaultChoice": "Off"
 * }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".Switch")
public class Switch extends WidgetView {

	private boolean mCacheable;

	/**
	 * Each side is a single ChoiceData object, not an array as in the list widgets; null when
	 * absent.
	 */
	private ChoiceData mFirstChoice;

	private ChoiceData mSecondChoice;

	/**
	 * Default given as a label text, e.g. "Off" in the sample, not as a position.
	 */
	private String mDefaultChoice;

	public ChoiceData getFirstChoice() {
		return this.mFirstChoice;
	}

	public void setFirstChoice(final ChoiceData firstChoice) {
		this.mFirstChoice = firstChoice;
	}

	public ChoiceData getSecondChoice() {
		return this.mSecondChoice;
	}

	/**
	 * The parameter spelling has no effect; the JSON key comes from the setter name,
	 * "secondChoice".
	 */
	public void setSecondChoice(final ChoiceData serondChoice) {
		this.mSecondChoice = serondChoice;
	}

	public boolean isCacheable() {
		return this.mCacheable;
	}

	public void setCacheable(final boolean cacheable) {
		this.mCacheable = cacheable;
	}

	public String getDefaultChoice() {
		return this.mDefaultChoice;
	}

	public void setDefaultChoice(final String defaultChoice) {
		this.mDefaultChoice = defaultChoice;
	}
}
