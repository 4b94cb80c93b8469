/*
 * Holds an identifier together with a list of call timestamps, as plain bean properties.
 */
package com.garlaro.android.ease.data.fabric.stats;

import java.util.ArrayList;
import java.util.List;

public class ProcedureCallStats {

    private String mIdentifier;

    /**
     * Starts as an empty list, so the getter is non-null until null is passed to the setter; the
     * getter returns this same list, so caller changes alter the stats.
     */
    private List<Long> mLastCallTimestamps = new ArrayList<>();

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public List<Long> getLastCallTimestamps() {
        return mLastCallTimestamps;
    }

    public void setLastCallTimestamps(List<Long> lastCallTimestamps) {
        mLastCallTimestamps = lastCallTimestamps;
    }
}
