/*
 * Shows a horizontal progress bar with a text overlay that reports progress as a number, a
 * percentage or an h:mm:ss time, depending on the configured type. setupAppearance must run before
 * the other methods, because they use the bar and text display it creates. The min and max values
 * map a long range onto the bar's integer progress scale, and setProgress turns progress back into
 * text and fires the max listener once per range. For the auto-refresh time type, an
 * ObjectAnimator drives setCurrentTime from the server-synchronized time up to the max value while
 * the view is attached.
 */
package com.garlaro.android.ease.widget.view;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.utils.ServerTimeController;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;

import java.util.Formatter;
import java.util.Locale;

import pl.mobiparking.R;

public class ProgressBarWidget extends FrameLayout implements ViewWidget {

  private Types.ProgressBarType mType = Types.ProgressBarType.NUMERIC;
  private TextDisplay mTextDisplay;
  private MarginHelper mMarginHelper;

  private ProgressBar mProgressBar;
  private ObjectAnimator mProgressBarAnimator;
  private long mMinValue = 0;
  private long mMaxValue = 0;

  /**
   * Latches after the max listener has fired so it fires only once; setMinValue and setMaxValue
   * clear it for the new range.
   */
  private boolean onMaxEmitted = false;

  private StringBuilder mElapsedTimeStringBuilder;
  /**
   * Starts at Long.MAX_VALUE so the first time-type update always writes text; later updates
   * within the same whole second skip reformatting.
   */
  private long mLastElapsedSeconds = Long.MAX_VALUE;
  private boolean mRevers;

  private OnMaxListener mOnMaxEvent;

