/*
 * Widget layout, registered under the type name ".HorizontalWidgetGroup", holding an array of
 * child layouts together with a minimum and a maximum width and height.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".HorizontalWidgetGroup")
public class HorizontalWidgetGroup extends WidgetLayout {

    /**
     * Children may be any WidgetLayout, including another group, so layouts can nest; null when
     * the JSON omits content.
     */
    private WidgetLayout[] mContent;

    /**
     * All four bounds default to 0 when absent, and nothing here checks that a minimum stays at or
     * below its maximum.
     */
    private int mMinHeight;
    private int mMinWidth;

    private int mMaxHeight;
    private int mMaxWidth;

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
