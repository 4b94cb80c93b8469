/*
 * Shows an Image in an ImageView, either from a bitmap that is available at once or by loading it
 * asynchronously through the activity's ImageLoader, with either a frame-animation placeholder or
 * an alpha fade-in. setImage registers a one-shot pre-draw listener that resolves the bitmap once
 * the view is measured; if none is found it keeps the image in mImageToLoad, which onDraw passes
 * to the loader, or, with frame animation disabled, the listener starts the load itself.
 * mImageLoaderListener then installs the bitmap, or tells the managing adapter to rebind. Scaling
 * flags and forced sizes feed the intrinsic size of the inner bitmap drawable. An optional
 * server-time window, driven by Timer tasks, switches between text before the window, the image,
 * and text after it, and it survives instance-state save and restore.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.ListDataManager.ListDataAdapter;
import com.garlaro.android.ease.data.fabric.Image;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.Types.ImageAnimation;
import com.garlaro.android.ease.data.fabric.Types.ImageScaleProperty;
import com.garlaro.android.ease.data.fabric.Types.ImageWidgetType;
import com.garlaro.android.ease.data.fabric.Types.UIGeneration;
import com.garlaro.android.ease.net.ImageLoader;
import com.garlaro.android.ease.net.ImageLoader.ImageLoaderListener;
import com.garlaro.android.ease.net.ImageRequest;
import com.garlaro.android.ease.utils.ServerTimeController;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;

import java.util.Timer;
import java.util.TimerTask;

import pl.mobiparking.R;

public class ImageWidget extends AdjustableImageView implements ViewWidget {

	/**
	 * In BEFORE_TEXT and AFTER_TEXT, onDraw skips the image and draws the matching text instead; a
	 * null state draws the image as IMAGE does.
	 */
	public enum VisibilityState {
		BEFORE_TEXT, IMAGE, AFTER_TEXT
	};

	/**
	 * Fade-in trace: the first frame resets alpha 255 to 0, then each frame adds 8 (8, 16, ...
	 * 248), and 248 + 8 = 256 clamps to 255, so the fade spans 33 redraws.
	 */
	private static final int TRANSITION_ALPHA_STEP = 8;

	private Types.ImageWidgetType mType = Types.ImageWidgetType.STANDARD;

	/**
	 * Positive values override the intrinsic size of ImageWidgetBitmapDrawable; zero or negative
	 * values leave it to the bitmap and the scale flags.
	 */
	private int mForcedHeight;
	private int mForcedWidth;

	private boolean mDisableFiltering;

	private boolean mFillVertical;

	private boolean mUseAllSpace;

	private boolean mTouchHighlighting;

	/**
	 * Image still to be fetched. setImage stores it when no bitmap was found, and onDraw clears it
	 * after its first pass whether or not a load was started.
	 */
	private Image mImageToLoad;
	/**
	 * When both coordinates are positive, setImage reserves this size with a FixedSizeDrawable
	 * while the image loads.
	 */
	private Point mImageToLoadDimension;
	/**
	 * Loader placeholder taken from R.drawable.loader; while non-null the overlay is not drawn,
	 * and it is reset to null once a real bitmap or error image is set.
	 */
	private AnimationDrawable mFrameAnimation;

	private ImageLoader mImageLoader;

	private ColorFilter mHighlightColorFilter;

	/**
	 * When true, the fade-in replaces the loader animation, and setImage starts loading at once
	 * instead of leaving it to onDraw.
	 */
	private boolean mDisableFrameAnimation;
	private boolean mRestoreOrginalDensity;
	/**
	 * Set once setImage queues a URL image; only then may a list-managed widget fade in a URL the
	 * adapter has not handled before.
	 */
	private boolean mAllowTransitionOnList;
	private Types.Density mImageDensity;
	/**
	 * Overlay density in dpi, used in onDraw to scale the overlay's intrinsic size to the screen
	 * density.
	 */
	private int mOverlayDensity;
	private VisibilityState mVisibilityState;

	private Long mStartShowingTime;
	private Long mEndShowingTime;

	/**
	 * URL of the image currently fading in; null means no fade. It is cleared when alpha reaches
	 * 255 or when the drawable is not a bitmap wrapper.
	 */
	private String mTransitionImageKey;

	private Drawable mOverlayDrawable;

	private String mBeforeShowText;
	private String mAfterShowText;

	private Timer mTimer;
	private MarginHelper mMarginHelper;

	/**
	 * With an adapter set, a loaded image triggers notifyDataSetChanged instead of being set
	 * directly, and a busy list layout defers loads.
	 */
	private BaseAdapter mManagingAdapter;
	private ManagingListViewAdapter mManagingListLayout;

	public ImageWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMarginHelper = new MarginHelper(context);
		mImageToLoadDimension = new Point();
		// Without an EASEActivity context mImageLoader stays null, and URL images are then never
		// loaded asynchronously.
		if (context instanceof EASEActivity) {
			mImageLoader = ((EASEActivity) context).getImageLoader();
		}
		// MULTIPLY tints the bitmap with the tile_highlight color while the drawable is pressed,
		// focused or selected.
		mHighlightColorFilter = new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.tile_highlight), Mode.MULTIPLY);
		setAdjustViewBounds(true);
	}

	public void setUIGeneration(UIGeneration uiGeneration) {
		// Only BETA sets the flag; other generations leave it as it was, so it cannot be switched
		// back off here.
		if (uiGeneration == UIGeneration.BETA) {
			mDisableFrameAnimation = true;
		}
	}

	/**
	 * Flags are only ever switched on; properties that are not listed keep their earlier values,
	 * and a null array changes nothing.
	 */
	public void setScaleProperties(ImageScaleProperty[] scaleProperties) {
		if (scaleProperties != null) {
			for (ImageScaleProperty imageScaleProperty : scaleProperties) {
				switch (imageScaleProperty) {
				case DISABLE_FILTERING:
					setDisableFiltering(true);
					break;
				case USE_ALL_SPACE:
					setUseAllSpace(true);
					break;
				case FILL_VERTICAL:
					setFillVertical(true);
					break;
				default:
					break;
				}
			}
			// forced redraw to update image according to new scaling
			Drawable draw = getDrawable();
			// Wrapping the same bitmap in a new drawable makes ImageView pick up the intrinsic
			// size again, which now depends on the updated flags.
			if (draw instanceof ImageWidgetBitmapDrawable) {
				setImageBitmap(((ImageWidgetBitmapDrawable) draw).getBitmap());
			}
		}
	}

	private boolean isDisableFiltering() {
		return mDisableFiltering;
	}

	public void setForcedHeight(int forcedHeight) {
		this.mForcedHeight = forcedHeight;
	}

	public void setForcedWidth(int forcedWidth) {
		this.mForcedWidth = forcedWidth;
	}

	private void setDisableFiltering(boolean disableFiltering) {
		this.mDisableFiltering = disableFiltering;
	}

	private boolean isUseAllSpace() {
		return mUseAllSpace;
	}

	private void setUseAllSpace(boolean useAllSpace) {
		this.mUseAllSpace = useAllSpace;
	}

	public void setFillVertical(boolean fillVertical) {
		this.mFillVertical = fillVertical;
	}

	public boolean isFillVertical() {
		return mFillVertical;
	}

	public void setType(ImageWidgetType type) {
		// Only TILE is stored, and it also turns on touch highlighting; any other type is ignored,
		// so the STANDARD default stays.
		if (type == ImageWidgetType.TILE) {
			this.mType = type;
			initTouchHighlighting();
		}
	}

	private void initTouchHighlighting() {
		this.mTouchHighlighting = true;
	}

	private void disableTouchHighlighting() {
		this.mTouchHighlighting = false;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// Highlighting follows clickability: a listener enables it, and null disables it even for
		// a TILE widget.
		if (l != null) {
			initTouchHighlighting();
		} else {
			disableTouchHighlighting();
		}
		super.setOnClickListener(l);
	}

	public void setAnimationType(ImageAnimation animationType) {

		// A null type does not cancel a running pulse; setting the repeat count to 1 lets it stop
		// after a limited number of further repeats instead of looping forever.
		if (animationType != null) {
			switch (animationType) {
			case PULSE:
				setAnimation(generatePulseAnimation());
				postInvalidate();
				break;
			default:
				break;
			}
		} else {
			if (getAnimation() != null && getAnimation().hasStarted() && !getAnimation().hasEnded()) {
				getAnimation().setRepeatCount(1);
			}
		}
	}

	private Animation generatePulseAnimation() {
		float scaleFactor = getResources().getFraction(R.dimen.PULSE_ANIMATION_SCALE_FACTOR, 1, 1);

		int animationDuration = getResources().getInteger(R.integer.PULSE_ANIMATION_DURATION);

		// Scales from 1 up to the configured factor around the view's center, then REVERSE mode
		// plays it back down, repeating without end.
		ScaleAnimation pulseAnimation = new ScaleAnimation(1, scaleFactor, 1, scaleFactor, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		pulseAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		pulseAnimation.setRepeatCount(Animation.INFINITE);
		pulseAnimation.setRepeatMode(Animation.REVERSE);
		pulseAnimation.setDuration(animationDuration);

		return pulseAnimation;
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// Starts any attached animation that has not yet started whenever the view is invalidated,
		// so setAnimation followed by postInvalidate gets it running.
		if (getAnimation() != null && !getAnimation().hasStarted() && !getAnimation().hasEnded()) {
			getAnimation().start();
		}
	}

	@Override
	public void setLayoutParams(LayoutParams params) {
		super.setLayoutParams(params);
		// Tiles keep the margins given in the params; other types have MarginHelper's stored
		// margins applied again, because new params would replace them.
		if (mType != ImageWidgetType.TILE) {
			mMarginHelper.applyMargins(this);
		}
	}

	@Override
	public void setMargins(int left, int top, int right, int bottom) {
		// Negative values leave that side unchanged; for example, setMargins(-1, 10, -1, -1)
		// changes only the top margin.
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
		mMarginHelper.applyMargins(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final Image image = mImageToLoad;

		if (image != null) {
			if (mImageLoader != null && image.getUrl() != null) {
				// A busy list skips the load for now; the last argument is true only when the
				// widget is not inside a managed list.
				if (mManagingListLayout == null || !(mManagingListLayout.isListBusy())) {
					mImageLoader.loadImage(mImageToLoad.getUrl(), mImageLoaderListener, mManagingListLayout == null);
				}

				if (mFrameAnimation == null && !mDisableFrameAnimation) {
					setImageResource(R.drawable.loader);

					if (mType == ImageWidgetType.TILE) {
						setBackgroundColor(Color.WHITE);
					}

					mFrameAnimation = (AnimationDrawable) getDrawable();
				}
			}

			// The pending image is dropped after this pass even if the load was skipped, so a busy
			// list has to call setImage again.
			mImageToLoad = null;
		}

		// A null state means the show and hide window is not in use, so the image is drawn as
		// usual.
		if (mVisibilityState == null || mVisibilityState == VisibilityState.IMAGE) {

			if (mFrameAnimation != null) {
				mFrameAnimation.start();
			}

			// fade-in transition of a newly set image when frame animation is disabled
			if (mTransitionImageKey != null && getDrawable() != null && mDisableFrameAnimation) {
				if (getDrawable() instanceof ImageWidgetBitmapDrawable) {
					// Records the URL with the list adapter so a recycled row showing the same URL
					// does not fade again (see hasHandledData in setImage).
					if (mManagingAdapter instanceof ListDataAdapter) {
						((ListDataAdapter) mManagingAdapter).putHandledData(mTransitionImageKey);
					}
					if (((ImageWidgetBitmapDrawable) getDrawable()).getAlphaCompat() == 255) {
						((ImageWidgetBitmapDrawable) getDrawable()).setAlphaCompat(0);
					} else {
						int nextValue = ((ImageWidgetBitmapDrawable) getDrawable()).getAlphaCompat() + TRANSITION_ALPHA_STEP;
						if (nextValue >= 255) {
							mTransitionImageKey = null;
							((ImageWidgetBitmapDrawable) getDrawable()).setAlphaCompat(255);
						} else {
							((ImageWidgetBitmapDrawable) getDrawable()).setAlphaCompat(nextValue);
						}
					}
				} else {
					mTransitionImageKey = null;
				}
				// Requests another frame so the fade keeps advancing until mTransitionImageKey is
				// cleared.
				postInvalidate();
			}

			super.onDraw(canvas);

			// The overlay is drawn only over a final image: no loader animation, no pending load,
			// and no fade in progress.
			if (mFrameAnimation == null && mImageToLoad == null && mOverlayDrawable != null && !(mTransitionImageKey != null && mDisableFrameAnimation)) {
				int currentWidth = getMeasuredWidth();
				int currentHeight = getMeasuredHeight();
				int currentDensity = getResources().getDisplayMetrics().densityDpi;

				// Example: a 48 px overlay at overlay density 160 on a 320 dpi screen gives 96 px;
				// in a 200 px wide view it spans from (200-96)/2 = 52 to (200+96)/2 = 148.
				int resultWidth = (mOverlayDrawable.getIntrinsicWidth() * currentDensity) / mOverlayDensity;
				int resultHeight = (mOverlayDrawable.getIntrinsicHeight() * currentDensity) / mOverlayDensity;

				mOverlayDrawable.setBounds((currentWidth - resultWidth) / 2, (currentHeight - resultHeight) / 2, (currentWidth + resultWidth) / 2, (currentHeight + resultHeight) / 2);
				mOverlayDrawable.draw(canvas);
			}
		}

		if (mVisibilityState != null) {
			// Text is drawn after the image pass, so it appears only in the two text states, where
			// the image itself is skipped.
			if (mVisibilityState == VisibilityState.BEFORE_TEXT) {
				drawImageText(canvas, mBeforeShowText);
			} else if (mVisibilityState == VisibilityState.AFTER_TEXT) {
				drawImageText(canvas, mAfterShowText);
			}
		}
	}

	private void drawImageText(Canvas canvas, String text) {
		// Null or empty text draws nothing. The text is cut with an ellipsis to the measured
		// width, and its baseline sits at the vertical center.
		if (!TextUtils.isEmpty(text)) {

			TextPaint textPaint = new TextPaint();
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_normal));
			textPaint.setColor(Color.BLACK);
			textPaint.setTextAlign(Align.CENTER);

			String ellipsizeString = TextUtils.ellipsize(text, textPaint, getMeasuredWidth(), TextUtils.TruncateAt.END).toString();

			canvas.drawText(ellipsizeString, getMeasuredWidth() / 2, getMeasuredHeight() / 2, textPaint);
		}
	}

	public void setOverlayImage(Image overlayImage) {
		if (overlayImage != null) {
			// The overlay density passes through Image.calculateDensity so it matches the
			// screen-density units used in onDraw; a null image removes the overlay.
			mOverlayDrawable = overlayImage.getDrawable(getContext(), true);
			mOverlayDensity = Image.calculateDensity(getContext(), overlayImage.getDensity());
		} else {
			mOverlayDrawable = null;
		}
	}

	public void setImage(final Image image) {
		if (image != null) {
			// Work is deferred until the pre-draw pass so the measured size is known; the listener
			// removes itself first, so it runs once per setImage call.
			getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {

					getViewTreeObserver().removeOnPreDrawListener(this);

					// forced redraw to update image according to new scaling
					if (isFillVertical()) {
						Drawable draw = getDrawable();
						if (draw instanceof ImageWidgetBitmapDrawable) {
							setImageBitmap(((ImageWidgetBitmapDrawable) draw).getBitmap());
						}
					}

					boolean fromLocal = false;
					Bitmap bitmap = null;
					// With a positive reserved size, a locally decoded image that has no raw data
					// and a measured view gets the screen density (fromLocal), so it is not
					// rescaled.
					if (mImageToLoadDimension.x > 0 && mImageToLoadDimension.y > 0) {
						bitmap = image.getBitmap(getContext(), mType == ImageWidgetType.STANDARD, getMeasuredWidth(), getMeasuredHeight(), null);

						if (image.getData() == null && getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
							fromLocal = true;
						}
					} else {
						bitmap = image.getBitmap(getContext(), mType == ImageWidgetType.STANDARD, getMeasuredWidth(), getMeasuredHeight(), mImageToLoadDimension);
					}

					// Before queuing an async load, it asks the loader for an image it may be able
					// to return at once.
					if (bitmap == null && image.getUrl() != null && mImageLoader != null) {
						bitmap = mImageLoader.demandImage(image.getUrl());
					}

					if (bitmap == null) {
						// If a reserved size is set and no FixedSizeDrawable is shown yet, the
						// else branch installs one and calls setImage again, so the next pre-draw
						// takes this branch with the space already reserved.
						if (mImageToLoadDimension.x <= 0 || mImageToLoadDimension.y <= 0 || (getDrawable() instanceof FixedSizeDrawable)) {
							if (image.getUrl() != null) {
								mAllowTransitionOnList = true;
							}
							mImageToLoad = image;

							mImageDensity = image.getDensity();
							// Density and its restore flag are kept for mImageLoaderListener,
							// which applies them when the bitmap arrives.
							mRestoreOrginalDensity = !shouldIgnoreOrginalDensity(ImageWidget.this.getContext(), image);

							if (mFrameAnimation == null && !mDisableFrameAnimation) {
								setImageResource(R.drawable.loader);

								if (mType == ImageWidgetType.TILE) {
									setBackgroundColor(Color.WHITE);
								}

								mFrameAnimation = (AnimationDrawable) getDrawable();
							}

							if (mDisableFrameAnimation) {
								// Clears the drawable so the fade can start from empty;
								// mImageToLoad is cleared only if the load is actually requested
								// here.
								setImageBitmap(null);
								if (mImageLoader != null && mImageToLoad.getUrl() != null) {
									if ((mManagingListLayout == null) || !mManagingListLayout.isListBusy()) {
										// Requested size: temp photos use the measured size, or
										// the screen width by the photo area height before
										// measurement; content URIs always use the latter; other
										// URLs send 0 by 0.
										int width = 0;
										int height = 0;
										if (image.getUrl() != null) {
											if (image.getUrl().startsWith(getResources().getString(R.string.TMP_PHOTOS_PREFIX))) {
												if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
													width = getMeasuredWidth();
													height = getMeasuredHeight();
												} else {
													width = getContext().getResources().getDisplayMetrics().widthPixels;
													height = getContext().getResources().getDimensionPixelSize(R.dimen.photo_widget_image_area_height);
												}
											} else if (image.getUrl().startsWith(getResources().getString(R.string.CONTENT_PREFIX))) {
												width = getContext().getResources().getDisplayMetrics().widthPixels;
												height = getContext().getResources().getDimensionPixelSize(R.dimen.photo_widget_image_area_height);
											}
										}
										mImageLoader.loadImage(mImageToLoad.getUrl(), width, height, mImageLoaderListener, mManagingListLayout == null);
									}
									mImageToLoad = null;
								}
							}
						} else {
							setImageDrawable(new FixedSizeDrawable(mImageToLoadDimension.x, mImageToLoadDimension.y));
							setImage(image);
						}
					} else {
						// Skips the work when this exact bitmap is already shown, so a repeated
						// bind does not reset the fade or the scale type.
						if (!(getDrawable() instanceof ImageWidgetBitmapDrawable) || ((ImageWidgetBitmapDrawable) getDrawable()).getBitmap() != bitmap) {
							if (fromLocal) {
								bitmap.setDensity(getResources().getDisplayMetrics().densityDpi);
							} else {
								Image.setBitmapDensity(getContext(), image.getDensity(), bitmap, !shouldIgnoreOrginalDensity(ImageWidget.this.getContext(), image));
							}

							setImageBitmap(bitmap);

							mFrameAnimation = null;
							mImageToLoad = null;

							if (mAllowTransitionOnList && mManagingAdapter instanceof ListDataAdapter) {
								// The fade runs only for URLs the adapter has not yet handled; an
								// already handled URL shows at full alpha at once.
								mTransitionImageKey = ((ListDataAdapter) mManagingAdapter).hasHandledData(image.getUrl()) ? null : image.getUrl();
							} else {
								mTransitionImageKey = null;
							}

							// Temp photos and content URIs are cropped to fill; otherwise TILE
							// crops, a fill-vertical STANDARD centers, and STANDARD fits
							// nine-patches with FIT_XY and other bitmaps with CENTER_INSIDE.
							if (image.getUrl() != null
									&& (image.getUrl().startsWith(ImageWidget.this.getResources().getString(R.string.TMP_PHOTOS_PREFIX)) || image.getUrl().startsWith(
											ImageWidget.this.getResources().getString(R.string.CONTENT_PREFIX)))) {
								setScaleType(ImageView.ScaleType.CENTER_CROP);
							} else {
								switch (mType) {
								case TILE:
									setScaleType(ImageView.ScaleType.CENTER_CROP);
									break;
								case STANDARD:
									if (isFillVertical()) {
										setScaleType(ImageView.ScaleType.CENTER);
									} else {
										setScaleType(bitmap.getNinePatchChunk() == null ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.FIT_XY);
									}
									break;
								}
							}
						}
					}

					return true;
				}
			});

			if (!(getDrawable() instanceof FixedSizeDrawable)) {
				setVisibility(View.VISIBLE);
			}

		} else {
			if (!(getDrawable() instanceof FixedSizeDrawable)) {
				setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Loader callbacks, running after setImage or onDraw has started a load with this listener.
	 */
	private ImageLoaderListener mImageLoaderListener = new ImageLoaderListener() {

		@Override
		public void onImageLoaded(Bitmap bitmap, String url) {
			// Uses the density captured in setImage, so it reflects the image set most recently.
			Image.setBitmapDensity(getContext(), mImageDensity, bitmap, mRestoreOrginalDensity);

			mTransitionImageKey = url;

			// With an adapter, the bitmap is left to the adapter's rebinding rather than set here;
			// the fade key set above still applies.
			if (mManagingAdapter != null) {
				mManagingAdapter.notifyDataSetChanged();
			} else {
				setImageBitmap(bitmap);
			}

			if (url != null
					&& (url.startsWith(getResources().getString(R.string.TMP_PHOTOS_PREFIX)) || url.startsWith(getResources()
							.getString(R.string.CONTENT_PREFIX)))) {
			    setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				switch (mType) {
				case TILE:
					setScaleType(ImageView.ScaleType.CENTER_CROP);
					break;
				case STANDARD:
					setScaleType(bitmap.getNinePatchChunk() == null ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.FIT_XY);
					break;
				}
			}

			setBackgroundColor(Color.TRANSPARENT);
			mFrameAnimation = null;
			mImageToLoad = null;
		}

		@Override
		public void onError(Bitmap errorImage, String url) {
			// Errors change the display only when frame animation is disabled; otherwise the
			// loader placeholder stays.
			if (mDisableFrameAnimation) {

				mTransitionImageKey = url;
				// The error image ignores USE_ALL_SPACE and is centered at its own size.
				setImageDrawable(new ImageWidgetBitmapDrawable(errorImage, true));
				setScaleType(ScaleType.CENTER);
				setBackgroundColor(Color.TRANSPARENT);
				mFrameAnimation = null;
				mImageToLoad = null;
			}
		}

	};

	/**
	 * True only for images whose URL starts with the assets, temp-photo or content prefix; a null
	 * image or null URL gives false.
	 */
	public static boolean shouldIgnoreOrginalDensity(Context context, Image image) {
		boolean ignoreOrginalDensity = false;
		if (image != null) {
			String assetsPrefix = context.getResources().getString(R.string.ASSETS_PREFIX);
			String tmpPhotosPrefix = context.getResources().getString(R.string.TMP_PHOTOS_PREFIX);
			String contentPrefix = context.getResources().getString(R.string.CONTENT_PREFIX);

			if (image.getUrl() != null && (image.getUrl().startsWith(assetsPrefix) || image.getUrl().startsWith(tmpPhotosPrefix) || image.getUrl().startsWith(contentPrefix))) {
				ignoreOrginalDensity = true;
			}
		}
		return ignoreOrginalDensity;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Every bitmap goes through the wrapper so forced sizes, scale flags and highlighting
		// apply; a null bitmap still gives a wrapper drawable.
		setImageDrawable(new ImageWidgetBitmapDrawable(bm));
	}

	/**
	 * Bitmap drawable whose intrinsic size follows the widget's forced sizes and scale flags, read
	 * at each call, and that tints itself on touch states.
	 */
	private class ImageWidgetBitmapDrawable extends BitmapDrawable {

		private DisplayMetrics mDisplayMetrics;

		private boolean mIgnoreUseAllSpace;

		public ImageWidgetBitmapDrawable(Bitmap bitmap) {
			this(bitmap, false);
		}

		public ImageWidgetBitmapDrawable(Bitmap bitmap, boolean ignoreUseAllSpace) {
			super(ImageWidget.this.getResources(), bitmap);

			// Screen metrics and the filtering choice are captured once, at construction.
			this.mDisplayMetrics = new DisplayMetrics();

			this.mIgnoreUseAllSpace = ignoreUseAllSpace;

			WindowManager wm = (WindowManager) ImageWidget.this.getContext().getSystemService(Context.WINDOW_SERVICE);
			if (wm != null) {
				wm.getDefaultDisplay().getMetrics(mDisplayMetrics);
			}

			if (isDisableFiltering()) {
				this.setFilterBitmap(false);
			} else {
				this.setFilterBitmap(true);
			}
		}

		@Override
		public int getIntrinsicWidth() {
			// Order of precedence: forced width, then USE_ALL_SPACE resizing against the screen
			// size via ImageRequest, then the bitmap's own width.
			if (ImageWidget.this.mForcedWidth > 0) {
				return ImageWidget.this.mForcedWidth;
			}

			if (isUseAllSpace() && !mIgnoreUseAllSpace) {
				return ImageRequest.getResizedWidth(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels, super.getIntrinsicWidth(), super.getIntrinsicHeight());
			} else {
				return super.getIntrinsicWidth();
			}
		}

		@Override
		public int getIntrinsicHeight() {
			// Same precedence as the width, except that FILL_VERTICAL reports the view's measured
			// height before falling back to the bitmap height.
			if (ImageWidget.this.mForcedHeight > 0) {
				return ImageWidget.this.mForcedHeight;
			}

			if (isUseAllSpace() && !mIgnoreUseAllSpace) {
				return ImageRequest.getResizedHeight(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels, super.getIntrinsicWidth(), super.getIntrinsicHeight());
			} else if (isFillVertical()) {
				return getMeasuredHeight();
			} else {
				return super.getIntrinsicHeight();
			}
		}

		@Override
		protected boolean onStateChange(int[] state) {
			// Tints when any of pressed, focused or selected is present and removes the tint
			// otherwise; it does nothing while touch highlighting is off.
			if (isStateful()) {
				boolean focused = false;
				boolean pressed = false;
				boolean selected = false;
				for (int s : state) {
					if (s == android.R.attr.state_pressed) {
						pressed = true;
					} else if (s == android.R.attr.state_focused) {
						focused = true;
					} else if (s == android.R.attr.state_selected) {
						selected = true;
					}
				}
				if (pressed || focused || selected) {
					setColorFilter(mHighlightColorFilter);
				} else {
					setColorFilter(null);
				}
				invalidateSelf();
			}
			return super.onStateChange(state);
		}

		@Override
		public boolean isStateful() {
			// Statefulness follows the widget flag, so state changes reach onStateChange only
			// while highlighting is enabled.
			return ImageWidget.this.mTouchHighlighting;
		}

		public int getAlphaCompat() {
			return getPaint().getAlpha();
		}

		public void setAlphaCompat(int alpha) {
			setAlpha(alpha);
		}

	}

	/**
	 * Invisible placeholder that only reserves its width and height; it draws nothing and ignores
	 * alpha and color filters.
	 */
	private class FixedSizeDrawable extends Drawable {

		private final int mWidth;
		private final int mHeight;

		public FixedSizeDrawable(int width, int height) {
			mWidth = width;
			mHeight = height;
		}

		@Override
		public int getIntrinsicHeight() {
			return mHeight;
		}

		@Override
		public int getIntrinsicWidth() {
			return mWidth;
		}

		@Override
		public void draw(Canvas canvas) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

	}

	public void setStartShowigTime(Long startShowingTime) {
		mStartShowingTime = startShowingTime;
	}

	public void setEndShowingTime(Long endShowingTime) {
		mEndShowingTime = endShowingTime;
	}

	public void setTextBeforeShow(String textBeforeShow) {
		mBeforeShowText = textBeforeShow;
	}

	public void setTextAfterShow(String textAfterShow) {
		mAfterShowText = textAfterShow;
	}

	public void startShowHideProperty() {

		// Chooses the state from server time: before the start it shows BEFORE_TEXT and schedules
		// the show; otherwise, before the end, it shows IMAGE and schedules the hide; otherwise
		// AFTER_TEXT. Example: a start 5000 ms ahead schedules ShowImageTimerTask in 5000 ms.
		mTimer = new Timer();

		Long currentDate = ServerTimeController.getInstance(getContext()).getServerSynchronizedTimeInMillis();

		if (mStartShowingTime != null && mStartShowingTime > currentDate) {
			mVisibilityState = VisibilityState.BEFORE_TEXT;
			mTimer.schedule(new ShowImageTimerTask(), mStartShowingTime - currentDate);
		} else if (mEndShowingTime != null && mEndShowingTime > currentDate) {
			mVisibilityState = VisibilityState.IMAGE;
			mTimer.schedule(new HideImageTimerTask(), mEndShowingTime - currentDate);
		} else {
			mVisibilityState = VisibilityState.AFTER_TEXT;
			postInvalidate();
		}
	}

	/**
	 * The task runs on the Timer thread, so the state change is posted to the UI thread; after
	 * showing, it schedules the hide for whatever time remains.
	 */
	private class ShowImageTimerTask extends TimerTask {
		@Override
		public void run() {
			ImageWidget.this.post(new Runnable() {

				@Override
				public void run() {
					mVisibilityState = VisibilityState.IMAGE;

					if (mEndShowingTime != null && mEndShowingTime > ServerTimeController.getInstance(getContext()).getServerSynchronizedTimeInMillis()) {
						mTimer = new Timer();
						mTimer.schedule(new HideImageTimerTask(), mEndShowingTime - ServerTimeController.getInstance(ImageWidget.this.getContext()).getServerSynchronizedTimeInMillis());
					}

					postInvalidate();
				}
			});
		}
	}

	private class HideImageTimerTask extends TimerTask {
		@Override
		public void run() {
			ImageWidget.this.post(new Runnable() {

				@Override
				public void run() {
					mVisibilityState = VisibilityState.AFTER_TEXT;
					postInvalidate();
				}
			});
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {

		// Cancels pending tasks so they do not fire after saving; null or empty values are not
		// written, so their keys are absent.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		Bundle bundle = new Bundle();
		bundle.putParcelable("instanceState", super.onSaveInstanceState());

		if (!TextUtils.isEmpty(mBeforeShowText)) {
			bundle.putString("beforeShowText", mBeforeShowText);
		}

		if (!TextUtils.isEmpty(mAfterShowText)) {
			bundle.putString("afterShowText", mAfterShowText);
		}

		if (mStartShowingTime != null) {
			bundle.putLong("startShowingTime", mStartShowingTime);
		}

		if (mEndShowingTime != null) {
			bundle.putLong("endsShowingTime", mEndShowingTime);
		}

		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {

		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;

			mBeforeShowText = bundle.getString("beforeShowText");
			mAfterShowText = bundle.getString("afterShowText");
			// getLong returns 0 for missing keys, so absent times come back as 0, and timers
			// restart only when either time is nonzero.
			mStartShowingTime = bundle.getLong("startShowingTime");
			mEndShowingTime = bundle.getLong("endsShowingTime");

			if (mStartShowingTime != 0 || mEndShowingTime != 0) {
				startShowHideProperty();
			}

			state = bundle.getParcelable("instanceState");
		}

		super.onRestoreInstanceState(state);
	};

	@Override
	public void setManagedByAdapter(BaseAdapter managingAdapter, ManagingListViewAdapter managingListLayout) {
		this.mManagingAdapter = managingAdapter;
		this.mManagingListLayout = managingListLayout;
	}

	@Override
	public void setDisableBottomMargin(boolean isDisable) {
		mMarginHelper.bottomDisabled(isDisable, this);
	}

	@Override
	public void setDisableTopMargin(boolean isDisable) {
		mMarginHelper.topDisabled(isDisable, this);
	}

	@Override
	public void setDisableLeftMargin(boolean isDisable) {
		mMarginHelper.leftDisabled(isDisable, this);
	}

	@Override
	public void setDisableRightMargin(boolean isDisable) {
		mMarginHelper.rightDisabled(isDisable, this);
	}
}
