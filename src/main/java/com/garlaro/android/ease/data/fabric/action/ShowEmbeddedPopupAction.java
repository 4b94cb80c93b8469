/*
 * Carries a Popup object embedded in the action itself and reports no context change through
 * NonContextAction. For analytics it adds the popup's id, but only when a popup is present.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.displayable.Popup;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ShowEmbeddedPopupAction")
public class ShowEmbeddedPopupAction extends NonContextAction {

    private Popup mPopup;

    @Override
    public void fillAnalyticsParams(Map<String, String> params) {
        super.fillAnalyticsParams(params);

        // Without a popup, no "Popup_Id" entry is written at all, rather than one with a null
        // value.
        if(mPopup != null) {
            params.put("Popup_Id", mPopup.getId());
        }
    }

    public Popup getPopup() {
        return mPopup;
    }

    public void setPopup(Popup popup) {
        mPopup = popup;
    }

}
