package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Image;
import com.garlaro.android.ease.data.fabric.Types;

/**
 * Button description read from JSON; unknown properties are skipped rather than failing the parse.
 */
@JsonTypeName(".Button")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Button extends WidgetView {

	private String mText;
	private Types.ButtonStyle mButtonStyle;
	private Image mIcon;
	/**
	 * Colors are kept as raw strings with no parsing or format check here; a bad value shows up
	 * only where they are applied.
	 */
	private String mGradientBottomColor;
	private String mGradientTopColor;
	/**
	 * The highlighted colors are separate fields with no fallback here; a missing one stays null.
	 */
	private String mHighlightedGradientBottomColor;
	private String mHighlightedGradientTopColor;
	private String mBorderColor;
	private String mTextColor;
	private String mHighlightedTextColor;
	/**
	 * Both int fields default to 0 when the JSON leaves them out, so that cannot be told apart
	 * from an explicit 0.
	 */
	private int mCornerRadius;
	private int mBorderWidth;

	/**
	 * @return the highlighted text color
	 */
	public String getHighlightedTextColor() {
		return mHighlightedTextColor;
	}

	/**
	 * @param highlightedTextColor
	 *            the highlighted text color to set
	 */
	public void setHighlightedTextColor(String highlightedTextColor) {
		this.mHighlightedTextColor = highlightedTextColor;
	}

	/**
	 * @return the highlighted gradient bottom color
	 */
	public String getHighlightedGradientBottomColor() {
		return mHighlightedGradientBottomColor;
	}

	/**
	 * @param highlightedGradientBottomColor
	 *            the highlighted gradient bottom color to set
	 */
	public void setHighlightedGradientBottomColor(String highlightedGradientBottomColor) {
		this.mHighlightedGradientBottomColor = highlightedGradientBottomColor;
	}

	/**
	 * @return the highlighted gradient top color
	 */
	public String getHighlightedGradientTopColor() {
		return mHighlightedGradientTopColor;
	}

	/**
	 * @param highlightedGradientTopColor
	 *            the highlighted gradient top color to set
	 */
	public void setHighlightedGradientTopColor(String highlightedGradientTopColor) {
		this.mHighlightedGradientTopColor = highlightedGradientTopColor;
	}

	/**
	 * @return the cornerRadius
	 */
	public int getCornerRadius() {
		return mCornerRadius;
	}

	/**
	 * @param cornerRadius
	 *            the cornerRadius to set
	 */
	public void setCornerRadius(int cornerRadius) {
		this.mCornerRadius = cornerRadius;
	}

	/**
	 * @return the borderWidth
	 */
	public int getBorderWidth() {
		return mBorderWidth;
	}

	/**
	 * @param borderWidth
	 *            the borderWidth to set
	 */
	public void setBorderWidth(int borderWidth) {
		this.mBorderWidth = borderWidth;
	}

	/**
	 * @return the textColor
	 */
	public String getTextColor() {
		return mTextColor;
	}

	/**
	 * @return the borderColor
	 */
	public String getBorderColor() {
		return mBorderColor;
	}

	/**
	 * @return the gradientTopColor
	 */
	public String getGradientTopColor() {
		return mGradientTopColor;
	}

	/**
	 * @return the gradientBottomColor
	 */
	public String getGradientBottomColor() {
		return mGradientBottomColor;
	}

	/**
	 * @return the icon
	 */
	public Image getIcon() {
		return mIcon;
	}

	/**
	 * @param textColor
	 *            the textColor to set
	 */
	public void setTextColor(String textColor) {
		this.mTextColor = textColor;
	}

	/**
	 * @param borderColor
	 *            the borderColor to set
	 */
	public void setBorderColor(String borderColor) {
		this.mBorderColor = borderColor;
	}

	/**
	 * @param gradientTopColor
	 *            the gradientTopColor to set
	 */
	public void setGradientTopColor(String gradientTopColor) {
		this.mGradientTopColor = gradientTopColor;
	}

	/**
	 * @param gradientBottomColor
	 *            the gradientBottomColor to set
	 */
	public void setGradientBottomColor(String gradientBottomColor) {
		this.mGradientBottomColor = gradientBottomColor;
	}

	/**
	 * @param icon
	 *            the icon to set
	 */
	public void setIcon(Image icon) {
		this.mIcon = icon;
	}

	/**
	 * @return the buttonText
	 */
	public String getText() {
		return mText;
	}

	/**
	 * @param text
	 *            the buttonText to set
	 */
	public void setText(String text) {
		this.mText = text;
	}

	/**
	 * @return the buttonStyle
	 */
	public Types.ButtonStyle getButtonStyle() {
		return mButtonStyle;
	}

	/**
	 * @param buttonStyle
	 *            the buttonStyle to set
	 */
	public void setButtonStyle(Types.ButtonStyle buttonStyle) {
		this.mButtonStyle = buttonStyle;
	}

}
