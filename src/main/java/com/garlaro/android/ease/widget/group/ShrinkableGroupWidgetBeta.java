/*
 * Supplies a label area with one pointer image that rotates to show the state, and fades the
 * group's children on each collapse change.
 */
package com.garlaro.android.ease.widget.group;

import android.content.Context;
import android.os.Build;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import pl.mobiparking.R;

public class ShrinkableGroupWidgetBeta extends ShrinkableGroupWidget {

    private ImageView mPointer;

    public ShrinkableGroupWidgetBeta(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected LinearLayout onCreateLabelArea(LayoutInflater inflater) {
        LinearLayout labelArea = (LinearLayout) inflater.inflate(R.layout.shrinkable_label_area_beta, this, false);
        mPointer = (ImageView) labelArea.findViewById(R.id.pointer);
        return labelArea;
    }

    @Override
    protected void onBeforeCollapsedStateChange(ViewGroup parent) {
        // android.transition exists only from API 21, so older devices switch state without
        // animation.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TransitionManager.beginDelayedTransition(parent, new Fade());
        }
    }

    @Override
    protected void setCollapsedPointer(boolean collapsed) {
        // Rotates to 0 degrees when collapsed and 180 when expanded, animating from the current
        // angle.
        mPointer.animate().rotation(collapsed ? 0 : 180);
    }

    @Override
    protected int getSimpleSeparatorColor() {
        return R.color.default_color;
    }
}
