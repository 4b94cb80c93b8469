/*
 * One entry of list or paging data. It holds the id of the widget layout to use, the view data for
 * that item, click and long-click actions, a name and a geo location. It carries no type
 * annotations, so it is read as this concrete class wherever ListLayout or PagingView declare it.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.filter.GeoLocation;
import com.garlaro.android.ease.data.fabric.widgetlayout.viewdata.WidgetLayoutData;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ListLayoutData {

    private String mWidgetLayoutId;

    /**
     * Null when the JSON omits it, so item rendering code has to handle a missing array.
     */
    private WidgetLayoutData[] mListItemViewData;

    /**
     * Either action stays null when absent, so a caller needs a null check before running it.
     */
    private Action mOnClick;
    private Action mOnLongClick;

    private String mName;

    private GeoLocation mGeoLocation;

    public String getWidgetLayoutId() {
        return mWidgetLayoutId;
    }

    public WidgetLayoutData[] getListItemViewData() {
        return mListItemViewData;
    }

    public Action getOnClick() {
        return mOnClick;
    }

    public Action getOnLongClick() {
        return mOnLongClick;
    }
    
    public void setWidgetLayoutId(String widgetLayoutId) {
        mWidgetLayoutId = widgetLayoutId;
    }

    public void setListItemViewData(WidgetLayoutData[] listItemViewData) {
        mListItemViewData = listItemViewData;
    }

    public void setOnClick(Action onClick) {
        mOnClick = onClick;
    }

    public void setOnLongClick(Action onLongClick) {
        mOnLongClick = onLongClick;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public GeoLocation getGeoLocation() {
        return mGeoLocation;
    }

    public void setGeoLocation(GeoLocation geoLocation) {
        mGeoLocation = geoLocation;
    }

}
