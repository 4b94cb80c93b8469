/*
 * Applies text styling from a TextDecoration to plain text views, the TextDisplay view and
 * Material TextInputLayout hints and labels, mapping alignment enums to Gravity flags and size
 * enums to dimension resources. TextInputLayout and TextView internals are reached by reflection
 * on private field and method names, and each such helper catches every exception, so an absent
 * member leaves the view partly or wholly unstyled without any error. Other helpers tint EditText
 * backgrounds and cursors, read the default UI generation from a string resource and clear a
 * spinner's long-press forwarding listener.
 */
package com.garlaro.android.ease.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.TextDecoration;
import com.garlaro.android.ease.widget.view.TextDisplay;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import pl.mobiparking.R;

public final class LayoutUtils {

    private LayoutUtils() {}

    /**
     * Returns early when the decoration or the context is null; the view itself is not checked.
     */
    public static void applyTextDecoration(Context context, TextDecoration textDecoration, TextView view) {
        if (textDecoration == null || context == null) {
            return;
        }

        TypefaceProvider.resolveTextStyle(context, view, textDecoration.getTextStyles());

        view.setTextColor(textDecoration.getTextColorInt(context));
        // Sizes come from dimension resources already converted to pixels, hence COMPLEX_UNIT_PX
        // rather than SP.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, resolveTextSize(textDecoration.getTextSize(), context.getResources()));
        view.setGravity(resolveTextGravity(textDecoration.getHorizontalAlignment(), textDecoration.getVerticalAlignment()));

        // Single-line mode is only turned on here, never off, so a view reused with a multi-line
        // decoration keeps an earlier single-line setting.
        if (textDecoration.isSingleLine()) {
            view.setSingleLine(true);
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    public static void applyTextInputHintDecoration(Context context, TextDecoration textDecoration, TextInputLayout textInputLayout) {
        try {
            // The collapsing text helper is read from a private field by name; if that field or
            // any method below cannot be found, the exception is swallowed and the remaining steps
            // are skipped.
            Field collapsingTextHelperField = TextInputLayout.class.getDeclaredField("mCollapsingTextHelper");
            collapsingTextHelperField.setAccessible(true);
            Object collapsingTextHelper = collapsingTextHelperField.get(textInputLayout);

            Method setTextSize = collapsingTextHelper.getClass().getDeclaredMethod("setExpandedTextSize", float.class);
            setTextSize.setAccessible(true);
            // Styles the hint's expanded state with the size, gravity and typeface computed by the
            // same resolvers applyTextDecoration uses.
            setTextSize.invoke(collapsingTextHelper, resolveTextSize(textDecoration.getTextSize(), context.getResources()));

            Method setTextGravity = collapsingTextHelper.getClass().getDeclaredMethod("setExpandedTextGravity", int.class);
            setTextGravity.setAccessible(true);
            setTextGravity.invoke(collapsingTextHelper, resolveTextGravity(textDecoration.getHorizontalAlignment(), textDecoration.getVerticalAlignment()));

            Method setExpandedTypeface = collapsingTextHelper.getClass().getDeclaredMethod("setExpandedTypeface", Typeface.class);
            setExpandedTypeface.setAccessible(true);
            setExpandedTypeface.invoke(collapsingTextHelper, TypefaceProvider.retrieveTypeface(context, textDecoration.getTextStyles()));
        } catch (Exception e) {
            // intentionally omitted
        }
    }

    public static void applyTextInputHintColor(@ColorInt int textColor, TextInputLayout textInputLayout) {
        try {
            Field collapsingTextHelperField = TextInputLayout.class.getDeclaredField("mCollapsingTextHelper");
            collapsingTextHelperField.setAccessible(true);
            Object collapsingTextHelper = collapsingTextHelperField.get(textInputLayout);

            // The layout's default hint color list and the helper's expanded color are both set to
            // the same single color.
            Field defaultTextColorField = TextInputLayout.class.getDeclaredField("mDefaultTextColor");
            defaultTextColorField.setAccessible(true);
            defaultTextColorField.set(textInputLayout, ColorStateList.valueOf(textColor));

            Method setExpandedTextColor = collapsingTextHelper.getClass().getDeclaredMethod("setExpandedTextColor", int.class);
            setExpandedTextColor.setAccessible(true);
            setExpandedTextColor.invoke(collapsingTextHelper, textColor);
        } catch (Exception e) {
            // intentionally omitted
        }
    }

    public static void applyTextInputLayoutLabelDecoration(Context context, TextDecoration textDecoration, TextInputLayout textInputLayout) {
        try {
            Field collapsingTextHelperField = TextInputLayout.class.getDeclaredField("mCollapsingTextHelper");
            collapsingTextHelperField.setAccessible(true);
            Object collapsingTextHelper  = collapsingTextHelperField.get(textInputLayout);

            @ColorInt
            int textColor = textDecoration.getTextColorInt(context);

            // Label styling targets the collapsed state: the focused color field plus the helper's
            // collapsed color, size, gravity and typeface.
            Field focusedTextColorField = TextInputLayout.class.getDeclaredField("mFocusedTextColor");
            focusedTextColorField.setAccessible(true);
            focusedTextColorField.set(textInputLayout, ColorStateList.valueOf(textColor));

            Method setCollapsedTextColor = collapsingTextHelper.getClass().getDeclaredMethod("setCollapsedTextColor", int.class);
            setCollapsedTextColor.setAccessible(true);
            setCollapsedTextColor.invoke(collapsingTextHelper, textColor);

            Method setCollapsedTextSize = collapsingTextHelper.getClass().getDeclaredMethod("setCollapsedTextSize", float.class);
            setCollapsedTextSize.setAccessible(true);
            setCollapsedTextSize.invoke(collapsingTextHelper, resolveTextSize(textDecoration.getTextSize(), context.getResources()));

            Method setCollapsedTextGravity = collapsingTextHelper.getClass().getDeclaredMethod("setCollapsedTextGravity", int.class);
            setCollapsedTextGravity.setAccessible(true);
            setCollapsedTextGravity.invoke(collapsingTextHelper, resolveTextGravity(textDecoration.getHorizontalAlignment(), textDecoration.getVerticalAlignment()));

            Method setCollapsedTypeface = collapsingTextHelper.getClass().getDeclaredMethod("setCollapsedTypeface", Typeface.class);
            setCollapsedTypeface.setAccessible(true);
            setCollapsedTypeface.invoke(collapsingTextHelper, TypefaceProvider.retrieveTypeface(context, textDecoration.getTextStyles()));
        } catch (Exception e) {
            // intentionally omitted
        }
    }

    public static void applyTextDisplayDecoration(Context context, TextDecoration textDecoration, TextDisplay textView) {
        if (textDecoration == null || context == null) {
            return;
        }

        TypefaceProvider.resolveTextStyle(context, textView, textDecoration.getTextStyles());

        textView.setTextColor(textDecoration.getTextColorInt(context));

        // AUTOFIT has no dimension; it switches on autofit on one line instead of a fixed size,
        // while every other size first turns autofit and single-line off.
        if (textDecoration.getTextSize() == Types.TextSize.AUTOFIT) {
            textView.setAutofit(true);
            textView.setSingleLine(true);
        } else {
            textView.setAutofit(false);
            textView.setSingleLine(false);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resolveTextSize(textDecoration.getTextSize(), context.getResources()));
        }

        textView.setGravity(resolveTextGravity(textDecoration.getHorizontalAlignment(), textDecoration.getVerticalAlignment()));

        // Runs after the size branch, so isSingleLine overrides the multi-line setting made there
        // and adds an end ellipsis.
        if (textDecoration.isSingleLine()) {
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }

    }

    /**
     * Starts from LEFT and replaces it only for CENTER or RIGHT, then ORs in one vertical flag,
     * TOP for null or any other value; CENTER with null gives CENTER_HORIZONTAL | TOP, and RIGHT
     * with BOTTOM gives RIGHT | BOTTOM.
     */
    public static int resolveTextGravity(Types.Alignment horizontalAlignment, Types.Alignment verticalAlignment) {
        int gravity = Gravity.LEFT;

        if (horizontalAlignment != null) {
            switch (horizontalAlignment) {
                case CENTER:
                    gravity = Gravity.CENTER_HORIZONTAL;
                    break;
                case RIGHT:
                    gravity = Gravity.RIGHT;
                    break;
            }
        }

        if (verticalAlignment != null) {
            switch (verticalAlignment) {
                case CENTER:
                    gravity = gravity | Gravity.CENTER_VERTICAL;
                    break;
                case BOTTOM:
                    gravity = gravity | Gravity.BOTTOM;
                    break;
                default:
                    gravity = gravity | Gravity.TOP;
            }
        } else {
            gravity = gravity | Gravity.TOP;
        }

        return gravity;
    }

    /**
     * Maps each size to its dimension in pixels; null and any size without a case here, such as
     * AUTOFIT, fall back to the normal size.
     */
    public static float resolveTextSize(Types.TextSize textSize, Resources resources) {
        if (textSize != null) {
            switch (textSize) {
                case XSMALL:
                    return resources.getDimension(R.dimen.text_size_xsmall);
                case SMALL:
                    return resources.getDimension(R.dimen.text_size_small);
                case MEDIUM:
                    return resources.getDimension(R.dimen.text_size_normal);
                case LARGE:
                    return resources.getDimension(R.dimen.text_size_large);
                case XLARGE:
                    return resources.getDimension(R.dimen.text_size_xlarge);
                case XXLARGE:
                    return resources.getDimension(R.dimen.text_size_xxlarge);
            }
        }

        return resources.getDimension(R.dimen.text_size_normal);
    }

    public static void tintBackgroundColor(EditText editText, @ColorInt int color) {
        // mutate() gives this view its own drawable state, so the filter does not spread to other
        // views sharing the same background drawable.
        editText.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }

    public static void tintCursorDrawableColor(EditText editText, @ColorInt int color) {
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);

            // The cursor's drawable resource id is read from a private TextView field, and two
            // separate drawables are loaded from it and tinted alike.
            int cursorDrawableResId = f.getInt(editText);
            Drawable drawable = ContextCompat.getDrawable(editText.getContext(), cursorDrawableResId);
            Drawable drawable2 = ContextCompat.getDrawable(editText.getContext(), cursorDrawableResId);

            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            drawable2.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            f = TextView.class.getDeclaredField("mEditor");
            f.setAccessible(true);

            Object editor = f.get(editText);
            f = editor.getClass().getDeclaredField("mCursorDrawable");
            f.setAccessible(true);

            // The editor's private cursor drawable array is replaced with the tinted pair; any
            // Throwable on the way is ignored.
            f.set(editor, new Drawable[]{drawable, drawable2});
        } catch (Throwable ignored) {
        }
    }

    public static Types.UIGeneration getDefaultUIGeneration(Context context) {
        try {
            // The resource must hold an exact constant name; any other text makes valueOf throw
            // IllegalArgumentException and ALPHA is returned.
            return Types.UIGeneration.valueOf(context.getString(R.string.BASE_UI_GENERATION));
        } catch (IllegalArgumentException e) {
            return Types.UIGeneration.ALPHA;
        }
    }

    public static void disableLongClickPopupShow(AppCompatSpinner spinner) {
        try {
            // The forwarding listener is cleared in both the AppCompatSpinner and the platform
            // Spinner fields; if the first lookup fails, the second is not tried.
            Field appListener = AppCompatSpinner.class.getDeclaredField("mForwardingListener");
            appListener.setAccessible(true);
            appListener.set(spinner, null);

            Field listener = Spinner.class.getDeclaredField("mForwardingListener");
            listener.setAccessible(true);
            listener.set(spinner, null);
        } catch (Exception ignored) {
        }
    }
}
