/*
 * Draws a tinted satellite bitmap with several arcs, the waves, that loop at evenly staggered
 * offsets. onSizeChanged fixes the bitmap bounds and each wave's start and end geometry from the
 * view size. onDraw turns elapsed time into an eased fraction per wave for drawWave, which splits
 * it into three phases: a growing arc moving outward, two arcs sliding apart on the outer circle,
 * and one arc closing at the top. The paint and oval are shared by all waves and changed per
 * phase.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.core.content.ContextCompat;

import pl.mobiparking.R;

public class IndeterminateLocationObtainingProgressBar extends View {

    private static final float WAVE_MIN_RADIUS_FACTOR = 0.3f;
    private static final float WAVE_MIN_CENTER_FACTOR = 0.85f;

    private static final float WAVE_MIN_SWEEP_ANGLE = 0.0f;
    private static final float WAVE_MAX_SWEEP_ANGLE = 60.0f;

    /**
     * Angles are degrees clockwise from the positive x axis, as Canvas.drawArc takes them; phase 1
     * starts at 45 with no sweep and ends spanning 15 to 75.
     */
    private static final float WAVE_MIN_START_ANGLE = 45.0f;
    private static final float WAVE_MAX_START_ANGLE = 15.0f;

    /**
     * The three shares add up to 1 and divide one wave cycle into its phases.
     */
    private static final float WAVE_PHASE_1_SHARE = 0.3f;
    private static final float WAVE_PHASE_2_SHARE = 0.55f;
    private static final float WAVE_PHASE_3_SHARE = 0.15f;

    private Interpolator mAnimationInterpolator = new AccelerateDecelerateInterpolator();

    private int mAnimationDuration;
    private float mSatelliteDrawPadding;
    private float mWaveStrokeWidth;
    private int mWavesNumber;

    private Paint mSatellitePaint;
    private Bitmap mSatelliteBitmap;
    private Rect mSatelliteSourceRect;
    private RectF mSatelliteDestinationRect;

    private Paint mWavePaint;
    private RectF mWaveOval;
    private float mWavePhase1MinRadius;
    private float mWavePhase1MaxRadius;
    private float mWavePhase1MinCenterX;
    private float mWavePhase1MaxCenterX;
    private float mWavePhase1MinCenterY;
    private float mWavePhase1MaxCenterY;

    private long mStartTime;

    public IndeterminateLocationObtainingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        mAnimationDuration = getResources().getInteger(R.integer.location_progress_animation_duration);
        mSatelliteDrawPadding = getResources().getDimension(R.dimen.satellite_draw_padding);
        mWaveStrokeWidth = getResources().getInteger(R.integer.wave_stroke_width);
        mWavesNumber = getResources().getInteger(R.integer.waves_number);

        mSatelliteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_satellite);
        mSatelliteSourceRect = new Rect(0, 0, mSatelliteBitmap.getWidth(), mSatelliteBitmap.getHeight());
        mSatellitePaint = new Paint();
        // SRC_IN keeps the bitmap's alpha but replaces its colors, so the icon is drawn in the
        // satellite color.
        mSatellitePaint.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.satellite_color), PorterDuff.Mode.SRC_IN));
        mSatellitePaint.setAntiAlias(true);
        mSatellitePaint.setFilterBitmap(true);

        mWavePaint = new Paint();
        mWavePaint.setStrokeWidth(mWaveStrokeWidth);
        mWavePaint.setStyle(Paint.Style.STROKE);
        mWavePaint.setColor(ContextCompat.getColor(context, R.color.wave_color));
    }

    @Override protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bitmap is stretched to fill the view, inset by the padding on every side.
        mSatelliteDestinationRect = new RectF(mSatelliteDrawPadding, mSatelliteDrawPadding, w - mSatelliteDrawPadding, h - mSatelliteDrawPadding);
        mWaveOval = new RectF(mSatelliteDestinationRect);

        mWavePhase1MinRadius = mSatelliteDestinationRect.width() * WAVE_MIN_RADIUS_FACTOR;
        // Scaling the absolute center coordinates pulls the start point toward the top-left; a 200
        // px square view with 20 px padding gives a satellite box from 20 to 180, so the wave
        // starts with a 48 px radius at (85, 85).
        mWavePhase1MinCenterX = mSatelliteDestinationRect.centerX() * WAVE_MIN_CENTER_FACTOR;
        mWavePhase1MinCenterY = mSatelliteDestinationRect.centerY() * WAVE_MIN_CENTER_FACTOR;

        // Subtracting the stroke width keeps the outer circle inside the view width; with a 4 px
        // stroke the example ends at a 96 px radius around (100, 100).
        mWavePhase1MaxRadius = w / 2f - mWaveStrokeWidth;
        mWavePhase1MaxCenterX = w / 2f;
        mWavePhase1MaxCenterY = h / 2f;
    }

    @Override protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawSatellite(canvas);
        if (mStartTime == 0) {
            mStartTime = SystemClock.elapsedRealtime();
        }

        for (int i = 0; i < mWavesNumber; i++) {
            // Wave i is shifted by i / n of the duration before the modulo, so the waves stay
            // evenly spaced; 3000 ms and 3 waves give shifts of 0, 1000 and 2000 ms. The resulting
            // fraction in [0, 1) is then eased in and out.
            float interpolation = mAnimationInterpolator.getInterpolation(((SystemClock.elapsedRealtime() - mStartTime + i * mAnimationDuration / mWavesNumber) % mAnimationDuration) / (float) mAnimationDuration);
            drawWave(canvas, interpolation);
        }
        // Asking for another frame from within onDraw keeps the animation running for as long as
        // the view is drawn.
        postInvalidate();
    }

    private void drawSatellite(Canvas canvas) {
        canvas.drawBitmap(mSatelliteBitmap, mSatelliteSourceRect, mSatelliteDestinationRect, mSatellitePaint);
    }

    private void drawWave(Canvas canvas, float progress) {
        // Each branch rescales its slice back to [0, 1]; a progress of 0.6 falls in phase 2 as
        // (0.6 - 0.3) / 0.55, about 0.55.
        if (progress <= WAVE_PHASE_1_SHARE) {
            drawWavePhase1(canvas, progress / WAVE_PHASE_1_SHARE);
        } else if (progress <= WAVE_PHASE_2_SHARE + WAVE_PHASE_1_SHARE) {
            drawWavePhase2(canvas, (progress - WAVE_PHASE_1_SHARE) / WAVE_PHASE_2_SHARE);
        } else {
            drawWavePhase3(canvas, (progress - (WAVE_PHASE_1_SHARE + WAVE_PHASE_2_SHARE)) / WAVE_PHASE_3_SHARE);
        }
    }

    private void drawWavePhase1(Canvas canvas, float progress) {
        // Radius, center and both angles move linearly from their start values to their end
        // values.
        float radius = mWavePhase1MinRadius + (mWavePhase1MaxRadius - mWavePhase1MinRadius) * progress;
        float centerX = mWavePhase1MinCenterX + (mWavePhase1MaxCenterX - mWavePhase1MinCenterX) * progress;
        float centerY = mWavePhase1MinCenterY + (mWavePhase1MaxCenterY - mWavePhase1MinCenterY) * progress;
        float startAngle = WAVE_MIN_START_ANGLE + (WAVE_MAX_START_ANGLE - WAVE_MIN_START_ANGLE) * progress;
        float sweepAngle = WAVE_MIN_SWEEP_ANGLE + (WAVE_MAX_SWEEP_ANGLE - WAVE_MIN_SWEEP_ANGLE) * progress;

        // The oval is shared with the other phases and waves, so all four edges are rewritten
        // before each draw.
        mWaveOval.left = centerX - radius;
        mWaveOval.right = centerX + radius;
        mWaveOval.top = centerY - radius;
        mWaveOval.bottom = centerY + radius;
        canvas.drawArc(mWaveOval, startAngle, sweepAngle, false, mWavePaint);
    }

    private void drawWavePhase2(Canvas canvas, float progress) {
        mWaveOval.left = mWavePhase1MaxCenterX - mWavePhase1MaxRadius;
        mWaveOval.right = mWavePhase1MaxCenterX + mWavePhase1MaxRadius;
        mWaveOval.top = mWavePhase1MaxCenterY - mWavePhase1MaxRadius;
        mWaveOval.bottom = mWavePhase1MaxCenterY + mWavePhase1MaxRadius;
        // The stroke narrows from full width to half width over this phase.
        mWavePaint.setStrokeWidth(mWaveStrokeWidth - (mWaveStrokeWidth / 2) * progress);
        // At progress 0 the two 30-degree arcs together cover 15 to 75, where phase 1 ends. One
        // moves counterclockwise to -90, the other clockwise to 240, so at the end they cover 240
        // to 300.
        canvas.drawArc(mWaveOval, WAVE_MAX_START_ANGLE - progress * 105, 30, false, mWavePaint);
        canvas.drawArc(mWaveOval, WAVE_MIN_START_ANGLE + progress * 195, 30, false, mWavePaint);
        // The paint is shared by all waves, so the full width is restored for the next drawing.
        mWavePaint.setStrokeWidth(mWaveStrokeWidth);
    }

    private void drawWavePhase3(Canvas canvas, float progress) {
        mWaveOval.left = mWavePhase1MaxCenterX - mWavePhase1MaxRadius;
        mWaveOval.right = mWavePhase1MaxCenterX + mWavePhase1MaxRadius;
        mWaveOval.top = mWavePhase1MaxCenterY - mWavePhase1MaxRadius;
        mWaveOval.bottom = mWavePhase1MaxCenterY + mWavePhase1MaxRadius;
        mWavePaint.setStrokeWidth(mWaveStrokeWidth / 2);
        // The arc starts at half width over 240 to 300, where phase 2 ends, and closes toward 270,
        // the top of the circle, reaching zero sweep at progress 1.
        canvas.drawArc(mWaveOval, 240 + progress * 30, 60 - progress * 60, false, mWavePaint);
        mWavePaint.setStrokeWidth(mWaveStrokeWidth);
    }
}
