/*
 * Shows one stream item's image at a time and advances to the next on a timer, fetching bitmaps
 * through an adapter built with the hosting activity's image loader. loadCurrentImage does most of
 * the work. It runs after every measure pass, every flip and every successful background load, and
 * shows either the ready bitmap or a placeholder while it requests the current and next positions.
 * A single Timer starts when the window becomes visible or when a real bitmap is first shown, and
 * it stops on hide or detach. Each of its one-shot tasks posts a flip to the UI thread and
 * schedules the next task.
 */
package com.garlaro.android.ease.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.ImageStreamItem;
import com.garlaro.android.ease.net.ImageLoader;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;
import com.garlaro.cnl.android.ui.imagestream.ImageStreamController;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import pl.mobiparking.R;

/**
 * Automatic flipping {@link ImageView} which allows to flip through projected
 * fabric {@link ImageStreamItem}s. Works as {@link ViewWidget}.
 */
public class ImageStreamFlipperWidget extends AdjustableImageView implements ViewWidget {

    /**
     * Fallback flip interval in milliseconds, used whenever mItemsDuration is zero or negative.
     */
    private final static long DEFAULT_ITEMS_DURATION = 10000;

    private ImageStreamItem[] mItems;
    private ImageStreamAdapter mAdapter;

    private int mPixelWidth;
    private int mPixelHeight;

    /**
     * Grows by one on every flip and is never wrapped here. Item lookups use mCurrentPosition %
     * mItems.length, so with 3 items position 7 shows item 1. The value survives instance-state
     * save and restore.
     */
    private int mCurrentPosition;
    // UI thread only
    private HashSet<Integer> mErrorImages = new HashSet<Integer>();

    /**
     * Null whenever flipping is stopped. Every creation site checks for null first, so only one
     * Timer runs, and each tick schedules the next one-shot task on it.
     */
    private Timer mTimer;
    private long mItemsDuration;
    /**
     * Multiplies image colours by the tile highlight colour. It is built once and shared by every
     * HighlightingDrawable.
     */
    private ColorFilter mHighlightColorFilter;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Clicks do nothing while there are no items. Otherwise the shown item is found with
            // the same modulo, and its action runs only when the base context is an EASEActivity.
            if (mItems == null || mItems.length <= 0) return;

