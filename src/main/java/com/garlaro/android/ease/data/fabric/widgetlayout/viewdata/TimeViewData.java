/*
 * Sets the label of a TimeWidget from JSON, pushing null when no label is given and clear is true,
 * then runs the superclass step.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.viewdata;

import android.content.Context;
import android.view.View;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.widget.view.TimeWidget;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".TimeViewData")
public class TimeViewData extends WidgetViewData
{
	private String mLabel;

	/**
	 * @return the label
	 */
	public String getLabel()
	{
		return mLabel;
	}

	/**
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label)
	{
		this.mLabel = label;
	}

	@Override
	public void fillViewWithData(Context context, View view, boolean clear)
	{
		// Views of other types pass straight to the superclass call with no label change.
		if (view instanceof TimeWidget)
		{
			if (mLabel != null)
				((TimeWidget) view).setLabel(mLabel);
			else if (clear)
				((TimeWidget) view).setLabel(null);
		}

		super.fillViewWithData(context, view, clear);
	}

}
