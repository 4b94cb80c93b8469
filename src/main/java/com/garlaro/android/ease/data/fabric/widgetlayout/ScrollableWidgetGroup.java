/*
 * A layout node holding one child layout plus an optional scrollbar description, chosen by Jackson
 * when a node's className is ".ScrollableWidgetGroup".
 */
package com.garlaro.android.ease.data.fabric.widgetlayout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ScrollableWidgetGroup")
public class ScrollableWidgetGroup extends WidgetLayout {

    private WidgetLayout mContent;

    /**
     * Stays null when the JSON has no scrollbar, because nothing here supplies a default.
     */
    private Scrollbar mScrollbar;

    public WidgetLayout getContent() {
        return mContent;
    }

    public void setContent(WidgetLayout content) {
        mContent = content;
    }

    public Scrollbar getScrollbar() {
        return mScrollbar;
    }

    public void setScrollbar(Scrollbar scrollbar) {
        mScrollbar = scrollbar;
    }
}