  public ProgressBarWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
    mMarginHelper = new MarginHelper(context);
    mElapsedTimeStringBuilder = new StringBuilder();
  }

  public void setupAppearance(Drawable backgroundDrawable, Drawable progressDrawable) {
    // The ClipDrawable with left gravity reveals the progress drawable from the left edge in
    // proportion to the level that ProgressBar derives from its progress, while the background
    // layer beneath stays fully drawn.
    final Drawable[] layers = {backgroundDrawable, new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL)};
    LayerDrawable layerDrawable = new LayerDrawable(layers);
    // Inflated with this frame as parent but not attached, so it gets frame layout params that
    // onMeasure later casts, and is added explicitly next.
    mProgressBar = (ProgressBar) LayoutInflater.from(getContext()).inflate(R.layout.progress_bar, this, false);
    mProgressBar.setProgressDrawable(layerDrawable);
    addView(mProgressBar);
    mTextDisplay = new TextDisplay(getContext(), null);

    LayoutParams surfaceViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    addView(mTextDisplay, surfaceViewParams);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Stretches the bar to the frame's measured height when it measured shorter; the new params
    // take effect on a later layout pass.
    if (mProgressBar.getMeasuredHeight() < getMeasuredHeight()) {
      LayoutParams layoutParams = (LayoutParams) mProgressBar.getLayoutParams();
      layoutParams.height = getMeasuredHeight();
      mProgressBar.setLayoutParams(layoutParams);
    }
  }

  /**
   * Setup progress bar animator
   */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    setupProgressAnimator();
  }

  /**
   * Acts only for TIME_AUTOREFRESH and cancels any running animator first so two never drive the
   * bar at once. Example: max is now plus 60000 ms, so the animator runs 60000 ms feeding
   * setCurrentTime values from now to max; if max is already past, the bar jumps straight to its
   * end.
   */
  private void setupProgressAnimator() {
    if (mType == Types.ProgressBarType.TIME_AUTOREFRESH) {
      if (mProgressBarAnimator != null) {
        mProgressBarAnimator.cancel();
      }

      // Linear interpolation on Long values. Example: fraction 0.25, start 1000, end 5000 gives
      // 1000 + 0.25 × 4000 = 2000.
      TypeEvaluator evaluator = new TypeEvaluator<Long>() {
        @Override
        public Long evaluate(float fraction, Long startValue, Long endValue) {
          return startValue + (long) (fraction * (endValue - startValue));
        }
      };

      final Long mCurrentTime = ServerTimeController.getInstance(getContext()).getServerSynchronizedTimeInMillis();
      if (mMaxValue > mCurrentTime) {
        // The property name "currentTime" makes the animator call setCurrentTime, which takes the
        // Long values this evaluator produces; renaming that method breaks the animation.
        mProgressBarAnimator = ObjectAnimator.ofObject(this, "currentTime", evaluator, mCurrentTime, mMaxValue);
        // Duration equals the remaining milliseconds, so with the linear interpolator the animated
        // value keeps pace with the clock.
        mProgressBarAnimator.setDuration(mMaxValue - mCurrentTime);
        mProgressBarAnimator.setInterpolator(new LinearInterpolator());
        mProgressBarAnimator.start();
      } else {
        setCurrentTime(mMaxValue);
      }
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Stops updates while detached; onAttachedToWindow restarts the animation from the
    // then-current server time.
    if (mProgressBarAnimator != null) {
      mProgressBarAnimator.cancel();
    }
  }

  public TextDisplay getTextDisplay() {
    return mTextDisplay;
  }

  public void setType(Types.ProgressBarType mType) {
    this.mType = mType;
  }

  public void setRevers(boolean revers) {
    mRevers = revers;
  }

  public void setMinValue(long minValue) {
    // Each range change clears the max latch, restarts the auto-refresh animation and re-renders
    // the current progress so the text matches the new range.
    mMinValue = minValue;
    onMaxEmitted = false;
    setupProgressAnimator();
    setProgress(mProgressBar.getProgress());
  }

  public void setMaxValue(long maxValue) {
    mMaxValue = maxValue;
    onMaxEmitted = false;
    setupProgressAnimator();
    setProgress(mProgressBar.getProgress());
  }

  public OnMaxListener getOnMaxEvent() {
    return mOnMaxEvent;
  }

  public void setOnMaxEvent(OnMaxListener onMaxEvent) {
    mOnMaxEvent = onMaxEvent;
  }

  /**
   * Animator uses this method to set the progress
   *
   * @param time time in milliseconds
   */
  public void setCurrentTime(Long time) {
    // The zero-range guard avoids a division by zero. Progress is bar max × (time − min) / (max −
    // min), clamped to 0 … bar max. Example: bar max 100, min 0, max 10000: time 2500 gives 25,
    // 12000 gives 120 clamped to 100, a time before min gives 0.
    if (mMaxValue - mMinValue != 0)
      setProgress((int) (Math.max(0,
              (mProgressBar.getMax() * (time - mMinValue)) / (mMaxValue - mMinValue)) > mProgressBar.getMax() ? mProgressBar.getMax() :
              Math.max(0, (mProgressBar.getMax() * (time - mMinValue)) / (mMaxValue - mMinValue))));
  }

  public void setProgress(int progress) {
    mProgressBar.setProgress(progress);
    // Fires when progress reaches or passes the bar max; with no listener set the latch stays
    // false, so a listener added later can still fire.
    if (mOnMaxEvent != null && progress >= mProgressBar.getMax() && !onMaxEmitted) {
      mOnMaxEvent.OnMax();
      onMaxEmitted = true;
    }

    if (mType == Types.ProgressBarType.NUMERIC) {
      // Maps progress back into the min–max range. Example: progress 25 of 100 with min 0 and max
      // 200 shows 50.
      long value = mMinValue + (long) progress * (mMaxValue - mMinValue) / mProgressBar.getMax();
      mTextDisplay.setText(String.valueOf(value));
    } else if (mType == Types.ProgressBarType.PERCENTAGE) {
      // Integer division truncates: progress 33 of 200 gives 16%.
      long value = progress * 100 / mProgressBar.getMax();
      mTextDisplay.setText(String.valueOf(value) + "%");
    } else if (mType == Types.ProgressBarType.TIME || mType == Types.ProgressBarType.TIME_AUTOREFRESH) {
      // Converts progress into milliseconds of the range, without adding min; with mRevers set it
      // uses the remaining part instead. Example: bar max 100, range 60000 ms, progress 25 gives
      // 15000 ms, shown as 0:00:15, or 0:00:45 when mRevers is true.
      long progressInValue = (mRevers ? mProgressBar.getMax() - progress : progress) * (mMaxValue - mMinValue) / mProgressBar.getMax();
      long elapsedSeconds = progressInValue / 1000;
      if (mLastElapsedSeconds != elapsedSeconds) {
        mLastElapsedSeconds = elapsedSeconds;
        mTextDisplay.setText(formatElapsedTime(mElapsedTimeStringBuilder, elapsedSeconds));
      }
    }
  }

  /**
   * Formats seconds as h:mm:ss, reusing the given builder.
   */
  private static String formatElapsedTime(StringBuilder builder, long elapsedSeconds) {
    // Example: 3725 s is 1 hour, leaving 125 s, which is 2 minutes and 5 s, giving "1:02:05";
    // hours are not padded. The builder is cleared first so the Formatter writes into an empty
    // buffer.
    long hours;
    long minutes = 0;
    if (elapsedSeconds >= 3600) {
      hours = elapsedSeconds / 3600;
      elapsedSeconds -= hours * 3600;
    } else {
      hours = 0;
    }
    if (elapsedSeconds >= 60) {
      minutes = elapsedSeconds / 60;
      elapsedSeconds -= minutes * 60;
    }
    builder.setLength(0);
    return new Formatter(builder, Locale.getDefault())
      .format("%1$d:%2$02d:%3$02d", hours, minutes, elapsedSeconds).toString();
  }

  public interface OnMaxListener {
    public void OnMax();
  }

  @Override
  public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
    super.setLayoutParams(layoutParams);
    // Margins held in the helper are reapplied whenever new layout params arrive, so margins set
    // earlier are not lost.
    mMarginHelper.applyMargins(this);
  }

  @Override
  public void setMargins(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
    // A negative argument skips that side, leaving the helper's stored value for it unchanged.
    if (leftMargin >= 0)
      mMarginHelper.setLeftMarginValue(leftMargin);
    if (rightMargin >= 0)
      mMarginHelper.setRightMarginValue(rightMargin);
    if (topMargin >= 0)
      mMarginHelper.setTopMarginValue(topMargin);
    if (bottomMargin >= 0)
      mMarginHelper.setBottomMarginValue(bottomMargin);
  }

  @Override
  public void setDisableBottomMargin(boolean bottomDisabled) {
    mMarginHelper.bottomDisabled(bottomDisabled, this);
  }

  @Override
  public void setDisableTopMargin(boolean topDisabled) {
    mMarginHelper.topDisabled(topDisabled, this);
  }

  @Override
  public void setDisableLeftMargin(boolean leftDisabled) {
    mMarginHelper.leftDisabled(leftDisabled, this);
  }

  @Override
  public void setDisableRightMargin(boolean rightDisabled) {
    mMarginHelper.rightDisabled(rightDisabled, this);
  }

  @Override
  public void setManagedByAdapter(BaseAdapter adapter, ManagingListViewAdapter managingAdapter) {
  }
}
