/*
 * Provides an image view that, when adjustViewBounds is on and exactly one dimension is fixed,
 * sizes the other dimension from the drawable's aspect ratio. The computed dimension never exceeds
 * the drawable's intrinsic size. When the view is not inside a scrolling ancestor, it is also
 * capped by the measure spec. Every other case is handed to the standard ImageView measurement.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

public class AdjustableImageView extends AppCompatImageView {

    public AdjustableImageView(Context context) {
        super(context);
    }

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Mirrors the adjustViewBounds flag passed to the superclass so that onMeasure can branch on
     * it.
     */
    boolean mAdjustViewBounds;

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        mAdjustViewBounds = adjustViewBounds;
        super.setAdjustViewBounds(adjustViewBounds);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Drawable drawable = getDrawable();

        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (mAdjustViewBounds) {

            int rawDrawableWidth = drawable.getIntrinsicWidth();
            int rawDrawableHeight = drawable.getIntrinsicHeight();

            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);

            int contentWidth = rawDrawableWidth;
            int contentHeight = rawDrawableHeight;

            // Drawables without an intrinsic size, such as plain colours that report -1, cannot
            // give a ratio, so the standard measurement is used.
            if (contentHeight <= 0 || contentWidth <= 0 || heightSize < 0 || widthSize < 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // The height is fixed and the width is free. For example, height 200 with a 400x100
            // drawable gives min(200 * 400 / 100, 400) = 400.
            if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {

                int resultWidth = Math.min((int) ((float) heightSize * contentWidth / contentHeight), contentWidth);
                // Inside a scrolling ancestor the width spec is not applied as a cap; otherwise
                // the width is also limited to the spec size.
                if (hasScrollingContainerParent()) {
                    setMeasuredDimension(resultWidth, heightSize);
                } else {
                    setMeasuredDimension(Math.min(resultWidth, widthSize), heightSize);
                }

            } else if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {

                // This branch mirrors the previous one for a fixed width: for example, width 100
                // with a 400x100 drawable gives min(100 * 100 / 400, 100) = 25.
                int resultHeight = Math.min((int) ((float) widthSize * contentHeight / contentWidth), contentHeight);
                if (hasScrollingContainerParent()) {
                    setMeasuredDimension(widthSize, resultHeight);
                } else {
                    setMeasuredDimension(widthSize, Math.min(resultHeight, heightSize));
                }
            } else {
                // When both dimensions are fixed, or neither is, no aspect ratio is applied.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Walks up the ancestors and reports whether any of them delays the child pressed state, which
     * scrolling containers such as ScrollView do. The walk stops at the first parent that is not a
     * ViewGroup.
     */
    private boolean hasScrollingContainerParent() {
        ViewParent parent = getParent();
        while (parent != null && parent instanceof ViewGroup) {
            if (((ViewGroup) parent).shouldDelayChildPressedState()) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }
}
