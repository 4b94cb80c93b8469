/*
 * Holds the two bounds that a .ValidationIntRange constraint reads from JSON. Jackson sets them
 * through the setters and skips unknown keys.
 */
package com.garlaro.android.ease.data.fabric.validation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Whole-number range; both bounds are inclusive. Missing bounds read as 0.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ValidationIntRange")
public class ValidationIntRange extends ValidationConstraint {

    /**
     * A plain int, so an absent bound stays 0.
     */
    private int mMin;

    private int mMax;

    public int getMin() {
        return mMin;
    }

    public void setMin(int min) {
        mMin = min;
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        mMax = max;
    }
}
