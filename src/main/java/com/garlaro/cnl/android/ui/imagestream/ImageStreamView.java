/*
 * Hosts the stream as a translucent GL surface above the window and turns touches into controller
 * calls. Scroll distances and fling speeds are divided by the measured width, so the controller
 * works in fractions of the view width. The centre position is saved and restored with instance
 * state, and measuring derives a height from the width and item aspect when the parent leaves it
 * open.
 */
package com.garlaro.cnl.android.ui.imagestream;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class ImageStreamView extends GLSurfaceView {
	private ImageStreamRenderer mRenderer;
	private GestureDetector mGestureDetector;
	private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {		
			// distanceX is previous minus current x, so it is positive when the finger moves left;
			// 200 px on a 1000 px view scrolls by 0.2.
			mRenderer.getController().scrollBy(distanceX / getMeasuredWidth());
			return false;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Pixels per second become view widths per second.
			mRenderer.getController().userFlinged(velocityX / getMeasuredWidth());
			return false;
		}
		
        public void onShowPress (MotionEvent e) {       
			mRenderer.getController().userShowPress(e.getX(), e.getY());
        }
        
        public boolean onSingleTapUp (MotionEvent e) {       
			mRenderer.getController().userTap(e.getX(), e.getY());
        	return false;
        }
	};

	public ImageStreamView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// RGBA with 8 bits per channel and a 16-bit depth buffer; the alpha channel and
		// TRANSLUCENT let content behind show through cleared pixels.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setZOrderOnTop(true);
		mGestureDetector = new GestureDetector(context, mOnGestureListener);
		// With long press off, a slow tap still ends in onSingleTapUp.
		mGestureDetector.setIsLongpressEnabled(false);
		// Views inflated from XML always use item aspect 1.
		initRenderer(1.0f);
	}

	public ImageStreamView(Context context, float itemAspect) {
		super(context);
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setZOrderOnTop(true);
		mGestureDetector = new GestureDetector(context, mOnGestureListener);
		mGestureDetector.setIsLongpressEnabled(false);
		initRenderer(itemAspect);
	}

	private void initRenderer(float itemAspect) {
		mRenderer = new ImageStreamRenderer(itemAspect);
		setRenderer(mRenderer);
	}

	public void setAdapter(ImageStreamController.ImageItemsAdatper adapter) {
		mRenderer.getController().setAdapter(adapter);
	}

	public void setPosition(int position) {
		mRenderer.getController().setPosition(position);
	}

	public int getPosition() {
		return mRenderer.getController().getPosition();
	}

	public void setImageStreamListener(ImageStreamListener listener) {
		mRenderer.getController().setImageStreamListener(listener);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// The superclass state is wrapped under "instance" and the controller position under
		// "position".
		bundle.putParcelable("instance", super.onSaveInstanceState());
		bundle.putInt("position", mRenderer.getController().getPosition());
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			if (bundle.containsKey("position")) {
				mRenderer.getController().setPosition(bundle.getInt("position"));
			}
			super.onRestoreInstanceState(bundle.getParcelable("instance"));
		} else {
			// State that is not a Bundle goes straight to the superclass.
			super.onRestoreInstanceState(state);
		}

	}

	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);

		// getAction is compared unmasked, so only primary-pointer DOWN and UP match; these raw
		// events go to the controller in addition to the detector's callbacks.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mRenderer.getController().userMoveFinished(event.getX(),
					event.getY());
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mRenderer.getController().userTouchScreen(event.getX(),
					event.getY());
		}

		// Returning true claims the whole gesture, so MOVE and UP keep arriving after DOWN.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int modeW = MeasureSpec.getMode(widthMeasureSpec);
		int sizeW = MeasureSpec.getSize(widthMeasureSpec);

		int modeH = MeasureSpec.getMode(heightMeasureSpec);
		int sizeH = MeasureSpec.getSize(heightMeasureSpec);

		int measureWidth = 0;
		int measureHeight = 0;

		// Under UNSPECIFIED the width stays 0, so the preferred height computed from it is also 0.
		if (modeW == MeasureSpec.EXACTLY || modeW == MeasureSpec.AT_MOST) {
			// Width has a given size
			measureWidth = sizeW;
		}

		if (modeH == MeasureSpec.EXACTLY) {
			// Height has fixed size
			measureHeight = sizeH;
		} else if (modeH == MeasureSpec.AT_MOST) {
			// For example, width 1000, aspect 2 and AT_MOST 400 give a preferred height of 500,
			// which is cut to 400.
			measureHeight = mRenderer.getPreferedViewportHeight(measureWidth);

			// Take min of (range height and prefered height)
			if (measureHeight > sizeH) {
				measureHeight = sizeH;
			}
		} else {
			// Height is unspecified - just use prefered height
			measureHeight = mRenderer.getPreferedViewportHeight(measureWidth);
		}

		setMeasuredDimension(measureWidth, measureHeight);
	}

	/**
	 * Host callbacks, stored by the controller through setImageStreamListener.
	 */
	public interface ImageStreamListener {
		void onCenterItemChanged(int newPosition);

		void onImageItemSelected(int position);
	}
}
