/*
 * A layout node that holds an ordered array of child layouts together with minimum and maximum
 * width and height bounds, all filled from JSON under the type name ".VerticalWidgetGroup".
 */
package com.garlaro.android.ease.data.fabric.widgetlayout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".VerticalWidgetGroup")
public class VerticalWidgetGroup extends WidgetLayout {

    private WidgetLayout[] mContent;
    /**
     * The four bounds are primitives, so any bound absent from the JSON reads 0. Nothing here
     * checks that a minimum stays at or below its maximum.
     */
    private int mMaxWidth;
    private int mMinWidth;
    private int mMaxHeight;
    private int mMinHeight;

    public WidgetLayout[] getContent() {
        return mContent;
    }

    public void setContent(WidgetLayout[] content) {
        mContent = content;
    }

    public int getMaxWidth() {
        return mMaxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        mMaxWidth = maxWidth;
    }

    public int getMinWidth() {
        return mMinWidth;
    }

    public void setMinWidth(int minWidth) {
        mMinWidth = minWidth;
    }

    public int getMaxHeight() {
        return mMaxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
    }

    public int getMinHeight() {
        return mMinHeight;
    }

    public void setMinHeight(int minHeight) {
        mMinHeight = minHeight;
    }
}
