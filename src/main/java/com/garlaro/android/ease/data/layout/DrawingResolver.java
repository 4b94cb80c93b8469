package com.garlaro.android.ease.data.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.drawing.ColorDrawing;
import com.garlaro.android.ease.data.fabric.drawing.Drawing;
import com.garlaro.android.ease.data.fabric.drawing.ImageDrawing;
import com.garlaro.android.ease.data.fabric.drawing.RectangleDrawing;
import com.garlaro.android.ease.data.fabric.drawing.StatefulDrawing;
import com.garlaro.android.ease.data.fabric.drawing.config.ImageDrawingConfig;
import com.garlaro.android.ease.data.fabric.drawing.config.NonResizingConfig;
import com.garlaro.android.ease.data.fabric.drawing.config.ResizingConfig;
import com.garlaro.android.ease.data.fabric.drawing.config.TilingConfig;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.Button;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.Photo;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ProgressBar;
import com.garlaro.android.ease.widget.TilingDrawable;
import com.garlaro.android.ease.widget.view.ProgressBarWidget;

import pl.mobiparking.R;

/**
 * This class is used for translating between EP units and Android pixels
 * also for setting Drawing specification to {@link View}.
 */
public class DrawingResolver {

    private float mEaseUnit;
    private Context mContext;

    public DrawingResolver(Context context, float easeUnit) {
        mEaseUnit = easeUnit;
        mContext = context.getApplicationContext();
    }

    /******************************
     * PUBLIC (BUTTON LAYOUT)
     ******************************/

    /**
     * This method generates new {@link Drawing}.
     *
     * @param colorNormalTop    color on top of normal state
     * @param colorNormalBottom color on bottom of normal state
     * @param colorSelectedTop    color on top of selected state
     * @param colorSelectedBottom color on bottom of selected state
     * @param colorStroke       color of stroke
     * @param strokeThickness         border width
     * @param strokeRadius      border corner rounding radius
     * @return new {@link Drawing} with attributes given as params.
     */
    public Drawing generateButtonBackgroundDrawing(
            int colorNormalTop, int colorNormalBottom,
            int colorSelectedTop, int colorSelectedBottom,
            int colorStroke, float strokeThickness, float strokeRadius) {

        // Formatting as eight zero-padded hex digits keeps the alpha byte, such as 0xFFFF0000
        // becoming "#ffff0000", which Color.parseColor accepts as ARGB.
        String sColorNormalTop = String.format("#%08x", colorNormalTop);
        String sColorNormalBottom = String.format("#%08x", colorNormalBottom);
        String sColorSelectedTop = String.format("#%08x", colorSelectedTop);
        String sColorSelectedBottom = String.format("#%08x", colorSelectedBottom);
        String sColorStroke = String.format("#%08x", colorStroke);

        // TODO: remove dependence on EP
        int iCornerRadius = pixelsToEP(strokeRadius);
        int iBorderWidth = pixelsToEP(strokeThickness);

        return generateButtonBackgroundDrawing(
                sColorNormalTop, sColorNormalBottom, sColorSelectedTop, sColorSelectedBottom,
                sColorStroke,
                iBorderWidth, iCornerRadius);
    }

    /**
     * This method generates new {@link Drawing}.
     *
     * @param a {@link TypedArray} containing information about {@link Drawing}.
     * @return new {@link Drawing} created based on passed {@param a}
     */
    public Drawing generateButtonBackgroundDrawing(TypedArray a) {

        Resources r = mContext.getResources();
        // Gradient start color (normal state)
        int iGradientNormalStart = a.getColor(14, r.getColor(R.color.button_normal_start));
        // Gradient end color (normal state)
        int iGradientNormalEnd = a.getColor(11, r.getColor(R.color.button_normal_end));
        // Gradient start color (pressed state)
        int iGradientSelectedStart = a.getColor(13, r.getColor(R.color.button_selected_start));
        // Gradient end color (pressed state)
        int iGradientSelectedEnd = a.getColor(12, r.getColor(R.color.button_selected_end));
        // Border color
        int iColorBorder = a.getColor(2,    r.getColor(R.color.button_normal_stroke));
        // Border corner radius
        float fCornerRadius = a.getDimension(6, r.getDimension(R.dimen.button_field_corner_radius));
        // border thickness
        float fBorderThickness = a.getDimension(3, r.getDimension(R.dimen.button_field_stroke_width));

        return generateButtonBackgroundDrawing(
                iGradientNormalStart, iGradientNormalEnd, iGradientSelectedStart, iGradientSelectedEnd,
                iColorBorder,
                fBorderThickness, fCornerRadius);
    }

