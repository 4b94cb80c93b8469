/*
 * Container that builds the beta phone widget when the default UI generation is BETA and the alpha
 * one otherwise, passing the same attributes and hosting it as its only child.
 */
package com.evtevex.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.utils.LayoutUtils;

public class PhoneIndexWidgetDynamic extends FrameLayout {

    public PhoneIndexWidgetDynamic(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The child also reads the id from attrs, so clearing this container's id lets lookups by
        // that id reach the inner widget.
        setId(View.NO_ID);
        if(LayoutUtils.getDefaultUIGeneration(context) == Types.UIGeneration.BETA) {
            PhoneIndexWidgetBeta phoneIndexWidgetBeta = new PhoneIndexWidgetBeta(context, attrs);
            this.addView(phoneIndexWidgetBeta);
        } else {
            PhoneIndexWidgetAlpha phoneIndexWidgetAlpha = new PhoneIndexWidgetAlpha(context, attrs);
            this.addView(phoneIndexWidgetAlpha);
        }
    }
}
