/*
 * Gathers the enums used by the data classes in this package, serialized by Jackson under their
 * constant names; the class itself cannot be instantiated.
 */
package com.garlaro.android.ease.data.fabric;

public final class Types {

	/**
	 * The private constructor blocks instances, since the class only holds nested types.
	 */
	private Types() {
	}

	public static enum Alignment {
		LEFT, RIGHT, CENTER, TOP, BOTTOM
	}

	public static enum TextSize {
		XSMALL, SMALL, MEDIUM, LARGE, XLARGE, XXLARGE, AUTOFIT
	}

	public static enum TextStyle {
		BOLD, ITALIC, UNDERLINED, NORMAL, LIGHT, STRIKE_THRU
	}

	public static enum TextColor {
		LIGHT, DARK, NORMAL, EMPHASIZED, WARNING, INFO, TITLE, SUBTITLE, POSITIVE, NEGATIVE
	}

	public static enum ShrinkableGroupType {
		STANDARD, SIMPLE, HIDING
	}

	public static enum Margin {
		LEFT, RIGHT, TOP, BOTTOM
	}

	public static enum ButtonStyle {
		STANDARD, DIMMED, CUSTOM
	}

	public static enum ImageWidgetType {
		STANDARD, TILE
	}

	public static enum CheckBoxStyle {
		STANDARD, LIST_ITEM
	}

	public static enum TextFieldState {
		ENABLED, DISABLED, DISABLE_KEYBOARD
	}

	public static enum Visibility {
		VISIBLE, HIDDEN
	}

	public static enum CryptoAlgorithm {
		RSA
	}

	public static enum TileType {
		SLIDE, FLIP
	}

	/**
	 * DEFAULT is not mapped to any dpi in Image; it is handled the same way as a null density
	 * there.
	 */
	public static enum Density {
		DEFAULT, LDPI, MDPI, HDPI, XHDPI, XXHDPI
	}

	public static enum ImageAnimation {
		PULSE
	}

	public static enum Permission {
		ANONYMOUS, REGISTERED_USER, REGISTERING_USER
	}

	public static enum GroupingType {
		ALPHABETICAL
	}

	public static enum SortingDirection {
		ASCENDING, DESCENDING
	}

	public static enum ImageScaleProperty {
		USE_ALL_SPACE, DISABLE_FILTERING, FILL_VERTICAL
	}

	public static enum SeekBarIndicatorType {

		RECTANGLE_ADJUST, ROUNDED

	}

	public static enum ProgressBarType {
		NUMERIC, PERCENTAGE, TIME, TIME_AUTOREFRESH
	}

	public static enum ScrollType {
		SCROLLABLE, NON_SCROLLABLE
	}

	public static enum ScrollDirectionType {
		HORIZONTALLY, VERTICALLY
	}

	public static enum ProgressType {
		HORIZONTAL, CIRCULAR, MONEY_TRANSFER, MONEY_TRANSFER_VERIFICATION, TAXI, LOCATION, STAR, SEARCH_ICON, PLANE
	}

	public static enum CheckBoxState {
		ENABLED, DISABLED
	}

	public static enum UIGeneration {
		ALPHA, BETA
	}

}
