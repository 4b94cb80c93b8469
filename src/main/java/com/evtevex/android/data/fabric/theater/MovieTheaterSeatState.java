/*
 * Styling for one named seat state: fill, text and stroke colors kept as strings, an image, and a
 * flag for disabling the seat label. The color strings are stored unparsed with no format check
 * here. Any property missing from the JSON leaves its field null or false.
 */
package com.evtevex.android.data.fabric.theater;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.garlaro.android.ease.data.fabric.Image;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MovieTheaterSeatState {
    private String mName;
    /**
     * An omitted value defaults to false, so it reads as not disabled.
     */
    private boolean mDisableSeatLabel;
    private String mSolidColor;
    private String mTextColor;
    private String mStrokeColor;
    private Image mImage;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean isDisableSeatLabel() {
        return mDisableSeatLabel;
    }

    public void setDisableSeatLabel(boolean disableSeatLabel) {
        mDisableSeatLabel = disableSeatLabel;
    }

    public String getSolidColor() {
        return mSolidColor;
    }

    public void setSolidColor(String solidColor) {
        mSolidColor = solidColor;
    }

    public String getTextColor() {
        return mTextColor;
    }

    public void setTextColor(String textColor) {
        mTextColor = textColor;
    }

    public String getStrokeColor() {
        return mStrokeColor;
    }

    public void setStrokeColor(String strokeColor) {
        mStrokeColor = strokeColor;
    }

    public Image getImage() {
        return mImage;
    }

    public void setImage(Image image) {
        mImage = image;
    }
}
