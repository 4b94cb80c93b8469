/*
 * Applies progress-bar settings from JSON to a ProgressBarWidget: bounds, current progress, a
 * direction flag and an action to run when the bar reaches its maximum. Unlike the other view-data
 * classes here, it never clears anything: a null field leaves the widget's value as it is,
 * whatever clear says. It also passes a server time, when one arrives in the JSON, to the shared
 * ServerTimeController.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.viewdata;

import android.content.Context;
import android.view.View;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.utils.ServerTimeController;
import com.garlaro.android.ease.widget.view.ProgressBarWidget;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ProgressBarViewData")
public class ProgressBarViewData extends WidgetViewData {
	private Long mMinValue;
	private Long mMaxValue;
	private Integer mProgress;
	private Action mOnMaxEvent;
    private Boolean mRevers;

	/**
	 * Has no backing field. As a bean setter, Jackson calls it for a currentServerTime property,
	 * and the time is forwarded only when both it and the controller singleton are non-null.
	 */
	public void setCurrentServerTime(Long serverTime)
    {
        ServerTimeController instance = ServerTimeController.getInstance();
        if(instance != null && serverTime != null) {
            instance.setCurrentServerTime(serverTime);
        }
    }
	public void setMinValue(Long minValue)
	{
		mMinValue = minValue;
	}

	public Long getMinValue()
	{
		return mMinValue;
	}

	public void setMaxValue(Long maxValue)
	{
		mMaxValue = maxValue;
	}

	public Long getMaxValue()
	{
		return mMaxValue;
	}

	public void setProgress(Integer progress)
	{
		mProgress = progress;
	}

	public Integer getProgress()
	{
		return mProgress;
	}

    public Boolean getRevers() {
        return mRevers;
    }

    public void setRevers(Boolean revers) {
        this.mRevers = revers;
    }

	public Action getOnMaxEvent() {
		return mOnMaxEvent;
	}

	public void setOnMaxEvent(Action onMaxEvent) {
		this.mOnMaxEvent = onMaxEvent;
	}

	@Override
	public void fillViewWithData(final Context context, View view, boolean clear) {
		if (view instanceof ProgressBarWidget)
		{
			if (mMinValue != null)
				((ProgressBarWidget) view).setMinValue(mMinValue);

			if (mMaxValue != null)
				((ProgressBarWidget) view).setMaxValue(mMaxValue);
			
			if (mProgress != null)
				((ProgressBarWidget) view).setProgress(mProgress);

            if (mRevers != null)
                ((ProgressBarWidget) view).setRevers(mRevers);

			// The listener is installed only with an EASEActivity context and a non-null action;
			// otherwise any listener already on the widget stays. Each OnMax callback runs the
			// action through that activity.
			if(context instanceof EASEActivity && mOnMaxEvent != null) {
				final EASEActivity mContext = (EASEActivity) context;
				((ProgressBarWidget) view).setOnMaxEvent(new ProgressBarWidget.OnMaxListener() {
					@Override
					public void OnMax() {
						mContext.executeAction(mOnMaxEvent);
					}
				});
			}
		}

		super.fillViewWithData(context, view, clear);
	}
}
