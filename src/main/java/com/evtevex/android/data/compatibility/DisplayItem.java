/*
 * One entry of labelled display content whose value holds plain text or base64 PNG data, according
 * to type. CompatibilityScreenBuilder renders it as text or image widgets and maps isBlinking to a
 * pulse animation; unknown JSON properties are ignored.
 */
package com.evtevex.android.data.compatibility;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.ImageShowingProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".DisplayItem")
public class DisplayItem {

    public static final String TYPE_PLAIN_TEXT = "text/plain";
    public static final String TYPE_IMAGE_PNG = "image/png";

    public String type;
    public String label;
    public String value;
    public boolean isBlinking;

    /**
     * Passed to the ImageView only when non-null.
     */
    private ImageShowingProperties mShowingProperties;

    public ImageShowingProperties getShowingProperties() {
        return mShowingProperties;
    }

    public void setShowingProperties(ImageShowingProperties showingProperties) {
        mShowingProperties = showingProperties;
    }
}
