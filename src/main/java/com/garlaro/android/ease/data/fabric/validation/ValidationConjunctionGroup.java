/*
 * Constraint subtype, selected by className ".ValidationConjunctionGroup", that holds a list of
 * further constraints.
 */
package com.garlaro.android.ease.data.fabric.validation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ValidationConjunctionGroup")
public class ValidationConjunctionGroup extends ValidationConstraint {

    /**
     * Each element is resolved by its own className, so groups can nest inside groups; null when
     * the JSON omits it.
     */
    private List<ValidationConstraint> mGroup;

    public List<ValidationConstraint> getGroup() {
        return mGroup;
    }

    public void setGroup(List<ValidationConstraint> group) {
        mGroup = group;
    }

}
