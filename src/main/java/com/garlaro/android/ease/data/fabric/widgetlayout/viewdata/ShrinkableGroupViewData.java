/*
 * Sets the label of a ShrinkableGroupWidget from JSON, pushing null when the label is absent and
 * clear is true, then runs the superclass step.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.viewdata;

import android.content.Context;
import android.view.View;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.widget.group.ShrinkableGroupWidget;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ShrinkableGroupViewData")
public class ShrinkableGroupViewData extends WidgetViewData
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
		// Other view types get no label change but still reach the superclass call below.
		if (view instanceof ShrinkableGroupWidget)
		{
			if (mLabel != null)
				((ShrinkableGroupWidget) view).setLabel(mLabel);
			else if (clear)
				((ShrinkableGroupWidget) view).setLabel(null);
		}

		super.fillViewWithData(context, view, clear);
	}

}
