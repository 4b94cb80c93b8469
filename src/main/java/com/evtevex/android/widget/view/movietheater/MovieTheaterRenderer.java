/*
 * Draws a zoomable, pannable movie-theater seat map onto a canvas supplied by the GraphicRenderer
 * host, with a rotating-dot loader shown while data loads. setClipBounds must run before any
 * drawing, because it derives every size, paint and area rectangle from the view bounds and
 * resource dimensions. Scale, scroll offsets, loader progress and the reveal interpolation live in
 * one InstanceState, which touch handlers change and which can be saved and restored as
 * Smile-encoded bytes. Each onDraw applies pending clamping and fling positions, repaints the
 * legend, screen label and visible seats, and records the drawn seat rectangles that later taps
 * are hit-tested against.
 */
package com.evtevex.android.widget.view.movietheater;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Canvas.EdgeType;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.graphics.GraphicRenderer;
import com.garlaro.android.ease.graphics.OverScroller;
import com.garlaro.android.ease.graphics.Utils;
import com.garlaro.android.ease.utils.TypefaceProvider;
import com.evtevex.android.R;
import com.evtevex.android.data.fabric.theater.MovieTheaterSeatState;
import com.evtevex.android.data.fabric.theater.MovieTheaterSeatType;
import com.evtevex.android.widget.view.movietheater.MovieTheaterStructure.MovieTheaterRowExtremes;
import com.evtevex.android.widget.view.movietheater.MovieTheaterStructure.Seat;
import com.evtevex.android.widget.view.movietheater.MovieTheaterStructure.SeatState;

import java.io.IOException;
import java.util.ArrayList;

public class MovieTheaterRenderer extends GraphicRenderer {

	/**
	 * Each later dot trails the first by 15 degrees and is 5% smaller, so six dots span 75 degrees
	 * and shrink down to 75% size.
	 */
	private static final int LOADER_DOTS_NUMBER = 6;

	private Context mContext;

	/**
	 * Loader geometry; set in setClipBounds from the view diagonal, except the text height, which
	 * comes from a resource dimension.
	 */
	private float mLoaderCircleRadius;
	private float mLoaderTextHeight;
	private float mLoaderTextMargin;
	private float mLoaderDotRadius;

	/**
	 * Eases each dot's angular position, so the dots bunch up and spread out as they circle.
	 */
	private Interpolator mDotsInterpolator = new DecelerateInterpolator();
	/**
	 * Seat-face bitmaps keyed by a hash of seat type id, pixel size and state; emptied in scaleBy
	 * because every cached size becomes stale when the scale changes.
	 */
	private SparseArray<Bitmap> mSeatsBitmapsCache = new SparseArray<Bitmap>();

	private Paint mLoaderDotPaint;
	private TextPaint mLoaderTextPaint;

	private OverScroller mScroller;

	/**
	 * Guards mTheaterStructure; the structure setters notify it so a thread blocked in
	 * setNewSeatState can continue.
	 */
	private final Object mTheaterStructureMonitor = new Object();

	private MovieTheaterWidget mMovieTheaterWidget;
	private MovieTheaterStructure mTheaterStructure;

	private OnSeatSelectedListener mOnSeatSelectedListener;

	/**
	 * Everything stored here is what getInstanceState serializes and setInstanceState replaces.
	 */
	private InstanceState mInstanceState = new InstanceState();

	private PointF mCenter;
	/**
	 * Raised after a state restore so the next draw clamps the restored scale and offsets against
	 * the current structure and bounds.
	 */
	private boolean mNeedsOffsetCheck;
	private int mWidth;
	private int mHeight;
	private int mLeft;
	private int mTop;

	/**
	 * Seats drawn in the last frame with their rectangles, used for tap and highlight hit-testing;
	 * at each draw they move to mSeatInfoRecycle and get reused, so no new objects are allocated
	 * per frame once the pool is warm.
	 */
	private ArrayList<MovieTheaterSeatInfo> mRenderedSeats = new ArrayList<MovieTheaterRenderer.MovieTheaterSeatInfo>();
	private ArrayList<MovieTheaterSeatInfo> mSeatInfoRecycle = new ArrayList<MovieTheaterRenderer.MovieTheaterSeatInfo>();
	/**
	 * The caption area is the top mCaptionHeight pixels of the bounds; the seats area is
	 * everything below it.
	 */
	private RectF mCaptionAreaRect;
	private RectF mSeatsAreaRect;

	private float mCaptionVerticalMargin;
	private float mCaptionHorizontalMargin;
	private float mSeatsVerticalMargin;

	private float mCaptionTextSize;
	private float mScreenTextSize;
	private float mScreenTextPadding;

	private float mSeatSize;
	private float mSeatMargin;
	private float mCaptionSeatSize;
	private float mCaptionSeatsNumTextSize;
	private float mCaptionSeatsNumHorizontalMargin;
	private float mCaptionTextHorizontalMargin;

	/**
	 * Scaled copies of seat size, pitch and margin, refreshed by resolveScaledSeatSizes whenever
	 * the scale changes.
	 */
	private float mScaledSeatSize;
	private float mSeatPitch;
	private float mScaledSeatPitch;
	private float mScaledSeatMargin;

	private TextPaint mCaptionTextPaint;
	private TextPaint mScreenTextPaint;
	private TextPaint mRowLabelTextPaint;
	private TextPaint mColLabelTextPaint;
	private FontMetrics mColLabelTextFontMetrics;
	private float mSeatsRowLabelTextSize;
	private float mSeatsColLabelTextSize;
	private TextPaint mSeatsNumInfoTextPaint;
	private Paint mHighlightedSeatPaint;
	/**
	 * Seat drawn with the multiply highlight paint; null means no highlight.
	 */
	private String mHighlightedSeatId;

	/**
	 * Built lazily on first draw and dropped in setClipBounds, since both depend on the view width
	 * and caption heights.
	 */
	private Bitmap mCaptionBitmap;
	private Bitmap mScreenLabelBitmap;
	private float mCaptionHeight;
	private float mScreenLabelHeight;

	/**
	 * Strips mSeatsVerticalMargin tall that fade the seat grid into the background at its top and
	 * bottom edges.
	 */
	private Bitmap mTopSeatsGradient;
	private Bitmap mBottomSeatsGradient;

	/**
	 * False means every seat's draw rectangle has to be recomputed before seats are drawn.
	 */
	private boolean mSeatsDrawRectanglesResolved;

	private boolean mShowSeatsInfoNum;
	private boolean mColLabelBold;
	private boolean mScreenLabelBold;
	private boolean mScreenLabelBackground;
	private boolean mScreenLabelBottomMargin;
	private boolean mScreenLabelPadding;

	/**
	 * Public fields are what the Jackson mapper reads and writes by default, so any new field here
	 * is saved and restored with the state.
	 */
	private static class InstanceState {
		public float mScaleFactor = 1f;

		public float mOffsetX;
		public float mOffsetY;

		public float mCaptionOffsetX;

		public boolean mStateChanged;
		/**
		 * True while the OverScroller is animating, which keeps shouldInvalidate true so frames
		 * keep coming until the fling ends.
		 */
		public boolean mConstantStateChange;

		public LoaderState mLoaderState;

		/**
		 * Reveal progress: scales the radius of the circular clip over the seats and the alpha of
		 * the caption and screen label, with 1 meaning fully shown.
		 */
		public float mTheaterStuctureInterpolation;

