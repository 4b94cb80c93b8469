/*
 * A NonContextAction that holds only a paging-data id, bound from JSON through its setter.
 * Analytics and mayChangeContext are inherited from NonContextAction.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ClearPagingDataAction")
public class ClearPagingDataAction extends NonContextAction {
    private String mPagingDataId;

    public String getPagingDataId() {
        return mPagingDataId;
    }

    public void setPagingDataId(String pagingDataId) {
        mPagingDataId = pagingDataId;
    }
}
