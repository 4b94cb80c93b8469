/*
 * Wraps an Image together with an ImageDrawingConfig and is read by Jackson under ".ImageDrawing".
 * Either field is null when its property is missing.
 */
package com.garlaro.android.ease.data.fabric.drawing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Image;
import com.garlaro.android.ease.data.fabric.drawing.config.ImageDrawingConfig;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ImageDrawing")
public class ImageDrawing extends Drawing{

    private Image mImage;
    /**
     * Kept apart from mImage, so a drawing can have an image and no config.
     */
    private ImageDrawingConfig mImageDrawingConfig;

    public Image getImage() {
        return mImage;
    }

    public void setImage(Image image) {
        mImage = image;
    }

    public ImageDrawingConfig getImageDrawingConfig() {
        return mImageDrawingConfig;
    }

    public void setImageDrawingConfig(ImageDrawingConfig imageDrawingConfig) {
        mImageDrawingConfig = imageDrawingConfig;
    }

}
