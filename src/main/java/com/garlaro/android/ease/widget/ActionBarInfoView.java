/*
 * Shows a pill-shaped status label with a spinning refresh icon at its right end, for use inside
 * an action bar toolbar. Text changes flow through setText, which re-measures the text and
 * relayouts; onMeasure then sizes the view from the text width and derives the icon size from the
 * height. invalidateTextMeasurments shrinks the text when it does not fit and lays out the
 * background rect that onDraw uses. Touches go to a GestureDetector, which toggles the pressed
 * colour and, on a tap, tells the hosting EASEActivity and runs each added Action in turn.
 * startProgress and stopProgress drive the icon rotation through an animator that restarts itself
 * at the end of each cycle.
 */
package com.garlaro.android.ease.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.graphics.Utils;
import com.evtevex.android.activities.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import pl.mobiparking.R;

public class ActionBarInfoView extends View {
    /**
     * True while a press is showing, which makes onDraw fill the background with the pressed
     * colour; only setShowPress changes it.
     */
    private boolean mShowPress;
    private long mAnimationDuration;
    private int mHorizontalPadding;
    private int mVerticalPadding;
    private float mTextWidth;
    /**
     * Side of the square icon in pixels, set in onMeasure; the layout and drawing code all reserve
     * this much width for the icon.
     */
    private float mRefreshIconSize;
    private float mRefreshIconRotationAngle;

    /**
     * Actions run in the order they were added, each time the view is tapped.
     */
    private List<Action> mActions = new ArrayList<Action>();

    private Bitmap mRefreshIcon;
    private Matrix mRefreshIconMatrix;
    /**
     * Source bounds of the bitmap; together with the scaled rect, it gives the scale matrix used
     * in onDraw.
     */
    private RectF mRefreshIconOriginalRectF;
    /**
     * Destination square at the origin; rotation and placement are applied after the scale.
     */
    private RectF mRefreshIconScaledRectF;
    private Paint mRefreshIconPaint;

    private TextPaint mTextPaint;
    private Paint mBackgroundPaint;
    private Paint mShowPressBackgroundPaint;

    private AnimatorSet mProgressAnimation;
    private GestureDetector mGestureDetector;

    private String mText;

    private RectF mTextBackgroundRectF;
    private RectF mTextFitRectF;

