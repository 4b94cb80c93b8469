/*
 * Provides a button whose appearance comes from one of three sources: built-in standard or dimmed
 * resources, XML attributes, or a Button definition object. The constructor reads the styled
 * attributes into fields, then calls setButtonStyle, which applies a background drawing, text
 * colours, padding and an optional left icon. When an icon is present, the left padding is
 * recomputed after each measure and text change so that icon and text sit centred as a group.
 * Margins are kept in a MarginHelper and reapplied whenever layout params change.
 */
package com.garlaro.android.ease.widget.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.garlaro.android.ease.data.fabric.Image;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.drawing.Drawing;
import com.garlaro.android.ease.data.layout.DrawingResolver;
import com.garlaro.android.ease.utils.TypefaceProvider;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;

import pl.mobiparking.R;

@SuppressWarnings("unused")
public class ButtonWidget extends Button implements ViewWidget {

    private DrawingResolver mDrawingResolver;

    private MarginHelper mMarginHelper;

    /**
     * This is true when any of the listed XML attributes is set. It lets the CUSTOM style fall
     * back to the XML appearance when no definition object has been supplied.
     */
    private boolean mUseXmlDefinition;
    private Drawing mXmlDefinitionBackgroundDrawing;
    private int mTextColor;
    private int mIconRes;

    /**
     * Set only by setCustomButtonDefinition. When present, it overrides the XML values in the
     * CUSTOM style.
     */
    private com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.Button mButtonDefinition;

    /**
     * Stored when an icon is applied. positionTextWithLeftCompundDrawable uses them to centre the
     * icon, gap and text as a group.
     */
    private float mLeftCompoundDrawableWidth;
    private float mLeftCompoundDrawablePadding;

    public ButtonWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureLollipopStyle();
        // By default the helper starts with the large vertical margin on top; the disable flags
        // read from the attributes below can switch sides off.
        mMarginHelper = new MarginHelper(context);
        mMarginHelper.setTopMargin(R.dimen.large_vertical_margin);
        mDrawingResolver = new DrawingResolver(context, getResources().getDimension(R.dimen.ease_unit));
        TypedArray a = getContext().obtainStyledAttributes(attrs, com.evtevex.android.R.styleable.ButtonWidget);
        mMarginHelper.bottomDisabled(a.getBoolean(7, false), this);
        mMarginHelper.topDisabled(a.getBoolean(10, false), this);
        mMarginHelper.leftDisabled(a.getBoolean(8, false), this);
        mMarginHelper.rightDisabled(a.getBoolean(9, false), this);
        // The style attribute is used as an ordinal into ButtonStyle.values(), and a missing
        // attribute selects the first constant.
        Types.ButtonStyle style = Types.ButtonStyle.values()[a.getInt(5, 0)];

        mUseXmlDefinition = a.hasValue(11) || a.hasValue(14) || a.hasValue(2)
                || a.hasValue(1) || a.hasValue(4) || a.hasValue(6)
                || a.hasValue(12) || a.hasValue(13) || a.hasValue(3);
        // The background drawing is built from the attributes in every case, but it is used only
        // by the CUSTOM branch when mUseXmlDefinition is true.
        mXmlDefinitionBackgroundDrawing = mDrawingResolver.generateButtonBackgroundDrawing(a);

