/*
 * Carries an array of list data from JSON and hands it to an EmbeddedListWidget, passing null only
 * when the array is missing and a reset is requested.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.viewdata;

import android.content.Context;
import android.view.View;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.widgetlayout.ListLayoutData;
import com.garlaro.android.ease.widget.view.EmbeddedListWidget;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".EmbeddedListViewData")
public class EmbeddedListViewData extends WidgetViewData {
    private ListLayoutData[] mListData;

    /**
     * @return the listData
     */
    public ListLayoutData[] getListData() {
        return mListData;
    }

    /**
     * @param listData the listData to set
     */
    public void setListData(ListLayoutData[] listData) {
        mListData = listData;
    }

    @Override
    public void fillViewWithData(Context context, View widgetView, boolean resetToDefaultForNullFields) {
        if (widgetView instanceof EmbeddedListWidget) {
            if (mListData != null) {
                ((EmbeddedListWidget) widgetView).setListData(mListData);
            } else if (resetToDefaultForNullFields) {
                ((EmbeddedListWidget) widgetView).setListData(null);
            }
        }
        // Runs even when the view is some other widget, so the base data is still applied.
        super.fillViewWithData(context, widgetView, resetToDefaultForNullFields);
    }
}