		/**
		 * Identity 4x5 color matrix; index 18 is the alpha multiplier, which drawCaption and
		 * drawScreenLabel overwrite with the reveal interpolation.
		 */
		public float[] mColorMatrixFilterArray = new float[] { 1.0f, 0, 0, 0, 0, 0, 1.0f, 0, 0, 0, 0, 0, 1.0f, 0, 0, 0, 0, 0, 1.0f, 0 };
	}

	/**
	 * Only the fractional part of interpolation drives the dot rotation; hidingInterpolation runs
	 * from 0, fully shown, towards 1, which collapses the ring and fades the dots and text.
	 */
	private static class LoaderState {
		public String loaderText;
		public float interpolation;
		public float hidingInterpolation;
	}

	/**
	 * The flags read here decide typefaces in initPaints and caption height in setClipBounds, so
	 * this must run before either; the constructor does it.
	 */
	private void initConstants(Context context) {
		Resources res = context.getResources();
		mShowSeatsInfoNum = res.getBoolean(R.bool.theater_show_seats_info_num);
		mColLabelBold = res.getBoolean(R.bool.theater_col_label_bold);
		mScreenLabelBold = res.getBoolean(R.bool.theater_screen_label_bold);
		mScreenLabelBackground = res.getBoolean(R.bool.theater_screen_label_background);
		mScreenLabelBottomMargin = res.getBoolean(R.bool.theater_screen_label_bottom_margin);
		mScreenLabelPadding = res.getBoolean(R.bool.theater_screen_label_padding);
	}

	/**
	 * Sizes, paints and areas stay unset until setClipBounds; drawing or touch handling before
	 * that has no geometry to work with.
	 */
	public MovieTheaterRenderer(final MovieTheaterWidget movieTheaterWidget) {
		mContext = movieTheaterWidget.getContext();
		mMovieTheaterWidget = movieTheaterWidget;

		mScroller = new OverScroller(mContext);

		initConstants(mContext);
	}