            ImageStreamItem item = mItems[mCurrentPosition % mItems.length];
            if (item.getOnClick() != null) {

                Context context = getBaseContext();
                if (context instanceof EASEActivity) {
                    ((EASEActivity) context).executeAction(item.getOnClick());
                }
            }
        }
    };

    /**
     * Passed to every requestImage call. A success at any position, including the prefetched next
     * one, re-runs loadCurrentImage so that a bitmap that is now ready replaces the placeholder.
     */
    private ImageStreamController.ImageItemsAdatper.IImageStreamLoadingListener imageStreamLoadingListener = new ImageStreamController.ImageItemsAdatper.IImageStreamLoadingListener() {

        @Override
        public void onSuccess(int position) {

            loadCurrentImage();
        }

        @Override
        public void onError(int position) {

            // Remembers failed positions so loadCurrentImage skips requesting them again.
            mErrorImages.add(position);
        }
    };

    private MarginHelper mMarginHelper;

    private ImageLoader mImageLoader;

    public ImageStreamFlipperWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The loader stays null when the context is not an EASEActivity, and setItems passes it to
        // the adapter as it is.
        if (context instanceof EASEActivity) {
            mImageLoader = ((EASEActivity) context).getImageLoader();
        }

        mMarginHelper = new MarginHelper(context);

        mHighlightColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.tile_highlight),
                PorterDuff.Mode.MULTIPLY);

        // Stays in effect until setPixelSize picks a scale type from the given size.
        setScaleType(ScaleType.CENTER_INSIDE);

        setOnClickListener(mOnClickListener);
    }

    /**
     * @param valueSec How many seconds each element stays on the screen
     */
    public void setItemsDurationSec(int valueSec) {
        // Converts seconds to milliseconds with a long multiply, so 5 becomes 5000. A value of 0
        // or less makes scheduling fall back to DEFAULT_ITEMS_DURATION. Only tasks scheduled after
        // this call use the new value.
        mItemsDuration = valueSec * 1000L;
    }

    /**
     * Sets array of items to project
     *
     * @param items to project
     */
    public void setItems(ImageStreamItem[] items) {
        mItems = items;
        // Each call builds a new adapter. mCurrentPosition is not reset, so the next image is the
        // old position modulo the new length.
        mAdapter = new ImageStreamAdapter(getContext(), items, mImageLoader);
    }

    /**
     * Set actual size of projected image
     * <p>
     * Image will be resized to fit into provided width and height
     *
     * @param width
     * @param height
     */
    public void setPixelSize(int width, int height) {
        mPixelWidth = width;
        mPixelHeight = height;

        // A zero dimension means no fixed size. The image is cropped to fill the view, and
        // loadCurrentImage uses the measured size instead. Otherwise the image is fitted inside
        // the given size.
        if (width == 0 || height == 0) {
            setScaleType(ScaleType.CENTER_CROP);
        } else {
            setScaleType(ScaleType.CENTER_INSIDE);
        }

        // Make sure image tries to fit new size
        postInvalidate();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        // The superclass state is wrapped with the position under fixed keys, and
        // onRestoreInstanceState must read the same keys.
        state.putParcelable("instanceState", super.onSaveInstanceState());
        state.putInt("currentPosition", mCurrentPosition);

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        // State that was not produced by onSaveInstanceState goes to the superclass unchanged.
        if (parcelable instanceof Bundle) {
            Bundle state = (Bundle) parcelable;
            mCurrentPosition = state.getInt("currentPosition");

            super.onRestoreInstanceState(state.getParcelable("instanceState"));
        } else {
            super.onRestoreInstanceState(parcelable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops flipping when the view leaves the window. A later VISIBLE change or a shown bitmap
        // creates a fresh Timer.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Stop / restart timer on hide / show window
        if (visibility == VISIBLE) {
            if (mTimer == null) {
                mTimer = new Timer();
                // The first flip comes one full duration after the window is shown.
                mTimer.schedule(new FlipImageTimerTask(), mItemsDuration > 0 ? mItemsDuration : DEFAULT_ITEMS_DURATION);
            }
        } else {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Loads proper image and adds it to the view
     */
    private void loadCurrentImage() {
        // With no adapter or no items, the current image is left as it is.
        if (mAdapter != null && mAdapter.getCount() > 0) {

            // A zero pixel size falls back to the measured size, so the requested bitmap matches
            // the size onMeasure produced.
            int width = mPixelWidth != 0 ? mPixelWidth : getMeasuredWidth();
            int height = mPixelHeight != 0 ? mPixelHeight : getMeasuredHeight();

            // Load actual image and show it on end of loading
            Bitmap bitmap = mAdapter.demandImage(mCurrentPosition, width, height, Bitmap.Config.ARGB_8888);
            if (bitmap != null) {
                // Showing a real bitmap also starts the flip timer if none is running, which can
                // happen before any visibility change arrives.
                setImageBitmap(bitmap);

                if (mTimer == null) {
                    mTimer = new Timer();
                    mTimer.schedule(new FlipImageTimerTask(), mItemsDuration > 0 ? mItemsDuration : DEFAULT_ITEMS_DURATION);
                }
                // Show placeholder and request image
            } else {
                // Request missing images (avoid erroneous ones)
                if (!mErrorImages.contains(mCurrentPosition)) {
                    // Each request gets the shared listener, which calls back into this method
                    // when the load finishes.
                    mAdapter.requestImage(mCurrentPosition, width, height, Bitmap.Config.ARGB_8888, imageStreamLoadingListener);
                }
                // Prefetch
                if (!mErrorImages.contains(mCurrentPosition + 1)) {
                    // Requests the following position ahead of time so that the next flip can find
                    // its bitmap ready.
                    mAdapter.requestImage(mCurrentPosition + 1, width, height, Bitmap.Config.ARGB_8888, imageStreamLoadingListener);
                }

                // The placeholder stays until a successful load triggers loadCurrentImage again.
                setImageBitmap(mAdapter.getPlaceholderBitmap(width, height));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int newWidth = width;
        int newHeight = height;

        // EXACTLY keeps the parent size. AT_MOST takes the smaller of the parent limit and the
        // pixel size, and UNSPECIFIED takes the pixel size. For example, AT_MOST 600 with
        // mPixelWidth 400 gives 400, and with no pixel size set both non-exact modes give 0.
        if (widthMode == MeasureSpec.AT_MOST) {
            newWidth = Math.min(width, mPixelWidth);
        } else if (widthMode != MeasureSpec.EXACTLY) {
            newWidth = mPixelWidth;
        }

        if (heightMode == MeasureSpec.AT_MOST) {
            newHeight = Math.min(height, mPixelHeight);
        } else if (heightMode != MeasureSpec.EXACTLY) {
            newHeight = mPixelHeight;
        }

        setMeasuredDimension(newWidth, newHeight);

        // Loading on each measure pass makes the first image appear once a size is known.
        loadCurrentImage();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The wrapper choice depends on the item at mCurrentPosition, so the position must be
        // updated before a bitmap is set.
        ImageStreamItem item = mItems[mCurrentPosition % mItems.length];

        // Ugly hack for applying highlighting to clickables
        if (item != null && item.getOnClick() != null) {
            // A stateful drawable lets the view's pressed, focused and selected states tint the
            // image.
            setImageDrawable(new HighlightingDrawable(bm));
        } else {
            super.setImageBitmap(bm);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        mMarginHelper.applyMargins(this);
    }

    @Override
    public void setMargins(int left, int top, int right, int bottom) {
        // A negative argument leaves that side's margin unchanged, so callers can update single
        // sides.
        if (left >= 0) {
            mMarginHelper.setLeftMarginValue(left);
        }
        if (right >= 0) {
            mMarginHelper.setRightMarginValue(right);
        }
        if (top >= 0) {
            mMarginHelper.setTopMarginValue(top);
        }
        if (bottom >= 0) {
            mMarginHelper.setBottomMarginValue(bottom);
        }
    }

    @Override
    public void setDisableBottomMargin(boolean disable) {
        mMarginHelper.bottomDisabled(disable, this);
    }

    @Override
    public void setDisableTopMargin(boolean disable) {
        mMarginHelper.topDisabled(disable, this);
    }

    @Override
    public void setDisableLeftMargin(boolean disable) {
        mMarginHelper.leftDisabled(disable, this);
    }

    @Override
    public void setDisableRightMargin(boolean disable) {
        mMarginHelper.rightDisabled(disable, this);
    }

    /**
     * Task which is responsible for flipping images
     */
    private class FlipImageTimerTask extends TimerTask {

        /**
         * TimerTask runs on the Timer's background thread. post moves the position change and
         * bitmap update to the UI thread, where mErrorImages and the view are used.
         */
        @Override
        public void run() {
            // Run on UI Thread
            post(new Runnable() {

                @Override
                public void run() {
                    mCurrentPosition++;

                    loadCurrentImage();

                    // The null check skips rescheduling after a hide or detach has cancelled and
                    // cleared the timer.
                    if (mTimer != null) {
                        // Later flips use the same default as the first one when no positive
                        // duration was set.
                        mTimer.schedule(new FlipImageTimerTask(), mItemsDuration > 0 ? mItemsDuration : DEFAULT_ITEMS_DURATION);
                    }
                }
            });
        }
    }

    /**
     * Bitmap drawable that applies mHighlightColorFilter while its view is pressed, focused or
     * selected.
     */
    private class HighlightingDrawable extends BitmapDrawable {

        public HighlightingDrawable(Bitmap bmp) {
            super(getResources(), bmp);
        }

        @Override
        public boolean isStateful() {
            // Returning true makes the view pass its drawable state changes to onStateChange.
            return true;
        }

        @Override
        protected boolean onStateChange(int[] state) {
            if (isStateful()) {
                int pressed_ = 0;
                int focused_ = 0;
                int selected_ = 0;

                for (int aState : state) {
                    if (aState == android.R.attr.state_pressed) {
                        pressed_ = 1;
                    } else if (aState == android.R.attr.state_focused) {
                        focused_ = 1;
                    } else if (aState == android.R.attr.state_selected) {
                        selected_ = 1;
                    }
                }

                // Any one of the three states turns the tint on, and the absence of all three
                // removes it. invalidateSelf then redraws with the new filter.
                if (pressed_ == 0 && focused_ == 0 && selected_ == 0) {
                    setColorFilter(null);
                } else {
                    setColorFilter(mHighlightColorFilter);
                }

                invalidateSelf();
            }

            return super.onStateChange(state);
        }

    }

    @Override
    public void setManagedByAdapter(BaseAdapter baseAdapter, ViewWidget.ManagingListViewAdapter managingListViewAdapter) {
        // Do nothing
    }

    /**
     * Returns an Activity context unchanged and unwraps a ContextWrapper by one level. Callers
     * check the result for EASEActivity before running actions.
     */
    protected Context getBaseContext() {
        Context context = getContext();

        if (context instanceof Activity) {
            return context;
        } else if (context instanceof ContextWrapper) {
            return ((ContextWrapper) context).getBaseContext();
        }

        return context;
    }
}
