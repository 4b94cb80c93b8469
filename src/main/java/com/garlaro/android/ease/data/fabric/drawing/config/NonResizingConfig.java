/*
 * Drawing config that Jackson builds when "className" is ".NonResizingConfig". It carries only a
 * vertical and a horizontal Types.Alignment, and its setters store them without checks.
 */
package com.garlaro.android.ease.data.fabric.drawing.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Types;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".NonResizingConfig")
public class NonResizingConfig extends ImageDrawingConfig {

    /**
     * Both alignments stay null when the JSON omits them, since no default is set here.
     */
    private Types.Alignment mVerticalAlignment;
    private Types.Alignment mHorizontalAlignment;

    public Types.Alignment getVerticalAlignment() {
        return mVerticalAlignment;
    }

    public void setVerticalAlignment(Types.Alignment pVerticalAlignment) {
        mVerticalAlignment = pVerticalAlignment;
    }

    public Types.Alignment getHorizontalAlignment() {
        return mHorizontalAlignment;
    }

    public void setHorizontalAlignment(Types.Alignment pHorizontalAlignment) {
        mHorizontalAlignment = pHorizontalAlignment;
    }

}
