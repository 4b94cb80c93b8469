/*
 * Constraint subtype, selected by className ".ValidationSequenceOccurrence", that pairs a string
 * sequence with an integer count.
 */
package com.garlaro.android.ease.data.fabric.validation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ValidationSequenceOccurrence")
public class ValidationSequenceOccurrence extends ValidationConstraint {

    private String mSequence;
    /**
     * Defaults to 0 when the JSON omits count, while the sequence then stays null; neither is
     * checked here.
     */
    private int mCount;

    public String getSequence() {
        return mSequence;
    }

    public void setSequence(String sequence) {
        mSequence = sequence;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }
}
