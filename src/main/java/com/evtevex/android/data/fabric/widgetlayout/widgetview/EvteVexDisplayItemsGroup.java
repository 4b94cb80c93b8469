package com.evtevex.android.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.WidgetView;
import com.evtevex.android.data.compatibility.DisplayItem;

/**
 * Widget read through its ".EvteVexDisplayItemsGroup" type name. The array stays null when the
 * JSON omits it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".EvteVexDisplayItemsGroup")
public class EvteVexDisplayItemsGroup extends WidgetView {

    private DisplayItem[] mDisplayItems;

    public EvteVexDisplayItemsGroup() {
    }

    /**
     * Stores the caller's array by reference; it is not copied.
     */
    public void setDisplayItems(DisplayItem[] displayItems) {
        mDisplayItems = displayItems;
    }

    public DisplayItem[] getDisplayItems() {
        return mDisplayItems;
    }

}
