/*
 * Applies seek-bar settings from JSON to a SeekBarWidget: choices, the selected and not-selected
 * action maps, and a value. A null setting is left on the widget unless clear is true, which
 * pushes null. The value comes first from the default-choice script and then, for a tagged
 * cacheable widget, from the form cache, so the cache wins. The superclass step runs for every
 * view, including ones of other types.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.viewdata;

import android.content.Context;
import android.view.View;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.FormFieldCacheManager;
import com.garlaro.android.ease.data.ScriptResolver;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ChoiceData;
import com.garlaro.android.ease.widget.view.SeekBarWidget;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".SeekBarViewData")
public class SeekBarViewData extends WidgetViewData
{
	private ChoiceData[] mChoiceData;
	private Map<String, Action> mOnSelected;
	private Map<String, Action> mOnNotSelected;
	/**
	 * Script text, not a literal value: it is run through ScriptResolver before it is used.
	 */
	private String mDefaultChoice;
	
	
	public Map<String, Action> getOnSelected()
	{
		return mOnSelected;
	}

	public void setOnSelected(Map<String, Action> onSelected)
	{
		mOnSelected = onSelected;
	}

	/**
	 * @return the choiceData
	 */
	public ChoiceData[] getChoiceData()
	{
		return mChoiceData;
	}

	/**
	 * @param choiceData
	 *            the choiceData to set
	 */
	public void setChoiceData(ChoiceData[] choiceData)
	{
		this.mChoiceData = choiceData;
	}

	/**
	 * @return the defaultChoice
	 */
	public String getDefaultChoice()
	{
		return mDefaultChoice;
	}

	/**
	 * @param defaultChoice
	 *            the defaultChoice to set
	 */
	public void setDefaultChoice(String defaultChoice)
	{
		this.mDefaultChoice = defaultChoice;
	}

	@Override
	public void fillViewWithData(Context context, View view, boolean clear)
	{
		if (view instanceof SeekBarWidget)
		{

			if (mChoiceData != null)
				((SeekBarWidget) view).setChoiceData(mChoiceData);
			else if (clear)
				((SeekBarWidget) view).setChoiceData(null);

			if (mOnSelected != null)
				((SeekBarWidget) view).setOnSelectedActionsMap(mOnSelected);
			else if (clear)
				((SeekBarWidget) view).setOnSelectedActionsMap(null);

			if (mOnNotSelected != null)
				((SeekBarWidget) view).setOnNotSelectedActionsMap(mOnNotSelected);
			else if (clear)
				((SeekBarWidget) view).setOnNotSelectedActionsMap(null);

			if (mDefaultChoice != null)
			{
				// Unlike the popup list, which tests getValue() for null, this asks the widget
				// isValueSet(). A cacheable seek bar that already has a value keeps it, and any
				// other gets the default script's result from ScriptResolver.
				if (!((SeekBarWidget) view).isCacheable() || !((SeekBarWidget) view).isValueSet())
					((SeekBarWidget) view).setValue(ScriptResolver.runScriptForString(context, mDefaultChoice));
			}
			else if (clear)
				((SeekBarWidget) view).setValue(null);

			// The tag string is the cache key. The looked-up value replaces whatever the default
			// step set, even a value written a moment earlier.
			if (view.getTag() != null && ((SeekBarWidget) view).isCacheable())
			{
				((SeekBarWidget) view).setValue(FormFieldCacheManager.getInstance(context).getValue(view.getTag().toString()));
			}
		}

		super.fillViewWithData(context, view, clear);
	}

	public Map<String, Action> getOnNotSelected()
	{
		return mOnNotSelected;
	}

	public void setOnNotSelected(Map<String, Action> onNotSelected)
	{
		mOnNotSelected = onNotSelected;
	}

}
