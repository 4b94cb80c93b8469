/*
 * Holds the four margins of a view and writes them into its MarginLayoutParams, forcing any
 * disabled side to zero. The stored values come from standard dimension resources, and callers can
 * replace them with pixel values or resource ids. Each disable toggle applies the result at once,
 * while the value setters only store it until applyMargins is next called. Because disabling never
 * touches a stored value, enabling a side again restores its earlier margin.
 */
package com.garlaro.android.ease.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.garlaro.android.ease.data.fabric.Types;

import pl.mobiparking.R;

/**
 * A class containing the margin values of a view and logic to calculate new margins depending on the states of a view
 */
public class MarginHelper {

    private Context mContext;

    private int mTopMargin;
    private int mBottomMargin;
    private int mLeftMargin;
    private int mRightMargin;

    private boolean mDisableLeftMargin;
    private boolean mDisableRightMargin;
    private boolean mDisableTopMargin;
    private boolean mDisableBottomMargin;

    public MarginHelper (Context context)
    {
        // Without a UI generation, the ALPHA vertical margin is used.
        this(context, Types.UIGeneration.ALPHA);
    }

    public MarginHelper (Context context, Types.UIGeneration uiGeneration)
    {
        mContext = context;
        mTopMargin = getStandardVerticalMargin(mContext, uiGeneration);
        mBottomMargin = getStandardVerticalMargin(mContext, uiGeneration);
        mLeftMargin = getStandardSideMargin(mContext);
        mRightMargin = getStandardSideMargin(mContext);
    }

    private static int getStandardVerticalMargin(Context context, Types.UIGeneration uiGeneration) {
        // Only BETA selects the alternative vertical dimension; every other generation uses the
        // standard one.
        return context.getResources().getDimensionPixelSize(uiGeneration == Types.UIGeneration.BETA ? R.dimen.standard_vertical_margin_beta : R.dimen.standard_vertical_margin);
    }

    private static int getStandardSideMargin(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.standard_side_margin);
    }

    /**
     * The stored left margin is kept, so enabling the side again brings it back.
     */
    public void leftDisabled (boolean disabled, View view)
    {
        mDisableLeftMargin = disabled;
        applyMargins(view);
    }

    public void rightDisabled (boolean disabled, View view)
    {
        mDisableRightMargin = disabled;
        applyMargins(view);
    }

    public void topDisabled (boolean disabled, View view)
    {
        mDisableTopMargin = disabled;
        applyMargins(view);
    }

    public void bottomDisabled (boolean disabled, View view)
    {
        mDisableBottomMargin = disabled;
        applyMargins(view);
    }

    public void applyMargins (View view)
    {
        // Views whose layout params carry no margins are left unchanged.
        ViewGroup.MarginLayoutParams layoutParams = null;
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
        {
            layoutParams = ((ViewGroup.MarginLayoutParams) view.getLayoutParams());
        }

        if (layoutParams == null) return;

        int oldTopMargin = layoutParams.topMargin;
        int oldBottomMargin = layoutParams.bottomMargin;
        int oldLeftMargin = layoutParams.leftMargin;
        int oldRightMargin = layoutParams.rightMargin;

        // Writes only when at least one side differs from its target, which is 0 for a disabled
        // side and the stored value otherwise.
        if (layoutParams.topMargin != (mDisableTopMargin ? 0 : mTopMargin)
                || layoutParams.bottomMargin != (mDisableBottomMargin ? 0 : mBottomMargin)
                || layoutParams.leftMargin != (mDisableLeftMargin ? 0 : mLeftMargin)
                || layoutParams.rightMargin != (mDisableRightMargin ? 0 : mRightMargin))
        {
            if (!mDisableTopMargin)
            {
                layoutParams.topMargin = mTopMargin;
            }
            else
            {
                layoutParams.topMargin = 0;
            }

            if (!mDisableBottomMargin)
            {
                layoutParams.bottomMargin = mBottomMargin;
            }
            else
            {
                layoutParams.bottomMargin = 0;
            }

            if (!mDisableLeftMargin)
            {
                layoutParams.leftMargin = mLeftMargin;
            }
            else
            {
                layoutParams.leftMargin = 0;
            }

            if (!mDisableRightMargin)
            {
                layoutParams.rightMargin = mRightMargin;
            }
            else
            {
                layoutParams.rightMargin = 0;
            }

            // setLayoutParams is called only when a value actually changed, so unchanged margins
            // cause no new layout request.
            if (oldTopMargin != layoutParams.topMargin || oldBottomMargin != layoutParams.bottomMargin
                    || oldLeftMargin != layoutParams.leftMargin || oldRightMargin != layoutParams.rightMargin)
            {
                view.setLayoutParams(layoutParams);
            }
        }
    }

    public int getTopMargin () {
        return mTopMargin;
    }

    public int getBottomMargin () {
        return mBottomMargin;
    }

    public int getLeftMargin () {
        return mLeftMargin;
    }

    public int getRightMargin () {
        return mRightMargin;
    }

    /**
     * Takes a pixel value and only stores it; the view is unchanged until applyMargins runs.
     */
    public void setLeftMarginValue (int value)
    {
        mLeftMargin = value;
    }

    public void setRightMarginValue (int value)
    {
        mRightMargin = value;
    }

    public void setBottomMarginValue (int value)
    {
        mBottomMargin = value;
    }

    public void setTopMarginValue (int value)
    {
        mTopMargin = value;
    }

    /**
     * Takes a dimension resource id; 0 means no margin rather than a resource lookup. Like the
     * other setters, it only stores the value.
     */
    public void setTopMargin (int marginId) {
        if (marginId == 0) {
            mTopMargin = 0;
        } else {
            mTopMargin = mContext.getResources().getDimensionPixelSize(marginId);
        }
    }

    public void setBottomMargin (int marginId) {
        if (marginId == 0) {
            mBottomMargin = 0;
        } else {
            mBottomMargin = mContext.getResources().getDimensionPixelSize(marginId);
        }
    }

    public void setLeftMargin (int marginId) {
        if (marginId == 0) {
            mLeftMargin = 0;
        } else {
            mLeftMargin = mContext.getResources().getDimensionPixelSize(marginId);
        }
    }

    public void setRightMargin (int marginId) {
        if (marginId == 0) {
            mRightMargin = 0;
        } else {
            mRightMargin = mContext.getResources().getDimensionPixelSize(marginId);
        }
    }
}
