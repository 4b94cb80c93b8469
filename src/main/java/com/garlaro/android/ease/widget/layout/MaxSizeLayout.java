/*
 * Lets LinearLayout measure its children as usual, then clamps the measured width and height to
 * the bounds given to the constructor. A bound of zero means no bound on that side. The
 * one-argument constructor sets all four bounds to zero, which keeps the normal measurement.
 */
package com.garlaro.android.ease.widget.layout;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Keeps the layout within the specified max and min dimensions
 */
public class MaxSizeLayout extends LinearLayout {

    private int mMaxWidth;

    private int mMaxHeight;

    private int mMinWidth;

    private int mMinHeight;

    public MaxSizeLayout(Context context) {
        this(context, 0, 0, 0, 0);
    }

    public MaxSizeLayout(Context context, int maxWidth, int maxHeight, int minWidth, int minHeight) {
        super(context);
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mMinWidth = minWidth;
        mMinHeight = minHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int maxWidth;
        int maxHeight;
        if (mMaxWidth != 0) {
            maxWidth = Math.min(mMaxWidth, getMeasuredWidth());
        } else {
            maxWidth = getMeasuredWidth();
        }
        if (mMaxHeight != 0) {
            maxHeight = Math.min(mMaxHeight, getMeasuredHeight());
        } else {
            maxHeight = getMeasuredHeight();
        }
        // Minimums are applied after maximums, so a minimum wins when the two conflict. For
        // example, a measured size of 500x100 with a max width of 300 and a min height of 150 ends
        // as 300x150.
        if (mMinHeight != 0) {
            maxHeight = Math.max(maxHeight, mMinHeight);
        }
        if (mMinWidth != 0) {
            maxWidth = Math.max(maxWidth, mMinWidth);
        }

        if (mMaxHeight != 0 || mMaxWidth != 0 || mMinWidth != 0 || mMinHeight != 0) {
            setMeasuredDimension(maxWidth, maxHeight);
        }
    }
}
