/*
 * Draws an indeterminate spinner as a trail of dots circling the view's center, redrawn
 * continuously. Each onDraw works out the fraction of the current cycle from the time since the
 * first draw. It places every dot with a decelerating ease, each one trailing further behind and
 * slightly smaller. onSizeChanged sets the center and radii from the view diagonal, and no dots
 * are drawn before a positive size is known.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;

import pl.mobiparking.R;

public class IndeterminateCircularProgressBar extends ProgressBar {

	/**
	 * Dot radius as a fraction of the view diagonal. The scale constructor multiplies it before
	 * any size change reads it.
	 */
	private float mLoaderDotRadiusFactor = .032f;
	private Interpolator mDotsInterpolator = new DecelerateInterpolator();
	private int mDotsNumber = getResources().getInteger(R.integer.circular_progress_dots_number);
	private int mCycleTime = getResources().getInteger(R.integer.circular_progress_cycle_duration);
	private long mStartTime;
	private int mWidth;
	private int mHeight;
	private PointF mCenter;
	private float mLoaderCircleRadius;
	private float mLoaderDotRadius;
	private Paint mLoaderDotPaint;

	public IndeterminateCircularProgressBar(Context context, float scale) {
		this(context, null);
		// Field initializers have already run, so the factor becomes 0.032 times scale; scale 2
		// gives 0.064.
		mLoaderDotRadiusFactor *= scale;
	}

	public IndeterminateCircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		mLoaderDotPaint = new Paint();
		mLoaderDotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mLoaderDotPaint.setColor(getResources().getColor(R.color.circular_progress_dot_color));
		mLoaderDotPaint.setAntiAlias(true);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Zero means not started yet, so the first frame records the start time.
		if (mStartTime == 0)
			mStartTime = SystemClock.elapsedRealtime();

		long elapsedTime = SystemClock.elapsedRealtime() - mStartTime;

		// Elapsed time modulo the cycle, divided by the cycle. With a 1000 ms cycle and 2350 ms
		// elapsed this gives (2350 - 2000) / 1000 = 0.35.
		float percentage = (float) (elapsedTime - (elapsedTime / mCycleTime) * mCycleTime) / mCycleTime;

		for (int i = 0; i < mDotsNumber; ++i) {
			// Dot i trails by 15 degrees per index and shrinks by 5% per index, so dot 4 sits at
			// -60 degrees with scale 0.8.
			drawLoaderDot(canvas, -15.f * i, 1 - (0.05f * i), percentage);
		}

		// Asks for another frame on every draw, which keeps the animation running.
		postInvalidate();
	}

	private void drawLoaderDot(Canvas canvas, float offset, float dotScale, float percentage) {
		if (mWidth <= 0 || mHeight <= 0)
			return;
		// Trailing offsets can make the angle negative, so it wraps into 0..360 before
		// normalising. For example, 0.1 of a cycle with offset -60 gives -24, which becomes 336.
		float val = percentage * 360f + offset;
		if (val < 0)
			val += 360;
		val = (val / 360);
		// The ease applies to the normalised angle. The offset is then added again, and 90 is
		// subtracted so that angle 0 lands at the top of the circle.
		val = mDotsInterpolator.getInterpolation(val);
		val = val * 360 + offset;
		val -= 90;
		double r = mLoaderCircleRadius;

		canvas.drawCircle((float) (mCenter.x + r * Math.cos(Math.toRadians(val))), (float) (mCenter.y + r * Math.sin(Math.toRadians(val))),
				mLoaderDotRadius * dotScale, mLoaderDotPaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != mWidth || mHeight != h) {
			mWidth = w;
			mHeight = h;
			// Center coordinates use integer division, so odd sizes round down.
			mCenter = new PointF(mWidth / 2, mHeight / 2);
			// Both radii scale with the diagonal. A 300x400 view gives 500, a circle radius of 120
			// and a default dot radius of 16.
			float rX = (float) Math.sqrt(mWidth * mWidth + mHeight * mHeight);
			mLoaderCircleRadius = 0.24f * rX;
			mLoaderDotRadius = mLoaderDotRadiusFactor * rX;
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
