/*
 * Draws a static picture of a failed transfer: a source icon at the left, a destination icon at
 * the right, a dashed line joining their inner edges, and an error icon centered over the line.
 * The constructor picks the error drawable, either from the layout's first styleable attribute or
 * a default, and sets up tinted paints. onSizeChanged stores the size that onDraw's helpers lay
 * out against.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.evtevex.android.R;

public class MoneyTransferErrorImage extends View {

	private Drawable mErrorIconDrawable;
	private Bitmap mSourceBitmap;
	private Bitmap mDestinationBitmap;
	private Paint mSourcePaint;
	private Paint mDestinationPaint;
	private Paint mConnectionPaint;
	private Paint mErrorIconPaint;

	private int mWidth;
	private int mHeight;
	private int mSourceCenterX;
	private int mDestinationCenterX;

	public MoneyTransferErrorImage(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
		// Forces software rendering for every draw of this view.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		if (attrs != null) {
			final TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MoneyTransferErrorImage);

			try {
				// Reads index 0 of the styleable array; any exception from the read is ignored,
				// which leaves the field null for the fallback below.
				mErrorIconDrawable = ta.getDrawable(0);
			} catch (Exception e) {
				// do nothing
			}
			ta.recycle();
		}

		// Without an errorIcon attribute, or with no attribute set at all, the default error
		// drawable is used.
		if (mErrorIconDrawable == null) {
			mErrorIconDrawable = getResources().getDrawable(pl.mobiparking.R.drawable.ic_payment_error_black);
		}

		mSourceBitmap = BitmapFactory.decodeResource(getResources(), pl.mobiparking.R.drawable.ic_account_balance_wallet_black);
		mDestinationBitmap = BitmapFactory.decodeResource(getResources(), pl.mobiparking.R.drawable.ic_account_balance_black);

		mSourcePaint = new Paint();
		mSourcePaint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(pl.mobiparking.R.color.money_transfer_source_color), PorterDuff.Mode.SRC_IN));

		mDestinationPaint = new Paint();
		mDestinationPaint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(pl.mobiparking.R.color.money_transfer_destination_color), PorterDuff.Mode.SRC_IN));
		// The error icon is tinted with the destination color, so its own colors only matter
		// through their alpha.
		mErrorIconDrawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(pl.mobiparking.R.color.money_transfer_destination_color), PorterDuff.Mode.SRC_IN));

		mConnectionPaint = new Paint();
		mConnectionPaint.setStrokeWidth(getResources().getDimension(pl.mobiparking.R.dimen.money_transfer_connection_line_width));
		mConnectionPaint.setColor(getResources().getColor(pl.mobiparking.R.color.money_transfer_source_color));
		mConnectionPaint.setStyle(Paint.Style.STROKE);
		// Dashes of 2 pixels separated by 4-pixel gaps, starting at phase 0.
		mConnectionPaint.setPathEffect(new DashPathEffect(new float[] { 2, 4 }, 0));
	}

	/**
	 * Caches the view size that the drawing methods position against.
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

	@Override
	protected synchronized void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		// The error icon is drawn last so it covers the middle of the dashed line.
		drawBase(canvas);
		drawConnectionLine(canvas);
		drawErrorIcon(canvas);
	}

	private void drawBase(final Canvas canvas) {
		canvas.drawBitmap(mSourceBitmap, 0, (mHeight - mSourceBitmap.getHeight()) / 2, mSourcePaint);
		canvas.drawBitmap(mDestinationBitmap, mWidth - mDestinationBitmap.getWidth(), (mHeight - mDestinationBitmap.getHeight()) / 2, mDestinationPaint);
	}

	private void drawConnectionLine(final Canvas canvas) {
		// The line runs at the vertical middle, from the source icon's right edge to the
		// destination icon's left edge.
		canvas.drawLine(mSourceBitmap.getWidth(), mHeight / 2, mWidth - mDestinationBitmap.getWidth(), mHeight / 2, mConnectionPaint);
	}

	/**
	 * The bounds are recomputed from the intrinsic size on each draw, which centers the icon; e.g.
	 * a 48-pixel-wide icon in a 300-pixel-wide view spans 126 to 174.
	 */
	private void drawErrorIcon(final Canvas canvas) {
		final int left = mWidth / 2 - mErrorIconDrawable.getIntrinsicWidth() / 2;
		final int top = mHeight / 2 - mErrorIconDrawable.getIntrinsicHeight() / 2;

		mErrorIconDrawable.setBounds(left, top, left + mErrorIconDrawable.getIntrinsicWidth(), top + mErrorIconDrawable.getIntrinsicHeight());
		mErrorIconDrawable.draw(canvas);
	}
}
