/*
 * Applies radio-group settings from JSON to a RadioGroupWidget: the selected and not-selected
 * action maps, choices, and a value from the default-choice script. A null setting is left alone
 * unless clear is true, which pushes null. There is no form-cache lookup here, so the value comes
 * only from the default step. When the update brings actions but no choices and no default, the
 * widget is told to fire its selection actions.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.viewdata;

import android.content.Context;
import android.view.View;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.ScriptResolver;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ChoiceData;
import com.garlaro.android.ease.widget.group.RadioGroupWidget;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".RadioButtonGroupViewData")
public class RadioButtonGroupViewData extends WidgetViewData
{
	private ChoiceData[] mChoiceData;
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
		if (view instanceof RadioGroupWidget)
		{
			if (mOnSelected != null)
				((RadioGroupWidget) view).setOnSelectedActionsMap(mOnSelected);
			else if (clear)
				((RadioGroupWidget) view).setOnSelectedActionsMap(null);
			
			if (mOnNotSelected != null)
				((RadioGroupWidget) view).setOnNotSelectedActionsMap(mOnNotSelected);
			else if (clear)
				((RadioGroupWidget) view).setOnNotSelectedActionsMap(null);
				
			if (mChoiceData !=null)
				((RadioGroupWidget) view).setChoiceData(mChoiceData);
			else if (clear)
				((RadioGroupWidget) view).setChoiceData(null);
			
			if (mDefaultChoice != null)
			{
				// A cacheable group that already has a value keeps it. Otherwise the
				// default-choice script result from ScriptResolver becomes the value.
				if (!((RadioGroupWidget) view).isCacheable() || ((RadioGroupWidget) view).getValue()==null)
					((RadioGroupWidget) view).setValue(ScriptResolver.runScriptForString(context, mDefaultChoice));
			}
			else if (clear)
				((RadioGroupWidget) view).setValue(null);
			// Example: onSelected set, choiceData null and defaultChoice null gives a trigger,
			// while the same with defaultChoice set skips it. The test reads these fields, not the
			// widget, so actions left on the widget from an earlier pass do not count.
			if(mOnNotSelected != null || mOnSelected != null)
				if(mChoiceData == null && this.mDefaultChoice == null)
					((RadioGroupWidget) view).triggerSelectionActions();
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
