/*
 * A horizontal slider that snaps to discrete choices. It draws a bar with evenly spaced points and
 * their labels, plus a floating indicator child that shows the nearest point's label: either a
 * round bubble or a rectangle with decrease and increase buttons. A triangle pointer is painted
 * below the indicator. All state hangs on mCurrentOffset, a fraction from 0 to 1. setCurrentOffset
 * clamps it, moves the indicator, updates its text, fires selection actions when the nearest point
 * changes and repaints. Touches pass through the interceptor and onTouchEvent into a gesture
 * detector, and release snaps to the nearest point with an animation; as a form field, setValue
 * and getValue map choice values to and from points.
 */
package com.garlaro.android.ease.widget.view;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MotionEventCompat;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.activities.IDisplayableActivityAdapter;
import com.garlaro.android.ease.data.FormFieldCacheManager;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ChoiceData;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;

import java.util.ArrayList;
import java.util.Map;

import pl.mobiparking.R;

/**
 * The indicator is a real child view positioned only by translation, while the bar, points, labels
 * and pointer are painted in onDraw.
 */
public class SeekBarWidget extends FrameLayout implements ViewWidget, FormFieldWidget {
    private float mPointRadius;
    private int mBarColor;
    private float mBarWidth;
    /**
     * Indicator position as a fraction from 0 (first point) to 1 (last point); setCurrentOffset
     * clamps it, and ObjectAnimator drives it through the "currentOffset" property.
     */
    private float mCurrentOffset;
    private GradientDrawable mIndicatorBg;
    private float mIndicatorVerticalOffset;
    /**
     * Kept so a new snap or a touch-down can cancel the running animation before it fights the
     * finger.
     */
    private ValueAnimator mCurrentOffsetAnimation;
    private float mIndicatorPointerSize;
    /**
     * Animates mCurrentIndicatorColor between mIndicatorColor and mIndicatorHighlightColor while
     * the indicator is pressed or released.
     */
    private ValueAnimator mCurrentIndicatorColorAnimation;
    private int mCurrentIndicatorColor;
    private int mIndicatorColor;
    private int mIndicatorHighlightColor;
    private float mRectAdjustIndicatorWidth;
    private float mRectAdjustIndicatorHeight;
    private float mRectAdjustIndicatorCornerRadius;
    /**
     * Rotation in degrees applied to the pointer at full tilt, when the rectangle indicator sits
     * at either end of the bar.
     */
    private int mRectAdjustIndicatorPointerMaxDeviation;
    private float mRoundedIndicatorSize;
    /**
     * Rotation in degrees applied to the pointer at full tilt, when the round bubble is pinned
     * against either edge of the view.
     */
    private int mRoundedIndicatorPointerMaxDeviation;
    private Map<String, Action> mOnSelectedActions;
    private Map<String, Action> mOnNotSelectedActions;
    private Paint mPointPaint;
    private Paint mBarPaint;
    private Paint mPointLabelPaint;
    private Paint mIndicatorPointerPaint;
    private Types.SeekBarIndicatorType mIndicatorType = Types.SeekBarIndicatorType.ROUNDED;
    /**
     * One point per choice at offset i/(n-1); null until setChoiceData receives at least two
     * choices, and its indices match mChoiceData.
     */
    private ArrayList<SeekBarPoint> mPoints;
    private Path mIndicatorPointerPath;
    private GestureDetectorCompat mDetector;
    /**
     * Set on touch-down only when the finger lands inside the indicator's horizontal span; gates
     * dragging and the press highlight.
     */
    private boolean mAllowIndicatorChanges;
    private LinearLayout mAdjustRectIndicator;
    private float mAdjustViewWidth;
    private int mIndicatorContentSeparatorWidth;
    private int mIndicatorContentSeparatorHeight;
    private int mIndicatorContentColor;
    private boolean mIndicatorPressed;
    private TextView mIndicatorText;
    private View mDecreaseSeparator;
    private View mIncreaseSeparator;
    private float mPointLabelTextSize;
    private LinearLayout mRoundedIndicator;
    private ChoiceData[] mChoiceData;
    /**
     * Armed when an action map is replaced, so onAttachedToWindow runs the maps once; cleared when
     * an execute method finds points, choices and its map all present.
     */
    private boolean mHasNewUnexecutedActions;
    private boolean mShowLimitsOnly;
    /**
     * Becomes true once onTouchEvent sees a non-release event, so onShowPress highlights only
     * while this view receives the touch stream itself.
     */
    private boolean mAllowShowPress;
    private MarginHelper mMarginHelper;
    private boolean mCacheable;
    private boolean mForceUnshownValidation;
    private String mCipherKeyId;
    private boolean mValueSet;
    /**
     * Action seen by the interceptor, used by onTouchEvent to ignore the ACTION_DOWN it would
     * otherwise feed the detector twice.
     */
    private int mLastInterceptedAction;
    private float mFirstInterceptedX;
    /**
     * Horizontal travel in pixels past which the interceptor takes the gesture away from child
     * buttons.
     */
    private float mTouchSlop;
    private boolean mInterceptedScrolling;
    /**
     * One-shot flag: alignIndicator snaps only when this was armed by a touch-down or a state
     * restore, then clears it.
     */
    private boolean mEnableAlignment;
    /**
     * Nearest point at the last text update; a change triggers the selection actions.
     */
    private SeekBarPoint mLastClosestPointForText;

    /**
     * Picks the indicator type (null keeps ROUNDED) and loads config, paints and path before
     * building the indicator, because the builders read the sizes and colors initConfig loads.
     */
    public SeekBarWidget(Context context, AttributeSet attrs, Types.SeekBarIndicatorType indicatorType) {
        super(context, attrs);
        if (context instanceof EASEActivity) {
            ((EASEActivity) context).registerField(this);
        }
        if (indicatorType != null) {
            this.mIndicatorType = indicatorType;
        }

        mMarginHelper = new MarginHelper(context);

        // FrameLayout skips onDraw by default; without this the bar, points and labels would not
        // paint.
        setWillNotDraw(false);

        mDetector = new GestureDetectorCompat(getContext(), mGestureListener);
        // After a long press GestureDetector stops reporting scrolls, so disabling it lets a
        // finger that rests on the indicator still drag it.
        mDetector.setIsLongpressEnabled(false);

        initConfig();
        initPaints();
        initPaths();

        if (mIndicatorType == Types.SeekBarIndicatorType.RECTANGLE_ADJUST) {
            initRectangleAdjustIndicator();
        } else {
            initRoundedIndicator();
        }
    }

