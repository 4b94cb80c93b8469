/*
 * Holds the settings of a text input widget as read from layout JSON: its text, hint and label,
 * input type, state, validation rule, text decorations, colours and caching flags. Jackson fills
 * it through the setters, and the app reads it back through the getters. No method does more than
 * get or set one field. Unknown JSON properties are skipped. The name in @JsonTypeName is the id
 * by which WidgetView's subtype list picks this class.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.validation.ValidationConstraint;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".TextField")
public class TextField extends WidgetView {
	/**
	 * Current text of the field; null until the JSON or a call to setText supplies it.
	 */
	private String mText;
	private String mHint;
	private String mLabel;
	private String mInputType;
	/**
	 * Primitive boolean, so isOptional returns false unless the JSON or setOptional sets it.
	 */
	private boolean mOptional;
	private Types.TextFieldState mState;
    /**
     * Stays null when no constraint is given, so callers must allow for a missing rule.
     */
    private ValidationConstraint mValidationConstraint;
	private TextDecoration mInputTextDecoration;
	private TextDecoration mLabelTextDecoration;
	private String mControlColor;
	private String mHintColor;
    private boolean mCacheable;
    /**
     * Primitive long, so it reads 0 when the JSON leaves it out; this class fixes no unit for it.
     */
    private long mCacheableExpirationInterval;

    /**
     * With Jackson's default bean naming this getter and setCacheable map the JSON property
     * cacheable.
     */
    public boolean isCacheable() {
        return mCacheable;
    }

    public void setCacheable(boolean mCacheable) {
        this.mCacheable = mCacheable;
    }

    public String getText() {
		return mText;
	}

	public String getHint() {
		return mHint;
	}


	public void setHint(String hint) {
		this.mHint = hint;
	}


	public String getLabel() {
		return mLabel;
	}

	public String getInputType() {
		return mInputType;
	}

	public void setText(String mText) {
		this.mText = mText;
	}

	public void setLabel(String label) {
		this.mLabel = label;
	}

	public void setInputType(String mInputType) {
		this.mInputType = mInputType;
	}

	public boolean isOptional() {
		return mOptional;
	}

	public void setOptional(boolean optional) {
		this.mOptional = optional;
	}

	public Types.TextFieldState getState() {
		return mState;
	}

	public void setState(Types.TextFieldState state) {
		this.mState = state;
	}

    public ValidationConstraint getValidationConstraint() {
        return mValidationConstraint;
    }

    public void setValidationConstraint(ValidationConstraint mValidationConstraint) {
        this.mValidationConstraint = mValidationConstraint;
    }

    public TextDecoration getInputTextDecoration() {
		return mInputTextDecoration;
	}

	public void setInputTextDecoration(TextDecoration inputTextDecoration) {
		this.mInputTextDecoration = inputTextDecoration;
	}

	public TextDecoration getLabelTextDecoration() {
		return mLabelTextDecoration;
	}

	public void setLabelTextDecoration(TextDecoration labelTextDecoration) {
		this.mLabelTextDecoration = labelTextDecoration;
	}

	public String getControlColor() {
		return mControlColor;
	}

	public void setControlColor(String controlColor) {
		this.mControlColor = controlColor;
	}

	public String getHintColor() {
		return mHintColor;
	}

	public void setHintColor(String hintColor) {
		this.mHintColor = hintColor;
	}

    public long getCacheableExpirationInterval() {
        return mCacheableExpirationInterval;
    }

    public void setCacheableExpirationInterval(long cacheableExpirationInterval) {
        this.mCacheableExpirationInterval = cacheableExpirationInterval;
    }
}
