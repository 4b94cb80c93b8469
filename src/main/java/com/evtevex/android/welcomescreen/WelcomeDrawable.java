/*
 * Paints a full-window background that cross-fades between per-page bitmaps as the tutorial pager
 * scrolls. setPosition stores the current page and the scroll fraction, then requests a redraw.
 * draw fills the plain colour, then layers the current page's bitmap and the next page's bitmap,
 * with their alphas split by that fraction. A missing bitmap is painted as the plain colour at the
 * same alpha.
 */
package com.evtevex.android.welcomescreen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class WelcomeDrawable extends Drawable {

    private Bitmap[] mBitmaps;
    /**
     * Index of the page on the left during a scroll; it pairs with mCurrentOffset, which runs from
     * 0 to 1.
     */
    private int mCurrentPosition;
    private float mCurrentOffset;
    private Paint mEmptyBgPaint;
    private Paint mBitmapsPaint;

    public WelcomeDrawable(Bitmap[] bitmaps, int emptyBackgroundcolor) {
        mBitmaps = bitmaps;
        mBitmapsPaint = new Paint();
        mEmptyBgPaint = new Paint();
        mEmptyBgPaint.setColor(emptyBackgroundcolor);
    }

    public void setPosition(int position, float offset) {
        mCurrentPosition = position;
        mCurrentOffset = offset;

        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Alpha is reset to opaque because the per-page draw below can leave a lower alpha on this
        // shared paint.
        mEmptyBgPaint.setAlpha(255);
        canvas.drawPaint(mEmptyBgPaint);

        // For example, an offset of 0.25 gives the current page alpha 255 - 63 = 192 and the next
        // page alpha 63, so the two always add up to 255.
        draw(canvas, mCurrentPosition, 255 - (int) (mCurrentOffset * 255f));
        draw(canvas, mCurrentPosition + 1, (int) (mCurrentOffset * 255f));
    }

    private void draw(Canvas canvas, int position, int alpha) {

        // A position out of range, such as the page after the last one, or a null slot draws the
        // plain colour at the given alpha; a null array draws it fully opaque.
        if (mBitmaps == null || position < 0 || position >= mBitmaps.length || mBitmaps[position] == null) {
            if (mBitmaps != null) {
                mEmptyBgPaint.setAlpha(alpha);
            } else {
                // no bitmaps at all: draw empty background without alpha
                mEmptyBgPaint.setAlpha(255);
            }
            canvas.drawPaint(mEmptyBgPaint);
            return;
        }

        mBitmapsPaint.setAlpha(alpha);
        canvas.drawBitmap(mBitmaps[position], 0, 0, mBitmapsPaint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
    }

    /**
     * Reports opaque because draw always starts by filling the whole canvas with the colour at
     * alpha 255.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

}
