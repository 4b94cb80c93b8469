/*
 * Selection filter chosen by the "className" value ".GeoFilter". It holds an array of GeoLocation
 * entries stored by reference, which is null when the JSON has no locations.
 */
package com.garlaro.android.ease.data.fabric.filter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".GeoFilter")
public class GeoFilter extends SelectionFilter {

    private GeoLocation[] mLocations;

    public GeoLocation[] getLocations() {
        return mLocations;
    }

    public void setLocations(GeoLocation[] pLocations) {
        mLocations = pLocations;
    }

}
