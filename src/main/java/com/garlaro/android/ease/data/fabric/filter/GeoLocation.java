/*
 * Point with a radius, read by Jackson as an element of GeoFilter's locations. It has no
 * "className" tag, so it is always read as this class.
 */
package com.garlaro.android.ease.data.fabric.filter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoLocation {

    private float mLongitude;
    private float mLatitude;
    /**
     * All three values are floats that read as 0 when missing; no range check is made on
     * longitude, latitude or radius.
     */
    private float mRadiusInKilometers;

    public float getLongitude() {
        return mLongitude;
    }

    public float getLatitude() {
        return mLatitude;
    }

    public float getRadiusInKilometers() {
        return mRadiusInKilometers;
    }

    public void setLongitude(float pLongitude) {
        mLongitude = pLongitude;
    }

    public void setLatitude(float pLatitude) {
        mLatitude = pLatitude;
    }

    public void setRadiusInKilometers(float pRadiusInKilometers) {
        mRadiusInKilometers = pRadiusInKilometers;
    }

}
