/*
 * Layout chosen by the "className" value ".SelectingLayout". It holds candidate layouts, an Action
 * for the unset case and an array of selection filters. Each nested layout is read through its own
 * "className" tag and registers itself when its id is set.
 */
package com.garlaro.android.ease.data.fabric.layout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.filter.SelectionFilter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".SelectingLayout")
public class SelectingLayout extends Layout {

    private Layout[] mSelectableLayouts;
    private Action mOnUnset;
    /**
     * Elements are read through SelectionFilter's "className" tag, so the array can mix
     * SettingsFilter and GeoFilter entries.
     */
    private SelectionFilter[] mSelectionFilters;

    public Layout[] getSelectableLayouts() {
        return mSelectableLayouts;
    }

    public Action getOnUnset() {
        return mOnUnset;
    }

    public void setSelectableLayouts(Layout[] pSelectableLayouts) {
        mSelectableLayouts = pSelectableLayouts;
    }

    public void setOnUnset(Action pOnUnset) {
        mOnUnset = pOnUnset;
    }

    public SelectionFilter[] getSelectionFilters() {
        return mSelectionFilters;
    }

    public void setSelectionFilters(SelectionFilter[] pSelectionFilters) {
        mSelectionFilters = pSelectionFilters;
    }

}
