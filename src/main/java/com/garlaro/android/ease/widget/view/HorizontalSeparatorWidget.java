/*
 * Draws a horizontal line that can have an upward triangular pointer at its middle, sized as a
 * fraction of the view width and aligned left, centre or right. Starting values come from XML
 * style attributes, and configure() can overwrite them from a HorizontalSeparator model, scaling
 * its width by the ease unit dimension. onSizeChanged builds the path and paint from these fields
 * and onDraw only draws them, so configure must run before the first layout for its values to be
 * drawn. Margins are held by MarginHelper, which applies them again each time layout params are
 * set.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.HorizontalSeparator;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;

import pl.mobiparking.R;

public class HorizontalSeparatorWidget extends View implements ViewWidget {
    private int mSeparatorWidth;
    private int mSeparatorColor;
    private Path mSeparatorPath;
    private Paint mPathPaint;
    private float mSeparatorLength;
    private int mGravity;
    private MarginHelper mMarginHelper;
    private int mSeparatorPointerHeight;

    /**
     * Field initializers run before the constructor body, so this pixel size is ready for
     * configure.
     */
    private float mEaseUnit = getResources().getDimension(R.dimen.ease_unit);

    public HorizontalSeparatorWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMarginHelper = new MarginHelper(context);

        TypedArray a = getContext().obtainStyledAttributes(attrs,
                com.evtevex.android.R.styleable.HorizontalSeparatorWidget);

        try {
            // Defaults when the attributes are absent: a 1 pixel stroke, a transparent colour, the
            // full width, left gravity and no pointer.
            mSeparatorWidth = a.getDimensionPixelSize(4, 1);
            mSeparatorColor = a.getColor(1, Color.TRANSPARENT);
            mSeparatorLength = a.getFraction(2, 1, 1, 1);
            mGravity = a.getInt(0, Gravity.LEFT);
            mSeparatorPointerHeight = a.getDimensionPixelSize(3, 0);
        } finally {
            a.recycle();
        }
    }

    public void configure(HorizontalSeparator horizontalSeparator) {
        if (horizontalSeparator.getWidth() >= 0) {
            // For example, a width of 2 with an ease unit of 1.5 px gives round(3.0) = 3 px; a
            // negative width keeps the current value.
            mSeparatorWidth = Math.round(horizontalSeparator.getWidth() * mEaseUnit);
            // a non-negative width always draws at least one pixel
            if (mSeparatorWidth == 0) {
                mSeparatorWidth = 1;
            }
        }
        if (horizontalSeparator.getColor() != null) {
            try {
                // An unparsable colour string keeps the colour set earlier.
                mSeparatorColor = Color.parseColor(horizontalSeparator.getColor());
            } catch (IllegalArgumentException e) {
                // do nothing color parsing failed
            }
        }
        // Any other alignment, including null, keeps the current gravity.
        if (horizontalSeparator.getInternalAlignment() == Types.Alignment.CENTER) {
            mGravity = Gravity.CENTER_HORIZONTAL;
        } else if (horizontalSeparator.getInternalAlignment() == Types.Alignment.LEFT) {
            mGravity = Gravity.LEFT;
        } else if (horizontalSeparator.getInternalAlignment() == Types.Alignment.RIGHT) {
            mGravity = Gravity.RIGHT;
        }

        if (horizontalSeparator.getLengthPercent() >= 0) {
            // A length of 50 percent becomes 0.5, so on a 400 px wide view the line spans 200 px;
            // a negative value keeps the current length.
            mSeparatorLength = horizontalSeparator.getLengthPercent() / 100f;
        }
    }

    @Override
    public void setManagedByAdapter(BaseAdapter adapter, ManagingListViewAdapter delegate) {
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Margins are applied after super so the helper works on the params just set.
        mMarginHelper.applyMargins(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mSeparatorPath = new Path();
        Rect totalLayoutRect = new Rect(0, 0, w, h);
        Rect lineRect = new Rect();

        // The cast truncates, so 0.33 of a 301 px width gives 99 px.
        int length = (int) (w * mSeparatorLength);
        // Gravity places the line rect horizontally; with CENTER_HORIZONTAL, a 400 px view and a
        // 200 px length, it spans x = 100 to 300.
        Gravity.apply(mGravity, length, h, totalLayoutRect, lineRect);

        if (mSeparatorPointerHeight == 0) {
            // Without a pointer, the line runs through the vertical middle of the view.
            mSeparatorPath.moveTo(lineRect.left, lineRect.exactCenterY());
            mSeparatorPath.lineTo(lineRect.right, lineRect.exactCenterY());
        } else {
            // The baseline sits half a stroke above the bottom, rounded up, so the thick stroke
            // stays inside the view; a 3 px stroke puts it 2 px above the bottom.
            float y = (float) (lineRect.bottom - Math.ceil(mSeparatorWidth / 2d));
            mSeparatorPath.moveTo(lineRect.left, y);
            mSeparatorPath.lineTo(lineRect.exactCenterX() - mSeparatorPointerHeight, y);
            // The pointer's horizontal and vertical offsets are equal, so its sides slope at 45
            // degrees.
            mSeparatorPath.lineTo(lineRect.exactCenterX(), y - mSeparatorPointerHeight);
            mSeparatorPath.lineTo(lineRect.exactCenterX() + mSeparatorPointerHeight, y);
            mSeparatorPath.lineTo(lineRect.right, y);
        }

        mPathPaint = new Paint();
        mPathPaint.setColor(mSeparatorColor);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeWidth(mSeparatorWidth);

        if (mSeparatorPointerHeight > 0) {
            // Anti-aliasing is turned on only when there are slanted pointer edges to smooth.
            mPathPaint.setAntiAlias(true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This depends on onSizeChanged having created the path and paint.
        canvas.drawPath(mSeparatorPath, mPathPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The desired width is 0, so the width comes only from an exact spec; the height requests
        // the stroke plus the pointer, for example 2 + 6 = 8 px.
        setMeasuredDimension(resolveSize(0, widthMeasureSpec),
                resolveSize(mSeparatorWidth + mSeparatorPointerHeight, heightMeasureSpec));
    }

    @Override
    public void setMargins(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        // A negative value leaves that side's margin as it is.
        if (leftMargin >= 0) {
            mMarginHelper.setLeftMarginValue(leftMargin);
        }
        if (rightMargin >= 0) {
            mMarginHelper.setRightMarginValue(rightMargin);
        }
        if (topMargin >= 0) {
            mMarginHelper.setTopMarginValue(topMargin);
        }
        if (bottomMargin >= 0) {
            mMarginHelper.setBottomMarginValue(bottomMargin);
        }
    }

    @Override
    public void setDisableBottomMargin(boolean isDisabled) {
        mMarginHelper.bottomDisabled(isDisabled, this);
    }

    @Override
    public void setDisableTopMargin(boolean isDisabled) {
        mMarginHelper.topDisabled(isDisabled, this);
    }

    @Override
    public void setDisableLeftMargin(boolean isDisabled) {
        mMarginHelper.leftDisabled(isDisabled, this);
    }

    @Override
    public void setDisableRightMargin(boolean isDisabled) {
        mMarginHelper.rightDisabled(isDisabled, this);
    }
}
