/*
 * Text styling shared by several widgets: size, colour, styles, horizontal and vertical alignment
 * and a single-line flag, read from JSON or built in code from Types values. The colour is kept as
 * a string that may be a Types.TextColor name or a colour literal, and getTextColorInt turns it
 * into an Android colour int, using resolveColor and the app's resources for named colours. That
 * int is cached in mTextColorInt, so after the first call the Context is no longer used.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.garlaro.android.ease.data.fabric.Types;

import pl.mobiparking.R;

/**
 * Decoration layout, where you can set text size, color or style. You can set both online and local
 * values, see {@link Types.TextSize Types.TextSize} and {@link Types.TextColor Types.TextColor}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TextDecoration {
    private Types.TextSize mTextSize;

    /**
     * Either a Types.TextColor name or a string that Color.parseColor accepts, such as "#FF0000".
     */
    private String mTextColor;

    private Types.TextStyle[] mTextStyles;

    private Types.Alignment mHorizontalAlignment;

    private Types.Alignment mVerticalAlignment;

    /**
     * False unless set.
     */
    private boolean mSingleLine;

    /**
     * Cache for the int resolved by getTextColorInt; null until its first call.
     */
    private Integer mTextColorInt;

    /**
     * No-argument constructor, which Jackson needs to create an instance before calling the
     * setters.
     */
    public TextDecoration() {
    }

    public TextDecoration(final Types.TextSize textSize, final Types.TextColor textColor) {
        // Defaults the styles to a one-element array holding NORMAL.
        this(textSize, textColor, new Types.TextStyle[]{Types.TextStyle.NORMAL});
    }

    public TextDecoration(final Types.TextSize textSize, final Types.TextColor textColor,
                          final Types.TextStyle[] textStyles) {

        this.mTextSize = textSize;
        this.mTextStyles = textStyles;

        // A null colour leaves mTextColor null, which getTextColorInt maps to text_default;
        // otherwise the enum's string form is stored for the valueOf lookup there.
        if (textColor != null) {
            this.mTextColor = textColor.toString();
        }
    }

    public Types.TextSize getTextSize() {
        return this.mTextSize;
    }

    public String getTextColor() {
        return this.mTextColor;
    }

    public Types.TextStyle[] getTextStyles() {
        return this.mTextStyles;
    }

    public void setTextSize(final Types.TextSize textSize) {
        this.mTextSize = textSize;
    }

    public void setTextColor(final String textColor) {
        this.mTextColor = textColor;
    }

    /**
     * Kept out of JSON mapping; resolves mTextColor to a colour int and caches it.
     */
    @JsonIgnore
    public int getTextColorInt(final Context context) {

        // Resolution runs only while the cache is empty, so the first call fixes the result for
        // this object even if setTextColor is called later.
        if (this.mTextColorInt == null) {
            if (this.mTextColor != null) {
                try {
                    // Tries the string as a Types.TextColor name first; valueOf throws
                    // IllegalArgumentException for any other text, e.g. "#FF0000", which moves on
                    // to the next step.
                    this.mTextColorInt = resolveColor(Types.TextColor.valueOf(this.mTextColor), context.getResources());
                } catch (IllegalArgumentException e) {
                    try {
                        // Then tries it as a colour literal; for "#FF0000" this gives opaque red.
                        this.mTextColorInt = Color.parseColor(getTextColor());
                    } catch (IllegalArgumentException ignored) {
                        // Text that is neither a name nor a literal falls back to text_default.
                        this.mTextColorInt = resolveColor(null, context.getResources());
                    }
                }
            } else {
                this.mTextColorInt = resolveColor(null, context.getResources());
            }
        }
        if (this.mTextColorInt == null) {
            this.mTextColorInt = resolveColor(null, context.getResources());
        }

        return this.mTextColorInt;
    }

    /**
     * Maps a named colour to an app colour resource; INFO, WARNING, any unlisted value and null
     * all give text_default.
     */
    private int resolveColor(final Types.TextColor color, final Resources resources) {

        if (color != null) {
            switch (color) {
                case EMPHASIZED:
                    return resources.getColor(R.color.text_emphasized);
                case NORMAL:
                    return resources.getColor(R.color.text_default);
                case LIGHT:
                    return resources.getColor(R.color.text_light);
                case DARK:
                    return resources.getColor(R.color.text_dark);
                case TITLE:
                    return resources.getColor(R.color.text_title);
                case SUBTITLE:
                    return resources.getColor(R.color.text_subtitle);
                case INFO:
                    return resources.getColor(R.color.text_default);
                case POSITIVE:
                    return resources.getColor(R.color.text_positive);
                case NEGATIVE:
                    return resources.getColor(R.color.text_negative);
                case WARNING:
                    return resources.getColor(R.color.text_default);
                default:
                    return resources.getColor(R.color.text_default);
            }
        }

        return resources.getColor(R.color.text_default);
    }

    public void setTextStyles(final Types.TextStyle[] textStyles) {
        this.mTextStyles = textStyles;
    }

    public void setHorizontalAlignment(final Types.Alignment horizontalAlignment) {
        this.mHorizontalAlignment = horizontalAlignment;
    }

    public Types.Alignment getHorizontalAlignment() {
        return this.mHorizontalAlignment;
    }

    public void setVerticalAlignment(final Types.Alignment verticalAlignment) {
        this.mVerticalAlignment = verticalAlignment;
    }

    public Types.Alignment getVerticalAlignment() {
        return this.mVerticalAlignment;
    }

    public void setSingleLine(final boolean singleLine) {
        this.mSingleLine = singleLine;
    }

    public boolean isSingleLine() {
        return this.mSingleLine;
    }
}
