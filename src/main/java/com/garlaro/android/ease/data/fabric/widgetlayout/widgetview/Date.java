package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.validation.ValidationConstraint;

/**
 * Date field description read from JSON; the default choice is kept as unparsed text.
 */
@JsonTypeName(".Date")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Date extends WidgetView {

	/**
	 * The unit is not fixed here; it defaults to 0 when absent, the same as an explicit 0.
	 */
	private long mCacheableExpirationInterval;
	private boolean mCacheable;
	private String mLabel;
	/**
	 * Stored as is; no date format is applied or checked in this class.
	 */
	private String mDefaultChoice;
	/**
	 * Defaults to false when the JSON leaves it out.
	 */
	private boolean mCalendarView;
	private ValidationConstraint mValidationConstraint;
	private TextDecoration mLabelDecoration;
	private TextDecoration mItemDecoration;

	/**
	 * @return the cacheable
	 */
	public boolean isCacheable() {
		return mCacheable;
	}

	/**
	 * @param cacheable
	 *            the cacheable to set
	 */
	public void setCacheable(boolean cacheable) {
		this.mCacheable = cacheable;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return mLabel;
	}

	/**
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label) {
		this.mLabel = label;
	}

	/**
	 * @param defaultChoice the defaultChoice to set
	 */
	public void setDefaultChoice(String defaultChoice) {
		this.mDefaultChoice = defaultChoice;
	}

	public String getDefaultChoice() {
		return mDefaultChoice;
	}

	public boolean isCalendarView() {
		return mCalendarView;
	}

	public void setCalendarView(boolean calendarView) {
		this.mCalendarView = calendarView;
	}

	/**
	 * @return the validationConstraint
	 */
	public ValidationConstraint getValidationConstraint() {
		return mValidationConstraint;
	}

	/**
	 * @param validationConstraint
	 *            the validationConstraint to set
	 */
	public void setValidationConstraint(ValidationConstraint validationConstraint) {
		this.mValidationConstraint = validationConstraint;
	}

	/**
	 * @return the labelDecoration
	 */
	public TextDecoration getLabelDecoration() {
		return mLabelDecoration;
	}

	/**
	 * @param labelDecoration
	 *            the labelDecoration to set
	 */
	public void setLabelDecoration(TextDecoration labelDecoration) {
		this.mLabelDecoration = labelDecoration;
	}

	/**
	 * @return the item decoration
	 */
	public TextDecoration getItemDecoration() {
		return mItemDecoration;
	}

	/**
	 * @param itemDecoration
	 *            the item decoration to set
	 */
	public void setItemDecoration(TextDecoration itemDecoration) {
		this.mItemDecoration = itemDecoration;
	}

	/**
	 * @return the cacheable expiration interval
	 */
	public long getCacheableExpirationInterval() {
		return mCacheableExpirationInterval;
	}

	/**
	 * @param cacheableExpirationInterval the cacheableExpirationInterval to set
	 */
	public void setCacheableExpirationInterval(long cacheableExpirationInterval) {
		this.mCacheableExpirationInterval = cacheableExpirationInterval;
	}

}
