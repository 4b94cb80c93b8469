/*
 * A NonContextAction that carries an array of WidgetLayoutData and reports their ids to analytics.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.widgetlayout.viewdata.WidgetLayoutData;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ChangeViewDataAction")
public class ChangeViewDataAction extends NonContextAction {
    private WidgetLayoutData[] mData;

    @Override
    public void fillAnalyticsParams(Map<String, String> params) {
        super.fillAnalyticsParams(params);
        // With no data set, only Action_Name is reported and Widget_View_Ids is left out.
        if (mData != null) {
            StringBuilder viewIdsStringBuilder = new StringBuilder();
            // Each id is followed by a semicolon, so ids a and b give "a;b;". An empty array gives
            // an empty string.
            for (int i = 0; i < mData.length; ++i) {
                viewIdsStringBuilder.append(mData[i].getId());
                viewIdsStringBuilder.append(";");
            }
            params.put("Widget_View_Ids", viewIdsStringBuilder.toString());
        }
    }

    public WidgetLayoutData[] getData() {
        return mData;
    }

    public void setData(WidgetLayoutData[] data) {
        mData = data;
    }
}
