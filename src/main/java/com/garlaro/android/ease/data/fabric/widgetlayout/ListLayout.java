/*
 * Widget layout, registered under the type name ".ListLayout", that describes a list. It holds the
 * item data and a data id, grouping settings, an array of polymorphic sorting descriptors,
 * selection history, a scrollbar, separator styling and a loading flag. Its values are plain bean
 * properties, with one exception: setting the id through setId also passes this object to
 * DisplayableReader.registerListLayout. As a result, each ListLayout read from JSON with an id
 * registers itself while it is still being deserialized.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.history.SelectionHistoryDescriptor;
import com.garlaro.android.ease.data.fabric.sorting.SortingDescriptor;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ListLayout")
public class ListLayout extends WidgetLayout {

    private ListLayoutData[] mData;

    private String mDataId;

    /**
     * Defaults to 0 when absent; nothing here ties it to the length of mData.
     */
    private int mWidgetLayoutsCount;

    private boolean mDynamic;

    private boolean mHideBottomSeparator;

    private Types.GroupingType mGroupingType;

    private String mGroupingSectionName;

    /**
     * Each element is resolved by its own className, so one list can mix GeoSorting and
     * AlphabeticalSorting entries; null when absent.
     */
    private SortingDescriptor[] mSorting;

    private SelectionHistoryDescriptor mSelectionHistory;

    private Scrollbar mScrollbar;

    private boolean mHideSeparators;

    /**
     * Kept as the raw JSON string; nothing here parses it into a colour.
     */
    private String mSeparatorsColor;

    private boolean mLoadingKeepContent;

    /* Getters and setters */
    public String getGroupingSectionName() {
        return mGroupingSectionName;
    }

    public void setGroupingSectionName(String groupingSectionName) {
        mGroupingSectionName = groupingSectionName;
    }

    public void setLoadingKeepContent(boolean loadingKeepContent) {
        mLoadingKeepContent = loadingKeepContent;
    }

    public boolean isLoadingKeepContent() {
        return mLoadingKeepContent;
    }

    public void setHideSeparators(boolean hideSeparators) {
        mHideSeparators = hideSeparators;
    }

    public boolean isHideSeparators() {
        return mHideSeparators;
    }

    public void setSeparatorsColor(String separatorsColor) {
        mSeparatorsColor = separatorsColor;
    }

    public String getSeparatorsColor() {
        return mSeparatorsColor;
    }

    public ListLayoutData[] getData() {
        return mData;
    }

    public String getDataId() {
        return mDataId;
    }

    public void setData(ListLayoutData[] data) {
        mData = data;
    }

    public void setDataId(String dataId) {
        mDataId = dataId;
    }

    public int getWidgetLayoutsCount() {
        return mWidgetLayoutsCount;
    }

    public void setWidgetLayoutsCount(int widgetLayoutsCount) {
        mWidgetLayoutsCount = widgetLayoutsCount;
    }

    public boolean isDynamic() {
        return mDynamic;
    }

    public void setDynamic(boolean dynamic) {
        mDynamic = dynamic;
    }

    @Override
    public void setId(String id) {
        // The id is stored first, so it is already set when registerListLayout receives this
        // object.
        super.setId(id);
        // Registration runs at the moment the id is applied, which can come before other JSON
        // properties are set, so those fields may still be unset when it happens. Each further
        // setId call invokes registerListLayout again.
        DisplayableReader.registerListLayout(this);
    }

    public Types.GroupingType getGroupingType() {
        return mGroupingType;
    }

    public void setGroupingType(Types.GroupingType groupingType) {
        mGroupingType = groupingType;
    }

    public SortingDescriptor[] getSorting() {
        return mSorting;
    }

    public void setSorting(SortingDescriptor[] sorting) {
        mSorting = sorting;
    }

    public SelectionHistoryDescriptor getSelectionHistory() {
        return mSelectionHistory;
    }

    public void setSelectionHistory(SelectionHistoryDescriptor selectionHistory) {
        mSelectionHistory = selectionHistory;
    }

    public boolean isHideBottomSeparator() {
        return mHideBottomSeparator;
    }

    public void setHideBottomSeparator(boolean HideBottomSeparator) {
        mHideBottomSeparator = HideBottomSeparator;
    }

    public Scrollbar getScrollbar() {
        return mScrollbar;
    }

    public void setScrollbar(Scrollbar scrollbar) {
        mScrollbar = scrollbar;
    }

}