    /**
     * Generates {@link Drawing} for {@link Button} widget.
     *
     * @param pressedGradientTopColor            top color in selected state
     * @param pressedGradientBottomColor         bottom color in selected state
     * @param gradientTopColor           top color in normal state
     * @param gradientBottomColor        bottom color in normal state
     * @param borderColor                border color
     * @param borderThickness            border thickness
     * @param cornerRadius               desired corner radius
     * @return {@code Drawing} {@code Drawable} with custom drawable
     */
    private Drawing generateButtonBackgroundDrawing(
            String gradientTopColor, String gradientBottomColor,
            String pressedGradientTopColor, String pressedGradientBottomColor,
            String borderColor,
            int borderThickness, int cornerRadius) {

        // Pick default color if string is not specified
        String mGradientTopColor            = assertColorString(gradientTopColor, R.color.button_normal_start);
        String mGradientBottomColor         = assertColorString(gradientBottomColor, R.color.button_normal_end);
        String mPressedGradientTopColor     = assertColorString(pressedGradientTopColor, R.color.button_selected_start);
        String mPressedGradientBottomColor  = assertColorString(pressedGradientBottomColor, R.color.button_selected_end);
        String mBorderColor                 = assertColorString(borderColor, R.color.button_normal_stroke);

        // Initialize Drawing to be used as background Drawable
        StatefulDrawing background = new StatefulDrawing();

        // Generate RectangularDrawing for normal state
        RectangleDrawing normalStateDrawing = new RectangleDrawing();
        normalStateDrawing.setCornerRadius(cornerRadius);
        normalStateDrawing.setStrokeWidth(borderThickness);
        normalStateDrawing.setStrokeColor(mBorderColor);
        normalStateDrawing.setGradientColors(new String[]{mGradientTopColor, mGradientBottomColor});
        normalStateDrawing.setLinearGradientAngle(270);

        // Generate RectangularDrawing for selected state
        RectangleDrawing focusedStateDrawing = new RectangleDrawing();
        focusedStateDrawing.setCornerRadius(cornerRadius);
        focusedStateDrawing.setStrokeWidth(borderThickness);
        focusedStateDrawing.setStrokeColor(mBorderColor);
        focusedStateDrawing.setGradientColors(new String[]{mPressedGradientTopColor, mPressedGradientBottomColor});
        focusedStateDrawing.setLinearGradientAngle(270);

        // Set state drawings to Drawing object and send it back
        background.setNormalState(normalStateDrawing);
        background.setPressedState(focusedStateDrawing);
        return background;
    }

    /**
     * This method will check if color that was passed there is not null and if it is then it will return given
     * default color
     *
     * @param colorString         hex string containing a color (#RRGGBB(AA))
     * @param defaultColorResource resource of default color
     * @return hex string containing a color (#RRGGBB(AA))
     */
    private String assertColorString(String colorString, int defaultColorResource) {

        // Only null gets the default; a non-null string is returned unchecked and is parsed later
        // by getColor.
        if (colorString == null) {
            Resources r = mContext.getResources();
            return "#" + Integer.toHexString(r.getColor(defaultColorResource));
        }

        return colorString;
    }

    /******************************
     * PUBLIC (BACKGROUND extra)
     ******************************/

