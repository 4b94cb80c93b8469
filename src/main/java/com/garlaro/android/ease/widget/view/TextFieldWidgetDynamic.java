package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.utils.LayoutUtils;

/**
 * Container that picks the Beta or Alpha text field from the default UI generation and passes it
 * the same attrs. The inner field keeps this container's visibility in step with its own.
 */
public class TextFieldWidgetDynamic extends FrameLayout {

    public TextFieldWidgetDynamic(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Clears the id, so the id from attrs stays only on the inner widget and is not duplicated
        // here.
        setId(View.NO_ID);
        // The choice is made once, at construction; changing the default generation later does not
        // swap the inner field.
        if (LayoutUtils.getDefaultUIGeneration(context) == Types.UIGeneration.BETA) {
            TextFieldWidgetBeta textFieldWidgetBeta = new TextFieldWidgetBeta(context, attrs);
            // Built with the same attrs, so the inner field carries the XML id and attributes.
            this.addView(textFieldWidgetBeta);
        } else {
            TextFieldWidgetAlpha textFieldWidgetAlpha = new TextFieldWidgetAlpha(context, attrs);
            this.addView(textFieldWidgetAlpha);
        }
    }
}
