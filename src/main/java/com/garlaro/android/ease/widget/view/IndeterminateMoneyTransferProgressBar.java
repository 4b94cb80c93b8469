/*
 * Draws an indeterminate progress animation in which coins travel from a source icon at the left
 * edge to a destination icon at the right edge. In verification mode, a single icon makes that
 * trip instead of the coins. The constructor loads bitmaps, paints and timing resources, and it
 * builds one CoinInterpolator and one start offset per coin. onSizeChanged caches the path end
 * points. onDraw turns the time since its first call into a path position for each moving item,
 * draws the fixed icons over them and requests another frame. Fading near both ends comes from
 * resolveIconAlpha, which rewrites the alpha of the shared paints just before each item is drawn.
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
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import pl.mobiparking.R;

public class IndeterminateMoneyTransferProgressBar extends ProgressBar {

	/**
	 * Length of each coin's slow stretch as a fraction of the path; a coin slows down between its
	 * slow point minus this value and its slow point.
	 */
	private static final float SLOW_DISTANCE = 0.2f;
	private static final float BASIC_SLOW_POINT = 0.75f;
	/**
	 * Each later coin's slow stretch moves this much closer to the source, so coins 0, 1 and 2
	 * slow over 0.55 to 0.75, 0.51 to 0.71 and 0.47 to 0.67.
	 */
	private static final float SLOW_STEP = 0.04f;
	/**
	 * Fraction of the path at each end over which alpha ramps between 0 and 255.
	 */
	private static final float FADE_DISTANCE_FACTOR = 0.15f;

	private Bitmap mSourceBitmap;
	private Bitmap mDestinationBitmap;
	private Bitmap mVerificationIcon;
	private Paint mSourcePaint;
	private Paint mDestinationPaint;
	private Paint mVerificationPaint;

	private Paint mCoinPaint;
	private Paint mCoinOuterPaint;
	private Paint mCoinTextPaint;
	private float mCoinInnerRadius;
	private float mCoinOuterRadius;
	private String mCoinText;
	private float mCoinTextOffsetX;
	private float mCoinTextOffsetY;

	private long mAnimationDuration;
	private long mAnimationFastDuration;
	private long mVerificationAnimationDuration;

	private int mCoinCount;
	private int mWidth;
	private int mHeight;
	private int mSourceCenterX;
	private int mDestinationCenterX;
	/**
	 * Time of the first draw on the elapsedRealtime clock; 0 means the animation has not started
	 * yet.
	 */
	private long mStartTime;
	private boolean mVerificationMode;

	/**
	 * Per-coin path timing and start offset, both sized to mCoinCount in the constructor.
	 */
	private CoinInterpolator[] mCoinInterpolators;
	private long[] mCoinTimeOffsets;
	private AccelerateDecelerateInterpolator mVerificationIconInterpolator;

	/**
	 * Builds the view with no XML attributes and then sets the mode; setVerificationMode can
	 * change it later, because onDraw reads it on every frame.
	 */
	public IndeterminateMoneyTransferProgressBar(final Context context, final boolean verificationMode) {
		this(context, (AttributeSet) null);

		mVerificationMode = verificationMode;
	}

	public IndeterminateMoneyTransferProgressBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		// Removes the stock indeterminate drawable so only the custom drawing below is visible.
		setIndeterminateDrawable(null);

		mSourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_account_balance_wallet_black);
		mDestinationBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_account_balance_black);
		mVerificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_payment_verification_black);

		mSourcePaint = new Paint();
		mSourcePaint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.money_transfer_source_color), PorterDuff.Mode.SRC_IN));

		mDestinationPaint = new Paint();
		mDestinationPaint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.money_transfer_destination_color), PorterDuff.Mode.SRC_IN));

		mVerificationPaint = new Paint();
		mVerificationPaint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.money_transfer_coin_color), PorterDuff.Mode.SRC_IN));

		mCoinPaint = new Paint();
		mCoinPaint.setColor(getResources().getColor(R.color.money_transfer_coin_color));
		mCoinPaint.setAntiAlias(true);

		mCoinOuterPaint = new Paint();
		mCoinOuterPaint.setColor(getResources().getColor(R.color.money_transfer_coin_color));
		mCoinOuterPaint.setStyle(Paint.Style.STROKE);
		mCoinOuterPaint.setAntiAlias(true);

		mCoinInnerRadius = getResources().getDimension(R.dimen.money_transfer_coin_inner_size) / 2;
		mCoinOuterRadius = getResources().getDimension(R.dimen.money_transfer_coin_outer_size) / 2;
		// A stroke is centered on its radius, so the ring drawn at the outer radius extends a
		// quarter of the gap between the two radii to each side.
		mCoinOuterPaint.setStrokeWidth((mCoinOuterRadius - mCoinInnerRadius) / 2);

		mCoinTextPaint = new Paint();
		mCoinTextPaint.setColor(getResources().getColor(R.color.money_transfer_coin_text_color));
		mCoinTextPaint.setTextSize(getResources().getDimension(R.dimen.money_transfer_coin_text_size));
		mCoinTextPaint.setAntiAlias(true);
		mCoinText = getResources().getString(R.string.money_transfer_coin_text);

		// The bounds are measured relative to the text origin, so subtracting their center in
		// drawCoin places the text's visual center on the coin center.
		final Rect textBounds = new Rect();
		mCoinTextPaint.getTextBounds(mCoinText, 0, mCoinText.length(), textBounds);
		mCoinTextOffsetX = textBounds.exactCenterX();
		mCoinTextOffsetY = textBounds.exactCenterY();

		mCoinCount = getResources().getInteger(R.integer.moneny_trasnfer_coin_count);

		mAnimationDuration = getResources().getInteger(R.integer.money_transfer_animation_duration);
		mAnimationFastDuration = getResources().getInteger(R.integer.money_transfer_animation_fast_duration);
		mVerificationAnimationDuration = getResources().getInteger(R.integer.money_transfer_verification_animation_duration);

		mCoinInterpolators = new CoinInterpolator[mCoinCount];
		mCoinTimeOffsets = new long[mCoinCount];

		float slowPoint = BASIC_SLOW_POINT;
		for (int i = 0; i < mCoinCount; i++) {
			// Adding a full period before the modulo in CoinInterpolator makes coin i lag coin 0
			// by i fast durations while keeping the input non-negative, as long as i fast
			// durations do not exceed the period.
			mCoinTimeOffsets[i] = mAnimationDuration - i * mAnimationFastDuration;
			// Every coin rests at the end of each period for (count - 1) fast durations; e.g. with
			// a 3000 ms period, a 500 ms fast duration and 3 coins, the rest is 1000 ms and the
			// slow stretch is 1000 ms.
			mCoinInterpolators[i] = new CoinInterpolator(slowPoint - SLOW_DISTANCE, slowPoint, mAnimationFastDuration, (mCoinCount - 1) * mAnimationFastDuration, mAnimationDuration);
			slowPoint -= SLOW_STEP;
		}

		mVerificationIconInterpolator = new AccelerateDecelerateInterpolator();
	}

	public void setVerificationMode(final boolean verificationMode) {
		mVerificationMode = verificationMode;
	}

	/**
	 * Recomputes the path end points: the horizontal centers of the left-aligned source icon and
	 * the right-aligned destination icon.
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		if (mWidth != w || mHeight != h) {
			mWidth = w;
			mHeight = h;
			mSourceCenterX = mSourceBitmap.getWidth() / 2;
			mDestinationCenterX = mWidth - mDestinationBitmap.getWidth() / 2;
		}

		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Both modes measure time from mStartTime, so switching modes does not restart the clock. The
	 * fixed icons are drawn after the moving ones so they cover them at the path ends.
	 * postInvalidate keeps frames coming for as long as the view is drawn.
	 */
	@Override
	protected synchronized void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (mStartTime == 0) {
			mStartTime = SystemClock.elapsedRealtime();
		}

		if (mVerificationMode) {
			// The verification icon loops over its own period and is eased at both ends; e.g. 750
			// ms into a 1500 ms period gives an input of 0.5.
			drawVerificationIcon(canvas, mVerificationIconInterpolator.getInterpolation((float) ((SystemClock.elapsedRealtime() - mStartTime) % mVerificationAnimationDuration)
					/ mVerificationAnimationDuration));
		} else {
			for (int i = 0; i < mCoinCount; i++) {
				drawCoin(canvas, mCoinInterpolators[i].getInterpolation(SystemClock.elapsedRealtime() - mStartTime + mCoinTimeOffsets[i]));
			}
		}

		drawBase(canvas);

		postInvalidate();
	}

	/**
	 * All coins share the same coin paints, so their alpha is reset for each coin immediately
	 * before its circles and text are drawn.
	 */
	private void drawCoin(final Canvas canvas, final float progress) {
		final float xPos = mSourceCenterX + (mDestinationCenterX - mSourceCenterX) * progress;
		final float yPos = mHeight / 2;

		resolveIconAlpha(progress, new Paint[] { mCoinPaint, mCoinTextPaint, mCoinOuterPaint });

		canvas.drawCircle(xPos, yPos, mCoinInnerRadius, mCoinPaint);
		canvas.drawCircle(xPos, yPos, mCoinOuterRadius, mCoinOuterPaint);
		canvas.drawText(mCoinText, xPos - mCoinTextOffsetX, yPos - mCoinTextOffsetY, mCoinTextPaint);
	}

	private void drawVerificationIcon(final Canvas canvas, final float progress) {
		// drawBitmap takes the top-left corner, so subtracting half the icon size centers the
		// bitmap on the path point.
		final float xPos = mSourceCenterX + (mDestinationCenterX - mSourceCenterX) * progress - mVerificationIcon.getWidth() / 2;
		final float yPos = mHeight / 2 - mVerificationIcon.getHeight() / 2;

		resolveIconAlpha(progress, new Paint[] { mVerificationPaint });

		canvas.drawBitmap(mVerificationIcon, xPos, yPos, mVerificationPaint);
	}

	/**
	 * With the 0.15 fade distance, progress 0.075 gives a fraction of 0.5 and alpha 127, and
	 * progress 0.9 gives 1 - 0.05 / 0.15, about 0.67, and alpha about 170. Progress 0 or 1 gives
	 * alpha 0, which hides coins resting at 1.
	 */
	private static void resolveIconAlpha(final float progress, final Paint... paints) {
		if (progress > 1 - FADE_DISTANCE_FACTOR || progress < FADE_DISTANCE_FACTOR) {
			float fractionProgress = (progress < FADE_DISTANCE_FACTOR) ? progress / FADE_DISTANCE_FACTOR : 1 - ((progress - (1 - FADE_DISTANCE_FACTOR)) / FADE_DISTANCE_FACTOR);

			for (final Paint paint : paints) {
				paint.setAlpha((int) (fractionProgress * 255));
			}
		} else {
			for (final Paint paint : paints) {
				paint.setAlpha(255);
			}
		}
	}

	private void drawBase(final Canvas canvas) {
		canvas.drawBitmap(mSourceBitmap, 0, (mHeight - mSourceBitmap.getHeight()) / 2, mSourcePaint);
		canvas.drawBitmap(mDestinationBitmap, mWidth - mDestinationBitmap.getWidth(), (mHeight - mDestinationBitmap.getHeight()) / 2, mDestinationPaint);
	}

	/**
	 * Maps elapsed milliseconds to a path fraction in four phases per period. It eases from 0 to
	 * slowStart over fastDuration, moves linearly from slowStart to slowEnd over the slow
	 * duration, eases from slowEnd to 1 over fastDuration, then holds 1 for restDuration.
	 */
	private static class CoinInterpolator {

		private AccelerateDecelerateInterpolator mFastInterpolator;
		private LinearInterpolator mSlowInterpolator;

		private long mAnimationDuration;
		private long mFastDuration;
		private long mSlowDuration;
		private long mRestDuration;

		private float mSlowStart;
		private float mSlowEnd;

		public CoinInterpolator(final float slowStart, final float slowEnd, final long fastDuration, final long restDuration, final long animationDuration) {
			mFastInterpolator = new AccelerateDecelerateInterpolator();
			mSlowInterpolator = new LinearInterpolator();

			mRestDuration = restDuration;
			mAnimationDuration = animationDuration;

			mSlowStart = slowStart;
			mSlowEnd = slowEnd;

			mFastDuration = fastDuration;
			// The slow duration is whatever remains of the period after the rest and both fast
			// phases.
			mSlowDuration = animationDuration - restDuration - 2 * fastDuration;
		}

		/**
		 * For coin 0 with a 3000 ms period, 500 ms fast phases and a 1000 ms rest, input 1000
		 * returns 0.55 + 0.2 * 0.5 = 0.65, and input 2500 returns 1.
		 */
		public float getInterpolation(final long input) {
			// The modulo wraps every input into one period, so the cycle repeats for as long as
			// frames are drawn.
			long adjInput = input % mAnimationDuration;

			if (adjInput < mFastDuration) {
				// fast start
				return mSlowStart * mFastInterpolator.getInterpolation((float) adjInput / mFastDuration);
			} else if (adjInput >= mFastDuration && adjInput < mAnimationDuration - mFastDuration - mRestDuration) {
				// slow move
				return mSlowStart + (mSlowEnd - mSlowStart) * mSlowInterpolator.getInterpolation((float) (adjInput - mFastDuration)
						/ (mAnimationDuration - 2 * mFastDuration - mRestDuration));
			} else if (adjInput < mAnimationDuration - mRestDuration) {
				// fast end
				return mSlowEnd + (1 - mSlowEnd) * mFastInterpolator.getInterpolation((float) (adjInput - (mFastDuration + mSlowDuration))
						/ (mAnimationDuration - (mFastDuration + mSlowDuration) - mRestDuration));
			} else {
				// Rest phase: the coin stays at the destination, where resolveIconAlpha makes it
				// fully transparent.
				return 1;
			}
		}
	}
}