    /**
     * This method is main interface method to set {@link Drawable} to widget's {@link View}.
     *
     * @param view       to set background {@link Drawable} to
     * @param widgetLayout layout containing information about {@link View}'s background {@link Drawing}
     */
    public void resolveWidgetBackgroundDrawing(View view, WidgetLayout widgetLayout) {

        if (widgetLayout == null || view == null) return;

        // The progress path needs both drawings set; when either is missing it falls through to
        // the plain background branches below.
        if (widgetLayout instanceof ProgressBar && view instanceof ProgressBarWidget
            && ((ProgressBar) widgetLayout).getProgressDrawing() != null
            && widgetLayout.getBackgroundDrawing() != null) {

            setProgressAppearance((ProgressBarWidget) view,
                widgetLayout.getBackgroundDrawing(),
                ((ProgressBar) widgetLayout).getProgressDrawing());

        } else if (widgetLayout.getBackgroundDrawing() != null) {
            // new background image exists - set this
            setBackgroundDrawing(view, widgetLayout, widgetLayout.getBackgroundDrawing());
        } else if (!(widgetLayout instanceof Photo)) {
            // compatibility mode
            resolveWidgetBackgroundDrawingCompatMode(view, widgetLayout);
        }

    }

    /******************************
     * PRIVATE (BACKGROUND extra)
     ******************************/

    /**
     * This method should be used when there is no {@link Drawing} set to passed {@param widgetLayout} only old attributes apply.
     *
     * @param view       to set background
     * @param widgetLayout layout with old background attributes
     */
    private void resolveWidgetBackgroundDrawingCompatMode(View view, WidgetLayout widgetLayout) {

        // button check
        if (widgetLayout instanceof Button) {

            resolveButtonBackgroundDrawingCompatMode(view, (Button) widgetLayout);

        } else {

            // normal drawable specification
            ColorDrawing drwNormal = null;
            // A null color leaves that state null, and resolveStatefulDrawing then reuses the
            // other state or returns null.
            if (widgetLayout.getBackgroundColor() != null) {
                drwNormal = new ColorDrawing();
                drwNormal.setSolidColor(widgetLayout.getBackgroundColor());
            }

            // focused drawable specification
            ColorDrawing drwFocused = null;
            if (widgetLayout.getHighlightedBackgroundColor() != null) {
                drwFocused = new ColorDrawing();
                drwFocused.setSolidColor(widgetLayout.getHighlightedBackgroundColor());
            }

            // generating StatefulDrawing
            StatefulDrawing statefulDrawing = new StatefulDrawing();
            statefulDrawing.setNormalState(drwNormal);
            statefulDrawing.setPressedState(drwFocused);

            setBackgroundDrawing(view, widgetLayout, statefulDrawing);
        }
    }

    /**
     * Resolves Button's {@link View} background {@link Drawable}.
     *
     * in compatibility mode
     *
     * @param view          {@link View} to set {@link Drawing} to
     * @param buttonWidget Button widget layout
     */
    private void resolveButtonBackgroundDrawingCompatMode(View view, Button buttonWidget) {

        // get Drawing
        Drawing background = generateButtonBackgroundDrawing(
                buttonWidget.getGradientTopColor(), buttonWidget.getGradientBottomColor(),
                buttonWidget.getHighlightedGradientTopColor(), buttonWidget.getHighlightedGradientBottomColor(),
                buttonWidget.getBorderColor(), buttonWidget.getBorderWidth(), buttonWidget.getCornerRadius());

        setBackgroundDrawing(view, buttonWidget, background);
    }

    /**
     * Sets drawing to view's background considering it is custom or user has no drawing object set
     *
     * @param widget         {@link View} to set background to
     * @param widgetLayout layout to gather button style from
     * @param drawing      {@link Drawing} to set background {@link Drawable} from
     */
    private void setBackgroundDrawing(View widget, WidgetLayout widgetLayout, Drawing drawing) {
        // Non-custom button styles keep their existing background, but the shadow below still
        // applies to them.
        if (widgetLayout instanceof Button) {
            // set only in case of custom button style
            if (((Button) widgetLayout).getButtonStyle() == Types.ButtonStyle.CUSTOM) {
                setBackgroundDrawing(widget, drawing);
            }
        } else {
            setBackgroundDrawing(widget, drawing);
        }

        setViewShadow(widget, drawing);

    }

