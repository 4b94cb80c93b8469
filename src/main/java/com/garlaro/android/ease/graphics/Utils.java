package com.garlaro.android.ease.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

public final class Utils {
    private Utils() {
        // # no instances
    }

    public static int dimColor(int color, float amount) {
        // Keeps RGB and scales the alpha byte by amount; amount 0.5 turns
        // opaque 0xFF into 0x7F. Amount must be in 0..1 or the high bits overflow.
        return (color & 0x00FFFFFF) | (((int) (((color >>> 24) & 0xFF) * amount)) << 24);
    }

    public static void shiftRectF(RectF SRC, float DX, float DY) {

        if (DX != 0f) {
            // The offset is a fraction of the rect's own size; DX 0.5 on a 100 wide rect moves it
            // 50 right.
            float xDelta = SRC.width() * DX;
            SRC.left += xDelta;
            SRC.right += xDelta;
        }

        if (DY != 0f) {
            float yDelta = SRC.height() * DY;
            SRC.top += yDelta;
            SRC.bottom += yDelta;
        }

    }

    /**
     * Binary search for a text size whose measured width fits the rect width.
     */
    public static void adjustTextPaintToFitInRectf(String text, Paint paint,
            RectF boundingRect) {

        // Search range starts at zero up to the rect height, so text never grows taller than the
        // rect.
        float hi = boundingRect.height();
        float lo = 0;

        boolean fitsWidth;

        float width;
        int step = 0;
        do {
            step++;
            paint.setTextSize((hi + lo) / 2);
            width = paint.measureText(text);

            // Text that fits is accepted only within 15% of the width, otherwise the size grows;
            // after 8 halvings the last size tried is kept even if too wide.
            fitsWidth = width < boundingRect.width();
            if (fitsWidth) {
                // stop once the width is within 15% of the requested width
                if ((Math.abs(width - boundingRect.width())
                        / boundingRect.width()) < 0.15f)
                    return;
                else {
                    lo = paint.getTextSize();
                }
            } else {
                hi = paint.getTextSize();
            }

        } while (step < 8);
    }

    /**
     * Convenience method to draw possibly ellipsized text in rect with vertical centered align
     */
    public static void drawTextInsideRectF(Canvas canvas, String text,
            RectF boundingRect, TextPaint paint, boolean ellipsize) {

        if (TextUtils.isEmpty(text))
            return;

        if (ellipsize) {
            // Set text truncated inside rect
            text = TextUtils.ellipsize(text, paint, boundingRect.width(),
                    TextUtils.TruncateAt.END).toString();
        }

        float x;
        float y;
        if (paint.getTextAlign() == Align.CENTER) {
            x = boundingRect.centerX();
            y = boundingRect.centerY();
        } else if (paint.getTextAlign() == Align.LEFT) {
            x = boundingRect.left;
            y = boundingRect.centerY();
        } else if (paint.getTextAlign() == Align.RIGHT) {
            x = boundingRect.right;
            y = boundingRect.centerY();
        } else {
            x = boundingRect.centerX();
            y = boundingRect.centerY();
        }

        FontMetrics fontMetrics = paint.getFontMetrics();
        drawTextCenteredVertically(canvas, text, x, y, paint,
                fontMetrics.ascent, fontMetrics.descent);

    }

    /**
     * Draw <var>text</var> vertically centered around <var>canvasYCenter</var>
     * 
     */
    public static void drawTextCenteredVertically(Canvas canvas, String text,
            float x, float canvasYCenter, TextPaint textPaint,
            float textPaintAscent, float textPaintDescent) {
        // Ascent is negative, so subtracting the mean of ascent and descent moves the baseline
        // down to centre the glyphs on the given y.
        canvas.drawText(text, x, canvasYCenter - (textPaintAscent
                + textPaintDescent) / 2, textPaint);
    }

}