        mTextColor = a.getColor(1, getResources().getColor(R.color.button_normal_text));
        mIconRes = a.getResourceId(4, 0);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(0, getResources().getDimension(R.dimen.text_size_normal)));
        setTypeface(TypefaceProvider.getTypeface(getContext(), false, false));
        // Every value needed later has already been copied into fields, so the TypedArray can be
        // recycled before the style is applied.
        a.recycle();

        setButtonStyle(style);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void configureLollipopStyle(){
        // Clearing the state list animator removes the default press elevation animation. The call
        // exists only on Lollipop and later, so older versions skip it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            this.setStateListAnimator(null);
        }
    }

    /**
     * A definition passed to setCustomButtonDefinition takes effect only on a later call here with
     * CUSTOM, because the constructor applies the style before any definition can be set.
     */
    public void setButtonStyle(Types.ButtonStyle buttonStyle) {
        switch (buttonStyle) {
            case STANDARD:
                setNormalButtonAppearance();
                break;
            case DIMMED:
                setDimmedButtonAppearance();
                break;
            case CUSTOM:
                // In CUSTOM, the definition object wins, then the XML attributes, then the
                // standard look.
                if(mButtonDefinition != null) {
                    setButtonAppearance(mButtonDefinition.getTextColor(), mButtonDefinition.getHighlightedTextColor(), mButtonDefinition.getIcon());
                } else if(mUseXmlDefinition) {
                    mDrawingResolver.setBackgroundDrawing(this, mXmlDefinitionBackgroundDrawing);
                    setButtonAppearance(mTextColor, mIconRes);
                } else {
                    setNormalButtonAppearance();
                }
                break;
            default:
                setNormalButtonAppearance();
        }
        // Text and icon are recentred after every style change, because the icon or padding may
        // have changed.
        positionTextWithLeftCompundDrawable();
    }

    private void setNormalButtonAppearance() {
        Drawing drawing = mDrawingResolver.generateButtonBackgroundDrawing(getResources().getColor(R.color.button_normal_end), getResources().getColor(R.color.button_normal_start), getResources().getColor(R.color.button_selected_start), getResources().getColor(R.color.button_selected_start), getResources().getColor(R.color.button_normal_stroke), getResources().getDimensionPixelSize(R.dimen.button_field_stroke_width), getResources().getDimension(R.dimen.button_field_corner_radius));
        mDrawingResolver.setBackgroundDrawing(this, drawing);
        setButtonAppearance(getResources().getColor(R.color.button_normal_text), 0);
    }

    private void setDimmedButtonAppearance() {
        Drawing drawing = mDrawingResolver.generateButtonBackgroundDrawing(getResources().getColor(R.color.button_dimmed_normal_end), getResources().getColor(R.color.button_dimmed_normal_start), getResources().getColor(R.color.button_dimmed_selected_start), getResources().getColor(R.color.button_dimmed_selected_end), getResources().getColor(R.color.button_dimmed_normal_stroke), getResources().getDimensionPixelSize(R.dimen.button_field_stroke_width), getResources().getDimension(R.dimen.button_field_corner_radius));
        mDrawingResolver.setBackgroundDrawing(this, drawing);
        setButtonAppearance(getResources().getColor(R.color.button_dimmed_normal_text), 0);
    }

    /**
     * The padding is reset to the side and vertical values. Any centring padding applied earlier
     * is therefore overwritten until the next positioning pass.
     */
    private void setButtonAppearance(int textColor, int iconRes) {
        setTextColor(textColor);
        int sidePadding = getResources().getDimensionPixelSize(R.dimen.button_field_side_padding);
        int verticalPadding = getResources().getDimensionPixelSize(R.dimen.button_field_vertical_padding);
        setPadding(sidePadding, verticalPadding, sidePadding, verticalPadding);
        // An icon is applied only for a positive resource id. A missing resource is swallowed,
        // leaving the button without an icon.
        if(iconRes > 0) {
            try{
                Drawable icon = getResources().getDrawable(iconRes);
                mLeftCompoundDrawableWidth = icon.getIntrinsicWidth();
                mLeftCompoundDrawablePadding = getResources().getDimension(R.dimen.custom_button_icon_padding);
                setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                setCompoundDrawablePadding((int)mLeftCompoundDrawablePadding);
                setVisibility(View.VISIBLE);
            } catch (Resources.NotFoundException ignored){}
        }
    }

    /**
     * A null pressed colour falls back to the normal colour string. A null or unparsable colour
     * string falls back to the standard text colour.
     */
    private void setButtonAppearance(String textColorString, String pressedTextColorString, Image icon) {
        if(pressedTextColorString == null) {
            pressedTextColorString = textColorString;
        }
        // ColorStateList picks the first state set that matches. The empty set comes last and
        // matches every state, so it acts as the default colour.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_focused},
                new int[] { android.R.attr.state_pressed},
                new int[] { android.R.attr.state_selected},
                new int[] {}
        };

        int textColor = parseColor(textColorString, getResources().getColor(R.color.button_normal_text));
        int pressedTextColor = parseColor(pressedTextColorString, getResources().getColor(R.color.button_normal_text));

        int[] colors = new int[] {
                pressedTextColor,
                pressedTextColor,
                pressedTextColor,
                textColor
        };

        ColorStateList csl = new ColorStateList(states, colors);
        setTextColor(csl);
        int sidePadding = getResources().getDimensionPixelSize(R.dimen.button_field_side_padding);
        int verticalPadding = getResources().getDimensionPixelSize(R.dimen.button_field_vertical_padding);
        setPadding(sidePadding, verticalPadding, sidePadding, verticalPadding);
        Bitmap iconBitmap = null;
        if(icon != null) {
            iconBitmap = icon.getBitmap(getContext(), true);
            if(iconBitmap != null) {
                // The bitmap's density is set before it is wrapped, so that the BitmapDrawable
                // reports an intrinsic width at the intended scale.
                Image.setBitmapDensity(getContext(), icon.getDensity(), iconBitmap, !ImageWidget.shouldIgnoreOrginalDensity(getContext(), icon));
            }
        }
        if(iconBitmap != null) {
            BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
            mLeftCompoundDrawableWidth = iconDrawable.getIntrinsicWidth();
            mLeftCompoundDrawablePadding = getResources().getDimension(R.dimen.custom_button_icon_padding);
            setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
            setCompoundDrawablePadding((int)mLeftCompoundDrawablePadding);
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns defaultColor for null input or for any string Color.parseColor rejects.
     */
    private int parseColor(String color, int defaultColor) {
        int parsedColor = defaultColor;
        try {
            if (color != null) {
                parsedColor = Color.parseColor(color);
            }
        } catch (IllegalArgumentException ignored){}
        return parsedColor;
    }

    public void setCustomButtonDefinition(com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.Button buttonDefinition) {
        mButtonDefinition = buttonDefinition;
    }

    /**
     * The helper's margins are reapplied after every layout params change, so they override the
     * margins carried by the incoming params.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        mMarginHelper.applyMargins(this);
    }

    @Override
    public void setMargins(int left, int top, int right, int bottom) {
        // A negative argument leaves that side's stored margin unchanged.
        if(left >= 0) {
            mMarginHelper.setLeftMarginValue(left);
        }
        if(right >= 0) {
            mMarginHelper.setRightMarginValue(right);
        }
        if(top >= 0) {
            mMarginHelper.setTopMarginValue(top);
        }
        if(bottom >= 0) {
            mMarginHelper.setBottomMarginValue(bottom);
        }
    }

    @Override
    public void setDisableBottomMargin(boolean disable) {
        mMarginHelper.bottomDisabled(disable, this);
    }

    @Override
    public void setDisableTopMargin(boolean disable) {
        mMarginHelper.topDisabled(disable, this);
    }

    @Override
    public void setDisableLeftMargin(boolean disable) {
        mMarginHelper.leftDisabled(disable, this);
    }

    @Override
    public void setDisableRightMargin(boolean disable) {
        mMarginHelper.rightDisabled(disable, this);
    }

    @Override
    public void setManagedByAdapter(BaseAdapter adapter, ManagingListViewAdapter list) {
    }

    public void setButtonText(String buttonText) {
        setText(buttonText);
        // Non-empty text makes the button visible, but empty text does not hide it.
        if(!TextUtils.isEmpty(buttonText)) {
            setVisibility(View.VISIBLE);
        }
        positionTextWithLeftCompundDrawable();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Positioning needs the measured width, so it runs after the superclass measure.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        positionTextWithLeftCompundDrawable();
    }

    /**
     * This runs only when a left icon is set and the width is known. It makes the left padding
     * push the icon and text block to the centre.
     */
    private void positionTextWithLeftCompundDrawable() {
        Drawable[] drawables = getCompoundDrawables();
        if(drawables[0] != null && getMeasuredWidth() != 0) {
            setGravity(Gravity.CENTER_VERTICAL);
            float textWidth = 0;
            if(!TextUtils.isEmpty(getText())) {
                textWidth = getPaint().measureText(getText(), 0, getText().length());
            }
            // With text, padding = (width - (icon + text + gap)) / 2; with no text, the icon alone
            // is centred. For example, width 300, icon 40, text 100 and gap 10 give (300 - 150) /
            // 2 = 75; with no text, 150 - 20 = 130.
            int padding = (int) (textWidth > 0 ? (getMeasuredWidth() - (mLeftCompoundDrawableWidth + textWidth + mLeftCompoundDrawablePadding)) / 2 : (getMeasuredWidth() / 2) - mLeftCompoundDrawableWidth / 2);
            // The padding only grows past the current left padding. When there is no text, the
            // right padding is set to 0 so that the icon can sit in the middle.
            if (padding > getPaddingLeft()) {
                setPadding(padding, getPaddingTop(), (textWidth != 0) ? getPaddingRight() : 0, getPaddingBottom());
            }
        }
    }
}
