/*
 * Describes a drawing filled with one solid color or with a gradient, read by Jackson under
 * ".ColorDrawing". Colors are kept as strings, and nothing here parses or checks them.
 * RectangleDrawing is registered here as well, so ".RectangleDrawing" also resolves when the
 * declared type is ColorDrawing.
 */
package com.garlaro.android.ease.data.fabric.drawing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = RectangleDrawing.class)
})
@JsonTypeName(".ColorDrawing")
public class ColorDrawing extends Drawing {

    private String   mSolidColor;

    // Nothing here makes the solid color and the gradient exclusive, so both may be set at once.
    private String[] mGradientColors;

    // Boxed so that null, meaning no angle was given, stays distinct from an angle of 0.
    private Integer mLinearGradientAngle;

    public void setSolidColor(String solidColor) {
        mSolidColor = solidColor;
    }

    public String getSolidColor() {
        return mSolidColor;
    }

    public void setGradientColors(String[] gradientColors) {
        mGradientColors = gradientColors;
    }

    public String[] getGradientColors() {
        return mGradientColors;
    }

    public void setLinearGradientAngle(Integer linearGradientAngle) {
        mLinearGradientAngle = linearGradientAngle;
    }

    public Integer getLinearGradientAngle() {
        return mLinearGradientAngle;
    }
}
