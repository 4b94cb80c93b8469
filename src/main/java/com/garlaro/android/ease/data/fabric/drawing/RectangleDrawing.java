/*
 * Adds rectangle styling to a color drawing, read by Jackson under ".RectangleDrawing". It has one
 * overall corner radius, four per-corner radii, a stroke width and color, and a shadow flag. Its
 * isShadow overrides the base Drawing version, which always returns false. Code that asks any
 * Drawing for isShadow therefore gets a true answer only from a RectangleDrawing with the flag
 * set.
 */
package com.garlaro.android.ease.data.fabric.drawing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".RectangleDrawing")
public class RectangleDrawing extends ColorDrawing {

    /**
     * The explicit false matches Java's default for a boolean field, so a missing "shadow"
     * property means no shadow.
     */
    private boolean mShadow = false;
    /**
     * Each size is boxed, so null means not given, which stays distinct from 0.
     */
    private Integer mCornerRadius;
    private Integer mStrokeWidth;
    private String  mStrokeColor;
    /**
     * This class sets no precedence between the per-corner radii and mCornerRadius; whoever draws
     * the shape must choose one.
     */
    private Integer mTopLeftCornerRadius;
    private Integer mTopRightCornerRadius;
    private Integer mBottomRightCornerRadius;
    private Integer mBottomLeftCornerRadius;

    public Integer getCornerRadius() {
        return mCornerRadius;
    }

    public void setCornerRadius(Integer cornerRadius) {
        mCornerRadius = cornerRadius;
    }

    public Integer getStrokeWidth() {
        return mStrokeWidth;
    }

    public void setStrokeWidth(Integer strokeWidth) {
        mStrokeWidth = strokeWidth;
    }

    public String getStrokeColor() {
        return mStrokeColor;
    }

    public void setStrokeColor(String strokeColor) {
        mStrokeColor = strokeColor;
    }

    public Integer getTopLeftCornerRadius() {
        return mTopLeftCornerRadius;
    }

    public void setTopLeftCornerRadius(Integer topLeftCornerRadius) {
        mTopLeftCornerRadius = topLeftCornerRadius;
    }

    public Integer getTopRightCornerRadius() {
        return mTopRightCornerRadius;
    }

    public void setTopRightCornerRadius(Integer topRightCornerRadius) {
        mTopRightCornerRadius = topRightCornerRadius;
    }

    public Integer getBottomRightCornerRadius() {
        return mBottomRightCornerRadius;
    }

    public void setBottomRightCornerRadius(Integer bottomRightCornerRadius) {
        mBottomRightCornerRadius = bottomRightCornerRadius;
    }

    public Integer getBottomLeftCornerRadius() {
        return mBottomLeftCornerRadius;
    }

    public void setBottomLeftCornerRadius(Integer bottomLeftCornerRadius) {
        mBottomLeftCornerRadius = bottomLeftCornerRadius;
    }

    /**
     * Overrides Drawing.isShadow, which always returns false. Jackson maps isShadow and setShadow
     * to the property "shadow".
     */
    public boolean isShadow() {
        return this.mShadow;
    }

    public void setShadow(boolean shadow) {
        this.mShadow = shadow;
    }

}
