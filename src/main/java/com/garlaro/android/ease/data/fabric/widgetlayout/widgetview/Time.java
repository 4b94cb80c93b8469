/*
 * Holds the label, the label and item text decorations, the validation constraint and the
 * cacheable flag of the widget Jackson reads under the type id ".Time". Each method only gets or
 * sets one field, and unknown JSON properties are skipped.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.validation.ValidationConstraint;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".Time")
public class Time extends WidgetView {
	private String mLabel;
	private TextDecoration mLabelDecoration;
	private TextDecoration mItemDecoration;
    /**
     * Null when the JSON gives no constraint.
     */
    private ValidationConstraint mValidationConstraint;

	/**
	 * Defaults to false; unlike TextField, no expiration interval is kept beside it.
	 */
	private boolean mCacheable;

	public boolean isCacheable() {
		return mCacheable;
	}

	public void setCacheable(boolean mCacheable) {
		this.mCacheable = mCacheable;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String mLabel) {
		this.mLabel = mLabel;
	}

    public ValidationConstraint getValidationConstraint() {
        return mValidationConstraint;
    }

    public void setValidationConstraint(ValidationConstraint mValidationConstraint) {
        this.mValidationConstraint = mValidationConstraint;
    }

    public TextDecoration getLabelDecoration() {
		return mLabelDecoration;
	}

	public void setLabelDecoration(TextDecoration mLabelDecoration) {
		this.mLabelDecoration = mLabelDecoration;
	}

	public TextDecoration getItemDecoration() {
		return mItemDecoration;
	}

	public void setItemDecoration(TextDecoration mItemDecoration) {
		this.mItemDecoration = mItemDecoration;
	}
}
