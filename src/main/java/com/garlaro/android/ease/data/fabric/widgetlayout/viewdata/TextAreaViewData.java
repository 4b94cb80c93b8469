/*
 * Applies text-area settings from JSON to a TextAreaWidget: label, text and an enabled state, then
 * runs the superclass step. Label and text follow the same rule: null is pushed only when clear is
 * true.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.viewdata;

import android.content.Context;
import android.view.View;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.widget.view.TextAreaWidget;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".TextAreaViewData")
public class TextAreaViewData extends WidgetViewData
{
	private String mText;
	private String mLabel;
	/**
	 * Only ENABLED and DISABLED have an effect here; any other state, including DISABLE_KEYBOARD,
	 * is ignored.
	 */
	private Types.TextFieldState mState;

	/**
	 * @return the mText
	 */
	public String getText()
	{
		return mText;
	}

	/**
	 * @param mText
	 *            the mText to set
	 */
	public void setText(String mText)
	{
		this.mText = mText;
	}


	/**
	 * @return the mLabel
	 */
	public String getLabel()
	{
		return mLabel;
	}

	/**
	 * @param mLabel
	 *            the mLabel to set
	 */
	public void setLabel(String mLabel)
	{
		this.mLabel = mLabel;
	}

	@Override
	public void fillViewWithData(Context context, View view, boolean clear)
	{
		if (view instanceof TextAreaWidget)
		{
			if (mLabel != null)
				((TextAreaWidget) view).setLabel(mLabel);
			else if (clear)
				((TextAreaWidget) view).setLabel(null);

			if (mText != null)
				((TextAreaWidget) view).setText(mText);
			else if (clear)
				((TextAreaWidget) view).setText(null);

			// State is never cleared: with a null state the widget keeps whatever enabled state it
			// had, even when clear is true.
			if (mState == Types.TextFieldState.ENABLED)
				((TextAreaWidget) view).enable();
			else if (mState == Types.TextFieldState.DISABLED)
				((TextAreaWidget) view).disable();
		}

		super.fillViewWithData(context, view, clear);
	}

	public Types.TextFieldState getState()
	{
		return mState;
	}

	public void setState(Types.TextFieldState state)
	{
		this.mState = state;
	}

}
