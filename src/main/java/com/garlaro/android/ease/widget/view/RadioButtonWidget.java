/*
 * Radio button that styles itself in its constructor with standard side margins, zero vertical
 * margins, padding, default text color, normal text size, normal typeface and a transparent
 * background. The margins are stored in a MarginHelper and applied each time layout params are
 * set, so they hold however the parent lays the button out. Labels and their decoration are set
 * through thin wrappers.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.TextDecoration;
import com.garlaro.android.ease.utils.LayoutUtils;
import com.garlaro.android.ease.widget.MarginHelper;

import pl.mobiparking.R;

public class RadioButtonWidget extends RadioButton {

  private MarginHelper mMarginHelper;

  public RadioButtonWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
    mMarginHelper = new MarginHelper(context);
    // Side margins come from dimension resources while top and bottom are set as raw zero values.
    mMarginHelper.setLeftMargin(R.dimen.standard_side_margin);
    mMarginHelper.setRightMargin(R.dimen.standard_side_margin);
    mMarginHelper.setTopMarginValue(0);
    mMarginHelper.setBottomMarginValue(0);
    final Resources resources = context.getResources();
    // The existing right padding is kept; left and vertical padding come from dimension resources.
    setPadding(resources.getDimensionPixelSize(R.dimen.radio_button_text_padding),
      resources.getDimensionPixelSize(R.dimen.radio_button_vertical_padding), getPaddingRight(),
      resources.getDimensionPixelSize(R.dimen.radio_button_vertical_padding));
    setTextColor(resources.getColor(R.color.default_color));
    // getDimension already returns pixels, so the pixel unit stops the size from being scaled a
    // second time.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_normal));
    setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
    setBackgroundColor(resources.getColor(android.R.color.transparent));
  }

  @Override
  public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
    super.setLayoutParams(layoutParams);
    // Applied after the super call so the helper's margins take effect on the new params.
    mMarginHelper.applyMargins(this);
  }

  public void setLabel(String label) {
    setText(label);
  }

  public void setLabelDecoration(TextDecoration labelDecoration) {
    LayoutUtils.applyTextDecoration(getContext(), labelDecoration, this);
  }

}
