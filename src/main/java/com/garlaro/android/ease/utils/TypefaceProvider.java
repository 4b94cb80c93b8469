package com.garlaro.android.ease.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.widget.view.TextDisplay;

/**
 * Gives the app's typefaces, built from the framework font families: "sans-serif-light" for light
 * text, "sans-serif" otherwise, each in its bold variant when asked.
 */
public final class TypefaceProvider {

    private static final String LIGHT_FAMILY = "sans-serif-light";
    private static final String REGULAR_FAMILY = "sans-serif";

    private TypefaceProvider() {

    }

    public static Typeface getTypeface(Context context, boolean light, boolean bold) {
        // The context is not used. Only the family name and the bold flag pick the typeface.
        return Typeface.create(light ? LIGHT_FAMILY : REGULAR_FAMILY, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    /** Replaces the view's typeface with the app's regular one, keeping its bold/italic style. */
    public static void convertSystemTypeface(TextView textView) {
        Typeface current = textView.getTypeface();
        // A view without a typeface is treated as NORMAL style.
        int style = current != null ? current.getStyle() : Typeface.NORMAL;
        // The two-argument setTypeface reapplies the old style to the new family. Bold or italic
        // is synthesised when the family lacks it.
        textView.setTypeface(getTypeface(textView.getContext(), false, false), style);
    }

    /**
     * The typeface for the given styles: LIGHT, BOLD and ITALIC are combined; the other styles
     * (UNDERLINED, STRIKE_THRU, NORMAL) do not change the typeface. Null means normal.
     */
    public static Typeface retrieveTypeface(Context context, Types.TextStyle[] textStyles) {
        Typeface typeface = getTypeface(context, hasStyle(textStyles, Types.TextStyle.LIGHT), hasStyle(textStyles, Types.TextStyle.BOLD));
        if (hasStyle(textStyles, Types.TextStyle.ITALIC)) {
            // Italic is added on top of the existing style. For example, BOLD (1) | ITALIC (2)
            // gives BOLD_ITALIC (3).
            typeface = Typeface.create(typeface, typeface.getStyle() | Typeface.ITALIC);
        }
        return typeface;
    }

    /**
     * Applies the styles to the view. A {@link TextDisplay} gets italic, underline and strike-through
     * as spans over its text; other views get them from the typeface and the paint flags.
     */
    public static void resolveTextStyle(Context context, TextView textView, Types.TextStyle[] textStyles) {
        boolean underlined = hasStyle(textStyles, Types.TextStyle.UNDERLINED);
        boolean italic = hasStyle(textStyles, Types.TextStyle.ITALIC);
        boolean strikeThru = hasStyle(textStyles, Types.TextStyle.STRIKE_THRU);

        if (textView instanceof TextDisplay) {
            // Italic is left out of the typeface here. TextDisplay receives it with underline and
            // strike-through in setTypefaceDetails.
            textView.setTypeface(getTypeface(context, hasStyle(textStyles, Types.TextStyle.LIGHT), hasStyle(textStyles, Types.TextStyle.BOLD)));
            ((TextDisplay) textView).setTypefaceDetails(underlined, italic, strikeThru);
        } else {
            textView.setTypeface(retrieveTypeface(context, textStyles));
            // Both decoration flags are cleared first. A style dropped since the last call then
            // loses its underline or strike-through, and other paint flags stay as they were.
            int flags = textView.getPaintFlags() & ~(Paint.UNDERLINE_TEXT_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            if (underlined) {
                flags |= Paint.UNDERLINE_TEXT_FLAG;
            }
            if (strikeThru) {
                flags |= Paint.STRIKE_THRU_TEXT_FLAG;
            }
            textView.setPaintFlags(flags);
        }
    }

    private static boolean hasStyle(Types.TextStyle[] textStyles, Types.TextStyle style) {
        // A null array, or a style it does not hold, means false. Repeated entries change nothing.
        if (textStyles != null) {
            for (Types.TextStyle textStyle : textStyles) {
                if (textStyle == style) {
                    return true;
                }
            }
        }
        return false;
    }
}
