/*
 * Describes an overlay around a single WidgetLayout content. It adds horizontal and vertical
 * alignment, vertical and horizontal space percentages, a visibility, an action named for showing,
 * and a display time. Unlike the other layouts here it does not extend WidgetLayout, and every
 * value is a plain bean property stored without checks.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".OverlayGroup")
public class OverlayGroup {

    /**
     * One layout, which may itself be a group holding further layouts; null when absent.
     */
    private WidgetLayout mContent;

    /**
     * Both alignments stay null when the JSON omits them.
     */
    private Types.Alignment mHorizontalAlignment;
    private Types.Alignment mVerticalAlignment;

    /**
     * Both percentages default to 0 when absent and are not clamped here, so values outside 0 to
     * 100 pass through unchanged.
     */
    private int mVerticalSpacePercentage;

    private int mHorizontalSpacePercentage;

    private Types.Visibility mVisibility;

    private Action mOnShow;

    /**
     * A long that defaults to 0 when absent; this class fixes no unit for it.
     */
    private long mDisplayTime;

    public WidgetLayout getContent() {
        return mContent;
    }

    public void setContent(WidgetLayout content) {
        mContent = content;
    }

    public int getVerticalSpacePercentage() {
        return mVerticalSpacePercentage;
    }

    public void setVerticalSpacePercentage(int verticalSpacePercentage) {
        mVerticalSpacePercentage = verticalSpacePercentage;
    }

    public int getHorizontalSpacePercentage() {
        return mHorizontalSpacePercentage;
    }

    public void setHorizontalSpacePercentage(int horizontalSpacePercentage) {
        mHorizontalSpacePercentage = horizontalSpacePercentage;
    }

    public Types.Visibility getVisibility() {
        return mVisibility;
    }

    public void setVisibility(Types.Visibility visibility) {
        mVisibility = visibility;
    }

    public Action getOnShow() {
        return mOnShow;
    }

    public void setOnShow(Action onShow) {
        mOnShow = onShow;
    }

    public long getDisplayTime() {
        return mDisplayTime;
    }

    public void setDisplayTime(long displayTime) {
        mDisplayTime = displayTime;
    }

    public Types.Alignment getHorizontalAlignment() {
        return mHorizontalAlignment;
    }

    public void setHorizontalAlignment(Types.Alignment horizontalAlignment) {
        mHorizontalAlignment = horizontalAlignment;
    }

    public Types.Alignment getVerticalAlignment() {
        return mVerticalAlignment;
    }

    public void setVerticalAlignment(Types.Alignment verticalAlignment) {
        mVerticalAlignment = verticalAlignment;
    }

}
