/*
 * Constraint subtype, selected by className ".ValidationFieldEquality", that names another view by
 * id alongside the inherited error message.
 */
package com.garlaro.android.ease.data.fabric.validation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ValidationFieldEquality")
public class ValidationFieldEquality extends ValidationConstraint {

    /**
     * Stored as the given string id; nothing here looks the view up.
     */
    private String mOtherViewId;

    public String getOtherViewId() {
        return mOtherViewId;
    }

    public void setOtherViewId(String otherViewId) {
        mOtherViewId = otherViewId;
    }

}
