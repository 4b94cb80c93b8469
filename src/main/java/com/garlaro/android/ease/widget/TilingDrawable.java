/*
 * Draws a bitmap over the whole canvas, repeating it along each axis that is set to tile and
 * stretching it to the canvas size along any axis that is not. draw builds one scaled copy of the
 * bitmap, then places it in a grid, a column, a row or once, depending on the two flags. A null
 * bitmap draws nothing.
 */
package com.garlaro.android.ease.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class TilingDrawable extends Drawable {
    
    private final Bitmap mBitmap;
    private boolean mTileHorizontal;
    private boolean mTileVertical;
    
    /**
     * The first flag is for the vertical axis and the second for the horizontal one, the reverse
     * of the field order.
     */
    public TilingDrawable(Bitmap bitmap, boolean fillVertical, boolean fillHorizontal) {
        mBitmap = bitmap;
        mTileHorizontal = fillHorizontal;
        mTileVertical = fillVertical;
    }
    
    @Override
    public void draw(Canvas canvas) {
        
        if (mBitmap == null)
            return;
        
        final int canvasWidth = canvas.getWidth();
        final int canvasHeight = canvas.getHeight();
        final int bitmapWidth = mBitmap.getScaledWidth(canvas);
        final int bitmapHeight = mBitmap.getScaledHeight(canvas);
        // One tile more than whole tiles fit, so the last partial tile covers the rest: with a
        // 250-pixel canvas and 100-pixel tiles, three tiles are drawn at 0, 100 and 200.
        int countHorizontal = (int) ((float) canvasWidth / (float) bitmapWidth) + 1;
        int countVertical = (int) ((float) canvasHeight / (float) bitmapHeight) + 1;
        int x, y;
        Bitmap cropedBitmap;
        
        // A tiled axis keeps the bitmap size, and an axis that is not tiled is stretched to the
        // full canvas. A new bitmap is created on every draw.
        cropedBitmap = Bitmap.createScaledBitmap(
            mBitmap, 
            mTileHorizontal ? mBitmap.getWidth() : canvas.getWidth(),
            mTileVertical ? mBitmap.getHeight() : canvas.getHeight(),
            true);
        
        if (mTileVertical && mTileHorizontal) {
            x = 0;
            // Draws column by column: each column starts again at y 0 and steps down by the tile
            // height.
            for (int hor = 0; hor < countHorizontal; hor++) {
                y = 0;
                for (int ver = 0; ver < countVertical; ver++) {
                    
                    canvas.drawBitmap(cropedBitmap, x, y, null);
                    
                    y += bitmapHeight;
                }
                x += bitmapWidth;
            }
        } else if (mTileVertical) {
            y = 0;
            for (int ver = 0; ver < countVertical; ver++) {
                canvas.drawBitmap(cropedBitmap, 0, y, null);
                y += bitmapHeight;
            }
        } else if (mTileHorizontal) {
            x = 0;
            for (int hor = 0; hor < countHorizontal; hor++) {
                canvas.drawBitmap(cropedBitmap, x, 0, null);
                x += bitmapWidth;
            }
        } else {
            // With neither flag set, the one copy already fills the canvas.
            canvas.drawBitmap(cropedBitmap, 0, 0, null);
        }
    }
    
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
    
    @Override
    public void setAlpha(int alpha) {
    }
    
    @Override
    public void setColorFilter(ColorFilter cf) {
    }
}
