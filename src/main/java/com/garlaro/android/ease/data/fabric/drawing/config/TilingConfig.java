/*
 * Drawing config chosen by the "className" value ".TilingConfig". It carries separate vertical and
 * horizontal tiling flags that Jackson fills through the setters.
 */
package com.garlaro.android.ease.data.fabric.drawing.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".TilingConfig")
public class TilingConfig extends ImageDrawingConfig {

    /**
     * The two flags are independent and each is false unless set, so both, one or neither may be
     * on.
     */
    private boolean mVerticalTiling;
    private boolean mHorizontalTiling;

    public boolean isVerticalTiling() {
        return mVerticalTiling;
    }

    public void setVerticalTiling(boolean pVerticalTiling) {
        mVerticalTiling = pVerticalTiling;
    }

    public boolean isHorizontalTiling() {
        return mHorizontalTiling;
    }

    public void setHorizontalTiling(boolean pHorizontalTiling) {
        mHorizontalTiling = pHorizontalTiling;
    }

}
