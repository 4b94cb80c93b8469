/*
 * Draws a minus sign, or a plus sign when the type is INCREASE, centered in the view, plus a
 * translucent overlay while the view is pressed. Colors and sizes are read from resources once at
 * construction. The overlay is rebuilt on every size change with its rounded corners on the left
 * for DECREASE and on the right for INCREASE, and state changes trigger a redraw so the overlay
 * follows the pressed state.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import pl.mobiparking.R;

public class SeekBarAdjustView extends View {

  public enum Type {
    INCREASE, DECREASE
  }

  private int mContentColor;
  private float mContentWidth;
  private float mContentSize;
  private float mCornerRadius;
  private Paint mSignPaint;

  private GradientDrawable mForegroundHighlight;
  private int mHighlightColor;

  private Type mType = Type.INCREASE;

  public SeekBarAdjustView(Context context, AttributeSet attrs) {
    super(context, attrs);

    initConfig();
    initPaints();
  }

  private void initConfig() {
    mContentColor = getResources().getColor(R.color.SEEK_BAR_INDICATOR_CONTENT_COLOR);
    mContentWidth = getResources().getDimension(R.dimen.SEEK_BAR_INDICATOR_CONTENT_WIDTH);
    mContentSize = getResources().getDimension(R.dimen.SEEK_BAR_INDICATOR_CONTENT_SIZE);
    mCornerRadius = getResources().getDimension(R.dimen.SEEK_BAR_INIDCATOR_RECT_ADJUST_CORNER_RADIUS);
    // Keeps the resource color's RGB and forces alpha to 0x77 (119 of 255), making the press
    // overlay semi-transparent.
    mHighlightColor = getResources().getColor(R.color.SEEK_BAR_INDICATOR_HIGHLIGHT_COLOR) & 0xFFFFFF | 0x77000000;
  }

  private void initPaints() {
    mSignPaint = new Paint();
    mSignPaint.setColor(mContentColor);
    mSignPaint.setStrokeWidth(mContentWidth);
  }

  public void setType(Type type) {
    // Null is ignored. The overlay's corner rounding is picked only in onSizeChanged, so a type
    // change redraws the sign at once but changes the overlay's corners only after the next size
    // change.
    if (type != null) {
      mType = type;
      invalidate();
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Two identical gradient colors give a solid fill covering the whole view.
    mForegroundHighlight = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
      new int[] {mHighlightColor, mHighlightColor});
    mForegroundHighlight.setBounds(0, 0, w, h);
    mForegroundHighlight.setShape(GradientDrawable.RECTANGLE);

    if (mType == Type.DECREASE) {
      // Radii go in x,y pairs for top-left, top-right, bottom-right and bottom-left, so DECREASE
      // rounds the left corners and INCREASE the right ones.
      mForegroundHighlight.setCornerRadii(new float[] {
        mCornerRadius, mCornerRadius, 0, 0, 0, 0, mCornerRadius, mCornerRadius
      });
    } else {
      mForegroundHighlight.setCornerRadii(new float[] {
        0, 0, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, 0, 0
      });
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // onDraw checks isPressed, so redrawing here shows or hides the overlay as the pressed state
    // changes.
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    drawHorizontalSignFragment(canvas);
    if (mType == Type.INCREASE) {
      drawVerticalSignFragment(canvas);
    }

    if (isPressed()) {
      mForegroundHighlight.draw(canvas);
    }
  }

  private void drawHorizontalSignFragment(Canvas canvas) {
    final float mHalfHeight = (float) getHeight() / 2;
    // A stroke of length mContentSize centered on both axes. Example: width 100 and size 40 give a
    // line from x 30 to x 70.
    canvas.drawLine((getWidth() - mContentSize) / 2, mHalfHeight, (getWidth() + mContentSize) / 2, mHalfHeight, mSignPaint);
  }

  private void drawVerticalSignFragment(Canvas canvas) {
    final float mHalfWidth = (float) getWidth() / 2;
    // The vertical stroke crosses the horizontal one at the center, turning the minus into a plus.
    canvas.drawLine(mHalfWidth, (getHeight() - mContentSize) / 2, mHalfWidth, (getHeight() + mContentSize) / 2, mSignPaint);
  }

}