    /**
     * If {@param background} has shadow set then set {@link View#setElevation(float)} to
     * higher z-axis.
     *
     * @param view {@link View} containing {@link Drawing} with shadow set
     * @param background {@link Drawing} with shadow set
     */
    private void setViewShadow(View view, Drawing background) {

        // Elevation and outline providers exist only from Lollipop on. The TargetApi outline
        // provider is created only inside this check.
        if(background.isShadow() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            view = findFirstChildWithBackground(view);

            ViewOutlineProvider outlineProvider = getOutlineProvider();

            try {
                // elevation
                view.setElevation(dpToPx(8));
                view.setOutlineProvider(outlineProvider);

                // this keeps the shadow from being clipped by the parent view
                View parent = (View) view.getParent();
                if(parent != null) {
                    ((ViewGroup) parent).setClipToPadding(false);
                    ((ViewGroup) parent).setClipChildren(false);
                }

            } catch (Exception e) {
                // shadow is optional, failures are ignored
            }

        }

    }

    /**
     * Converting dimension given as density independent pixel to raw pixel value.
     *
     * TODO find a proper place for this method
     *
     * @param value dimension to be converted
     * @return dimension in raw pixels
     */
    public static int dpToPx(int value) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        final float scale = metrics.density;
        // Truncates rather than rounds; 8 dp at density 2.625 gives 21.0 px, so 21.
        return (int)(value * scale);
    }

    /**
     * Returns default {@link ViewOutlineProvider} that uses outline of view drawable to draw
     * default shadow in such form.
     *
     * @return proper {@link ViewOutlineProvider}.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ViewOutlineProvider getOutlineProvider() {

        // default shadow
        ViewOutlineProvider outlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // default outline
                BACKGROUND.getOutline(view, outline);

                Drawable background = view.getBackground();
                if (background == null) {
                    // this will skip drawing outline
                    outline.setAlpha(0f);
                } else {
                    // Scales the 0..255 drawable alpha to the 0..1 that Outline expects, so the
                    // shadow fades with the background.
                    outline.setAlpha((float) background.getAlpha() / 255f);
                }
            }
        };

        return outlineProvider;
    }

    /**
     * Sets {@link Drawing} to {@link View}'s background.
     *
     * @param view    to set background {@link Drawable} to
     * @param drawing {@link Drawing} object with background specification
     */
    public void setBackgroundDrawing(View view, Drawing drawing) {

        Drawable backgroundDrawable;

        if (drawing instanceof ImageDrawing) {
            backgroundDrawable = resolveImageDrawing(view, (ImageDrawing)drawing);
        } else {
            // Only ColorDrawing and StatefulDrawing resolve here; any other type yields null.
            backgroundDrawable = generateDrawable(drawing);
        }

        // A null drawable, such as one from an unloadable bitmap or an empty stateful drawing,
        // clears the background.
        view.setBackgroundDrawable(backgroundDrawable);
    }

    /**
     * Sets appearance to progress bar.
     *
     * @param progressBar {@link ProgressBarWidget}
     * @param background  {@link Drawing}
     * @param progress    {@link Drawing}
     */
    private void setProgressAppearance(ProgressBarWidget progressBar, Drawing background, Drawing progress) {

        Drawable backgroundDrawable = generateDrawable(background);
        Drawable progressDrawable = generateDrawable(progress);

        progressBar.setupAppearance(backgroundDrawable, progressDrawable);
    }

    /**
     * Returns {@link Drawable} instance generated from passed {@link Drawing}.
     *
     * @param drawing {@link Drawing} to generate {@link Drawable} from
     * @return {@link Drawable} instance - result of {@link Drawing}
     */
    public Drawable generateDrawable(Drawing drawing) {

        Drawable result = null;

        // Single color drawable
        if (drawing instanceof ColorDrawing) {
            result = resolveColorDrawing((ColorDrawing)drawing);
        }
        // Stateful drawable (normal/pressed appearance swapping)
        else if (drawing instanceof StatefulDrawing) {
            result = resolveStatefulDrawing((StatefulDrawing)drawing);
        }

        return result;
    }

    /**
     * This method creates and returns {@link Drawable} from {@link ImageDrawing} passed to it as {@param imageDrawing}.
     *
     * @param drawing {@link View} to set background {@link Drawable} to
     * @param imageDrawing {@link Drawing} with image specification
     * @return resolved Drawable containing Bitmap
     */
    private Drawable resolveImageDrawing(View drawing, ImageDrawing imageDrawing) {

        BitmapDrawable bitmapDrawable = null;
        ImageDrawingConfig config = imageDrawing.getImageDrawingConfig();

        // get bitmap for drawable
        Bitmap bitmap = imageDrawing.getImage().getBitmap(mContext, true);

        // The bitmap is loaded before the config is checked, so a failed load returns null for
        // every config type.
        if (bitmap == null) return null;

        // generating drawable
        bitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);

        // non resizing image (gravity and position as well as other appearance)
        if (config instanceof NonResizingConfig) {

            bitmapDrawable.setGravity(resolveDrawableGravity((NonResizingConfig) config));

        // resizing image ( scaling bitmap and then applying it to drawable )
        } else if (config instanceof ResizingConfig) {

            ResizingConfig resizingConfig = (ResizingConfig) config;
            // get scaled bitmap
            bitmapDrawable = getScaledDrawable(bitmap, drawing, resizingConfig.isCrop());

        // tiling images
        } else if (config instanceof TilingConfig) {

            TilingConfig tilingConfig = (TilingConfig) config;
            // Tiling returns its own drawable type and skips the BitmapDrawable made above.
            return new TilingDrawable(bitmap, tilingConfig.isVerticalTiling(), tilingConfig.isHorizontalTiling());

        // default (same as non-resizing)
        } else {

            // TODO maybe handle it better
            NonResizingConfig defaultConfig = new NonResizingConfig();
            defaultConfig.setHorizontalAlignment(Types.Alignment.LEFT);
            defaultConfig.setVerticalAlignment(Types.Alignment.TOP);

            bitmapDrawable.setGravity(resolveDrawableGravity(defaultConfig));
        }

        return bitmapDrawable;
    }

    /**
     * This method scales {@link Bitmap} so it matches size of {@param background} {@link View}.
     *
     * @param bitmap    {@link Bitmap} to be resized
     * @param background {@link View} which contains the bitmap
     * @param crop whether image should be cropped to fit View or not
     * @return {@link BitmapDrawable} containing resized image
     */
    private BitmapDrawable getScaledDrawable(Bitmap bitmap, View background, boolean crop) {

        // A fresh DisplayMetrics is used rather than the device metrics, so these sizes come from
        // the metrics' default density, not the screen's.
        DisplayMetrics d = new DisplayMetrics();
        int mWidth = bitmap.getScaledWidth(d);
        int mHeight = bitmap.getScaledHeight(d);

        int newWidth = 0;
        int newHeight = 0;

        // Sizes depend on the view already being laid out; before layout getWidth and getHeight
        // are 0, which hits the square branch below and yields zero sizes that createScaledBitmap
        // rejects.
        if (background.getWidth() > background.getHeight()) {
            newWidth = background.getWidth();
            // In the wide case the width ratio drives the new width; for example, a 200 px wide
            // image in a 400x100 view scales by 2.
            float multi = background.getWidth()/(float)mWidth;
            newHeight = (int) (mHeight * multi);
        } else if(background.getWidth() < background.getHeight()) {
            newHeight = background.getHeight();
            float multi = background.getHeight()/(float)mHeight;
            newWidth = (int) (mWidth * multi);
        } else {
            // For a square view this reduces to the view's own width and height.
            newWidth = (int) (mWidth * (background.getWidth() / (float) mWidth));
            newHeight = (int) (mHeight * (background.getHeight() / (float) mHeight));
        }

        BitmapDrawable bitmapDrawable;

        // keep bitmap scale and cut same width/height as view
        if(crop) {
            bitmapDrawable = new BitmapDrawable(
                    mContext.getResources(),
                    Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
            );
            bitmapDrawable.setGravity(Gravity.CENTER);
        } else { // stretch bitmaps to fit same size as view's width
            // In stretch mode only the width changes, to the measured width; the height stays the
            // bitmap's own.
            bitmapDrawable = new BitmapDrawable(
                    mContext.getResources(),
                    Bitmap.createScaledBitmap(
                            bitmap,
                            background.getMeasuredWidth(),
                            bitmap.getHeight(),
                            true
                    )
            );
        }

        return bitmapDrawable;
    }

    /**
     * Resolves {@link Drawable} defined gravity.
     *
     * @param config config containing appearance of {@link Drawable}'s gravity
     * @return returns appearance of {@link Drawable} in for of integer as specified by {@link Drawable}
     */
    private int resolveDrawableGravity(NonResizingConfig config) {
        // Starting from 0 with no bit for an axis leaves that axis at Drawable's default, so
        // CENTER or null alignment adds nothing.
        int resultGravity = 0;
        
        if (config.getHorizontalAlignment() != null) {
            if (config.getHorizontalAlignment() == Types.Alignment.LEFT) {
                resultGravity |= Gravity.LEFT;
            } else if (config.getHorizontalAlignment() == Types.Alignment.RIGHT) {
                resultGravity |= Gravity.RIGHT;
            }
            // else ALIGNMENT_CENTER - default
        }

        if (config.getVerticalAlignment() != null) {
            if (config.getVerticalAlignment() == Types.Alignment.TOP) {
                resultGravity |= Gravity.TOP;
            } else if (config.getVerticalAlignment() == Types.Alignment.BOTTOM) {
                resultGravity |= Gravity.BOTTOM;
            }
            // else ALIGNMENT_CENTER (vert.) - default
        }
        
        return resultGravity;
    }

    /**
     * Returns {@link StateListDrawable} generated from {@link StatefulDrawing} info object.
     *
     * @param drawing info object to be resolved
     * @return resolved drawable
     */
    private Drawable resolveStatefulDrawing(StatefulDrawing drawing) {

        // resolve normal state drawable
        Drawable normalDrawable = null;
        if (drawing.getNormalState() != null) {
            normalDrawable = generateDrawable(drawing.getNormalState());
        }
        // resolve focused state drawable
        Drawable pressedDrawable = null;
        if (drawing.getPressedState() != null) {
            pressedDrawable = generateDrawable(drawing.getPressedState());
        }

        // With both states missing no selector is built and null is returned, which leaves the
        // view with no background drawable.
        if (normalDrawable != null || pressedDrawable != null) {

            // create selector drawable
            StateListDrawable selectorDrawable;
            selectorDrawable = new StateListDrawable();

            // add state drawables and check for missing default state value.
            // values priority: default value, focused value, selected value (is fallback value in this case)
            int[] state;
            // Focused, pressed and selected each fall back to the normal drawable when no pressed
            // drawable exists, so the view never goes blank on interaction.
            state = new int[] { android.R.attr.state_focused };
            selectorDrawable.addState(state, (pressedDrawable != null ? pressedDrawable : normalDrawable));
            state = new int[] { android.R.attr.state_pressed };
            selectorDrawable.addState(state, (pressedDrawable != null ? pressedDrawable : normalDrawable));
            state = new int[] { android.R.attr.state_selected };
            selectorDrawable.addState(state, (pressedDrawable != null ? pressedDrawable : normalDrawable));
            // The empty state set matches any state, and StateListDrawable picks the first
            // matching entry, so this catch-all must stay last or it would hide the three entries
            // above. It falls back to the pressed drawable when no normal one exists.
            state = new int[] { };
            selectorDrawable.addState(state, (normalDrawable != null ? normalDrawable : pressedDrawable));

            return selectorDrawable;
        }

        return null;
    }

    /**
     * This method creates new {@link GradientDrawable} from {@link ColorDrawing} descriptor object.
     *
     * @param drawing {@link ColorDrawing} to be resolved
     * @return new {@link GradientDrawable} resolved from {@link Drawing}
     */
    private Drawable resolveColorDrawing(ColorDrawing drawing) {

        GradientDrawable drw;
        // A gradient needs at least two colors; a single-entry or null array falls through to the
        // solid color.
        if (drawing.getGradientColors() != null && drawing.getGradientColors().length > 1) {
            // retrieve gradient angle
            int angle = (drawing.getLinearGradientAngle() != null ? drawing.getLinearGradientAngle() : 0);
            drw = new GradientDrawable(angleToOrientation(angle), getColors(drawing.getGradientColors()));
            drw.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        } else {
            // A null or unparsable solid color becomes transparent here, not an exception.
            int color = getColor(drawing.getSolidColor());
            // Repeating one color across two stops keeps a GradientDrawable for every result, so
            // the rectangle shape, corners and stroke below can be applied the same way.
            drw = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { color, color });
        }

        // fill rectangle specific parameters in generated Drawable object
        if (drawing instanceof RectangleDrawing) {

            RectangleDrawing rectangularDrawing = (RectangleDrawing) drawing;
            drw.setShape(GradientDrawable.RECTANGLE);

            // A positive uniform radius takes priority; a null, zero or negative one leaves the
            // per-corner radii in charge.
            if (rectangularDrawing.getCornerRadius() != null && rectangularDrawing.getCornerRadius() > 0) {
                drw.setCornerRadius(EPToPixelsF(rectangularDrawing.getCornerRadius()));
            }
            else {
                setRectangleDrawableCorners(rectangularDrawing, drw);
            }

            //Stroke stuff.
            drw.setStroke(
                    EPToPixels(rectangularDrawing.getStrokeWidth()), 
                    getColor(rectangularDrawing.getStrokeColor()));
        }

        return drw;
    }

    /**
     * Extends {@link GradientDrawable} object specified by passed {@param drw} with corners
     * stored in {@link RectangleDrawing} object passed as {@param drawing}.
     *
     * @param drawing {@link RectangleDrawing} containing information about setting corner radii
     * @param drw {@link GradientDrawable} to set corner radii params to
     */
    private void setRectangleDrawableCorners(RectangleDrawing drawing, GradientDrawable drw) {

        // Corner radii drawable attribute (array of floats representing each corner value as well as vertical and horizontal)
        float[] values = new float[8];
        values[0] = values[1] = EPToPixelsF(drawing.getTopLeftCornerRadius());
        values[2] = values[3] = EPToPixelsF(drawing.getTopRightCornerRadius());
        values[4] = values[5] = EPToPixelsF(drawing.getBottomRightCornerRadius());
        values[6] = values[7] = EPToPixelsF(drawing.getBottomLeftCornerRadius());

        // set specific corner radii of the drawable
        drw.setCornerRadii(values);
    }

    /**
     * This method translates (relatively) EP value to raw pixels.
     *
     * @param pixel {@link Integer} EP value to translate to px
     * @return raw pixel value
     */
    private float EPToPixelsF(Integer pixel) {
        // Null and negative EP values map to 0 so callers can pass unset fields straight through.
        // With mEaseUnit 1.5, 4 EP gives 6.0 px.
        if (pixel == null || pixel < 0) return 0f;
        return pixel * mEaseUnit;
    }

    /**
     * This method translates (relatively) EP value to raw pixels.
     *
     * @param pixel {@link Integer} EP value to translate to px
     * @return raw pixel value
     */
    public int EPToPixels(Integer pixel) {
        if (pixel == null || pixel < 0) return 0;
        // Rounded rather than truncated; with mEaseUnit 1.5, 3 EP gives 4.5 px, which rounds to 5.
        return Math.round(pixel * mEaseUnit);
    }

    /**
     * Translates pixels to EP units
     *
     * @param pixel pixel value to be translated to EP value
     * @return rounded translated value
     */
    private int pixelsToEP(float pixel) {
        // The inverse of EPToPixels, used so pixel dimensions can be stored in EP-based drawings.
        // With mEaseUnit 1.5, 10 px gives 6.67, which rounds to 7 EP. mEaseUnit must not be zero.
        return Math.round(pixel / mEaseUnit);
    }

    /**
     * Converts red, green, blue and alpha values to single color value as described in {@link Color}.
     *
     * @param rgbaColor hex string to be converted (ARGB format eg. "#FFFFFF00")
     * @return single color value
     */
    protected static int getColor(String rgbaColor) {
        if (rgbaColor != null) {
            try {
                // Color.parseColor reads eight hex digits as ARGB, so alpha comes first.
                return Color.parseColor(rgbaColor);
            }
            catch(IllegalArgumentException ex) {
                // unparsable color falls back to transparent
            }
        }
        return Color.TRANSPARENT;
    }

    /**
     * Gets an array of colors from according string array.
     *
     * @param colors is the array of colors in hex notation (RRGGBB)
     * @return array containing int values representing colors
     */
    protected static int[] getColors(String[] colors) {

        int[] resultColors = null;

        // A null array gives a null result, not an empty one.
        if (colors != null) {
            resultColors = new int[colors.length];
            for (int i = 0; i < colors.length; i++) {
                resultColors[i] = getColor(colors[i]);
            }
        }

        return resultColors;
    }

    /**
     * Translates passed int {@param angle} to {@link GradientDrawable.Orientation}.
     *
     * @param angle the angle to be translated to {@link GradientDrawable.Orientation}
     * @return {@link GradientDrawable.Orientation} defined by {@param angle}
     */
    private GradientDrawable.Orientation angleToOrientation(int angle) {

        // Folds any int, negative or over 360, into 0..359 first; -90 becomes 270 and 405 becomes
        // 45, so the switch below only ever sees a multiple of 45.
        int normalized = ((angle % 360) + 360) % 360;
        // Snaps to the nearest 45 degrees; 20 rounds down to 0 and 23 rounds up to 45. A value
        // near 360 such as 350 rounds to 360, which has no case and so falls to the default, the
        // same result as 0.
        int deg = Math.round(normalized/45f) * 45;

        GradientDrawable.Orientation ori;

        // Angles count counter-clockwise from left-to-right, so 90 runs bottom to top and 270 top
        // to bottom. The button drawings use 270 to make their first color the top one.
        switch (deg) {
            case 45:
                ori =  GradientDrawable.Orientation.BL_TR;
                break;
            case 90:
                ori =  GradientDrawable.Orientation.BOTTOM_TOP;
                break;
            case 135:
                ori = GradientDrawable.Orientation.BR_TL;
                break;
            case 180:
                ori = GradientDrawable.Orientation.RIGHT_LEFT;
                break;
            case 225:
                ori = GradientDrawable.Orientation.TR_BL;
                break;
            case 270:
                ori = GradientDrawable.Orientation.TOP_BOTTOM;
                break;
            case 315:
                ori = GradientDrawable.Orientation.TL_BR;
                break;
            default:
                //originally gradient goes left->right
                ori = GradientDrawable.Orientation.LEFT_RIGHT;
        }

        return ori;
    }

    // the passed view itself is used as the shadow target
    private View findFirstChildWithBackground(View header) {
        return header;
    }
}