	/**
	 * Returns null, after printing the stack trace, when the mapper throws.
	 */
	public byte[] getInstanceState() {
		try {
			return JsonMapperProvider.getSmileMapper().writeValueAsBytes(mInstanceState);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * On a parse failure the current state is kept; either way the flag makes the next draw clamp
	 * scale and offsets.
	 */
	public void setInstanceState(byte[] instanceState) {
		try {
			mInstanceState = JsonMapperProvider.getSmileMapper().readValue(instanceState, InstanceState.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mNeedsOffsetCheck = true;
	}

	/**
	 * Reads the text sizes computed in setClipBounds, so it is called from there after they are
	 * set and rebuilds every paint on each bounds change.
	 */
	private void initPaints() {
		mLoaderDotPaint = new Paint();
		mLoaderDotPaint.setStyle(Style.FILL_AND_STROKE);
		mLoaderDotPaint.setColor(mContext.getResources().getColor(R.color.theater_loader_dot));
		mLoaderDotPaint.setAntiAlias(true);


		mLoaderTextPaint = new TextPaint();
		mLoaderTextPaint.setColor(mContext.getResources().getColor(R.color.theater_bg_text));
		mLoaderTextPaint.setTextSize(mLoaderTextHeight);
		mLoaderTextPaint.setTextAlign(Align.CENTER);
		mLoaderTextPaint.setAntiAlias(true);
		mLoaderTextPaint.setTypeface(TypefaceProvider.getTypeface(mContext, true, false));

		mCaptionTextPaint = new TextPaint();
		mCaptionTextPaint.setColor(mContext.getResources().getColor(R.color.theater_bg_text));
		mCaptionTextPaint.setTextSize(mCaptionTextSize);
		mCaptionTextPaint.setTextAlign(Align.LEFT);
		mCaptionTextPaint.setAntiAlias(true);
		mCaptionTextPaint.setTypeface(TypefaceProvider.getTypeface(mContext, true, false));

		mScreenTextPaint = new TextPaint();
		mScreenTextPaint.setColor(mContext.getResources().getColor(R.color.theater_screen_label_color));
		mScreenTextPaint.setTextSize(mScreenTextSize);
		mScreenTextPaint.setTextAlign(Align.CENTER);
		mScreenTextPaint.setAntiAlias(true);
		if (mScreenLabelBold)
			mScreenTextPaint.setTypeface(TypefaceProvider.getTypeface(mContext, false, true));
		else
			mScreenTextPaint.setTypeface(TypefaceProvider.getTypeface(mContext, true, false));

		mRowLabelTextPaint = new TextPaint();
		mRowLabelTextPaint.setColor(mContext.getResources().getColor(R.color.theater_row_label));
		mRowLabelTextPaint.setTextSize(mSeatsRowLabelTextSize);
		mRowLabelTextPaint.setTextAlign(Align.CENTER);
		mRowLabelTextPaint.setAntiAlias(true);
		mRowLabelTextPaint.setTypeface(TypefaceProvider.getTypeface(mContext, false, true));

		mColLabelTextPaint = new TextPaint();
		mColLabelTextPaint.setTextSize(mSeatsColLabelTextSize);
		mColLabelTextPaint.setTextAlign(Align.CENTER);
		mColLabelTextPaint.setAntiAlias(true);
		if (mColLabelBold)
			mColLabelTextPaint.setTypeface(TypefaceProvider.getTypeface(mContext, false, true));
		else
			mColLabelTextPaint.setTypeface(TypefaceProvider.getTypeface(mContext, true, false));
		// Cached so seat labels need not query metrics each draw; drawSeatColLabel refreshes it
		// after changing the text size for zoom.
		mColLabelTextFontMetrics = mColLabelTextPaint.getFontMetrics();

		mSeatsNumInfoTextPaint = new TextPaint();
		mSeatsNumInfoTextPaint.setColor(mContext.getResources().getColor(R.color.theater_bg_text));
		mSeatsNumInfoTextPaint.setTextSize(mCaptionSeatsNumTextSize);
		mSeatsNumInfoTextPaint.setTextAlign(Align.RIGHT);
		mSeatsNumInfoTextPaint.setAntiAlias(true);
		mSeatsNumInfoTextPaint.setTypeface(TypefaceProvider.getTypeface(mContext, true, false));

		mHighlightedSeatPaint = new Paint();
		// Multiplies seat bitmaps by the highlight color, tinting the highlighted seat.
		mHighlightedSeatPaint.setColorFilter(new PorterDuffColorFilter(mContext.getResources().getColor(R.color.tile_highlight), Mode.MULTIPLY));
	}

	/**
	 * Derives all layout from the bounds: loader sizes scale with the diagonal, caption margins
	 * with width and height, seat margins with the resource seat size. For a 1080x1920 view the
	 * diagonal is about 2202.9, giving a dot radius near 17.6, a ring radius near 132.2 and a text
	 * margin near 66.1.
	 */
	@Override
	public void setClipBounds(RectF rect) {
		mWidth = (int) rect.width();
		mHeight = (int) rect.height();
		mLeft = (int) rect.left;
		mTop = (int) rect.top;
		mCenter = new PointF(mLeft + mWidth / 2F, mTop + mHeight / 2F);

		float diag = (float) Math.sqrt((mWidth * mWidth) + (mHeight * mHeight));

		mLoaderDotRadius = 0.008f * diag;
		mLoaderCircleRadius = 0.06f * diag;
		mLoaderTextMargin = 0.03f * diag;
		mLoaderTextHeight = mContext.getResources().getDimension(R.dimen.text_size_normal);

		mSeatSize = mContext.getResources().getDimension(R.dimen.theater_seat_size);
		mCaptionSeatSize = mContext.getResources().getDimension(R.dimen.theater_caption_seat_size);
		mSeatMargin = 0.1f * mSeatSize;
		mSeatsVerticalMargin = 0.15f * mSeatSize;

		mCaptionVerticalMargin = 0.03f * mHeight;
		mCaptionHorizontalMargin = 0.05f * mWidth;
		mCaptionTextSize = mContext.getResources().getDimension(R.dimen.text_size_small);
		mCaptionTextHorizontalMargin = 0.15f * mSeatSize;
		mScreenTextSize = mContext.getResources().getDimension(R.dimen.text_size_normal);
		mCaptionSeatsNumTextSize = mContext.getResources().getDimension(R.dimen.text_size_xsmall);
		mCaptionSeatsNumHorizontalMargin = 0.02f * mWidth;
		// caption height
		mCaptionHeight = (mCaptionVerticalMargin * 2) + mCaptionSeatSize + mScreenTextSize;
		if (mScreenLabelBottomMargin)
			mCaptionHeight += mCaptionVerticalMargin;
		
		if (mScreenLabelPadding)
		{
			mScreenTextPadding = mSeatsVerticalMargin;
			mCaptionHeight += 2 * mScreenTextPadding;
		}
		
		// Whatever remains after the legend row and its two margins: the screen text size plus the
		// optional bottom margin and twice the optional padding.
		mScreenLabelHeight = mCaptionHeight - (2 * mCaptionVerticalMargin) - (mCaptionSeatSize);
		mSeatsRowLabelTextSize = 0.75f * mSeatSize;
		mSeatsColLabelTextSize = 0.5f * mSeatSize;

		mCaptionAreaRect = new RectF();
		mCaptionAreaRect.left = rect.left;
		mCaptionAreaRect.right = rect.right;
		mCaptionAreaRect.bottom = rect.top + mCaptionHeight;
		mCaptionAreaRect.top = rect.top;

		mSeatsAreaRect = new RectF();
		mSeatsAreaRect.left = rect.left;
		mSeatsAreaRect.right = rect.right;
		mSeatsAreaRect.bottom = rect.bottom;
		// Starts right under the caption, so the two areas never overlap and scrollBy can pick one
		// by the touch start point.
		mSeatsAreaRect.top = mTop + mCaptionHeight;

		initPaints();

		// Recomputes scaled sizes at the current scale and marks seat rectangles for
		// re-resolution.
		resolveScaledSeatSizes();

		// Cached bitmaps depend on the old width and heights, so they are recycled here and
		// rebuilt lazily by the next draw.
		if (mCaptionBitmap != null)
		{
			if (!mCaptionBitmap.isRecycled())
				mCaptionBitmap.recycle();
			mCaptionBitmap = null;
		}
		if (mScreenLabelBitmap != null)
		{
			if (!mScreenLabelBitmap.isRecycled())
				mScreenLabelBitmap.recycle();
			mScreenLabelBitmap = null;
		}

		invalidate();
	}

	/**
	 * Order matters: checkOffset clamps any restored state first, computeScroll then moves offsets
	 * to the current fling position, and only after that are seats drawn and recorded for
	 * hit-testing. The loader and the structure may both draw in one frame, with the loader
	 * underneath.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		checkOffset();
		computeScroll();

		// Every seat from the previous frame goes back to the pool, so only seats drawn in this
		// frame can be hit by a tap.
		for (MovieTheaterSeatInfo ms : mRenderedSeats)
		{
			mSeatInfoRecycle.add(ms);
		}

		mRenderedSeats.clear();

		// CLEAR mode wipes the canvas to full transparency rather than blending over the previous
		// frame.
		canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);

		if (mInstanceState.mLoaderState != null) {
			drawLoaderState(canvas);
		}

		if (mTheaterStructure != null) {
			drawTheaterStructure(canvas);
		}

		// Cleared after drawing, so shouldInvalidate stays true afterwards only while a fling runs
		// or until something calls invalidate again.
		mInstanceState.mStateChanged = false;
	}	

	public void setOnSeatSelectedListener(OnSeatSelectedListener onSeatSelectedListener) {
		mOnSeatSelectedListener = onSeatSelectedListener;
	}

	/**
	 * The seat size, seat pitch and margin are precomputed at the current scale, so every change
	 * of scale must call this; the seat rectangles are then resolved again at the next draw.
	 */
	private void resolveScaledSeatSizes() {
		mScaledSeatSize = mSeatSize * mInstanceState.mScaleFactor;
		mSeatPitch = mSeatSize + mSeatMargin;
		mScaledSeatPitch = mSeatPitch * mInstanceState.mScaleFactor;
		mScaledSeatMargin = mSeatMargin * mInstanceState.mScaleFactor;
		mSeatsDrawRectanglesResolved = false;
	}

	private void checkOffset() {
		// Runs at most once per restore, and only after a structure exists; scale is capped at 3,
		// and if the whole theater fits the seats area it is set to the largest scale that still
		// fits both width and height.
		if (mNeedsOffsetCheck && mTheaterStructure != null) {
			float width = getTheatherWidth(mInstanceState.mScaleFactor);
			float height = getTheatherHeight(mInstanceState.mScaleFactor);

			if (mInstanceState.mScaleFactor > 3f)
				mInstanceState.mScaleFactor = 3f;

			if (height <= mSeatsAreaRect.height() && width <= mSeatsAreaRect.width()) {
				mInstanceState.mScaleFactor = Math.min(
						getScaleFactorForTheaterWidth(mSeatsAreaRect.width()),
						getScaleFactorForTheaterHeight(mSeatsAreaRect.height()));
			}
			resolveScaledSeatSizes();
			validateOffsets(null);
			mNeedsOffsetCheck = false;
		}
	}

	/**
	 * @param validateBounds
	 *            - out param, can be null
	 */
	private void validateOffsets(float[] validateBounds) {
		// Offsets are kept between the theater's near edge and its far edge minus the viewport
		// size; for example a far X edge at 1500 and a 1080 wide area give a maximum X offset of
		// 420.
		float minOffsetX = getTheaterMinX(mInstanceState.mScaleFactor);
		float minOffsetY = getTheaterMinY(mInstanceState.mScaleFactor);
		float maxOffsetX = getTheaterMaxX(mInstanceState.mScaleFactor)
				- mSeatsAreaRect.width();
		float maxOffsetY = getTheaterMaxY(mInstanceState.mScaleFactor)
				- mSeatsAreaRect.height();

		// The extra two vertical margins let the last row scroll clear of the bottom gradient
		// strip.
		maxOffsetY += mSeatsVerticalMargin * 2;
		// A negative maximum means the theater is smaller than the viewport; it is floored at 0.
		if (maxOffsetY < 0) {
			maxOffsetY = 0;
		}
		if (maxOffsetX < 0) {
			maxOffsetX = 0;
		}
		// X is clamped to the maximum first and the minimum last, so the minimum wins if the
		// bounds cross; Y uses the opposite order, so there the maximum wins.
		if (mInstanceState.mOffsetX > maxOffsetX) {
			mInstanceState.mOffsetX = maxOffsetX;
		}
		if (mInstanceState.mOffsetX < minOffsetX) {
			mInstanceState.mOffsetX = minOffsetX;
		}
		if (mInstanceState.mOffsetY < minOffsetY) {
			mInstanceState.mOffsetY = minOffsetY;
		}
		if (mInstanceState.mOffsetY > maxOffsetY) {
			mInstanceState.mOffsetY = maxOffsetY;
		}

		if (mInstanceState.mCaptionOffsetX < 0)
			mInstanceState.mCaptionOffsetX = 0;
		// The legend can scroll at most until its right end meets the view's right edge; until the
		// bitmap exists only the 0 floor applies.
		if (mCaptionBitmap != null) {
			if (mInstanceState.mCaptionOffsetX > mCaptionBitmap.getWidth() - mWidth)
				mInstanceState.mCaptionOffsetX = mCaptionBitmap.getWidth() - mWidth;
		}

		// Filled in the order minX, maxX, minY, maxY, matching how fling passes them to
		// OverScroller.
		if (validateBounds != null) {
			validateBounds[0] = minOffsetX;
			validateBounds[1] = maxOffsetX;
			validateBounds[2] = minOffsetY;
			validateBounds[3] = maxOffsetY;
		}

	}

	/**
	 * Only raises the flag; the host learns of it through shouldInvalidate.
	 */
	private void invalidate() {
		mInstanceState.mStateChanged = true;
	}

	private void setConstantStateChange(boolean constantState) {
		mInstanceState.mConstantStateChange = constantState;
	}

	public boolean shouldInvalidate() {
		return mInstanceState.mStateChanged
				|| mInstanceState.mConstantStateChange;
	}

	/**
	 * While the scroller animates, its position replaces the offsets directly, without clamping,
	 * and the constant flag keeps frames coming; once it finishes the flag drops.
	 */
	private void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			mInstanceState.mOffsetX = mScroller.getCurrX();
			mInstanceState.mOffsetY = mScroller.getCurrY();
			setConstantStateChange(true);
		} else {
			setConstantStateChange(false);
		}
	}

	private void drawTheaterStructure(Canvas canvas) {
		// The caption scrolls only horizontally, the screen label never scrolls, and the seat
		// layer is translated so theater point (offsetX, offsetY) lands on the seats area's
		// top-left corner. Gradients are drawn last, after restore, in view coordinates over the
		// seat edges.
		if (mTheaterStructure != null) {

			// a) rysuj caption
			canvas.save();
			canvas.clipRect(mCaptionAreaRect);
			canvas.translate(mCaptionAreaRect.left - mInstanceState.mCaptionOffsetX, 0);
			drawCaption(canvas);
			canvas.restore();
			
			//rysuj label z tylu ekranem
			drawScreenLabel(canvas);

			// b) rysuj miejsca
			canvas.save();
			canvas.clipRect(mSeatsAreaRect);
			canvas.translate(
					mSeatsAreaRect.left - mInstanceState.mOffsetX,
					mSeatsAreaRect.top - mInstanceState.mOffsetY);
			// Read after the translation, so the bounds are in theater coordinates and the reveal
			// circle is centered on the visible part of the seats.
			Rect clipRect = canvas.getClipBounds();
			float diagonal = (float) Math.sqrt((clipRect.width() * clipRect.width()) + (clipRect.height() * clipRect.height()));
			Path path = new Path();
			// A radius of half the diagonal reaches the corners, so interpolation 1 clips nothing;
			// for a 1080x1200 visible area the diagonal is about 1614.4, and at 0.5 the radius is
			// about 403.6.
			path.addCircle(canvas.getClipBounds().exactCenterX(), canvas.getClipBounds().exactCenterY(), mInstanceState.mTheaterStuctureInterpolation * diagonal / 2f, Path.Direction.CW);
			canvas.clipPath(path, Op.INTERSECT);
			drawTheaterRowsNames(canvas);
			drawTheaterSeats(canvas);
			canvas.restore();
			
			drawSeatsGradients(canvas);
		}
	}

	private void drawCaption(Canvas canvas) {
		// Built once: each named state of each type takes a swatch, a gap, its text width and a
		// large side margin, plus one trailing margin. If the total is narrower than the view, for
		// example 880 in a 1080 view, the bitmap takes the view width and content starts 100
		// pixels in, centering it.
		if (mCaptionBitmap == null) {
			float horizontalMargin = mContext.getResources().getDimension(R.dimen.large_side_margin);

			ArrayList<MovieTheaterSeatType> types = mTheaterStructure.getSeatTypes();
			float width = 0;

			for (MovieTheaterSeatType type : types) {
				for (int i = 0; i < type.getStates().length; i++) {
					if (!TextUtils.isEmpty(type.getStates()[i].getName()))
						width += mCaptionSeatSize + mCaptionTextHorizontalMargin + mCaptionTextPaint.measureText(type.getStates()[i].getName()) + horizontalMargin;
				}
			}
			width += horizontalMargin;
			float offsetX = 0;

			if (width < mWidth) {
				offsetX = (mWidth - width) / 2f;
				width = mWidth;
			}

			mCaptionBitmap = Bitmap.createBitmap((int) width, (int) (mCaptionHeight - mScreenLabelHeight), Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(mCaptionBitmap);

			FontMetrics fontMetrics = mCaptionTextPaint.getFontMetrics();

			float currentOffset = (mCaptionHorizontalMargin + offsetX);
			float currentOffsetY = mCaptionVerticalMargin;

			for (MovieTheaterSeatType type : types)
				for (int i = 0; i < type.getStates().length; i++)
					if (!TextUtils.isEmpty(type.getStates()[i].getName())) {
						String text = type.getStates()[i].getName();
						// State index i is mapped to SeatState.values()[i], so each type's states
						// array must follow the SeatState enum order.
						drawSeat(bitmapCanvas, currentOffset, currentOffsetY,
								type, MovieTheaterStructure.SeatState.values()[i],
								true, false);
						Utils.drawTextCenteredVertically(bitmapCanvas, text,
								currentOffset + mCaptionSeatSize + mCaptionTextHorizontalMargin,
								currentOffsetY + (mCaptionSeatSize / 2f),
								mCaptionTextPaint, fontMetrics.ascent,
								fontMetrics.descent);

						currentOffset += (mCaptionSeatSize + mCaptionTextHorizontalMargin + mCaptionTextPaint.measureText(text)) + horizontalMargin;

					}
		}

		Paint paint = null;
		// While the reveal runs, the bitmap alpha is multiplied by the reveal progress through the
		// color matrix.
		if (mInstanceState.mTheaterStuctureInterpolation != 1f) {
			mInstanceState.mColorMatrixFilterArray[18] = mInstanceState.mTheaterStuctureInterpolation;
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(mInstanceState.mColorMatrixFilterArray);
			paint = new Paint();
			paint.setColorFilter(filter);
		}
		canvas.drawBitmap(mCaptionBitmap, mLeft, mTop, paint);
			
		if (mShowSeatsInfoNum) {
			// When no limit is set, a limit of 0 or less, the chosen count is shown as both
			// numbers. The text is right-aligned at the right edge and centered on the screen text
			// line below the legend.
			String text = mContext.getString(R.string.seats_chosen_num_desc, mTheaterStructure.getChosenSeatsNum(),  mTheaterStructure.getSeatsLimit() > 0 ? mTheaterStructure.getSeatsLimit() : mTheaterStructure.getChosenSeatsNum());

			FontMetrics fontMetrics = mSeatsNumInfoTextPaint.getFontMetrics();
			Utils.drawTextCenteredVertically(canvas, text, mLeft + mWidth - mCaptionSeatsNumHorizontalMargin, mCaptionVerticalMargin + mCaptionSeatSize + mCaptionVerticalMargin + (mScreenTextSize / 2f), mSeatsNumInfoTextPaint, fontMetrics.ascent, fontMetrics.descent);
		}
	}
	
	private void drawScreenLabel(Canvas canvas) {
		// Built once at view width and screen label height; text is centered on the view's center
		// x, and vertically halfway down the text line plus the padding. An empty widget caption
		// falls back to the string resource.
		if (mScreenLabelBitmap == null) {
			mScreenLabelBitmap = Bitmap.createBitmap(mWidth, (int)mScreenLabelHeight, Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(mScreenLabelBitmap);
			
			float textXPos = mCenter.x;
			float textYPos = mScreenTextSize / 2f + mScreenTextPadding;
			
			if (mScreenLabelBackground)
			{
				RectF rect = new RectF(mCaptionHorizontalMargin, 0, mWidth - mCaptionHorizontalMargin, mScreenTextSize + 2 * mScreenTextPadding);
				Paint paint = new Paint();
				paint.setColor(mContext.getResources().getColor(R.color.theater_screen_label_background));
				bitmapCanvas.drawRect(rect, paint);
			}
			
			FontMetrics fontMetrics = mScreenTextPaint.getFontMetrics();
			String caption = mMovieTheaterWidget.getCaption();
			Utils.drawTextCenteredVertically(bitmapCanvas, 
					TextUtils.isEmpty(caption) ? mContext.getResources().getString(R.string.theater_screen_label) : caption, 
							textXPos, textYPos, mScreenTextPaint, fontMetrics.ascent, fontMetrics.descent);
		}
		
		Paint paint = null;
		if (mInstanceState.mTheaterStuctureInterpolation != 1f) {
			mInstanceState.mColorMatrixFilterArray[18] = mInstanceState.mTheaterStuctureInterpolation;
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(mInstanceState.mColorMatrixFilterArray);
			paint = new Paint();
			paint.setColorFilter(filter);
		}
		// Sits at the bottom of the caption area and ignores the caption scroll offset.
		canvas.drawBitmap(mScreenLabelBitmap, mLeft, mTop + mCaptionHeight - mScreenLabelHeight, paint);
	}
	
	private void drawTheaterRowsNames(Canvas canvas)
	{
		SparseArray<MovieTheaterRowExtremes> rowsExtremes = mTheaterStructure.getRowExtremes();
		for (int i = 0; i < mTheaterStructure.getHeight(); i++)
		{
			MovieTheaterRowExtremes extremes = rowsExtremes.get(i);
			if (extremes != null)
			{
				if (extremes.mostLeftSeat != null) {
					RectF seatRect = new RectF();
					
					seatRect.left = mInstanceState.mScaleFactor * (extremes.mostLeftSeat.calculatePositionX() * (mSeatSize + mSeatMargin) + mSeatMargin);
					// The vertical margin is added after scaling, as in resolveSeatDrawRectangles,
					// so labels line up with their seats.
					seatRect.top = mInstanceState.mScaleFactor * (extremes.mostLeftSeat.calculatePositionY() * (mSeatSize + mSeatMargin)) + mSeatsVerticalMargin;
					seatRect.right = seatRect.left + (mSeatSize * mInstanceState.mScaleFactor);
					seatRect.bottom = seatRect.top + (mSeatSize * mInstanceState.mScaleFactor);
					
					if (!canvas.quickReject(seatRect, EdgeType.BW))
						drawRowLabel(canvas, seatRect, extremes.mostLeftSeat.getRowName());
				}
				if (extremes.mostRightSeat != null) {
					RectF seatRect = new RectF();
					
					seatRect.left = mInstanceState.mScaleFactor * ((extremes.mostRightSeat.calculatePositionX() + 2f) * (mSeatSize + mSeatMargin) + mSeatMargin);
					seatRect.top = mInstanceState.mScaleFactor * (extremes.mostRightSeat.calculatePositionY() * (mSeatSize + mSeatMargin)) + mSeatsVerticalMargin;
					seatRect.right = seatRect.left + (mSeatSize * mInstanceState.mScaleFactor);
					seatRect.bottom = seatRect.top + (mSeatSize * mInstanceState.mScaleFactor);
					
					if (!canvas.quickReject(seatRect, EdgeType.BW))
						drawRowLabel(canvas, seatRect, extremes.mostRightSeat.getRowName());
				}
			}

		}
	}
	
	private void drawRowLabel(Canvas canvas, RectF bounds, String text)
	{
		// The paint keeps its base size between calls; it is scaled only for this draw and
		// restored, otherwise repeated draws would compound the scale.
		float originSize = mRowLabelTextPaint.getTextSize();
		mRowLabelTextPaint.setTextSize(originSize * mInstanceState.mScaleFactor);
		Utils.drawTextInsideRectF(canvas, text, bounds, mRowLabelTextPaint, false);
		mRowLabelTextPaint.setTextSize(originSize);
	}

	private void drawTheaterSeats(Canvas canvas) {
		// Each visible seat is recorded for hit-testing before being drawn; a seat mid-transition
		// passes its new state and interpolation, and its id decides the highlight.
		resolveSeatDrawRectangles();

		for (Seat seat : mTheaterStructure.getSeats()) {
			RectF seatViewRect = seat.getCurrentDrawRect();

			if (!canvas.quickReject(seatViewRect, EdgeType.BW)) {
				MovieTheaterSeatInfo msi = obtainRecycledSeatInfo();
				msi.set(seat, seatViewRect);
				mRenderedSeats.add(msi);
				drawSeat(canvas, seatViewRect.left, seatViewRect.top, mTheaterStructure.getSeatType(seat.getMovieTheaterSeat().getSeatTypeId()),
						seat.getState(),
						seat.getNewState(), 
						seat.getColName(), 
						seat.getMovieTheaterSeat().isSofaSeat(),
						seat.getInterpolation(), false, seat.getId().equals(mHighlightedSeatId));
			}
		}
	}

	private void resolveSeatDrawRectangles() {
		// Results are stored in each seat's own rectangle and reused until the scale or structure
		// changes. With seat 40, margin 4 and scale 1.5, pitch is 66, margin 6, size 60; seat (3,
		// 2) with vertical margin 6 gets left 270, top 138, right 330, bottom 198, before the
		// seat's own offset shift.
		if (!mSeatsDrawRectanglesResolved) {
			for (Seat seat : mTheaterStructure.getSeats()) {
				RectF seatViewRect = seat.getCurrentDrawRect();

				seatViewRect.left = (mScaledSeatPitch * (seat.getX() + 1)) + mScaledSeatMargin;
				seatViewRect.top = (mScaledSeatPitch * seat.getY())
						+ mSeatsVerticalMargin;
				seatViewRect.right = seatViewRect.left + mScaledSeatSize;
				seatViewRect.bottom = seatViewRect.top + mScaledSeatSize;

				Utils.shiftRectF(seatViewRect, seat.getOffsetX(), seat.getOffsetY());
			}
			mSeatsDrawRectanglesResolved = true;
		}
	}

	private MovieTheaterSeatInfo obtainRecycledSeatInfo() {
		// Reuses the oldest pooled entry when one exists, otherwise allocates.
		if (mSeatInfoRecycle.size() > 0)
			return mSeatInfoRecycle.remove(0);

		return new MovieTheaterSeatInfo();
	}

	/**
	 * Short form for legend swatches: no transition, no column label and no sofa flag.
	 */
	private void drawSeat(Canvas canvas, float leftOffset, float topOffset, MovieTheaterSeatType type, SeatState seatState, boolean isMini, boolean isHighlighted) {
		drawSeat(canvas, leftOffset, topOffset, type, seatState, null, null, false, 0f, isMini, isHighlighted);
	}

	private void drawSeat(Canvas canvas, float leftOffset, float topOffset, MovieTheaterSeatType type, SeatState seatState, SeatState newSeatState, String colLabelText, boolean isSofaSeat, float interpolation, boolean isMini, boolean isHighlighted) {

		// Taken seats are never tinted, even when highlighted.
		Paint paint = isHighlighted && seatState != SeatState.TAKEN ? mHighlightedSeatPaint : null;

		float size = isMini ? mCaptionSeatSize : (mSeatSize * mInstanceState.mScaleFactor);

		Bitmap bitmap = getSeat(seatState, Math.round(size), type);

		canvas.drawBitmap(bitmap, leftOffset, topOffset, paint);

		if (newSeatState != null) {
			int intPart = (int) interpolation;
			float decimalPart = interpolation - intPart;
			Bitmap newSeatBitmap = getSeat(newSeatState, Math.round(size), type);

			RectF clipRectF = new RectF();
			canvas.save();

			// even parts reveal the new state from the top, odd parts from the bottom
			if (intPart % 2 == 0) {
				clipRectF.top = topOffset;
				clipRectF.left = leftOffset;
				clipRectF.bottom = topOffset + (newSeatBitmap.getHeight() * decimalPart);
				clipRectF.right = newSeatBitmap.getWidth() + leftOffset;
			} else if (intPart % 2 == 1) {
				clipRectF.bottom = newSeatBitmap.getHeight() + topOffset;
				clipRectF.right = newSeatBitmap.getWidth() + leftOffset;
				clipRectF.top = topOffset + (newSeatBitmap.getHeight() * decimalPart);
				clipRectF.left = leftOffset;
			}

			canvas.clipRect(clipRectF, Op.INTERSECT);
			canvas.drawBitmap(newSeatBitmap, leftOffset, topOffset, null);
			canvas.restore();
		}

		// The label is drawn only on a settled seat whose state does not disable labels, centered
		// on the seat and colored by that state's text color.
		if (!TextUtils.isEmpty(colLabelText) && newSeatState == null && seatState != null && !type.getStates()[seatState.ordinal()].isDisableSeatLabel()) {
			drawSeatColLabel(canvas, bitmap.getWidth() / 2 + leftOffset, topOffset + bitmap.getHeight() / 2, colLabelText, resolveColor(type.getStates()[seatState.ordinal()].getTextColor()));
		}
	}

	/**
	 * Null or unparsable color strings give black.
	 */
	private int resolveColor(String colorString) {
		int color = Color.BLACK;
		if (colorString != null) {
			try 
			{
				color = Color.parseColor(colorString);
			}catch (IllegalArgumentException e) {
				color = Color.BLACK;
			}
		}
		return color;
	}

	private void drawSeatColLabel(Canvas canvas, float x, float y, String label, int textColor) {
		// The label size follows the zoom; font metrics are recomputed only when the size actually
		// changes.
		if (mSeatsColLabelTextSize * mInstanceState.mScaleFactor != mColLabelTextPaint.getTextSize()) {
			mColLabelTextPaint.setTextSize(mSeatsColLabelTextSize * mInstanceState.mScaleFactor);
			mColLabelTextFontMetrics = mColLabelTextPaint.getFontMetrics();
		}
		mColLabelTextPaint.setColor(textColor);
		Utils.drawTextCenteredVertically(canvas, label, x, y, mColLabelTextPaint, mColLabelTextFontMetrics.ascent, mColLabelTextFontMetrics.descent);
	}

	private void drawSeatsGradients(Canvas canvas) {
		// Both strips are built once at seats-area width and vertical margin height; the top one
		// fades from the resource color at its top edge to the same RGB at zero alpha.
		if (mTopSeatsGradient == null) {
			mTopSeatsGradient = Bitmap.createBitmap((int) mSeatsAreaRect.width(), (int) mSeatsVerticalMargin, Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(mTopSeatsGradient);

			RectF bitmapRect = new RectF();
			bitmapRect.left = 0;
			bitmapRect.right = mTopSeatsGradient.getWidth();
			bitmapRect.top = 0;
			bitmapRect.bottom = mTopSeatsGradient.getHeight();
			int transpartentBrown = mContext.getResources().getColor(R.color.theater_seats_gradient);
			Shader shader = new LinearGradient(bitmapRect.left, bitmapRect.top, bitmapRect.left, bitmapRect.bottom, transpartentBrown, transpartentBrown & 0x00FFFFFF, TileMode.CLAMP);

			Paint paint = new Paint();
			paint.setShader(shader);
			paint.setAntiAlias(true);
			bitmapCanvas.drawRect(bitmapRect, paint);
		}

		if (mBottomSeatsGradient == null) {
			mBottomSeatsGradient = Bitmap.createBitmap((int) mSeatsAreaRect.width(), (int) mSeatsVerticalMargin, Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(mBottomSeatsGradient);

			RectF bitmapRect = new RectF();
			bitmapRect.left = 0;
			bitmapRect.right = mBottomSeatsGradient.getWidth();
			bitmapRect.top = 0;
			bitmapRect.bottom = mBottomSeatsGradient.getHeight();
			int transpartentBrown = mContext.getResources().getColor(R.color.theater_seats_gradient);
			// Reversed stops: transparent at the top, full color at the bottom edge.
			Shader shader = new LinearGradient(bitmapRect.left, bitmapRect.top, bitmapRect.left, bitmapRect.bottom, transpartentBrown & 0x00FFFFFF, transpartentBrown, TileMode.CLAMP);

			Paint paint = new Paint();
			paint.setShader(shader);
			paint.setAntiAlias(true);
			bitmapCanvas.drawRect(bitmapRect, paint);
		}

		canvas.drawBitmap(mTopSeatsGradient,
				mSeatsAreaRect.left,
				mSeatsAreaRect.top, null);

		canvas.drawBitmap(mBottomSeatsGradient,
				mSeatsAreaRect.left,
				mSeatsAreaRect.bottom - mBottomSeatsGradient.getHeight(), null);
	}

	/**
	 * Recycles every cached bitmap before clearing the map; scaleBy calls this because the cached
	 * sizes no longer match the new scale.
	 */
	private void clearSeatsCache() {
		for (int i = 0; i < mSeatsBitmapsCache.size(); ++i) {
			Bitmap bitmap = mSeatsBitmapsCache.valueAt(i);
			bitmap.recycle();
		}
		mSeatsBitmapsCache.clear();
	}

	private Bitmap getSeat(SeatState seatState, int seatSize, MovieTheaterSeatType theaterSeatType) {

		// The key mixes the type id hash, the size and the state hash with different multipliers,
		// so the same type and state at another size gets its own bitmap.
		int hashCode = (theaterSeatType.getId().hashCode() * 1013 ^ (Integer.valueOf(seatSize).hashCode() * 1009) ^ (seatState.hashCode() * 997));

		Bitmap bitmap = mSeatsBitmapsCache.get(hashCode);

		if (bitmap != null) {
			return bitmap;
		}
		// A cache miss builds a square face: solid fill, then an outline at the resource stroke
		// width when a stroke color is set, then the state image scaled over the whole square.
		bitmap = Bitmap.createBitmap(seatSize, seatSize, Config.ARGB_8888);
		Canvas bitmapCanvas = new Canvas(bitmap);
		RectF bitmapRect = new RectF(0, 0, seatSize, seatSize);
		
		MovieTheaterSeatState state = theaterSeatType.getStates()[seatState.ordinal()];

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		if (state.getStrokeColor() != null)
			paint.setStrokeWidth(mContext.getResources().getDimension(R.dimen.theater_seat_stroke_width));
		
		if (state.getStrokeColor() == null)
			paint.setStyle(Style.FILL);
		
		paint.setColor(resolveColor(state.getSolidColor()));
		bitmapCanvas.drawRect(bitmapRect, paint);
		
		if (state.getStrokeColor() != null) {
			paint.setStyle(Style.STROKE);
			paint.setColor(resolveColor(state.getStrokeColor()));
			bitmapCanvas.drawRect(bitmapRect, paint);
		}
		
		if (state.getImage() != null) {
			Bitmap seatImage = state.getImage().getBitmap(mContext, true);
			if (seatImage != null)
				bitmapCanvas.drawBitmap(seatImage, null, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
		}
		
		mSeatsBitmapsCache.put(hashCode, bitmap);
		return bitmap;
	}

	private void drawLoaderState(Canvas canvas) {
		if (mInstanceState.mLoaderState != null) {
			// Only the fractional part matters, so interpolation 2.3 and 0.3 draw the same frame.
			float interpolation = mInstanceState.mLoaderState.interpolation - ((int) mInstanceState.mLoaderState.interpolation);

			for (int i = 0; i < LOADER_DOTS_NUMBER; ++i) {
				// The hiding progress both shrinks the ring and fades the dots through the alpha
				// argument, and is added to the rotation progress.
				drawLoaderDot(canvas, -i * 15, 1f - (i * 0.05f), 1f - mInstanceState.mLoaderState.hidingInterpolation, interpolation + mInstanceState.mLoaderState.hidingInterpolation);
			}

			RectF textRectF = new RectF();
			textRectF.left = mLeft;
			textRectF.right = mLeft + mWidth;
			textRectF.top = mCenter.y + mLoaderCircleRadius + mLoaderTextMargin;
			textRectF.bottom = textRectF.top + mLoaderTextHeight;

			int color = mLoaderTextPaint.getColor(); 
			// Keeps the RGB and replaces the alpha; hiding progress 0.4 gives a factor of 0.6 and
			// alpha 153 when the color started opaque.
			int newAlpha = ((int) (255f * (1f - mInstanceState.mLoaderState.hidingInterpolation)) << 24) | (0x00FFFFFF);
			mLoaderTextPaint.setColor(color & newAlpha);

			Utils.adjustTextPaintToFitInRectf(mInstanceState.mLoaderState.loaderText, mLoaderTextPaint, textRectF);
			Utils.drawTextInsideRectF(canvas, mInstanceState.mLoaderState.loaderText, textRectF, mLoaderTextPaint, false);

			// Size and alpha are restored because the fit step may change the text size and the
			// mask changed the color.
			mLoaderTextPaint.setTextSize(mLoaderTextHeight);
			mLoaderTextPaint.setColor(color | 0xFF000000);
		}
	}

	private void drawLoaderDot(Canvas canvas, float angleOffset, float sizeFactor, float alpha, float animationInterpolation) {

		// Progress times 360 plus the dot's negative offset, wrapped once into positive degrees.
		float rotation = (float) ((((animationInterpolation) * 360 + angleOffset)));

		if (rotation < 0)
			rotation += 360f;

		float interpolation = mDotsInterpolator.getInterpolation(rotation / 360f);

		// Subtracting 90 puts progress 0 at the top of the ring. At progress 0.5 with offset -15,
		// rotation is 165, the eased fraction is about 0.707 and the final angle is about 149.4
		// degrees.
		float finalAgle = (float) (interpolation * 360f + angleOffset) - 90f;
		// The alpha argument also scales the radius, so hiding draws the dots inward towards the
		// center.
		double x = mCenter.x + mLoaderCircleRadius * alpha * Math.cos(Math.toRadians(finalAgle));
		double y = mCenter.y + mLoaderCircleRadius * alpha * Math.sin(Math.toRadians(finalAgle));

		int color = mLoaderDotPaint.getColor();
		int newAlpha = ((int) (255f * alpha) << 24) | (0x00FFFFFF);
		mLoaderDotPaint.setColor(color & newAlpha);
		canvas.drawCircle((float) x, (float) y, mLoaderDotRadius * sizeFactor, mLoaderDotPaint);

		mLoaderDotPaint.setColor(color | 0xFF000000);

	}

	@Override
	protected void onBackgroundDraw(Canvas canvas) {
		// no implementation
	}

	public void setLoader(String loaderText, float interpolation) {
		// A fresh state starts with hiding progress 0, so calling this during a hide shows the
		// loader fully again.
		mInstanceState.mLoaderState = new LoaderState();
		mInstanceState.mLoaderState.interpolation = interpolation;
		mInstanceState.mLoaderState.loaderText = loaderText;
		invalidate();
	}

	/**
	 * Called when hiding the loader
	 * 
	 * @param interpolationRange
	 *            the range of the interpolation progress
	 */
	public void hideLoader(float interpolationRange) {
		// Does nothing when no loader is shown.
		if (mInstanceState.mLoaderState != null) {
			mInstanceState.mLoaderState.hidingInterpolation = interpolationRange;
			invalidate();
		}
	}

	public void clearLoader() {
		mInstanceState.mLoaderState = null;
		invalidate();
	}

	public void setTheaterStructure(MovieTheaterStructure theaterStructure) {
		// Needs setClipBounds to have run, since centering reads the seats area; unlike
		// showTheaterStructure it leaves the reveal progress and changed flag alone, and it wakes
		// one thread waiting in setNewSeatState.
		synchronized (mTheaterStructureMonitor) {
			mTheaterStructure = theaterStructure;
			mSeatsDrawRectanglesResolved = false;
			centerOffsetInStructure();
			mTheaterStructureMonitor.notify();
		}
	}

	public void showTheaterStructure(MovieTheaterStructure theaterStructure) {
		showTheaterStructure(theaterStructure, 1f);
	}

	/**
	 * Also sets the reveal progress, so repeated calls with a rising interpolation animate the
	 * circular reveal.
	 */
	public void showTheaterStructure(MovieTheaterStructure theaterStructure, float interpolation) {
		synchronized (mTheaterStructureMonitor) {
			mTheaterStructure = theaterStructure;
			mInstanceState.mTheaterStuctureInterpolation = interpolation;
			mSeatsDrawRectanglesResolved = false;
			centerOffsetInStructure();
			invalidate();
			mTheaterStructureMonitor.notify();
		}
	}

	private void centerOffsetInStructure() {
		// Centers horizontally only while the X offset is still 0, so offsets from scrolling or a
		// restored state are kept; with minimum X 0, theater width 1500 and area 1080 the offset
		// becomes 210.
		if (mTheaterStructure != null && mInstanceState.mOffsetX == 0) {
			mInstanceState.mOffsetX = getTheaterMinX(mInstanceState.mScaleFactor)
					+ (getTheatherWidth(mInstanceState.mScaleFactor) - mSeatsAreaRect
							.width()) / 2;
		}
	}

	public void scaleBy(float scaleFactor) {
		// Ignored while the loader shows. Scale is capped at 3 and snapped to the fitting scale
		// when the result would fit entirely. The X offset loses its old centering term, is
		// scaled, and gains the new one: scale 1 to 1.2 with widths 1500 to 1800, area 1080 and
		// offset 210 gives 0, then 0, then 360.
		if (mTheaterStructure != null && mInstanceState.mLoaderState == null) {
			float previousScaleFactor = mInstanceState.mScaleFactor;
			float theatherWidth = getTheatherWidth(mInstanceState.mScaleFactor);
			float width = getTheatherWidth(mInstanceState.mScaleFactor * scaleFactor);
			float height = getTheatherHeight(mInstanceState.mScaleFactor * scaleFactor);

			mInstanceState.mScaleFactor *= scaleFactor;

			if (mInstanceState.mScaleFactor > 3f)
				mInstanceState.mScaleFactor = 3f;

			if (height <= mSeatsAreaRect.height() && width <= mSeatsAreaRect.width()) {
				mInstanceState.mScaleFactor = Math.min(
						getScaleFactorForTheaterWidth(mSeatsAreaRect.width()),
						getScaleFactorForTheaterHeight(mSeatsAreaRect
								.height()));
			}

			if (previousScaleFactor != mInstanceState.mScaleFactor) {
				mInstanceState.mOffsetX -= (theatherWidth - mSeatsAreaRect.width()) / 2;
				mInstanceState.mOffsetX *= mInstanceState.mScaleFactor / previousScaleFactor;
				mInstanceState.mOffsetY *= mInstanceState.mScaleFactor / previousScaleFactor;
				mInstanceState.mOffsetX += (width - mSeatsAreaRect.width()) / 2;

				// Order matters: scaled sizes first so clamping and the next draw use the new
				// scale, then the size-dependent bitmap cache is emptied.
				resolveScaledSeatSizes();
				validateOffsets(null);
				clearSeatsCache();
				invalidate();
			}
		}
	}

	public float getScaleFactor() {
		return mInstanceState.mScaleFactor;
	}

	public void scrollBy(float fromX, float fromY, float distanceX, float distanceY) {
		// The touch start point picks the region: the caption scrolls only horizontally, the seats
		// pan both ways, and drags starting elsewhere are ignored.
		if (mTheaterStructure != null) {
			if (mCaptionAreaRect.contains(fromX, fromY))
			{
				mInstanceState.mCaptionOffsetX += distanceX;
				validateOffsets(null);
				invalidate();
			}
			else if (mSeatsAreaRect.contains(fromX, fromY))
			{
				mInstanceState.mOffsetX += distanceX;
				mInstanceState.mOffsetY += distanceY;
				validateOffsets(null);
				invalidate();
			}
		}
		
	}

	public void fling(float fromX, float fromY, float velocityX, float velocityY) {
		// Velocities are negated because offsets grow opposite to finger motion; the bounds come
		// from the same clamping rules as scrolling.
		if (mTheaterStructure != null && mSeatsAreaRect.contains(fromX, fromY)) {
			float[] borders = new float[4];
			validateOffsets(borders);
			mScroller.fling((int) mInstanceState.mOffsetX, (int) mInstanceState.mOffsetY, (int) -velocityX, (int) -velocityY, (int) borders[0], (int) borders[1], (int) borders[2], (int) borders[3]);
			invalidate();
		}
	}

	public void onTapConfirmed(float x, float y) {
		// Undoing the seats-area translation turns view coordinates into theater coordinates; only
		// seats drawn in the last frame are candidates, and the first one containing the point is
		// reported, or none without a listener.
		if (mTheaterStructure != null) {
			float offsetX = -mSeatsAreaRect.left + mInstanceState.mOffsetX;
			float offsetY = -mSeatsAreaRect.top + mInstanceState.mOffsetY;

			for (MovieTheaterSeatInfo seatInfo : mRenderedSeats) {
				if (seatInfo.renderRect.contains(offsetX + x, offsetY + y)) {
					if (mOnSeatSelectedListener != null) {
						mOnSeatSelectedListener.onSeatSelected(seatInfo.movieTheaterSeat, null);
						break;
					}
				}
			}
		}
	}

	public void stopScroll() {
		mScroller.forceFinished(true);
		invalidate();
	}

	private float getTheatherWidth(float scaleFactor) {
		// Seat columns plus two label columns times the pitch, plus two margins, all scaled; 30
		// columns at seat 40 and margin 4 give 1416 at scale 1.
		return scaleFactor * ((mTheaterStructure.getWidth() + 2) * (mSeatSize + mSeatMargin) + (mSeatMargin * 2F));
	}

	private float getTheaterMinY(float scaleFactor) {
		return scaleFactor * (mTheaterStructure.getMinY() * (mSeatSize + mSeatMargin));

	}

	private float getTheaterMaxY(float scaleFactor) {
		return scaleFactor * (mTheaterStructure.getMaxY() * (mSeatSize + mSeatMargin));
	}

	private float getTheaterMinX(float scaleFactor) {
		return scaleFactor * (mTheaterStructure.getMinX() * (mSeatSize + mSeatMargin));
	}

	private float getTheaterMaxX(float scaleFactor) {
		return scaleFactor * ((mTheaterStructure.getMaxX() + 2) * (mSeatSize + mSeatMargin)) + (mSeatMargin);
	}

	private float getTheatherHeight(float scaleFactor) {
		// Rows times pitch are scaled, but the two vertical margins are not.
		return scaleFactor * ((mTheaterStructure.getHeight() * (mSeatSize + mSeatMargin))) + (mSeatsVerticalMargin * 2F);
	}

	/**
	 * Inverse of getTheatherWidth: the scale at which the theater is exactly the given width.
	 */
	private float getScaleFactorForTheaterWidth(float width) {
		return width / ((mTheaterStructure.getWidth() + 2) * (mSeatSize + mSeatMargin) + (mSeatMargin * 2F));
	}

	private float getScaleFactorForTheaterHeight(float height) {
		return height / ((mTheaterStructure.getHeight() * (mSeatSize + mSeatMargin)) + (mSeatMargin));
	}

	public interface OnSeatSelectedListener {
		/**
		 * This class always passes null as extraInfo.
		 */
		public void onSeatSelected(Seat seat, String extraInfo);
	}

	public void setNewSeatState(String seatId, SeatState newState, float interpolation) {
		// Blocks the calling thread until a structure is set, so it must not run on a thread that
		// would set the structure itself. An interrupt exits without changing anything, and seatId
		// must name a seat of the structure.
		synchronized (mTheaterStructureMonitor) {
			try {
				// The structure is rechecked after every wakeup, so the wait continues until one
				// is set.
				while (mTheaterStructure == null) mTheaterStructureMonitor.wait();
				Seat seat = mTheaterStructure.getSeat(seatId);
				seat.setNewState(newState);
				seat.setInterpolation(interpolation);
				invalidate();
			} catch (InterruptedException e) {
			}
		}
	}

	public void setSeatState(String seatId, SeatState newState)
	{
		Seat seat = mTheaterStructure.getSeat(seatId);
		seat.setState(newState);
		seat.setNewState(null);
		seat.setInterpolation(0f);
		seat.setCancelledTransition(false);
		seat.setBrokenTransition(false);
		invalidate();
	}
	
	public void setHighlightedSeat(float x, float y) {
		// Same hit-test as onTapConfirmed, but it only marks the seat for highlighting, and only
		// when a listener is registered.
		if (mTheaterStructure != null) 
		{
			float offsetX = -mSeatsAreaRect.left + mInstanceState.mOffsetX;
			float offsetY = -mSeatsAreaRect.top + mInstanceState.mOffsetY;

			for (MovieTheaterSeatInfo seatInfo : mRenderedSeats) {
				if (seatInfo.renderRect.contains(offsetX + x, offsetY + y)) {
					if (mOnSeatSelectedListener != null) {
						mHighlightedSeatId = seatInfo.movieTheaterSeat.getId();
						invalidate();
						break;
					}
				}
			}
		}
	}

	public void clearHighlightedSeat()
	{
		mHighlightedSeatId = null;
		invalidate();
	}
	
	@Override
	protected void dispatchFinished(Bundle info) {
		mMovieTheaterWidget.dispatchOnFinishedAction(info);
	}

	/**
	 * Copies the rectangle's values at draw time, so hit-testing uses the seat's position as it
	 * was drawn.
	 */
	private static class MovieTheaterSeatInfo {
		public RectF renderRect = new RectF();
		public MovieTheaterStructure.Seat movieTheaterSeat;

		public void set(Seat s, RectF r) {
			movieTheaterSeat = s;
			renderRect.set(r);
		}
	}
}
