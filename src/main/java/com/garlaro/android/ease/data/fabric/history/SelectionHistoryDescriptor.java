/*
 * Holds a selection history description: a name, an element count and a flag about keeping
 * elements on the others list. It has no type tag and no logic, and its setters store values
 * unchecked.
 */
package com.garlaro.android.ease.data.fabric.history;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SelectionHistoryDescriptor {

    private String mSelectionHistoryName;
    /**
     * Plain int with no bounds check, so a missing value reads as 0 and a negative count is kept
     * as is.
     */
    private int mSelectionHistoryElementsCount;
    /**
     * False when absent from the JSON; the is-prefixed getter and the setter both map to the same
     * property.
     */
    private boolean mKeepHistoryElementsOnOthersList;

    public String getSelectionHistoryName() {
        return mSelectionHistoryName;
    }

    public int getSelectionHistoryElementsCount() {
        return mSelectionHistoryElementsCount;
    }

    public void setSelectionHistoryName(String pSelectionHistoryName) {
        mSelectionHistoryName = pSelectionHistoryName;
    }

    public void setSelectionHistoryElementsCount(int pSelectionHistoryElementsCount) {
        mSelectionHistoryElementsCount = pSelectionHistoryElementsCount;
    }

    public boolean isKeepHistoryElementsOnOthersList() {
        return mKeepHistoryElementsOnOthersList;
    }

    public void setKeepHistoryElementsOnOthersList(boolean pKeepHistoryElementsOnOthersList) {
        mKeepHistoryElementsOnOthersList = pKeepHistoryElementsOnOthersList;
    }

}
