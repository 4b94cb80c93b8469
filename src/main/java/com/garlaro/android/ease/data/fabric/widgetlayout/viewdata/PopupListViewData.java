/*
 * Copies popup-list settings parsed from JSON onto a PopupListWidget: label, choices, the selected
 * and not-selected action maps, and a value. Each setting that is null is left untouched on the
 * widget unless clear is true, in which case null is pushed instead. The value is set in two
 * steps: first a default taken by running the default-choice script, then, for a tagged cacheable
 * widget, the value cached under the tag. The superclass's fillViewWithData runs last for every
 * view, whatever its type.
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
import com.garlaro.android.ease.widget.view.PopupListWidget;

import java.util.Map;

/**
 * Unknown JSON properties are skipped rather than failing; the type name is the id Jackson reads
 * to pick this class when deserialising.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".PopupListViewData")
public class PopupListViewData extends WidgetViewData
{
	private ChoiceData[] mChoiceData;
	private String mLabel;
	private Map<String, Action> mOnSelected;
	private Map<String, Action> mOnNotSelected;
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
	 * @return the label
	 */
	public String getLabel() {
		return mLabel;
	}

	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.mLabel = label;
	}

	/**
	 * @return the choiceData
	 */
	public ChoiceData[] getChoiceData() {
		return mChoiceData;
	}

	/**
	 * @param choiceData the choiceData to set
	 */
	public void setChoiceData(ChoiceData[] choiceData) {
		this.mChoiceData = choiceData;
	}




	@Override
	public void fillViewWithData(Context context, View view, boolean clear)
	{
		if (view instanceof PopupListWidget)
		{
			if (mLabel !=null)
				((PopupListWidget) view).setLabel(mLabel);
			else if (clear)
				((PopupListWidget) view).setLabel(null);

				
			if (mChoiceData !=null)
				((PopupListWidget) view).setChoiceData(mChoiceData);
			else if (clear)
				((PopupListWidget) view).setChoiceData(null);
				
				
			if (mOnSelected != null)
				((PopupListWidget) view).setOnSelectedActionsMap(mOnSelected);
			else if (clear)
				((PopupListWidget) view).setOnSelectedActionsMap(null);
			
			if (mOnNotSelected != null)
				((PopupListWidget) view).setOnNotSelectedActionsMap(mOnNotSelected);
			else if (clear)
				((PopupListWidget) view).setOnNotSelectedActionsMap(null);
			
			if (mDefaultChoice != null)
			{
				// A cacheable widget that already holds a value keeps it. Otherwise the
				// default-choice string is run through ScriptResolver and its result becomes the
				// value.
				if (!((PopupListWidget) view).isCacheable() || ((PopupListWidget) view).getValue()==null)
					((PopupListWidget) view).setValue(ScriptResolver.runScriptForString(context, mDefaultChoice));
			}
			else if (clear)
				((PopupListWidget) view).setValue(null);
			
			// Runs after the default step, so for a cacheable widget with a tag, the value cached
			// under the tag's string replaces any default just set.
			if (view.getTag() != null && ((PopupListWidget) view).isCacheable())
			{
				((PopupListWidget) view).setValue(FormFieldCacheManager.getInstance(context).getValue(view.getTag().toString()));
			}
		}
		
		super.fillViewWithData(context, view, clear);
	}

	/**
	 * @return the defaultChoice
	 */
	public String getDefaultChoice() {
		return mDefaultChoice;
	}

	/**
	 * @param defaultChoice the defaultChoice to set
	 */
	public void setDefaultChoice(String defaultChoice) {
		this.mDefaultChoice = defaultChoice;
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
