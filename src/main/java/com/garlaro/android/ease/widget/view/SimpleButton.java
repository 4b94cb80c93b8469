package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import pl.mobiparking.R;

/**
 * A bar of one or two side-by-side buttons whose labels come from the button1Text and button2Text
 * XML attributes. Without a second label the bar shows a single button.
 */
public class SimpleButton extends LinearLayout {

    private ButtonWidget mButton1;
    private ButtonWidget mButton2;

    public SimpleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        // The labels are read before recycle(), since the TypedArray must not be used after it.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SimpleButton);
        CharSequence button1Text = a.getText(R.styleable.SimpleButton_button1Text);
        CharSequence button2Text = a.getText(R.styleable.SimpleButton_button2Text);
        a.recycle();

        mButton1 = addButton(context, button1Text);
        // The second button is always created, even without a label. setButton2TextRes can then
        // reveal it later.
        mButton2 = addButton(context, button2Text);
        // The bar's own edges need no margin; only the gap between the buttons keeps one.
        mButton1.setDisableLeftMargin(true);
        mButton2.setDisableRightMargin(true);

        if (TextUtils.isEmpty(button2Text)) {
            // isEmpty covers both a missing attribute (null) and an empty label.
            mButton2.setVisibility(GONE);
        }
    }

    private ButtonWidget addButton(Context context, CharSequence text) {
        ButtonWidget button = new ButtonWidget(context, null);
        button.setText(text);
        // The bar adds no vertical margin around its buttons.
        button.setDisableTopMargin(true);
        button.setDisableBottomMargin(true);
        // Zero width with weight 1 splits the bar evenly between visible buttons. With the second
        // button GONE, the first takes the full width.
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    public void setButton1OnClickListener(OnClickListener listener) {
        mButton1.setOnClickListener(listener);
    }

    public void setButton2OnClickListener(OnClickListener listener) {
        mButton2.setOnClickListener(listener);
    }

    /**
     * Sets the second label and shows the second button, turning a one-button bar into two.
     */
    public void setButton2TextRes(int textRes) {
        mButton2.setText(textRes);
        mButton2.setVisibility(VISIBLE);
    }
}
