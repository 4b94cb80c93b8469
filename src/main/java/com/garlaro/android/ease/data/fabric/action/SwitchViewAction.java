/*
 * Describes a switch from a current id to a target id, optionally with the target embedded as a
 * Displayable, a Layout or a ListLayout, plus a nullable screenshot flag. As a ContextAction, its
 * context answer comes from the superclass. Analytics record both ids.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.displayable.Displayable;
import com.garlaro.android.ease.data.fabric.layout.Layout;
import com.garlaro.android.ease.data.fabric.widgetlayout.ListLayout;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".SwitchViewAction")
public class SwitchViewAction extends ContextAction {

    // fields
    private String mSwitchId;
    private String mCurrentId;

    /**
     * These three are independent nullable fields, and nothing in this class requires exactly one
     * of them, or any of them, to be set.
     */
    private Displayable mSwitchDisplayable;
    private Layout mSwitchLayout;
    private ListLayout mSwitchList;

    /**
     * This is a boxed Boolean without the m prefix. Its JSON name comes from the accessors, and
     * null means it was not set, which is distinct from false.
     */
    private Boolean screenshotDisabled;

    /**
     * Keeps the superclass entries, then adds both ids, so a subclass overriding this should call
     * super in the same way.
     */
    @Override
    public void fillAnalyticsParams(Map<String, String> params) {
        super.fillAnalyticsParams(params);

        // Both ids are put even when null, so the map always has "Current_Id" and "Switch_Id" keys
        // after this call.
        params.put("Current_Id", mCurrentId);
        params.put("Switch_Id", mSwitchId);
    }


    public String getCurrentId() {
        return mCurrentId;
    }

    public String getSwitchId() {
        return mSwitchId;
    }

    public void setCurrentId(String currentId) {
        mCurrentId = currentId;
    }

    public void setSwitchId(String switchId) {
        mSwitchId = switchId;
    }

    public Displayable getSwitchDisplayable() {
        return mSwitchDisplayable;
    }

    public Layout getSwitchLayout() {
        return mSwitchLayout;
    }

    public ListLayout getSwitchList() {
        return mSwitchList;
    }

    public void setSwitchDisplayable(Displayable switchDisplayable) {
        mSwitchDisplayable = switchDisplayable;
    }

    public void setSwitchLayout(Layout switchLayout) {
        mSwitchLayout = switchLayout;
    }

    public void setSwitchList(ListLayout switchList) {
        mSwitchList = switchList;
    }

    public Boolean getScreenshotDisabled() {
        return screenshotDisabled;
    }

    public void setScreenshotDisabled(Boolean screenshotDisabled) {
        this.screenshotDisabled = screenshotDisabled;
    }
}