    public ActionBarInfoView (Context context, AttributeSet attrs) {
        super(context, attrs);

        int backgroundColor = getResources().getColor(R.color.account_state_background_color);
        int backgroundPressedColor = getResources().getColor(R.color.account_state_background_selected_color);
        int foregroundColor = getResources().getColor(R.color.account_state_text_color);

        // Length of one full 0 to 360 degree turn of the icon.
        mAnimationDuration = getResources().getInteger(R.integer.ACTION_BAR_INFO_VIEW_PROGRESS_ANIMATION_DURATION);

        mRefreshIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_status_refresh);
        mRefreshIconMatrix = new Matrix();
        mRefreshIconOriginalRectF = new RectF(0, 0, mRefreshIcon.getWidth(), mRefreshIcon.getHeight());
        mRefreshIconScaledRectF = new RectF();
        mRefreshIconPaint = new Paint();
        // MULTIPLY with the foreground colour tints the icon to match the text colour.
        mRefreshIconPaint.setColorFilter(new PorterDuffColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY));
        mRefreshIconPaint.setAntiAlias(true);
        mRefreshIconPaint.setFilterBitmap(true);
        mRefreshIconPaint.setDither(true);

        mHorizontalPadding = getResources().getDimensionPixelSize(R.dimen.standard_side_margin);
        mVerticalPadding = getResources().getDimensionPixelSize(R.dimen.standard_vertical_margin);

        mTextPaint = new TextPaint();
        mTextPaint.setColor(foregroundColor);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // Starts at the largest text size; invalidateTextMeasurments may shrink it later and
        // invalidateTextWidth restores it.
        mTextPaint.setTextSize(getResources().getDimension(R.dimen.account_state_text_size_max));
        mTextPaint.setAntiAlias(true);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(backgroundColor);
        mBackgroundPaint.setAntiAlias(true);

        mShowPressBackgroundPaint = new Paint();
        mShowPressBackgroundPaint.setColor(backgroundPressedColor);
        mShowPressBackgroundPaint.setAntiAlias(true);

        mTextBackgroundRectF = new RectF();
        mTextFitRectF = new RectF();

        // Both calls need the view itself, so they run last; the touch area is only computed on
        // the first pre-draw, once the layout is known.
        enlargeTouchArea();

        initGestureDetector();
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        // Every event goes to the detector first so that it can see the whole gesture; the pressed
        // state is then cleared on release or cancel.
        mGestureDetector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setShowPress(false);
        }

        // Returning true claims the whole gesture, so the detector also receives the move and up
        // events.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Toolbar toolbar = null;
        View view = ActionBarInfoView.this;
        // Walks up the parents until it reaches a Toolbar; view ends as null when no ancestor is a
        // Toolbar.
        while(view != null && !(view instanceof Toolbar)) {
            if (view.getParent() instanceof View) {
                view = (View) view.getParent();
            } else {
                view = null;
            }
        }

        Context context = getContext();
        // Unwraps only one level, so an activity wrapped twice is not found.
        if (context instanceof ContextWrapper) {
            context = ((ContextWrapper)context).getBaseContext();
        }
        if (context instanceof BaseActivity) {
            ActionBar actionBar = ((BaseActivity) context).getSupportActionBar();
            if (actionBar != null) {
                // The toolbar insets are cleared only when the action bar does not show a logo and
                // a Toolbar ancestor was found, letting the label reach the toolbar edges.
                if ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) == 0 && view != null) {
                    toolbar = (Toolbar) view;
                    toolbar.setContentInsetsAbsolute(0, 0);
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clears the animator reference, so a detached view does not keep restarting the spin.
        stopProgress();
    }

    /**
     * The animator finds this setter by name through the "refreshIconRotationAngle" property, so
     * renaming it stops the animation from working.
     */
    public void setRefreshIconRotationAngle (float angle) {
        mRefreshIconRotationAngle = angle;
        invalidate();
    }

    public void addAction (Action action) {
        mActions.add(action);
    }

    public float getRefreshIconRotationAngle() {
        return mRefreshIconRotationAngle;
    }

    private void initGestureDetector() {
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onShowPress (MotionEvent e) {
                // Fires when a finger rests on the view before it is lifted; a quick tap goes
                // through onSingleTapUp instead.
                setShowPress(true);
            }

            @Override
            public boolean onSingleTapUp (MotionEvent e) {
                setShowPress(true);

                // The activity is looked for directly and then behind one ContextWrapper; when
                // neither is an EASEActivity the tap is not handled and no action runs.
                if (getContext() instanceof EASEActivity) {
                    ((EASEActivity) getContext()).onActionBarInfoViewClicked();
                    executeActions((EASEActivity) getContext());
                    return true;
                } else if (getContext() instanceof ContextWrapper && ((ContextWrapper)getContext()).getBaseContext() instanceof EASEActivity) {
                    ((EASEActivity) ((ContextWrapper)getContext()).getBaseContext()).onActionBarInfoViewClicked();
                    executeActions((EASEActivity) ((ContextWrapper)getContext()).getBaseContext());
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Hands each Action to the activity in list order; an empty list does nothing.
     */
    private void executeActions(EASEActivity ease) {
        if (mActions.size() > 0) {
            for (Action action : mActions) {
                ease.executeAction(action);
            }
        }
    }

    private void setShowPress (boolean showPress) {
        // Redraws only when the state really changes; postInvalidate also works when called from a
        // thread other than the UI thread.
        if (mShowPress != showPress) {
            mShowPress = showPress;

            postInvalidate();
        }
    }

    public void startProgress() {
        // A non-null mProgressAnimation means a spin is running, so repeated calls do not stack up
        // animators.
        if (mProgressAnimation == null) {
            mProgressAnimation = new AnimatorSet();
            // ObjectAnimator drives the angle through setRefreshIconRotationAngle and
            // getRefreshIconRotationAngle, which redraw on every frame.
            mProgressAnimation.play(ObjectAnimator.ofFloat(ActionBarInfoView.this, "refreshIconRotationAngle", 0f, 360f));
            mProgressAnimation.setDuration(mAnimationDuration);
            mProgressAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd (Animator animation) {
                    // Each cycle ends at 360 degrees; the angle is reset to 0 and, if stopProgress
                    // has not cleared the field, the set is started again, which gives a
                    // continuous spin.
                    setRefreshIconRotationAngle(0);

                    if (mProgressAnimation != null) {
                        mProgressAnimation.start();
                    }
                }
            });

            mProgressAnimation.start();
        }
    }

    public void stopProgress() {
        // Does not cancel the running cycle; it finishes, and its end listener then sees null and
        // does not restart.
        mProgressAnimation = null;
    }

    private void enlargeTouchArea() {
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed at once, so the touch delegate is set up only on the first pre-draw.
                ActionBarInfoView.this.getViewTreeObserver().removeOnPreDrawListener(this);

                Rect info = new Rect();
                final int topCorrection;
                final int bottomCorrection;

                View parent = (View) ActionBarInfoView.this.getParent();
                parent.getHitRect(info);

                // Keeps the parent's vertical extent, so the touch target spans the parent's full
                // height while its horizontal extent stays the view's own.
                topCorrection = info.top;
                bottomCorrection = info.bottom;

                ActionBarInfoView.this.getHitRect(info);

                info.top = topCorrection;
                info.bottom = bottomCorrection;

                // The parent hands touches inside this rect to the view, so taps above or below
                // the label still reach it.
                parent.setTouchDelegate(new TouchDelegate(info, ActionBarInfoView.this));

                // Returning true lets this frame draw.
                return true;
            }
        });
    }

    public void setText (String text) {
        this.mText = text;

        // Measures with the current measured size first, so the view draws correctly even before
        // the new layout pass finishes.
        invalidateTextWidth();
        invalidateTextMeasurments(getMeasuredWidth(), getMeasuredHeight());

        // The wanted width follows the text, so a wrap-content view is measured again.
        requestLayout();
        invalidate();
    }

    private void invalidateTextWidth() {
        // Resets the size to the maximum before measuring, so text shrunk earlier can grow again;
        // for empty text, mTextWidth keeps its old value.
        if (!TextUtils.isEmpty(mText)) {
            mTextPaint.setTextSize(getResources().getDimension(R.dimen.account_state_text_size_max));
            mTextWidth = mTextPaint.measureText(mText);
        }
    }

    private void invalidateTextMeasurments(int width, int height) {

        // Width left for the label after the right padding and the icon; for example, width 150,
        // padding 10 and icon 30 leave 110.
        float maxTextWidth = width - mHorizontalPadding - mRefreshIconSize;

        if (!TextUtils.isEmpty(mText)) {
            // Text plus four paddings must fit in that width; with the numbers above, a 100-pixel
            // text needs 140, which is more than 110, so Utils gets a fit rect from 20 to 90 and
            // the width is measured again with the adjusted paint.
            if (mTextWidth + mHorizontalPadding * 4 > maxTextWidth) {
                mTextFitRectF.set(
                        mHorizontalPadding * 2,
                        0,
                        maxTextWidth - mHorizontalPadding * 2,
                        height);
                Utils.adjustTextPaintToFitInRectf(mText, mTextPaint, mTextFitRectF);

                mTextWidth = mTextPaint.measureText(mText);
            }

            // The background spans from four paddings, the text and the icon left of the right
            // edge up to one padding short of it; for width 180, padding 10, text 100 and icon 30
            // it runs from 10 to 170.
            mTextBackgroundRectF.set(
                    width - mHorizontalPadding * 4 - mTextWidth - mRefreshIconSize,
                    0,
                    width - mHorizontalPadding,
                    height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        invalidateTextWidth();

        // The wanted height is the text size plus vertical padding on both sides; resolveSize then
        // applies the parent's limits.
        int height = (int) mTextPaint.getTextSize() + mVerticalPadding * 2;

        height = resolveSize(height, heightMeasureSpec);

        // The icon takes almost the full height, but never less than the vertical padding.
        mRefreshIconSize = Math.max(height - 2, mVerticalPadding);

        mRefreshIconScaledRectF.set(0, 0, mRefreshIconSize, mRefreshIconSize);

        int width = 0;
        if (mTextWidth > 0) {
            // With no measured text, the view asks for zero width. Otherwise it asks for the text,
            // five paddings and the icon; for example, 100 + 5 × 10 + 30 = 180.
            width = (int) (mTextWidth + mHorizontalPadding * 5 + mRefreshIconSize);
        }

        width = resolveSize(width, widthMeasureSpec);

        // Runs after both sizes are known, because the fit and background rects depend on them and
        // on the icon size just computed.
        invalidateTextMeasurments(width, height);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw (Canvas canvas) {
        // Nothing is drawn without text, including the icon, so a running spin is not visible.
        if (!TextUtils.isEmpty(mText)) {

            // A corner radius of half the height gives fully rounded ends.
            canvas.drawRoundRect(mTextBackgroundRectF, mTextBackgroundRectF.height() / 2, mTextBackgroundRectF.height() / 2,
                    mShowPress ? mShowPressBackgroundPaint : mBackgroundPaint);

            Paint.FontMetrics textPaintMetrics = mTextPaint.getFontMetrics();
            // With width 180, padding 10, text 100 and icon 30, the text starts at 20 and ends at
            // 120, ten pixels inside the background.
            Utils.drawTextCenteredVertically(canvas, mText,
                    getMeasuredWidth() - mHorizontalPadding * 3 - mTextWidth - mRefreshIconSize,
                    getMeasuredHeight() / 2, mTextPaint,
                    textPaintMetrics.ascent, textPaintMetrics.descent);

            // Same example: the icon is placed at 130 and ends at 160, leaving two paddings to the
            // right edge, one of them inside the background.
            float refreshIconLeft = getMeasuredWidth() - mRefreshIconSize - mHorizontalPadding * 2;
            float refreshIconTop = (getMeasuredHeight() - mRefreshIconSize) / 2;

            // Order matters: scale into the icon square at the origin, rotate about its centre,
            // then move it to its place; the negated angle spins it counterclockwise.
            mRefreshIconMatrix.setRectToRect(mRefreshIconOriginalRectF, mRefreshIconScaledRectF, Matrix.ScaleToFit.FILL);
            mRefreshIconMatrix.postRotate(-mRefreshIconRotationAngle, mRefreshIconSize / 2, mRefreshIconSize / 2);
            mRefreshIconMatrix.postTranslate(refreshIconLeft, refreshIconTop);
            canvas.drawBitmap(mRefreshIcon, mRefreshIconMatrix, mRefreshIconPaint);
        }
    }
}
