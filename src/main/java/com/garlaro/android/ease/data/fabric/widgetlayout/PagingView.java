/*
 * Widget layout, registered under the type name ".PagingView", whose pages reuse ListLayoutData
 * entries, together with a data id, an infinite flag and an int side offset.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".PagingView")
public class PagingView extends WidgetLayout {

    private ListLayoutData[] mPagingData;

    private String mPagingDataId;

    /**
     * False unless the JSON sets infinite to true.
     */
    private boolean mInfinite;

    /**
     * Defaults to 0 when absent; no sign or range check is made.
     */
    private int mSideOffset;

    public int getSideOffset() {
        return mSideOffset;
    }

    public void setSideOffset(int sideOffset) {
        mSideOffset = sideOffset;
    }

    public String getPagingDataId() {
        return mPagingDataId;
    }

    public void setPagingDataId(String pagingDataId) {
        mPagingDataId = pagingDataId;
    }

    public ListLayoutData[] getPagingData() {
        return mPagingData;
    }

    public void setPagingData(ListLayoutData[] pagingData) {
        mPagingData = pagingData;
    }

    public boolean isInfinite() {
        return mInfinite;
    }

    public void setInfinite(boolean infinite) {
        mInfinite = infinite;
    }

}
