package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Image;
import com.garlaro.android.ease.data.fabric.ImageShowingProperties;
import com.garlaro.android.ease.data.fabric.Types;

/**
 * Image description read from JSON; width and height default to 0 when absent.
 */
@JsonTypeName(".ImageView")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImageView extends WidgetView {

	private int mWidth; // image width
	private int mHeight; // image height
	private Image mImage;
	/**
	 * Either image may be null; nothing here requires one to be set.
	 */
	private Image mOverlayImage;
	private Types.ImageAnimation mAnimationType;
	/**
	 * Several scale properties can be given at once; the array is stored without copying and may
	 * be null.
	 */
	private Types.ImageScaleProperty mScaleProperties[];
	private ImageShowingProperties mShowingProperties;

	/**
	 * @return the scale properties
	 */
	public Types.ImageScaleProperty[] getScaleProperties() {
		return mScaleProperties;
	}

	/**
	 * @param scaleProperties
	 *            the scale properties to set
	 */
	public void setScaleProperties(Types.ImageScaleProperty[] scaleProperties) {
		this.mScaleProperties = scaleProperties;
	}

	/**
	 * @return the animationType
	 */
	public Types.ImageAnimation getAnimationType() {
		return mAnimationType;
	}

	/**
	 * @param animationType
	 *            the animationType to set
	 */
	public void setAnimationType(Types.ImageAnimation animationType) {
		this.mAnimationType = animationType;
	}

	/**
	 * @return the overlayImage
	 */
	public Image getOverlayImage() {
		return mOverlayImage;
	}

	/**
	 * @param overlayImage
	 *            the overlayImage to set
	 */
	public void setOverlayImage(Image overlayImage) {
		this.mOverlayImage = overlayImage;
	}

	/**
	 * @return the image
	 */
	public Image getImage() {
		return mImage;
	}

	/**
	 * @param image
	 *            the image to set
	 */
	public void setImage(Image image) {
		this.mImage = image;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return mWidth;
	}

	/**
	 * @param width
	 *            the width to set
	 */
	public void setWidth(int width) {
		this.mWidth = width;
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return mHeight;
	}

	/**
	 * @param height
	 *            the height to set
	 */
	public void setHeight(int height) {
		this.mHeight = height;
	}

	/**
	 * @return the image showing properties
	 */
	public ImageShowingProperties getShowingProperties() {
		return mShowingProperties;
	}

	/**
	 * @param imageShowingProperties the image showing properties
	 */
	public void setShowingProperties(ImageShowingProperties imageShowingProperties) {
		mShowingProperties = imageShowingProperties;
	}

}
