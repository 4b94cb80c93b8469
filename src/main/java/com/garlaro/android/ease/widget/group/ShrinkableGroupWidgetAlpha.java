/*
 * Supplies a label area with separate right and down pointer images and swaps which one shows on
 * collapse. It uses a light separator color and adds no transition.
 */
package com.garlaro.android.ease.widget.group;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import pl.mobiparking.R;

public class ShrinkableGroupWidgetAlpha extends ShrinkableGroupWidget {

    /**
     * Both fields are assigned in onCreateLabelArea, which runs inside the base constructor. They
     * must therefore have no initializer, because one would run afterwards and reset them to null.
     */
    private ImageView mRightPointer;
    private ImageView mDownPointer;

    public ShrinkableGroupWidgetAlpha(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected LinearLayout onCreateLabelArea(LayoutInflater inflater) {
        LinearLayout labelArea = (LinearLayout) inflater.inflate(R.layout.shrinkable_label_area, this, false);
        mRightPointer = (ImageView) labelArea.findViewById(R.id.right_pointer);
        mDownPointer = (ImageView) labelArea.findViewById(R.id.down_pointer);
        return labelArea;
    }

    @Override
    protected void onBeforeCollapsedStateChange(ViewGroup parent) {

    }

    @Override
    protected void setCollapsedPointer(boolean collapsed) {
        if(collapsed) {
            mRightPointer.setVisibility(View.VISIBLE);
            mDownPointer.setVisibility(View.GONE);
        } else {
            mRightPointer.setVisibility(View.GONE);
            mDownPointer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getSimpleSeparatorColor() {
        return R.color.light_dim_color;
    }
}