    /**
     * The tag doubles as the field id and must be a String, or this cast throws.
     */
    @Override
    public String getViewId() {
        return (String) getTag();
    }

    /**
     * Builds the oval bubble holding centered label text, sized mRoundedIndicatorSize square. Its
     * vertical placement waits for the first pre-draw, when the view height is known.
     */
    private void initRoundedIndicator() {
        mRoundedIndicator = new LinearLayout(getContext(), null);

        mIndicatorBg = new GradientDrawable();
        mIndicatorBg.setShape(GradientDrawable.OVAL);
        mIndicatorBg.setColor(mIndicatorColor);
        mCurrentIndicatorColor = mIndicatorColor;

        //noinspection deprecation
        mRoundedIndicator.setBackgroundDrawable(mIndicatorBg);

        mRoundedIndicator.setOrientation(LinearLayout.HORIZONTAL);

        mIndicatorText = new TextView(getContext());
        mIndicatorText.setGravity(Gravity.CENTER);
        //noinspection deprecation
        mIndicatorText.setTextAppearance(getContext(), R.style.SEEK_BAR_INDICATOR_TEXT_APPEARANCE);

        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mRoundedIndicator.addView(mIndicatorText, contentParams);

        LayoutParams layoutParams = new LayoutParams(Math.round(mRoundedIndicatorSize), Math.round(mRoundedIndicatorSize));

        addView(mRoundedIndicator, layoutParams);

        // The listener removes itself, so it runs only once, after the first layout.
        mRoundedIndicator.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mRoundedIndicator.getViewTreeObserver().removeOnPreDrawListener(this);
                // Places the bubble above the pointer triangle, nudged by the vertical offset:
                // height 100, point radius 5, bar 4, pointer 10 (triangle height 8.66), size 40
                // and offset 3 give 100-5-2-8.66-40+3 = 47.34, rounded to 47.
                mRoundedIndicator.setTranslationY(Math.round(SeekBarWidget.this.getHeight() - mPointRadius - mBarWidth / 2.0f - mIndicatorPointerSize * Math.sqrt(3) / 2.0 - mRoundedIndicatorSize + mIndicatorVerticalOffset));
                // Forced, because offsets applied before layout used a width of 0 and left the
                // indicator at the wrong x.
                setCurrentOffset(mCurrentOffset, true);
                // Snaps only if alignment was armed earlier, for instance by a state restore
                // before the first layout.
                alignIndicator();
                return true;
            }
        });
    }

    /**
     * Builds a horizontal row: decrease button, separator, label, separator, increase button, on a
     * rounded-rectangle background of fixed width and height.
     */
    private void initRectangleAdjustIndicator() {
        mAdjustRectIndicator = new LinearLayout(getContext(), null);

        mIndicatorBg = new GradientDrawable();
        mIndicatorBg.setCornerRadius(mRectAdjustIndicatorCornerRadius);
        mIndicatorBg.setColor(mIndicatorColor);
        mCurrentIndicatorColor = mIndicatorColor;

        //noinspection deprecation
        mAdjustRectIndicator.setBackgroundDrawable(mIndicatorBg);

        mAdjustRectIndicator.setOrientation(LinearLayout.HORIZONTAL);

        SeekBarAdjustView decreaseAdjustView = new SeekBarAdjustView(getContext(), null);
        decreaseAdjustView.setType(SeekBarAdjustView.Type.DECREASE);

        decreaseAdjustView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDecrease();
            }
        });

        LinearLayout.LayoutParams decreaseAdjustLayoutParams = new LinearLayout.LayoutParams(Math.round(mAdjustViewWidth), ViewGroup.LayoutParams.MATCH_PARENT);

        mAdjustRectIndicator.addView(decreaseAdjustView, decreaseAdjustLayoutParams);

        mDecreaseSeparator = new View(getContext(), null);
        mDecreaseSeparator.setBackgroundColor(mIndicatorContentColor);

        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(mIndicatorContentSeparatorWidth, mIndicatorContentSeparatorHeight);
        separatorParams.gravity = Gravity.CENTER_VERTICAL;

        mAdjustRectIndicator.addView(mDecreaseSeparator, separatorParams);

        mIndicatorText = new TextView(getContext());
        mIndicatorText.setGravity(Gravity.CENTER);
        //noinspection deprecation
        mIndicatorText.setTextAppearance(getContext(), R.style.SEEK_BAR_INDICATOR_TEXT_APPEARANCE);

        // Zero width with weight 1 lets the label take whatever width the buttons and separators
        // leave.
        LinearLayout.LayoutParams indicatorTextLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);

        mAdjustRectIndicator.addView(mIndicatorText, indicatorTextLayoutParams);

        mIncreaseSeparator = new View(getContext(), null);
        mIncreaseSeparator.setBackgroundColor(mIndicatorContentColor);

        LinearLayout.LayoutParams increaseSeparatorParams = new LinearLayout.LayoutParams(mIndicatorContentSeparatorWidth, mIndicatorContentSeparatorHeight);
        increaseSeparatorParams.gravity = Gravity.CENTER_VERTICAL;

        mAdjustRectIndicator.addView(mIncreaseSeparator, increaseSeparatorParams);

        SeekBarAdjustView increaseAdjustView = new SeekBarAdjustView(getContext(), null);
        increaseAdjustView.setType(SeekBarAdjustView.Type.INCREASE);

        increaseAdjustView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onIncrease();
            }
        });

        LinearLayout.LayoutParams incraseAdjustLayoutParams = new LinearLayout.LayoutParams(Math.round(mAdjustViewWidth), ViewGroup.LayoutParams.MATCH_PARENT);

        mAdjustRectIndicator.addView(increaseAdjustView, incraseAdjustLayoutParams);

        LayoutParams layoutParams = new LayoutParams(Math.round(mRectAdjustIndicatorWidth), Math.round(mRectAdjustIndicatorHeight));

        addView(mAdjustRectIndicator, layoutParams);

        mAdjustRectIndicator.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mAdjustRectIndicator.getViewTreeObserver().removeOnPreDrawListener(this);
                // Same stacking as the round bubble (bottom edge on the pointer's top), but
                // without the vertical offset.
                mAdjustRectIndicator.setTranslationY(Math.round(SeekBarWidget.this.getHeight() - mPointRadius - mBarWidth / 2.0f - mIndicatorPointerSize * Math.sqrt(3) / 2.0 - mRectAdjustIndicatorHeight));
                setCurrentOffset(mCurrentOffset, true);
                alignIndicator();
                return true;
            }
        });
    }

    /**
     * Reads all sizes and colors from resources; the deviations are whole degrees and the
     * separator sizes are whole pixels.
     */
    private void initConfig() {
        mPointRadius = getResources().getDimension(R.dimen.SEEK_BAR_POINT_RADIUS);
        mBarColor = getResources().getColor(R.color.SEEK_BAR_COLOR);
        mBarWidth = getResources().getDimension(R.dimen.SEEK_BAR_WIDTH);
        mIndicatorPointerSize = getResources().getDimension(R.dimen.SEEK_BAR_INDICATOR_POINTER_SIZE);
        mIndicatorColor = getResources().getColor(R.color.SEEK_BAR_INDICATOR_COLOR);
        mIndicatorHighlightColor = getResources().getColor(R.color.SEEK_BAR_INDICATOR_HIGHLIGHT_COLOR);
        mRectAdjustIndicatorWidth = getResources().getDimension(R.dimen.SEEK_BAR_INDICATOR_RECT_ADJUST_WIDTH);
        mRectAdjustIndicatorHeight = getResources().getDimension(R.dimen.SEEK_BAR_INDICATOR_RECT_ADJUST_HEIGHT);
        mRectAdjustIndicatorCornerRadius = getResources().getDimension(R.dimen.SEEK_BAR_INIDCATOR_RECT_ADJUST_CORNER_RADIUS);
        mRoundedIndicatorSize = getResources().getDimension(R.dimen.SEEK_BAR_INDICATOR_ROUNDED_SIZE);
        mIndicatorVerticalOffset = getResources().getDimension(R.dimen.SEEK_BAR_INDICATOR_VERTICAL_OFFSET);
        mRoundedIndicatorPointerMaxDeviation = getResources().getInteger(R.integer.SEEK_BAR_INDICATOR_ROUNDED_POINTER_MAX_DEVIATION);
        mRectAdjustIndicatorPointerMaxDeviation = getResources().getInteger(R.integer.SEEK_BAR_INDICATOR_RECT_ADJUST_POINTER_MAX_DEVIATION);
        mPointLabelTextSize = getResources().getDimension(R.dimen.SEEK_BAR_POINT_LABEL_TEXT_SIZE);
        mAdjustViewWidth = getResources().getDimension(R.dimen.SEEK_BAR_ADJUST_VIEW_WIDTH);
        mIndicatorContentSeparatorWidth = getResources().getDimensionPixelSize(R.dimen.SEEK_BAR_INDICATOR_CONTENT_SEPARATOR_WIDTH);
        mIndicatorContentSeparatorHeight = getResources().getDimensionPixelSize(R.dimen.SEEK_BAR_INDICATOR_CONTENT_SEPARATOR_HEIGHT);
        mIndicatorContentColor = getResources().getColor(R.color.SEEK_BAR_INDICATOR_CONTENT_COLOR);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

    }

    /**
     * Points, bar and labels share the bar color; the label paint's alpha is rewritten for every
     * label while drawing.
     */
    private void initPaints() {
        mPointPaint = new Paint();
        mPointPaint.setColor(mBarColor);
        mPointPaint.setAntiAlias(true);

        mBarPaint = new Paint();
        mBarPaint.setColor(mBarColor);
        mBarPaint.setStrokeWidth(mBarWidth);

        mIndicatorPointerPaint = new Paint();
        mIndicatorPointerPaint.setColor(mIndicatorColor);
        mIndicatorPointerPaint.setAntiAlias(true);
        mIndicatorPointerPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mPointLabelPaint = new Paint();
        mPointLabelPaint.setTextSize(mPointLabelTextSize);
        mPointLabelPaint.setColor(mBarColor);
    }

    /**
     * A downward equilateral triangle with its top edge on y=0 and its tip at y=size*√3/2; with
     * size 10 the vertices are (-5,0), (5,0) and (0,8.66). Drawing translates the origin to the
     * pointer's top center.
     */
    private void initPaths() {
        mIndicatorPointerPath = new Path();
        mIndicatorPointerPath.setFillType(Path.FillType.EVEN_ODD);
        mIndicatorPointerPath.moveTo(-mIndicatorPointerSize / 2.0f, 0);
        mIndicatorPointerPath.lineTo(mIndicatorPointerSize / 2.0f, 0);
        mIndicatorPointerPath.lineTo(0, (float) (mIndicatorPointerSize * Math.sqrt(3) / 2.0));
        mIndicatorPointerPath.lineTo(-mIndicatorPointerSize / 2.0f, 0);
        mIndicatorPointerPath.close();
    }

    /**
     * Invalid strings throw IllegalArgumentException and are ignored, keeping the old color. A
     * valid one replaces the current color at once, so any highlight on screen is overwritten.
     */
    public void setIndicatorColor(String color) {
        try {
            mIndicatorColor = Color.parseColor(color);

            mIndicatorBg.setColor(mIndicatorColor);
            mCurrentIndicatorColor = mIndicatorColor;
            mIndicatorPointerPaint.setColor(mCurrentIndicatorColor);

            invalidate();
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    /**
     * Only stored; it shows at the next press animation.
     */
    public void setIndicatorHighlightColor(String color) {
        try {
            mIndicatorHighlightColor = Color.parseColor(color);
            invalidate();
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    /**
     * The separators exist only for the rectangle indicator, hence the null checks.
     */
    public void setIndicatorContentColor(String color) {
        try {
            mIndicatorContentColor = Color.parseColor(color);

            if (mDecreaseSeparator != null) {
                mDecreaseSeparator.setBackgroundColor(mIndicatorContentColor);
            }

            if (mIncreaseSeparator != null) {
                mIncreaseSeparator.setBackgroundColor(mIndicatorContentColor);
            }

            if (mIndicatorText != null) {
                mIndicatorText.setTextColor(mIndicatorContentColor);
            }

            invalidate();
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    public void setBarColor(String color) {
        try {
            mBarColor = Color.parseColor(color);

            mPointPaint.setColor(mBarColor);
            mPointLabelPaint.setColor(mBarColor);
            mBarPaint.setColor(mBarColor);

            invalidate();
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    /**
     * Arms mHasNewUnexecutedActions so the new map also runs on attach.
     */
    public void setOnSelectedActionsMap(Map<String, Action> onSelectedActions) {
        this.mOnSelectedActions = onSelectedActions;
        mHasNewUnexecutedActions = true;
    }

    public void setOnNotSelectedActionsMap(Map<String, Action> onNotSelectedActions) {
        this.mOnNotSelectedActions = onNotSelectedActions;
        mHasNewUnexecutedActions = true;
    }

    /**
     * Not-selected actions are scheduled before selected ones, and both run only while new maps
     * are pending.
     */
    private void executeNewActions() {
        if (mHasNewUnexecutedActions) {
            executeOnNotSelectedAction();
            executeOnSelectedAction();
        }
    }

    /**
     * Looks up the nearest point's choice value and schedules its action on the base context, if
     * that context is an IDisplayableActivityAdapter; nothing happens when the value has no
     * action.
     */
    private void executeOnSelectedAction() {
        if (mOnSelectedActions != null && mPoints != null && mChoiceData != null) {
            mHasNewUnexecutedActions = false;

            int index = findClosestPointIndex(mCurrentOffset);
            String value = mChoiceData[index].getValue();

            Action action = mOnSelectedActions.get(value);
            if (action != null) {
                Context context = getBaseContext();
                if (context instanceof IDisplayableActivityAdapter) {
                    ((IDisplayableActivityAdapter) context).scheduleActionAfterBuild(action);
                }
            }
        }
    }

    /**
     * Schedules the action of every key other than the current value, so each non-chosen branch
     * gets its action; a null current value schedules none.
     */
    private void executeOnNotSelectedAction() {
        if (mOnNotSelectedActions != null && mPoints != null && mChoiceData != null) {
            mHasNewUnexecutedActions = false;

            int index = findClosestPointIndex(mCurrentOffset);
            String value = mChoiceData[index].getValue();

            for (String key : mOnNotSelectedActions.keySet()) {
                if (value != null && !value.equals(key)) {

                    Action action = mOnNotSelectedActions.get(key);
                    if (action != null) {
                        Context context = getBaseContext();
                        if (context instanceof IDisplayableActivityAdapter) {
                            ((IDisplayableActivityAdapter) context).scheduleActionAfterBuild(action);
                        }
                    }
                }
            }
        }
    }

    /**
     * mChoiceData is always replaced, but points are rebuilt only for two or more choices. Five
     * choices give offsets 0, 0.25, 0.5, 0.75 and 1.
     */
    public void setChoiceData(ChoiceData[] data) {
        this.mChoiceData = data;
        if (data != null && data.length >= 2) {
            mPoints = new ArrayList<SeekBarPoint>();
            for (int i = 0; i < data.length; i++) {
                mPoints.add(new SeekBarPoint(i * (1.0f / (data.length - 1)), data[i].getLabel()));
            }
            setVisibility(View.VISIBLE);
        }
        invalidate();
    }

    public void setShowLimitsOnly(boolean showLimitsOnly) {
        this.mShowLimitsOnly = showLimitsOnly;
        invalidate();
    }

    /**
     * Animates to the point after the nearest one; at the last point nothing happens.
     */
    private void onIncrease() {
        if (mPoints != null) {
            int index = findClosestPointIndex(mCurrentOffset) + 1;
            if (index < mPoints.size()) {
                startNewOffsetAnimation(mPoints.get(index).mOffset);
            }
        }
    }

    /**
     * At the first point the index becomes -1 and nothing happens.
     */
    private void onDecrease() {
        if (mPoints != null) {
            int index = findClosestPointIndex(mCurrentOffset) - 1;
            if (index < mPoints.size() && index >= 0) {
                startNewOffsetAnimation(mPoints.get(index).mOffset);
            }
        }
    }

    /**
     * No-op when the pressed state is unchanged. Otherwise it cancels a running color animation
     * and animates from the current color toward highlight or normal.
     */
    private void setIndicatorPressed(boolean indicatorPressed) {
        if (indicatorPressed != mIndicatorPressed) {
            mIndicatorPressed = indicatorPressed;

            if (mCurrentIndicatorColorAnimation != null) {
                mCurrentIndicatorColorAnimation.cancel();
            }

            if (mIndicatorPressed) {
                // With one value, ObjectAnimator reads the start from getCurrentIndicatorColor;
                // ArgbEvaluator blends each channel instead of the raw int.
                mCurrentIndicatorColorAnimation = ObjectAnimator.ofInt(this, "currentIndicatorColor", mIndicatorHighlightColor);
                mCurrentIndicatorColorAnimation.setEvaluator(new ArgbEvaluator());
                mCurrentIndicatorColorAnimation.start();
            } else {
                mCurrentIndicatorColorAnimation = ObjectAnimator.ofInt(this, "currentIndicatorColor", mIndicatorColor);
                mCurrentIndicatorColorAnimation.setEvaluator(new ArgbEvaluator());
                mCurrentIndicatorColorAnimation.start();
            }
        }
    }

    /**
     * Called by the animator through the "currentIndicatorColor" property name; renaming the
     * setter or getter stops the animation.
     */
    public void setCurrentIndicatorColor(int currentIndicatorColor) {
        mCurrentIndicatorColor = currentIndicatorColor;
        mIndicatorBg.setColor(currentIndicatorColor);
        mIndicatorPointerPaint.setColor(mCurrentIndicatorColor);
        invalidate();
    }

    public int getCurrentIndicatorColor() {
        return mCurrentIndicatorColor;
    }

    /**
     * GestureDetector reports distanceX as previous x minus current x, hence the subtraction.
     * Pixels become a fraction of the travel range: width 340 and indicator 40 give 300, so a 30
     * px drag right adds 0.1.
     */
    private void moveOffsetByScroll(float distanceX) {
        if (mIndicatorType == Types.SeekBarIndicatorType.RECTANGLE_ADJUST) {
            setCurrentOffset(mCurrentOffset - distanceX / (getWidth() - mRectAdjustIndicatorWidth), false);
        } else {
            setCurrentOffset(mCurrentOffset - distanceX / (getWidth() - mRoundedIndicatorSize), false);
        }
    }

    /**
     * Also the "currentOffset" property setter used by the snap animator.
     */
    public void setCurrentOffset(float currentOffset) {
        setCurrentOffset(currentOffset, false);
    }

    public float getCurrentOffset() {
        return mCurrentOffset;
    }

    /**
     * Values are clamped to 0..1; force re-applies the layout even when the value is unchanged,
     * which layout and restore need.
     */
    private void setCurrentOffset(float currentOffset, boolean force) {
        if (currentOffset < 0) {
            currentOffset = 0;
        } else if (currentOffset > 1) {
            currentOffset = 1;
        }
        if (force || currentOffset != mCurrentOffset) {
            mCurrentOffset = currentOffset;
            if (mIndicatorType == Types.SeekBarIndicatorType.RECTANGLE_ADJUST) {
                applyOffsetForRectAdjustIndicator();
            } else {
                applyOffsetForRoundedIndicator();
            }
            applyOffsetForIndicatorText();
            invalidate();
        }
    }

    /**
     * A single target value makes ObjectAnimator start from getCurrentOffset, with the default
     * duration.
     */
    private void startNewOffsetAnimation(float offset) {
        if (mCurrentOffsetAnimation != null) {
            mCurrentOffsetAnimation.cancel();
        }
        mCurrentOffsetAnimation = ObjectAnimator.ofFloat(this, "currentOffset", offset);
        mCurrentOffsetAnimation.start();
    }

    private void cancelOffsetAnimation() {
        if (mCurrentOffsetAnimation != null) {
            mCurrentOffsetAnimation.cancel();
        }
    }

    /**
     * The left edge travels from 0 to width minus indicator width, so the rectangle stays inside
     * the view at both ends.
     */
    private void applyOffsetForRectAdjustIndicator() {
        mAdjustRectIndicator.setTranslationX(mCurrentOffset * (getWidth() - mRectAdjustIndicatorWidth));
    }

    /**
     * Centers the bubble over the point's x (bar x plus the point radius, matching onDraw's
     * shift), then clamps it inside the view: width 200, radius 5 and size 40 at offset 0 give
     * -15, clamped to 0.
     */
    private void applyOffsetForRoundedIndicator() {
        float translationX = getBarWidth() * mCurrentOffset - mRoundedIndicatorSize / 2.0f + mPointRadius;

        if (translationX < 0) {
            translationX = 0;
        }
        if (translationX + mRoundedIndicatorSize > getWidth()) {
            translationX = getWidth() - mRoundedIndicatorSize;
        }

        mRoundedIndicator.setTranslationX(translationX);
    }

    /**
     * Does nothing without points; the first call always fires actions, because
     * mLastClosestPointForText starts null.
     */
    private void applyOffsetForIndicatorText() {
        SeekBarPoint point = findClosestPoint(mCurrentOffset);
        if (point != null) {
            // Run the selection actions whenever the closest point changes.
            if (point != mLastClosestPointForText) {
                executeOnNotSelectedAction();
                executeOnSelectedAction();
            }

            mLastClosestPointForText = point;
            mIndicatorText.setText(point.mName);
        }
    }

    /**
     * Linear scan; the strict < makes ties go to the earlier point. Returns null when there are no
     * points.
     */
    private SeekBarPoint findClosestPoint(float offset) {
        float minDistance = Float.POSITIVE_INFINITY;
        SeekBarPoint closest = null;
        if (mPoints != null) {
            for (int i = 0; i < mPoints.size(); i++) {
                float distance = Math.abs(offset - mPoints.get(i).mOffset);
                if (distance < minDistance) {
                    closest = mPoints.get(i);
                    minDistance = distance;
                }
            }
        }
        return closest;
    }

    /**
     * Same scan as findClosestPoint but returns the index, or -1 when there are no points.
     */
    private int findClosestPointIndex(float offset) {
        float minDistance = Float.POSITIVE_INFINITY;
        int closest = -1;
        if (mPoints != null) {
            for (int i = 0; i < mPoints.size(); i++) {
                float distance = Math.abs(offset - mPoints.get(i).mOffset);
                if (distance < minDistance) {
                    closest = i;
                    minDistance = distance;
                }
            }
        }
        return closest;
    }

    /**
     * Margins are reapplied to every new params object, or they would be lost.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        mMarginHelper.applyMargins(this);
    }

    /**
     * Runs action maps that were set before the view joined a window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        executeNewActions();
    }

    private class SeekBarPoint {
        private float mOffset;
        private String mName;

        public SeekBarPoint(float offset, String name) {
            this.mOffset = offset;
            this.mName = name;
        }
    }

    /**
     * Asks for twice the indicator width and a height of point radius + half bar + pointer height
     * + indicator height; resolveSize honors the parent's spec, and measureChildren sizes the
     * indicator child.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float measuredWidth = 2 * (mIndicatorType == Types.SeekBarIndicatorType.RECTANGLE_ADJUST ? mRectAdjustIndicatorWidth : mRoundedIndicatorSize);
        float measuredHeight = ((float) (mPointRadius + mBarWidth / 2.0f + mIndicatorPointerSize * Math.sqrt(3) / 2.0)) + (mIndicatorType == Types.SeekBarIndicatorType.RECTANGLE_ADJUST ? mRectAdjustIndicatorHeight : mRoundedIndicatorSize);

        setMeasuredDimension(resolveSize(Math.round(measuredWidth), widthMeasureSpec), resolveSize(Math.round(measuredHeight), heightMeasureSpec));

        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Arms one snap for the coming release.
            mEnableAlignment = true;

            if (mIndicatorType == Types.SeekBarIndicatorType.RECTANGLE_ADJUST) {
                // Horizontal hit test against the indicator's span, which starts at
                // offset*(width-indicatorWidth); the round bubble uses the same formula.
                if (e.getX() >= mCurrentOffset * (getWidth() - mRectAdjustIndicatorWidth) && e.getX() <= mCurrentOffset * (getWidth() - mRectAdjustIndicatorWidth) + mRectAdjustIndicatorWidth) {
                    mAllowIndicatorChanges = true;
                } else {
                    mAllowIndicatorChanges = false;
                }
            } else {
                if (e.getX() >= mCurrentOffset * (getWidth() - mRoundedIndicatorSize) && e.getX() <= mCurrentOffset * (getWidth() - mRoundedIndicatorSize) + mRoundedIndicatorSize) {
                    mAllowIndicatorChanges = true;
                } else {
                    mAllowIndicatorChanges = false;
                }
            }

            if (mAllowIndicatorChanges) {
                cancelOffsetAnimation();
                // Stops scrolling parents from taking over the drag; onTouchEvent lifts this on
                // release.
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            // Returning true from onDown keeps the detector reporting the rest of the gesture.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Drags only when the down landed on the indicator, and highlights it as soon as it
            // moves.
            if (mAllowIndicatorChanges) {
                setIndicatorPressed(true);
                moveOffsetByScroll(distanceX);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // Highlights only when the touch began on the indicator and this view is receiving the
            // stream itself.
            if (mAllowIndicatorChanges && mAllowShowPress) {
                setIndicatorPressed(true);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap in the bottom band, five point radii tall and covering bar and labels, jumps
            // to the nearest point: width 200 and x 130 give 0.65, which picks 0.75 out of five
            // points.
            if (e.getY() >= getHeight() - mPointRadius * 5) {
                moveToOffset(e.getX() / getWidth());
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Stores the offset in a Bundle next to the parent's own saved state.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putFloat("currentOffset", mCurrentOffset);
        bundle.putParcelable("parentInstance", super.onSaveInstanceState());
        return bundle;
    }

    /**
     * The restored offset is force-applied and snapped, since the view may already be laid out.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            mCurrentOffset = bundle.getFloat("currentOffset");
            state = bundle.getParcelable("parentInstance");
            super.onRestoreInstanceState(state);
        } else {
            super.onRestoreInstanceState(state);
        }
        mEnableAlignment = true;
        setCurrentOffset(mCurrentOffset, true);
        alignIndicator();
    }

    /**
     * Shifting by the point radius puts bar x 0 at the first point's center so the end circles are
     * not clipped; the pointer is drawn last, over the labels.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(mPointRadius, 0);
        drawBar(canvas);
        drawPoints(canvas);
        drawPointsLabels(canvas);
        drawIndicatorPointer(canvas);
        canvas.restore();
    }

    /**
     * Feeds the detector here too, because child buttons may consume the stream. Once horizontal
     * travel passes the slop it returns true, and the rest of the gesture comes to onTouchEvent;
     * otherwise taps still reach the buttons.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);
        mLastInterceptedAction = action;

        mDetector.onTouchEvent(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mFirstInterceptedX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mInterceptedScrolling) {
                    return true;
                } else if (Math.abs(ev.getX() - mFirstInterceptedX) > mTouchSlop) {
                    mInterceptedScrolling = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releases seen only here, while a child kept the gesture, still snap and clear
                // the press state.
                mInterceptedScrolling = false;

                alignIndicator();
                setIndicatorPressed(false);
                mAllowShowPress = false;
                mAllowIndicatorChanges = false;
                break;
        }

        return false;
    }

    /**
     * Release snaps, unhighlights and gives the parent back interception; any other action enables
     * show-press feedback.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = MotionEventCompat.getActionMasked(event);

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                alignIndicator();
                setIndicatorPressed(false);
                mAllowShowPress = false;
                mAllowIndicatorChanges = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                mAllowShowPress = true;
                break;
        }

        // Treat ACTION_DOWN from touchEvent as duplicate if it came from interception.
        // This event is not passed to the gesture detector.
        if (mLastInterceptedAction == action && action == MotionEvent.ACTION_DOWN) {
            return true;
        }

        return mDetector.onTouchEvent(event);
    }

    /**
     * Animates to the point nearest the given fraction; without points it does nothing.
     */
    private void moveToOffset(float offset) {
        SeekBarPoint point = findClosestPoint(offset);
        if (point != null) {
            startNewOffsetAnimation(point.mOffset);
        }
    }

    /**
     * Snapping only when armed keeps repeated release paths (interceptor and onTouchEvent) from
     * starting a second animation.
     */
    private void alignIndicator() {
        if (mEnableAlignment) {
            mEnableAlignment = false;
            moveToOffset(mCurrentOffset);
        }
    }

    private void drawIndicatorPointer(Canvas canvas) {
        if (mIndicatorType == Types.SeekBarIndicatorType.RECTANGLE_ADJUST) {
            drawRectangleAdjustIndicatorPointer(canvas);
        } else {
            drawRoundedIndicatorPointer(canvas);
        }
    }

    /**
     * Keeps the pointer under the bubble by clamping its x, and tilts it toward the edge once the
     * bubble is pinned. The tilt fraction runs from 1 at the clamp to 0 half a bubble inward: with
     * size 40 and radius 5, position 25 gives 1-15/20 = 0.25 of the maximum deviation.
     */
    private void drawRoundedIndicatorPointer(Canvas canvas) {
        canvas.save();

        float position = getBarWidth() * mCurrentOffset;

        if (position < mRoundedIndicatorSize / 2.0f - mPointRadius) {
            position = mRoundedIndicatorSize / 2.0f - mPointRadius;
        }

        if (position > getWidth() - mRoundedIndicatorSize / 2.0f - mPointRadius) {
            position = getWidth() - mRoundedIndicatorSize / 2.0f - mPointRadius;
        }


        canvas.translate(position, (float) (getHeight() - mPointRadius - mBarWidth / 2.0f - mIndicatorPointerSize * Math.sqrt(3) / 2.0));

        if (position < mRoundedIndicatorSize - mPointRadius) {
            float pointerRotate = 1 - (position - mRoundedIndicatorSize / 2.0f + mPointRadius) / (mRoundedIndicatorSize / 2.0f);
            // The pivot lies half a bubble above the pointer's top, so the tip swings around the
            // bubble's middle.
            canvas.rotate(pointerRotate * mRoundedIndicatorPointerMaxDeviation, 0, -mRoundedIndicatorSize / 2.0f);
        } else if (position > getWidth() - mRoundedIndicatorSize - mPointRadius) {
            float pointerRotate = ((position - (getWidth() - mRoundedIndicatorSize - mPointRadius)) / (mRoundedIndicatorSize / 2.0f));
            canvas.rotate(-pointerRotate * mRoundedIndicatorPointerMaxDeviation, 0, -mRoundedIndicatorSize / 2.0f);
        }

        canvas.drawPath(mIndicatorPointerPath, mIndicatorPointerPaint);
        canvas.restore();
    }

    /**
     * Keeps the pointer off the rectangle's rounded corners. Within one corner radius of an end it
     * shifts, lifts and rotates in proportion: radius 10 and bar position 4 give 1-4/10 = 0.6 of
     * the tilt.
     */
    private void drawRectangleAdjustIndicatorPointer(Canvas canvas) {
        canvas.save();

        float position = getBarWidth() * mCurrentOffset;

        if (position < mRectAdjustIndicatorCornerRadius) {
            position = mRectAdjustIndicatorCornerRadius;
        }

        if (position > getBarWidth() - mRectAdjustIndicatorCornerRadius) {
            position = getBarWidth() - mRectAdjustIndicatorCornerRadius;
        }

        canvas.translate(position, (float) (getHeight() - mPointRadius - mBarWidth / 2.0f - mIndicatorPointerSize * Math.sqrt(3) / 2.0));

        if (getBarWidth() * mCurrentOffset < mRectAdjustIndicatorCornerRadius) {
            float distance = (getBarWidth() * mCurrentOffset);
            float pointerRotate = 1 - distance / mRectAdjustIndicatorCornerRadius;
            canvas.translate(-mRectAdjustIndicatorCornerRadius * pointerRotate / 2.0f, -mIndicatorVerticalOffset * pointerRotate);
            canvas.rotate(mRectAdjustIndicatorPointerMaxDeviation * pointerRotate, 0, -mRectAdjustIndicatorCornerRadius);
        } else if (getBarWidth() * mCurrentOffset > getBarWidth() - mRectAdjustIndicatorCornerRadius) {
            // Measures the distance from the right end, so the right tilt mirrors the left one.
            float distance = (getBarWidth() * (1 - mCurrentOffset));
            float pointerRotate = 1 - distance / mRectAdjustIndicatorCornerRadius;
            canvas.translate(mRectAdjustIndicatorCornerRadius * pointerRotate / 2.0f, -mIndicatorVerticalOffset * pointerRotate);
            canvas.rotate(-mRectAdjustIndicatorPointerMaxDeviation * pointerRotate, 0, -mRectAdjustIndicatorCornerRadius);
        }

        canvas.drawPath(mIndicatorPointerPath, mIndicatorPointerPaint);
        canvas.restore();
    }

    /**
     * The line is centered on the points' y, one radius above the bottom.
     */
    private void drawBar(Canvas canvas) {
        float pointY = getHeight() - mPointRadius;
        canvas.drawLine(0, pointY, getBarWidth(), pointY, mBarPaint);
    }

    private void drawPoints(Canvas canvas) {
        if (mPoints != null) {
            float pointY = getHeight() - mPointRadius;
            for (int i = 0; i < mPoints.size(); i++) {
                // With mShowLimitsOnly only the first and last points are drawn; the same filter
                // applies to labels.
                if (!mShowLimitsOnly || i == 0 || i == mPoints.size() - 1) {
                    canvas.drawCircle(getBarWidth() * mPoints.get(i).mOffset, pointY, mPointRadius, mPointPaint);
                }
            }
        }
    }

    /**
     * Places each label at a baseline 2.5 point radii above the bottom. Labels are faded by their
     * gap to the indicator so they don't show through it.
     */
    private void drawPointsLabels(Canvas canvas) {
        if (mPoints != null) {
            float pointY = getHeight() - mPointRadius * 5 / 2;
            for (int i = 0; i < mPoints.size(); i++) {
                if (!mShowLimitsOnly || i == 0 || i == mPoints.size() - 1) {
                    float textWidth = mPointLabelPaint.measureText(mPoints.get(i).mName);
                    float pointXCenter = getBarWidth() * mPoints.get(i).mOffset;

                    // x passed to drawText, and the horizontal extent of the label
                    float textX;
                    float actualStartX;
                    float actualEndX;

                    // Centered if it fits in the bar; otherwise left-aligned from one radius
                    // before the point; otherwise right-aligned to one radius past it, or to the
                    // point itself.
                    if (pointXCenter - textWidth / 2.0f >= 0 && pointXCenter + textWidth / 2.0f <= getBarWidth()) {
                        mPointLabelPaint.setTextAlign(Paint.Align.CENTER);
                        textX = pointXCenter;
                        actualStartX = pointXCenter - textWidth / 2.0f;
                        actualEndX = pointXCenter + textWidth / 2.0f;
                    } else if (pointXCenter + textWidth - mPointRadius <= getBarWidth() && pointXCenter + textWidth - mPointRadius >= 0) {
                        mPointLabelPaint.setTextAlign(Paint.Align.LEFT);
                        textX = pointXCenter - mPointRadius;
                        actualStartX = textX;
                        actualEndX = textX + textWidth;
                    } else if (pointXCenter + textWidth > getBarWidth()) {
                        mPointLabelPaint.setTextAlign(Paint.Align.RIGHT);
                        if (pointXCenter + mPointRadius - textWidth <= getBarWidth() && pointXCenter + mPointRadius - textWidth >= 0) {
                            textX = pointXCenter + mPointRadius;
                        } else {
                            textX = pointXCenter;
                        }
                        actualStartX = textX - textWidth;
                        actualEndX = textX;
                    } else {
                        mPointLabelPaint.setTextAlign(Paint.Align.LEFT);
                        textX = pointXCenter;
                        actualStartX = pointXCenter;
                        actualEndX = pointXCenter + textWidth;
                    }

                    float indicatorStartX = 0;
                    float indicatorEndX = 0;

                    if (mIndicatorType == Types.SeekBarIndicatorType.RECTANGLE_ADJUST) {
                        // Indicator span in bar coordinates; the rectangle subtracts the radius to
                        // undo onDraw's shift.
                        indicatorStartX = mCurrentOffset * (getWidth() - mRectAdjustIndicatorWidth) - mPointRadius;
                        indicatorEndX = indicatorStartX + mRectAdjustIndicatorWidth;
                    } else {
                        indicatorStartX = mCurrentOffset * getBarWidth() - mRoundedIndicatorSize / 2.0f;
                        indicatorEndX = indicatorStartX + mRoundedIndicatorSize;
                    }

                    float minDistance = 0;

                    // Any overlap, including the label lying fully inside the indicator, counts as
                    // distance 0.
                    if ((indicatorStartX >= actualStartX && indicatorStartX <= actualEndX) ||
                            (indicatorEndX >= actualStartX && indicatorEndX <= actualEndX) ||
                            (actualStartX >= indicatorStartX && actualEndX <= indicatorEndX)) {
                        minDistance = 0;
                    } else {
                        minDistance = Math.min(Math.abs(indicatorEndX - actualStartX), Math.abs(indicatorStartX - actualEndX));
                    }

                    int alpha = 255;

                    // Labels within half their width of the indicator fade linearly: a text width
                    // of 40 and a gap of 10 give alpha 2*10/40*255 = 127.
                    if (minDistance < textWidth / 2.0f) {
                        alpha = (int) (2 * minDistance / textWidth * 255);
                    }

                    // Keeps the paint's RGB and replaces only its alpha for this label.
                    mPointLabelPaint.setColor(alpha << 24 | (mPointLabelPaint.getColor() & 0x00ffffff));

                    canvas.drawText(mPoints.get(i).mName, textX, pointY, mPointLabelPaint);
                }
            }
        }
    }

    /**
     * The point radius is removed on both sides, so both end circles fit inside the view.
     */
    private float getBarWidth() {
        return getWidth() - mPointRadius * 2;
    }

    /**
     * Negative values leave that side's margin unchanged.
     */
    @Override
    public void setMargins(int left, int top, int right, int bottom) {
        if (left >= 0) mMarginHelper.setLeftMarginValue(left);
        if (right >= 0) mMarginHelper.setRightMarginValue(right);
        if (top >= 0) mMarginHelper.setTopMarginValue(top);
        if (bottom >= 0) mMarginHelper.setBottomMarginValue(bottom);
    }

    @Override
    public void setDisableBottomMargin(boolean disableBottomMargin) {
        mMarginHelper.bottomDisabled(disableBottomMargin, this);
    }

    @Override
    public void setDisableTopMargin(boolean disableTopMargin) {
        mMarginHelper.topDisabled(disableTopMargin, this);
    }

    @Override
    public void setDisableLeftMargin(boolean disableLeftMargin) {
        mMarginHelper.leftDisabled(disableLeftMargin, this);
    }

    @Override
    public void setDisableRightMargin(boolean disableRightMargin) {
        mMarginHelper.rightDisabled(disableRightMargin, this);
    }

    @Override
    public void setCacheable(boolean cacheable) {
        this.mCacheable = cacheable;
    }

    @Override
    public boolean isCacheable() {
        return mCacheable;
    }

    public boolean isValueSet() {
        return mValueSet;
    }

    /**
     * Empty values, unknown values and calls before choices exist are ignored. On a match it
     * force-moves to that point's offset, then runs the selection actions directly.
     */
    @Override
    public void setValue(String value) {
        if (!TextUtils.isEmpty(value)) {
            if (mPoints != null && mChoiceData != null) {
                for (int i = 0; i < mChoiceData.length; i++) {
                    if (value.equals(mChoiceData[i].getValue())) {
                        mValueSet = true;
                        setCurrentOffset(mPoints.get(i).mOffset, true);
                        executeOnNotSelectedAction();
                        executeOnSelectedAction();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Ignored: the field is never optional.
     */
    @Override
    public void setOptional(boolean isOptional) {
    }

    @Override
    public boolean isOptional() {
        return false;
    }

    @Override
    public void setCipherKeyId(String keyId) {
        this.mCipherKeyId = keyId;
    }

    /**
     * A field needs encryption exactly when a key id is set.
     */
    @Override
    public boolean needsEncryption() {
        return mCipherKeyId != null;
    }

    @Override
    public String getCipherKeyId() {
        return mCipherKeyId;
    }

    /**
     * Returns the nearest point's choice value, and for cacheable fields writes it to the cache
     * under the tag as a side effect.
     */
    @Override
    public String getValue() {
        if (mPoints != null && mChoiceData != null) {
            int index = findClosestPointIndex(mCurrentOffset);
            String value = mChoiceData[index].getValue();
            if (isCacheable()) {
                FormFieldCacheManager.getInstance(getBaseContext()).setValue((String) getTag(), value);
            }
            return value;
        } else {
            return null;
        }
    }

    /**
     * Calls getValue, so building the description also refreshes the cache for cacheable fields.
     */
    @Override
    public void fillFieldsValuesDescription(Map<String, FormFieldValueDescription> descriptions) {
        FormFieldValueDescription desc = new FormFieldValueDescription(
                isOptional(),
                isShown(),
                needsEncryption(),
                getValue(),
                getCipherKeyId(),
                isForceUnshownValidation());

        descriptions.put((String) getTag(), desc);
    }

    /**
     * An Activity is itself a ContextWrapper, so it is returned before unwrapping; any other
     * wrapper is unwrapped one level only.
     */
    protected Context getBaseContext() {
        Context ctx = getContext();
        if (ctx instanceof Activity) return ctx;
        else if (ctx instanceof ContextWrapper) {
            return ((ContextWrapper) ctx).getBaseContext();
        } else {
            return ctx;
        }
    }

    @Override
    public boolean isForceUnshownValidation() {
        return mForceUnshownValidation;
    }

    @Override
    public void setForceUnshownValidation(boolean forceUnshownValidation) {
        mForceUnshownValidation = forceUnshownValidation;
    }

    /**
     * Intentionally empty: adapter management is ignored.
     */
    @Override
    public void setManagedByAdapter(BaseAdapter adapter, ManagingListViewAdapter managingListViewAdapter) {
    }


    /**
     * The field reports no name.
     */
    @Override
    public String getName() {
        return null;
    }
}
