/*
 * Base view data read from JSON: an id, an optional click action and a visibility, applied to any
 * Android view by fillViewWithData. Nothing is applied unless the context is an EASEActivity and
 * the view is non-null.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.viewdata;

import android.content.Context;
import android.view.View;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "className")
@JsonSubTypes({ @JsonSubTypes.Type(WidgetViewData.class) })
@JsonTypeName(".WidgetLayoutData")
public class WidgetLayoutData
{
	private String mId;
	private Action mOnClick;
	protected Types.Visibility mVisibility;

	// Without a clear flag, absent settings leave the view unchanged.
	public void fillViewWithData(final Context context, View view)
	{
		fillViewWithData(context, view, false);
	}

	public void fillViewWithData(final Context context, View view, boolean clear)
	{
		if (context instanceof EASEActivity && view != null)
		{
			if (mOnClick != null)
				view.setOnClickListener(new View.OnClickListener()
				{
					// The listener reads mOnClick at click time and runs it through the activity.
					@Override
					public void onClick(View v)
					{
						((EASEActivity) context).executeAction(mOnClick);

					}
				});
			else if (clear)
			{
				view.setOnClickListener(null);
				view.setClickable(false);
			}

			// HIDDEN maps to GONE, which also removes the view from layout. A null visibility
			// leaves the view as it is, even when clear is true.
			if (mVisibility == Types.Visibility.HIDDEN)
				view.setVisibility(View.GONE);
			else if (mVisibility == Types.Visibility.VISIBLE)
				view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * @param widgetViewId
	 *            the widgetViewId to set
	 */
	public void setWidgetViewId(String widgetViewId)
	{
		// Writes the same field as setId, so JSON may give the id under either property name.
		this.mId = widgetViewId;
	}

	public void setId(String id)
	{
		mId = id;

	}

	public String getId()
	{
		return mId;

	}

	public void setOnClick(Action action)
	{
		mOnClick = action;
	}

	public Action getOnClick()
	{
		return mOnClick;
	}

	public Types.Visibility getVisibility()
	{
		return mVisibility;
	}

	public void setVisibility(Types.Visibility visibility)
	{
		this.mVisibility = visibility;
	}
}
