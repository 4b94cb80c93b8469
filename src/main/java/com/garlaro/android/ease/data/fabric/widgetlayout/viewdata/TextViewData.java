/*
 * Sets the displayed text of a TextDisplay from JSON, pushing null when the text is absent and
 * clear is true, then runs the superclass step for any view.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.viewdata;

import android.content.Context;
import android.view.View;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.widget.view.TextDisplay;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".TextViewData")
public class TextViewData extends WidgetViewData
{
	private String mText;

	/**
	 * @return the text
	 */
	public String getText()
	{
		return mText;
	}

	/**
	 * @param text
	 *            the text to set
	 */
	public void setText(String text)
	{
		this.mText = text;
	}

	@Override
	public void fillViewWithData(Context context, View view, boolean clear)
	{
		if (view instanceof TextDisplay)
		{
			// The raw text is used as given; unlike the text field, it is not run through
			// ScriptResolver.
			if (mText != null)
				((TextDisplay) view).setDisplayedText(mText);
			else if (clear)
				((TextDisplay) view).setDisplayedText(null);
		}
		super.fillViewWithData(context, view, clear);
	}

}
