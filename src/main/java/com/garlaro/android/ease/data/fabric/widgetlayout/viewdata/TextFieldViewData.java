/*
 * Applies text-field settings from JSON to a TextFieldWidget: label, text resolved through
 * ScriptResolver, an amount and an enabled state. Label, text and amount are pushed as null or
 * zero when absent, but only if clear is true. The state maps onto enable or one of two disable
 * modes.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.viewdata;

import android.content.Context;
import android.view.View;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.ScriptResolver;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.widget.view.TextFieldWidget;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".TextFieldViewData")
public class TextFieldViewData extends WidgetViewData
{
	private String mText;
	private String mLabel;
	/**
	 * Primitive, so zero stands for no amount given.
	 */
	private long mAmount;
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
	
	public long getAmount()
	{
		return mAmount;
	}

	public void setAmount(long mAmount)
	{
		this.mAmount = mAmount;
	}

	@Override
	public void fillViewWithData(Context context, View view, boolean clear)
	{
		if (view instanceof TextFieldWidget)
		{
			if (mLabel != null)
				((TextFieldWidget) view).setLabel(mLabel);
			else if (clear)
				((TextFieldWidget) view).setLabel(null);

			// mText is handed to the resolver even when it is null; only the resolved result
			// decides whether text is set or cleared.
			String text = ScriptResolver.runScriptForString(context, mText);
			if (text != null)
				((TextFieldWidget) view).setText(text, true);
			else if (clear)
				((TextFieldWidget) view).setText((CharSequence) null);
			
			// Example: an amount of 0 with clear false leaves the widget's amount alone, and with
			// clear true it sets 0.
			if (mAmount != 0)
				((TextFieldWidget) view).setAmount(mAmount);
			else if (clear)
				((TextFieldWidget) view).setAmount(0);

			// DISABLED calls disable(false) and DISABLE_KEYBOARD calls disable(true). A null state
			// leaves the widget as it is.
			if (mState == Types.TextFieldState.ENABLED)
				((TextFieldWidget) view).enable();
			else if (mState == Types.TextFieldState.DISABLED)
				((TextFieldWidget) view).disable(false);
			else if (mState == Types.TextFieldState.DISABLE_KEYBOARD)
				((TextFieldWidget) view).disable(true);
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
