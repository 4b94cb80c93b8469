/*
 * Sorting subtype, chosen when a JSON object's className is ".GeoSorting", that adds section
 * settings to the inherited direction: an element count, a section name, a name for the others
 * section, and a flag for keeping section elements on the others list. Each value is a plain bean
 * property that is stored as given with no checks.
 */
package com.garlaro.android.ease.data.fabric.sorting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".GeoSorting")
public class GeoSorting extends SortingDescriptor {

    /**
     * Defaults to 0 when the JSON omits it, and no range is enforced here, so a negative value
     * passes through unchanged.
     */
    private int mSectionElementsCount;

    private String mSectionName;

    private String mOthersSectionName;

    private boolean mKeepSectionElementsOnOthersList;

    public int getSectionElementsCount() {
        return mSectionElementsCount;
    }

    public String getSectionName() {
        return mSectionName;
    }

    public String getOthersSectionName() {
        return mOthersSectionName;
    }

    public void setSectionElementsCount(int sectionElementsCount) {
        mSectionElementsCount = sectionElementsCount;
    }

    public void setSectionName(String sectionName) {
        mSectionName = sectionName;
    }

    public void setOthersSectionName(String othersSectionName) {
        mOthersSectionName = othersSectionName;
    }

    public boolean isKeepSectionElementsOnOthersList() {
        return mKeepSectionElementsOnOthersList;
    }

    public void setKeepSectionElementsOnOthersList(boolean keepSectionElementsOnOthersList) {
        mKeepSectionElementsOnOthersList = keepSectionElementsOnOthersList;
    }
}
