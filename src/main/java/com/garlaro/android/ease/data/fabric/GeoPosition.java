package com.garlaro.android.ease.data.fabric;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Plain value object with no type name: a device location sent as deviceInfo.position; the
 * timestamp is the fix time in epoch milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoPosition {

    /**
     * Primitive fields: a value absent from the JSON reads as 0, so an absent position looks like
     * 0, 0.
     */
    private double mLatitude;
    private double mLongitude;
    private float mAccuracy;
    /**
     * Epoch milliseconds, e.g. 60000 is one minute after the epoch.
     */
    private long mTimestamp;

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public float getAccuracy() {
        return mAccuracy;
    }

    public void setAccuracy(float accuracy) {
        mAccuracy = accuracy;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

}
