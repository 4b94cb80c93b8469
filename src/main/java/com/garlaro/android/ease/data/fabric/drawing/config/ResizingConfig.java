/*
 * Drawing config chosen by the "className" value ".ResizingConfig". It adds one crop flag, which
 * is false when the JSON leaves it out.
 */
package com.garlaro.android.ease.data.fabric.drawing.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ResizingConfig")
public class ResizingConfig extends ImageDrawingConfig {

    private boolean mCrop;

    public boolean isCrop() {
        return mCrop;
    }

    public void setCrop(boolean pCrop) {
        mCrop = pCrop;
    }

}
