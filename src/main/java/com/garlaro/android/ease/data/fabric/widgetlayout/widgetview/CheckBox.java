package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.validation.ValidationConstraint;

/**
 * Check box description read from JSON; the selection is held both as a default choice string and
 * as a state enum.
 */
@JsonTypeName(".CheckBox")
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckBox extends WidgetView {

	/**
	 * Defaults to false when the JSON leaves it out.
	 */
	private boolean mCacheable;
	private String mLabel;
	/**
	 * Kept as a raw string; nothing here ties it to the state field.
	 */
	private String mDefaultChoice;
	/**
	 * Either action may be null; no default is set here.
	 */
	private Action mOnSelected;
	private Action mOnNotSelected;
	private Types.CheckBoxState mState;
	private ValidationConstraint mValidationConstraint;
	private TextDecoration mLabelDecoration;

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

	/**
	 * @param onSelected
	 *            the onSelected to set
	 */
	public void setOnSelected(Action onSelected) {
		this.mOnSelected = onSelected;
	}

	/**
	 * @param onNotSelected the onNotSelected to set
	 */
	public void setOnNotSelected(Action onNotSelected) {
		this.mOnNotSelected = onNotSelected;
	}

	public String getDefaultChoice() {
		return mDefaultChoice;
	}

	public Action getOnSelected() {
		return mOnSelected;
	}

	public Action getOnNotSelected() {
		return mOnNotSelected;
	}

	/**
	 * @return the state
	 */
	public Types.CheckBoxState getState() {
		return mState;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public void setState(Types.CheckBoxState state) {
		this.mState = state;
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
}
