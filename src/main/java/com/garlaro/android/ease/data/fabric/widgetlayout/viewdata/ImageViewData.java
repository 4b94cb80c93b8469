/*
 * Holds image data from JSON and copies it onto an ImageWidget: main and overlay images,
 * animation, scale properties and a size in layout units. Width and height are converted from
 * units to pixels, using the ease_unit dimension resource, before being forced on the widget. The
 * other fields follow the same rule: set when present, cleared only when
 * resetToDefaultForNullFields is true.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.viewdata;

import android.content.Context;
import android.view.View;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Image;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.widget.view.ImageWidget;

import pl.mobiparking.R;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ImageViewData")
public class ImageViewData extends WidgetViewData {
    private Image mImage;
    private Image mOverlayImage;
    private Types.ImageAnimation mAnimationType;
    private Types.ImageScaleProperty[] mScaleProperties;

    /**
     * Sizes are in layout units, not pixels, and they read 0 when the JSON omits them.
     */
    private int mWidth;
    private int mHeight;

    public Types.ImageScaleProperty[] getScaleProperties() {
        return mScaleProperties;
    }

    public void setScaleProperties(Types.ImageScaleProperty[] scaleProperties) {
        mScaleProperties = scaleProperties;
    }

    /**
     * @return the animationType
     */
    public Types.ImageAnimation getAnimationType() {
        return mAnimationType;
    }

    /**
     * @param animationType the animationType to set
     */
    public void setAnimationType(Types.ImageAnimation animationType) {
        mAnimationType = animationType;
    }

    /**
     * @return the image
     */
    public Image getImage() {
        return mImage;
    }

    /**
     * @param image the image to set
     */
    public void setImage(Image image) {
        mImage = image;
    }

    /**
     * @return the overlayImage
     */
    public Image getOverlayImage() {
        return mOverlayImage;
    }

    /**
     * @param overlayImage the overlayImage to set
     */
    public void setOverlayImage(Image overlayImage) {
        mOverlayImage = overlayImage;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    @Override
    public void fillViewWithData(Context context, View widgetView, boolean resetToDefaultForNullFields) {
        if (widgetView instanceof ImageWidget) {
            // Resources.getDimension returns the pixel size of one unit for the current display,
            // and that value scales the width and height below.
            float epUnit = context.getResources().getDimension(R.dimen.ease_unit);

            // A size is forced when it is positive, or on reset. A reset with no width forces 0
            // pixels, and a negative width on reset is passed through unchanged.
            if (mWidth > 0 || resetToDefaultForNullFields) {
                ((ImageWidget) widgetView).setForcedWidth(EPToPixels(mWidth, epUnit));
            }
            if (mHeight > 0 || resetToDefaultForNullFields) {
                ((ImageWidget) widgetView).setForcedHeight(EPToPixels(mHeight, epUnit));
            }
            if (mAnimationType != null) {
                ((ImageWidget) widgetView).setAnimationType(mAnimationType);
            } else if (resetToDefaultForNullFields) {
                // On reset, the animation type is cleared only when getAnimation reports an
                // animation on the view.
                if (((ImageWidget) widgetView).getAnimation() != null) {
                    ((ImageWidget) widgetView).setAnimationType(null);
                }
            }
            if (mOverlayImage != null) {
                ((ImageWidget) widgetView).setOverlayImage(mOverlayImage);
            } else if (resetToDefaultForNullFields) {
                ((ImageWidget) widgetView).setOverlayImage(null);
            }
            if (mScaleProperties != null) {
                ((ImageWidget) widgetView).setScaleProperties(mScaleProperties);
            } else if (resetToDefaultForNullFields) {
                ((ImageWidget) widgetView).setScaleProperties(null);
            }
            if (mImage != null) {
                ((ImageWidget) widgetView).setImage(mImage);
            } else if (resetToDefaultForNullFields) {
                ((ImageWidget) widgetView).setImage(null);
            }
        }
        super.fillViewWithData(context, widgetView, resetToDefaultForNullFields);
    }

    /**
     * Multiplies a non-negative unit count by the pixel size of one unit and rounds the result.
     * For example, with epUnit 2.5 a width of 15 gives 37.5, which rounds to 38 pixels. Negative
     * values skip the conversion and are returned as they are, so -1 stays -1.
     */
    private int EPToPixels(int epValue, float epUnit) {
        if (epValue >= 0) {
            return Math.round(epUnit * epValue);
        } else {
            return epValue;
        }
    }
}
