/*
 * Animates an indeterminate progress indicator as a row of rounded squares whose sizes pulse in a
 * wave that loops over a fixed cycle. onSizeChanged lays out each square's center and full size
 * from the view width. onDraw turns the time since the first frame into a cycle fraction, which
 * drawProgress uses to scale and color each square, and then it requests the next frame.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;

import pl.mobiparking.R;

public class IndeterminateHorizontalProgressBar extends ProgressBar {

    private long mStartTime;

    private int mWidth;
    private int mHeight;
    private float mHorizontalGap;
    private float mProgressSize;

    private PointF[] mCenterPoints;
    private int mCycleTime;
    private int mRectanglesNum;
    private Paint mDrawProgressPaint;
    private RectF mDrawProgressPosition;
    private int[] mRectangleColorLevels;
    private int mRectangleRoundingPercent;

    public IndeterminateHorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clearing the indeterminate drawable leaves the base class nothing of its own to draw, so
        // only the squares from onDraw appear.
        setIndeterminateDrawable(null);

        mCycleTime = getResources().getInteger(R.integer.horizontal_progress_cycle_duration);
        mRectanglesNum = getResources().getInteger(R.integer.horizontal_progress_rectangles_num);
        mRectangleRoundingPercent = getResources().getInteger(R.integer.horizontal_progress_rectangle_corner_rounding_percent);
        mRectangleColorLevels = getResources().getIntArray(R.array.horizontal_progress_rectangle_color_levels);

        mDrawProgressPosition = new RectF();
        mDrawProgressPaint = new Paint();
        mDrawProgressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mDrawProgressPaint.setAntiAlias(true);
    }

    @Override protected synchronized void onDraw(Canvas canvas) {
        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }

        long currentTime = System.currentTimeMillis() - mStartTime;
        // Elapsed time modulo the cycle, divided by the cycle, gives a fraction in [0, 1); with a
        // 1000 ms cycle and 2350 ms elapsed, 2350 - 2000 = 350 gives 0.35.
        float progress = (float)(currentTime - currentTime / mCycleTime * mCycleTime) / (float)mCycleTime;

        drawProgress(canvas, progress);
        postInvalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != mWidth || mHeight != h) {
            mWidth = w;
            mHeight = h;

            int horizontalGapPercent = getResources().getInteger(R.integer.horizontal_progress_horizontal_gap_percent);
            mHorizontalGap = mWidth * horizontalGapPercent / 100f;
            // The squares share the width with one more gap than there are squares; width 300, a 5
            // percent gap and 4 squares give a 15 px gap and (300 - 75) / 4 = 56.25 px per square.
            mProgressSize = (mWidth - mHorizontalGap * (mRectanglesNum + 1)) / mRectanglesNum;

            mCenterPoints = new PointF[mRectanglesNum];
            for (int rectangleIndex = 0; rectangleIndex < mCenterPoints.length; ++rectangleIndex) {
                // The center x passes k + 1 gaps, k full squares and half of its own square; with
                // the numbers above, square 0 sits at 28.125 + 15 = 43.125.
                mCenterPoints[rectangleIndex] = new PointF((2 * rectangleIndex + 1) * mProgressSize / 2f +
                        (rectangleIndex + 1) * mHorizontalGap, mHeight / 2);
            }
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void drawProgress(Canvas canvas, float progress) {
        // Drawing is skipped until onSizeChanged has seen a nonzero size and built the center
        // points.
        if (mWidth > 0 && mHeight > 0) {
            float offset = progress * mRectanglesNum;
            Interpolator i = new AccelerateInterpolator();
            for (int progressRectangleIndex = 0; progressRectangleIndex < mRectanglesNum; ++progressRectangleIndex) {
                // Calculate distance from zero for rectangles going from left to right
                float leftMove = offset - progressRectangleIndex;
                // Calculate distance from zero for rectangles going from right to left
                float rightMove = mRectanglesNum + leftMove;
                // Get distance to check in which direction it will move for the fastest arrive to zero
                float shortestMove = Math.min(Math.abs(leftMove), Math.abs(rightMove));
                // Checking the wrap from both sides gives the shortest distance around a loop of n
                // positions; with 4 squares and offset 1, square 1 gets 0 and square 3 gets 2.
                shortestMove = Math.min(Math.abs(shortestMove), Math.abs(leftMove - mRectanglesNum));
                // Normalize distances. shortestMove length now will be in range [0,1] with 0 in the middle
                shortestMove = shortestMove * 2 / mRectanglesNum;
                // Normalize distances. shortestMove length now will be in range [0,1] with 1 in the middle
                shortestMove = 1 - shortestMove;

                // Set minimum rectangle size do 0.5f of normal
                float progressSize = mProgressSize * (0.5f + i.getInterpolation(shortestMove) * 0.5f);
                // The accelerate interpolator squares its input, so only squares near the wave
                // grow much; in the example, square 1 is drawn at full size and square 3 at half.
                float halfProgressSize = progressSize / 2f;
                float radiusSize = mRectangleRoundingPercent * progressSize / 100;

                // Top and bottom use the same half size as left and right, so each shape is a
                // square centered on its point.
                mDrawProgressPosition.set(mCenterPoints[progressRectangleIndex].x - halfProgressSize,
                        mCenterPoints[progressRectangleIndex].y - halfProgressSize,
                        mCenterPoints[progressRectangleIndex].x + halfProgressSize,
                        mCenterPoints[progressRectangleIndex].y + halfProgressSize);

                // Square k passes k / (n - 1), which spreads the multipliers from 0 for the first
                // square to 1 for the last.
                mDrawProgressPaint.setColor(getProgressColor((float)progressRectangleIndex/(mRectanglesNum - 1)));
                canvas.drawRoundRect(mDrawProgressPosition, radiusSize, radiusSize, mDrawProgressPaint);
            }
        }
    }

    private int getProgressColor(float multiplier) {
        // With 4 colors and 5 squares, the multipliers 0, 0.25, 0.5, 0.75 and 1 map to indexes 0,
        // 1, 2, 3 and 4 % 4 = 0, so a multiplier of 1 wraps to the first color.
        return mRectangleColorLevels[(int)(multiplier * mRectangleColorLevels.length) % mRectangleColorLevels.length];
    }
}
