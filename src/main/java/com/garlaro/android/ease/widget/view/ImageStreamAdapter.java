/*
 * Supplies images to an ImageStreamController by position, wrapping positions around the item
 * array with modulo so the stream can cycle through the items. Items with embedded image data are
 * decoded directly, and the others are fetched by URL through ImageLoader. demandImage returns a
 * bitmap immediately, while requestImage only tells the listener when the image is ready.
 * getPlaceholderBitmap draws a background with a centred placeholder picture, scaled down so it
 * fits inside the side margins.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.garlaro.android.ease.data.fabric.ImageStreamItem;
import com.garlaro.android.ease.net.ImageLoader;
import com.garlaro.android.ease.net.ImageRequest;
import com.garlaro.cnl.android.ui.imagestream.ImageStreamController;

import pl.mobiparking.R;

public class ImageStreamAdapter implements ImageStreamController.ImageItemsAdatper {
    private ImageStreamItem[] mItems;
    private ImageLoader mImageLoader;
    private Resources mRes;
    private Context mContext;

    public ImageStreamAdapter(Context context, ImageStreamItem[] items, ImageLoader imageLoader) {
        mItems = items;
        mImageLoader = imageLoader;
        mRes = context.getApplicationContext().getResources();
        // Only the application context and its resources are stored.
        mContext = context.getApplicationContext();
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Bitmap getPlaceholderBitmap(int width, int height) {
        // The picture is kept at least this margin away from each side.
        int standardMargin = mRes.getDimensionPixelSize(R.dimen.standard_side_margin);

        Drawable bgDrawable = mRes.getDrawable(R.drawable.placeholder_bg);
        Bitmap placeholderImg = BitmapFactory.decodeResource(mRes, R.drawable.placeholder_img);

        // A requested size of zero falls back to the placeholder picture's own size.
        int bmpWidth = (width == 0) ? placeholderImg.getWidth() : width;
        int bmpHeight = (height == 0) ? placeholderImg.getHeight() : height;

        Bitmap placeholderBitmap = Bitmap.createBitmap(
                bmpWidth,
                bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(placeholderBitmap);

        bgDrawable.setBounds(0, 0, bmpWidth, bmpHeight);
        bgDrawable.draw(canvas);

        int iWidth = placeholderImg.getWidth();
        int iHeight = placeholderImg.getHeight();
        // For example, a 300 px bitmap with a 16 px margin leaves 268 px, so a 400x200 picture
        // becomes 268 wide and 200*268/400 = 134 high, using integer division.
        if (iWidth > bmpWidth - 2 * standardMargin) {
            iHeight = iHeight* (bmpWidth - 2 * standardMargin)/ iWidth;
            iWidth = bmpWidth - 2 * standardMargin;
        }

        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        // The destination rect centres the picture; in the example above, its left edge is (300 -
        // 268) / 2 = 16.
        canvas.drawBitmap(placeholderImg,
                new Rect(0, 0, placeholderImg.getWidth(), placeholderImg.getHeight()),
                new Rect((bmpWidth - iWidth)/2, (bmpHeight - iHeight)/2, (bmpWidth + iWidth)/2,
                        (bmpHeight + iHeight)/2),
                paint);

        return placeholderBitmap;
    }

    @Override
    public Bitmap demandImage(int position, int width, int height, Bitmap.Config config) {
        Bitmap demandedImage = null;

        if (mItems != null) {
            // Position 7 with 5 items maps to item 2.
            ImageStreamItem item = mItems[position % mItems.length];

            if (item.getImage() != null) {
                if (item.getImage().getData() != null) {
                    // Embedded data is decoded at the requested size, and the URL is not used.
                    demandedImage = ImageRequest.prepareBitmap(mContext, item.getImage().getData(), width, height);
                } else {
                    demandedImage = mImageLoader.demandImage(item.getImage().getUrl(), width, height, config);
                }
            }
        }

        return demandedImage;
    }

    @Override
    public void requestImage(final int position, int width, int height, Bitmap.Config config,
            final IImageStreamLoadingListener listener) {
        if (mItems != null) {
            ImageStreamItem item = mItems[position % mItems.length];

            if (item != null && item.getImage() != null) {
                if (item.getImage().getData() != null) {
                    // The data is already present, so success is reported at once without loading.
                    if (listener != null) {
                        listener.onSuccess(position);
                    }
                } else {
                    // The listener receives the caller's position, not the wrapped array index.
                    mImageLoader.loadImage(item.getImage().getUrl(), width, height, new ImageLoader.ImageLoaderListener() {

                        @Override
                        public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                            if (listener != null) {
                                listener.onSuccess(position);
                            }
                        }

                        @Override
                        public void onError(Bitmap bitmap, String imageUrl) {
                            if (listener != null) {
                                listener.onError(position);
                            }
                        }

                    }, false);
                }
            }
        }
    }
}
