/*
 * Selection filter chosen by the "className" value ".SettingsFilter". It pairs one settings key
 * with an array of values; this class only stores them and does no matching.
 */
package com.garlaro.android.ease.data.fabric.filter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".SettingsFilter")
public class SettingsFilter extends SelectionFilter {

    private String mSettingsKey;
    /**
     * The array is stored by reference, so later changes a caller makes to it show through the
     * getter.
     */
    private String[] mSettingsValues;

    public String getSettingsKey() {
        return mSettingsKey;
    }

    public String[] getSettingsValues() {
        return mSettingsValues;
    }

    public void setSettingsKey(String pSettingsKey) {
        mSettingsKey = pSettingsKey;
    }

    public void setSettingsValues(String[] pSettingsValues) {
        mSettingsValues = pSettingsValues;
    }

}
