/*
 * A ContextAction that carries a nested ShowDisplayableAction and a close-current flag, both
 * filled from JSON through the setters. It inherits a mayChangeContext of true.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".AndroidPayAvailabilityAction")
public class AndroidPayAvailabilityAction extends ContextAction {
    private ShowDisplayableAction mShowDisplayableAction;
    private boolean mCloseCurrent;

    public AndroidPayAvailabilityAction() {
    }

    @Override
    public void fillAnalyticsParams(Map<String, String> params) {
        super.fillAnalyticsParams(params);
        // Reads the id from the nested action, so a ShowDisplayableAction must be set before
        // analytics are filled.
        params.put("Displayable_Id", mShowDisplayableAction.getDisplayableId());
        // The map holds only strings, so the flag is written as "true" or "false".
        params.put("CloseCurrent", mCloseCurrent ? "true" : "false");
    }

    public ShowDisplayableAction getShowDisplayableAction() {
        return mShowDisplayableAction;
    }

    public void setShowDisplayableAction(ShowDisplayableAction showDisplayableAction) {
        mShowDisplayableAction = showDisplayableAction;
    }

    public boolean isCloseCurrent() {
        return mCloseCurrent;
    }

    public void setCloseCurrent(boolean closeCurrent) {
        mCloseCurrent = closeCurrent;
    }

}
