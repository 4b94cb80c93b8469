/*
 * Constraint subtype, selected by className ".ValidationConstraintValue", carrying one string
 * value alongside the inherited error message.
 */
package com.garlaro.android.ease.data.fabric.validation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ValidationConstraintValue")
public class ValidationConstraintValue extends ValidationConstraint {

    /**
     * Kept as a raw string; nothing here parses it.
     */
    private String mValue;

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
