/*
 * Layout chosen by the "className" value ".FreeLayout". It holds a WidgetLayout as content, an
 * array of WidgetLayoutData, a scroll type and a scrollbar description, all filled through the
 * setters. Like the other Layout subclasses, it registers with DisplayableReader once its id is
 * set.
 */
package com.garlaro.android.ease.data.fabric.layout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.Scrollbar;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;
import com.garlaro.android.ease.data.fabric.widgetlayout.viewdata.WidgetLayoutData;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".FreeLayout")
public class FreeLayout extends Layout {

    /**
     * Kept separately from mContent; nothing here ties these entries to the content, and both are
     * null until set.
     */
    private WidgetLayoutData[] mData;
    private WidgetLayout mContent;
    private Types.ScrollType mScrollType;
    private Scrollbar mScrollbar;

    public WidgetLayout getContent() {
        return mContent;
    }

    public WidgetLayoutData[] getData() {
        return mData;
    }

    public void setContent(WidgetLayout pContent) {
        mContent = pContent;
    }

    public void setData(WidgetLayoutData[] pData) {
        mData = pData;
    }

    public Types.ScrollType getScrollType() {
        return mScrollType;
    }

    public void setScrollType(Types.ScrollType pScrollType) {
        mScrollType = pScrollType;
    }

    public Scrollbar getScrollbar() {
        return mScrollbar;
    }

    public void setScrollbar(Scrollbar pScrollbar) {
        mScrollbar = pScrollbar;
    }

}
