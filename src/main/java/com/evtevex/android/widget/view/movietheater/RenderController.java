/*
 * Turns touch gestures and calls from the widget into Bundles tagged with an integer action id,
 * queues them on the seat-map renderer, and handles them when the renderer calls back through
 * onAction and onFinished. A background thread loops: it updates the renderer, draws only when the
 * renderer asks to be invalidated, and aims for about 20 ms per pass. That thread waits on the
 * surface holder's monitor until setSizeChange supplies clip bounds. A seat selection is checked
 * against seat limits and ticket groups, then starts a looping state transition and tells the
 * widget to book or unbook. Cancel, break or finish ends that loop by its registered id, and when
 * it ends a linear settle phase commits the final state. Showing the loader, hiding it and first
 * revealing the theater structure are chained the same way.
 */
package com.evtevex.android.widget.view.movietheater;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;

import com.garlaro.android.ease.graphics.RenderAction.InterpolatorType;
import com.garlaro.android.ease.graphics.RenderAction.RenderActionListener;
import com.evtevex.android.widget.view.movietheater.MovieTheaterRenderer.OnSeatSelectedListener;
import com.evtevex.android.widget.view.movietheater.MovieTheaterStructure.Seat;
import com.evtevex.android.widget.view.movietheater.MovieTheaterStructure.SeatState;

public class RenderController implements RenderActionListener {

	/**
	 * Bundle key that holds the integer id of every queued action. onAction and onFinished switch
	 * on it, so each id constant below must stay distinct.
	 */
	private static final String ACTION_ID = "actionId";
	private static final int ON_SCALE_ACTION_ID = 1001;
	private static final int STOP_SCROLL_ACTION_ID = 1002;
	private static final int CLEAR_HIGHLIGHT_ACTION_ID = 1003;
	private static final int TAP_CONFIRMED_ACTION_ID = 1004;
	private static final int SCROLL_BY_DISTANCE_ACTION_ID = 1005;
	private static final int FLING_ACTION_ID = 1006;
	private static final int HIGHLIGHT_SEAT_ACTION_ID = 1007;
	private static final int SHOW_LOADER_ACTION_ID = 1008;
	private static final int HIDE_LOADER_ACTION_ID = 1009;
	private static final int SHOW_THEATER_STRUCTURE_ACTION_ID = 1010;
	private static final int SHOW_THEATER_STRUCTURE_INSTANT_ACTION_ID = 1011;
	private static final int NEW_SEAT_STATE_TRANSITION_ACTION_ID = 1012;
	private static final int CANCEL_TRANSITION_ACTION_ID = 1013;
	private static final int FINISH_TRANSITION_ACTION_ID = 1014;
	private static final int NEW_SEAT_STATE_SET_ACTION_ID = 1015;
	private static final int BREAK_TRANSITION_ACTION_ID = 1016;
	private static final int NEW_SEAT_STATE_INSTANT_SET_ACTION_ID = 1017;
	private static final int CLEAR_LOADER_ACTION_ID = 1018;
	
	/**
	 * Names given to long-running actions so finishRegisteredAction can end them later. A seat
	 * transition's name is the prefix plus the seat id, so it can be found again from the seat id
	 * alone.
	 */
	private static final String HIDING_LOADER_ACTION_ID = "hidingLoaderAction";
	private static final String SHOWING_LOADER_ACTION_ID = "showLoaderAction";
	private static final String SEAT_TRANSITION_ACTION_ID_PREFIX = "seatTransitionAction_";
	
	/**
	 * Length in ms of one loop of a seat transition. onFinished also uses it to time the settle
	 * phase per unit of interpolation.
	 */
	private static final int SEAT_TRANSITION_CYCLE_TIME = 320;
	
	private RenderThread mThread;
	
	private MovieTheaterWidget mTheaterWidget;
	private MovieTheaterRenderer mTheaterRenderer;
	private GestureDetector mGestureDetector;
	/**
	 * Typed as Object and only created and cast when SDK_INT is at least 8. On older systems it
	 * stays null.
	 */
	private Object mScaleGestureDetector;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Set by setSizeChange while holding the surface holder's lock. Until it is true the render
	 * thread waits instead of drawing, because mClipBounds is still null.
	 */
	private boolean mSurfaceInitialized;
	private RectF mClipBounds;
	/**
	 * Null until a structure is shown. HIDE_LOADER starts the animated reveal only while it is
	 * null. Cancel, break and finish, and the end of a transition, all dereference it.
	 */
	private MovieTheaterStructure mTheaterStructure;
	
	private OnSeatSelectedListener mOnSeatSelectedListener = new OnSeatSelectedListener() {
		
		@Override
		public void onSeatSelected(final Seat seat, final String ticketTypeId) {
			// Posted to the widget so the limit checks and the widget calls run on the widget's
			// thread, whichever thread reports the selection.
			mTheaterWidget.post(new Runnable() {
				
				@Override
				public void run() {
					//check if max seats in progress or chosen reached
					if (seat.getState() == SeatState.FREE && (seat.getNewState() == null)) {
						if (mTheaterStructure.getChosenSeatsNum() >= mTheaterWidget.getSeatsLimit()) {
							mTheaterWidget.showAllNeedSeatsChosenMsg();
						}
						else if (mTheaterStructure.getChosenOrInProgressSeatsNum() >= mTheaterWidget.getSeatsLimit()) {
							mTheaterWidget.showWaitForReservationConfirmMsg();
						}
						else {
							//check if it's tickets types need to be chosen
							if (seat.getMovieTheaterSeat().getTicketGroupId() != null && ticketTypeId == null) {
								mTheaterWidget.showChooseTicketTypeDialog(seat, mTheaterStructure.getTicketGroups().get(seat.getMovieTheaterSeat().getTicketGroupId()));
							}
							//it's normal seat book
							else {
								// The animation starts before bookSeat so the seat shows as in
								// progress at once. A linked sofa seat animates too, but only the
								// tapped seat's id is passed to bookSeat.
								showNewSeatStateTransition(seat.getId(), SeatState.CHOSEN);
								if (seat.getMovieTheaterSeat().isSofaSeat() && seat.getMovieTheaterSeat().getLinkedSeat() != null) {
									showNewSeatStateTransition(seat.getMovieTheaterSeat().getLinkedSeat(), SeatState.CHOSEN);
								}
								mTheaterWidget.bookSeat(seat.getId(), seat.getMovieTheaterSeat(), ticketTypeId);
							}
						}
					}
					//unbook seat
					else if (seat.getState() == SeatState.CHOSEN && (seat.getNewState() == null)) {
						// Mirror of booking: the seat and any linked sofa seat animate back to
						// FREE, then the widget is asked to unbook.
						showNewSeatStateTransition(seat.getId(), SeatState.FREE);
						if (seat.getMovieTheaterSeat().isSofaSeat() && seat.getMovieTheaterSeat().getLinkedSeat() != null) {
							showNewSeatStateTransition(seat.getMovieTheaterSeat().getLinkedSeat(), SeatState.FREE);
						}
						mTheaterWidget.unbookSeat(seat.getId(), seat.getMovieTheaterSeat());
					}
				}
			});
		}
	};
	
	private OnGestureListener mGestureListener = new OnGestureListener() {
		
		@Override
		public void onShowPress(MotionEvent e) {}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// The tap is only queued here. The renderer decides which seat was hit when it runs
			// the action with these coordinates.
			Bundle b = new Bundle();
			b.putInt(ACTION_ID, TAP_CONFIRMED_ACTION_ID);
			b.putFloat("tapX", e.getX());
			b.putFloat("tapY", e.getY());
			mTheaterRenderer.addParallelSingleAction(b);
			
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// distanceX and distanceY are as GestureDetector reports them, the change since the
			// previous scroll callback. The start point comes from the first down event.
			Bundle b = new Bundle();
			b.putInt(ACTION_ID, SCROLL_BY_DISTANCE_ACTION_ID);
			b.putFloat("scrollDistanceX", distanceX);
			b.putFloat("scrollDistanceY", distanceY);
			b.putFloat("startX", e1.getX());
			b.putFloat("startY", e1.getY());
			mTheaterRenderer.addParallelSingleAction(b);
			
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Velocities are in pixels per second as GestureDetector gives them, queued along with
			// the gesture's start point.
			Bundle b = new Bundle();
			b.putInt(ACTION_ID, FLING_ACTION_ID);
			b.putFloat("flingVelocityX", velocityX);
			b.putFloat("flingVelocityY", velocityY);
			b.putFloat("startX", e1.getX());
			b.putFloat("startY", e1.getY());
			mTheaterRenderer.addParallelSingleAction(b);
			
			return true;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			// Highlights the seat under the finger as soon as it goes down. ACTION_UP clears the
			// highlight, and so do scroll, fling and scale.
			Bundle b = new Bundle();
			b.putInt(ACTION_ID, HIGHLIGHT_SEAT_ACTION_ID);
			b.putFloat("highlightSeatX", e.getX());
			b.putFloat("highlightSeatY", e.getY());
			mTheaterRenderer.addParallelSingleAction(b);
			
			return false;
		}
	};
	
	public RenderController(MovieTheaterWidget theaterWidget, SurfaceHolder surfaceHolder) {
		mTheaterWidget = theaterWidget;
		mSurfaceHolder = surfaceHolder;
		mTheaterRenderer = new MovieTheaterRenderer(theaterWidget);
		mGestureDetector = new GestureDetector(theaterWidget.getContext(), mGestureListener);
		initScaleGestureDetector(theaterWidget.getContext());
		mTheaterRenderer.setOnSeatSelectedListener(mOnSeatSelectedListener);
		mTheaterRenderer.setRenderActionListener(this);
	}

	private void initScaleGestureDetector(Context context) {
		if (Build.VERSION.SDK_INT >= 8) {
			// onScale only queues the per-event scale factor. Zooming happens when onAction runs
			// ON_SCALE_ACTION_ID.
			mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					Bundle b = new Bundle();
					b.putInt(ACTION_ID, ON_SCALE_ACTION_ID);
					b.putFloat("scaleFactor", detector.getScaleFactor());
					mTheaterRenderer.addParallelSingleAction(b);
					
					return true;
				}
			});
		}
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	private void applyScaleGestureEvent(MotionEvent event) {
		if (Build.VERSION.SDK_INT >= 8) {
			((ScaleGestureDetector)mScaleGestureDetector).onTouchEvent(event);
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// On touch down any running scroll or fling is stopped before the gesture detector sees
		// the event. On up the highlight is cleared. Returning true keeps the rest of the gesture
		// coming to this controller.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Bundle b = new Bundle();
			b.putInt(ACTION_ID, STOP_SCROLL_ACTION_ID);
			mTheaterRenderer.addParallelSingleAction(b);
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			Bundle b = new Bundle();
			b.putInt(ACTION_ID, CLEAR_HIGHLIGHT_ACTION_ID);
			mTheaterRenderer.addParallelSingleAction(b);
		}
		mGestureDetector.onTouchEvent(event);
		// Every event goes to both detectors, so a pinch can also produce scroll callbacks.
		applyScaleGestureEvent(event);
		
		return true;
	}
	
	/**
	 * Lets the widget resubmit a selection, for example with a chosen ticket type, through the
	 * same limit checks.
	 */
	public void onSeatSelected(Seat seat, String ticketTypeId) {
		mOnSeatSelectedListener.onSeatSelected(seat, ticketTypeId);
	}
	
	protected void doDraw(Canvas canvas) {
		// mClipBounds is non-null here because the render thread calls this only after
		// mSurfaceInitialized is set.
		canvas.clipRect(mClipBounds);
		mTheaterRenderer.draw(canvas);
	}
	
	protected void doUpdate() {
		mTheaterRenderer.update();
	}
	
	public byte[] getRendererInstanceState() {
		return mTheaterRenderer.getInstanceState();
	}
	
	public void setRendererInstanceState(byte[] data) {
		mTheaterRenderer.setInstanceState(data);
	}
	
	public void saveRendererActionsState(Bundle customDataContainer) {
		mTheaterRenderer.onSaveActionsState(customDataContainer);
	}
	
	public void restoreRendererActionsState(Bundle savedInstanceState) {
		mTheaterRenderer.restoreActionsState(savedInstanceState);
	}
	
	public void start() {
		// Calling start again while a thread exists does nothing.
		if (mThread == null) {
			mThread = new RenderThread();
			mThread.setRunning(true);
			mThread.start();
		}
	}
	
	public void stop() {
		if (mThread != null) {
			boolean retry = true;
			// Clears the loop flag and then blocks until the thread exits. An interrupt only
			// retries the join, so the caller always waits for the current pass to end.
			mThread.setRunning(false);
			while (retry) {
				try {
					mThread.join();
					retry = false;
				}
				catch (InterruptedException ie) {}
			}
			mThread = null;
		}
	}
	
	public void setSizeChange(int width, int height) {
		// Replaces the bounds under the holder's lock, marks the surface ready and wakes a render
		// thread waiting in run.
		synchronized (mSurfaceHolder) {
			mClipBounds = new RectF();
			mClipBounds.left = 0;
			mClipBounds.top = 0;
			mClipBounds.right = width;
			mClipBounds.bottom = height;
			mTheaterRenderer.setClipBounds(mClipBounds);
			mSurfaceInitialized = true;
			mSurfaceHolder.notify();
		}
	}
	
	public void showLoader(String text) {
		// Ends any showing or hiding loader first, so the new looping loader of 1200 ms per cycle
		// replaces it.
		mTheaterRenderer.finishRegisteredAction(SHOWING_LOADER_ACTION_ID);
		mTheaterRenderer.finishRegisteredAction(HIDING_LOADER_ACTION_ID);
		Bundle b = new Bundle();
		b.putInt(ACTION_ID, SHOW_LOADER_ACTION_ID);
		b.putString("loaderText", text);
		mTheaterRenderer.addParallelCyclicAction(1200, b).setId(SHOWING_LOADER_ACTION_ID);
	}
	
	public void hideLoader(float transitionValue) {
		// transitionValue is the animation progress at which the structure reveal starts during
		// the 1200 ms decelerating hide.
		Bundle b = new Bundle();
		b.putInt(ACTION_ID, HIDE_LOADER_ACTION_ID);
		b.putFloat("transitionValue", transitionValue);
		mTheaterRenderer.addParallelAction(1200, InterpolatorType.DECELERATE, b).setId(HIDING_LOADER_ACTION_ID);
	}
	
	private void showTheaterStructure(MovieTheaterStructure structure) {
		// A null structure is ignored. mTheaterStructure then stays null, so later HIDE_LOADER
		// steps try again.
		if (structure != null) {
			mTheaterStructure = structure;
			Bundle b = new Bundle();
			b.putInt(ACTION_ID, SHOW_THEATER_STRUCTURE_ACTION_ID);
			mTheaterRenderer.addParallelAction(480, InterpolatorType.ACCELERATE, b);
		}
	}
	
	public void showTheaterStructureInstant(MovieTheaterStructure structure) {
		// Hands the structure to the renderer right away and queues a one-shot action that shows
		// it without animation.
		mTheaterStructure = structure;
		mTheaterRenderer.setTheaterStructure(mTheaterStructure);
		Bundle b = new Bundle();
		b.putInt(ACTION_ID, SHOW_THEATER_STRUCTURE_INSTANT_ACTION_ID);
		mTheaterRenderer.addParallelSingleAction(b);
	}
	
	public void showNewSeatStateTransition(String seatId, SeatState newState) {
		Bundle b = new Bundle();
		b.putInt(ACTION_ID, NEW_SEAT_STATE_TRANSITION_ACTION_ID);
		b.putString("seatId", seatId);
		b.putSerializable("newState", newState);
		// Cyclic, so the transition keeps looping until cancel, break or finish ends it by this
		// seat-scoped id.
		mTheaterRenderer.addParallelCyclicAction(SEAT_TRANSITION_CYCLE_TIME, b).setId(SEAT_TRANSITION_ACTION_ID_PREFIX + seatId);
	}
	
	/**
	 * Marks the seat, and any linked sofa seat, as cancelled and ends its loop. The settle phase
	 * then commits TAKEN instead of the requested state.
	 */
	protected void cancelTransition(String seatId) {
		Bundle b = new Bundle();
		b.putInt(ACTION_ID, CANCEL_TRANSITION_ACTION_ID);
		b.putString("seatId", seatId);
		mTheaterRenderer.addParallelSingleAction(b);
		Seat seat = mTheaterStructure.getSeat(seatId);
		if (seat.getMovieTheaterSeat().isSofaSeat() && seat.getMovieTheaterSeat().getLinkedSeat() != null) {
			Bundle b2 = new Bundle();
			b2.putInt(ACTION_ID, CANCEL_TRANSITION_ACTION_ID);
			b2.putString("seatId", seat.getMovieTheaterSeat().getLinkedSeat());
			mTheaterRenderer.addParallelSingleAction(b2);
		}
	}
	
	/**
	 * Marks the seat, and any linked sofa seat, as broken and ends its loop. onFinished then
	 * restores the old state at once instead of animating.
	 */
	protected void breakTransition(String seatId) {
		Bundle b = new Bundle();
		b.putInt(ACTION_ID, BREAK_TRANSITION_ACTION_ID);
		b.putString("seatId", seatId);
		mTheaterRenderer.addParallelSingleAction(b);
		Seat seat = mTheaterStructure.getSeat(seatId);
		if (seat.getMovieTheaterSeat().isSofaSeat() && seat.getMovieTheaterSeat().getLinkedSeat() != null) {
			Bundle b2 = new Bundle();
			b2.putInt(ACTION_ID, BREAK_TRANSITION_ACTION_ID);
			b2.putString("seatId", seat.getMovieTheaterSeat().getLinkedSeat());
			mTheaterRenderer.addParallelSingleAction(b2);
		}
	}
	
	/**
	 * Ends the loop normally for the seat and any linked sofa seat, so the settle phase animates
	 * to the requested state.
	 */
	protected void finishTransition(String seatId) {
		Bundle b = new Bundle();
		b.putInt(ACTION_ID, FINISH_TRANSITION_ACTION_ID);
		b.putString("seatId", seatId);
		mTheaterRenderer.addParallelSingleAction(b);
		Seat seat = mTheaterStructure.getSeat(seatId);
		if (seat.getMovieTheaterSeat().isSofaSeat() && seat.getMovieTheaterSeat().getLinkedSeat() != null) {
			Bundle b2 = new Bundle();
			b2.putInt(ACTION_ID, FINISH_TRANSITION_ACTION_ID);
			b2.putString("seatId", seat.getMovieTheaterSeat().getLinkedSeat());
			mTheaterRenderer.addParallelSingleAction(b2);
		}
	}
	
	@Override
	public void onAction(float animationProgress, Bundle actionData) {
		// seatId is null for actions that carry no seat. Only the seat cases below read it.
		int actionId = actionData.getInt(ACTION_ID);
		String seatId = actionData.getString("seatId");
		switch (actionId) {
		case HIGHLIGHT_SEAT_ACTION_ID:
			mTheaterRenderer.setHighlightedSeat(actionData.getFloat("highlightSeatX"), actionData.getFloat("highlightSeatY"));
			break;
		case STOP_SCROLL_ACTION_ID:
			mTheaterRenderer.stopScroll();
			break;
		case CLEAR_HIGHLIGHT_ACTION_ID:
			mTheaterRenderer.clearHighlightedSeat();
			break;
		case TAP_CONFIRMED_ACTION_ID:
			mTheaterRenderer.onTapConfirmed(actionData.getFloat("tapX"), actionData.getFloat("tapY"));
			break;
		case SCROLL_BY_DISTANCE_ACTION_ID:
			mTheaterRenderer.clearHighlightedSeat();
			mTheaterRenderer.scrollBy(actionData.getFloat("startX"), actionData.getFloat("startY"), actionData.getFloat("scrollDistanceX"), actionData.getFloat("scrollDistanceY"));
			break;
		case FLING_ACTION_ID:
			mTheaterRenderer.clearHighlightedSeat();
			mTheaterRenderer.fling(actionData.getFloat("startX"), actionData.getFloat("startY"), actionData.getFloat("flingVelocityX"), actionData.getFloat("flingVelocityY"));
			break;
		case ON_SCALE_ACTION_ID:
			mTheaterRenderer.clearHighlightedSeat();
			mTheaterRenderer.scaleBy(actionData.getFloat("scaleFactor", 1f));
			break;
		case SHOW_LOADER_ACTION_ID:
			mTheaterRenderer.setLoader(actionData.getString("loaderText"), animationProgress);
			break;
		case CLEAR_LOADER_ACTION_ID:
			mTheaterRenderer.clearLoader();
			break;
		case HIDE_LOADER_ACTION_ID:
			// Runs on every hide step so the looping loader cannot start again while hiding.
			mTheaterRenderer.finishRegisteredAction(SHOWING_LOADER_ACTION_ID);
			if (animationProgress >= actionData.getFloat("transitionValue") && mTheaterStructure == null) {
				showTheaterStructure(mTheaterWidget.getTheaterStructure());
			}
			mTheaterRenderer.hideLoader(animationProgress);
			break;
		case SHOW_THEATER_STRUCTURE_ACTION_ID:
			mTheaterRenderer.showTheaterStructure(mTheaterStructure, animationProgress);
			break;
		case SHOW_THEATER_STRUCTURE_INSTANT_ACTION_ID:
			mTheaterRenderer.showTheaterStructure(mTheaterStructure);
			break;
		case NEW_SEAT_STATE_TRANSITION_ACTION_ID:
			mTheaterRenderer.setNewSeatState(seatId, (SeatState)actionData.getSerializable("newState"), animationProgress);
			break;
		case NEW_SEAT_STATE_SET_ACTION_ID:
			// Maps progress 0..1 linearly from startInterpolation to endInterpolation. A cancelled
			// transition settles toward TAKEN.
			mTheaterRenderer.setNewSeatState(seatId, actionData.getBoolean("cancelledTransition") ? SeatState.TAKEN : (SeatState) actionData.getSerializable("newState"), 
					actionData.getFloat("startInterpolation") + (actionData.getFloat("endInterpolation") - actionData.getFloat("startInterpolation")) * animationProgress);
			break;
		case CANCEL_TRANSITION_ACTION_ID:
			// The flag set here is read in onFinished once the finished loop reports back.
			mTheaterStructure.getSeat(seatId).setCancelledTransition(true);
			mTheaterRenderer.finishRegisteredAction(SEAT_TRANSITION_ACTION_ID_PREFIX + seatId);
			break;
		case FINISH_TRANSITION_ACTION_ID:
			mTheaterRenderer.finishRegisteredAction(SEAT_TRANSITION_ACTION_ID_PREFIX + seatId);
			break;
		case BREAK_TRANSITION_ACTION_ID:
			mTheaterStructure.getSeat(seatId).setBrokenTransition(true);
			mTheaterRenderer.finishRegisteredAction(SEAT_TRANSITION_ACTION_ID_PREFIX + seatId);
			break;
		case NEW_SEAT_STATE_INSTANT_SET_ACTION_ID:
			// A broken transition restores the seat's state from before the transition, otherwise
			// the requested state, with no animation.
			mTheaterRenderer.setSeatState(actionData.getString("seatId"), actionData.getBoolean("brokenTransition") ? (SeatState)actionData.getSerializable("oldState") : 
				(SeatState)actionData.getSerializable("newState"));
			break;
		default:
			break;
		}
	}

	@Override
	public void onFinished(Bundle actionData) {
		int actionId = actionData.getInt(ACTION_ID);
		switch (actionId) {
		case HIDE_LOADER_ACTION_ID:
			// The loader is cleared only after the hide animation has fully run.
			Bundle b = new Bundle();
			b.putInt(ACTION_ID, CLEAR_LOADER_ACTION_ID);
			mTheaterRenderer.addParallelSingleAction(b);
			break;
		case NEW_SEAT_STATE_TRANSITION_ACTION_ID:
			// Runs when a seat's looping transition is ended by cancel, break or finish.
			Seat seat = mTheaterStructure.getSeat(actionData.getString("seatId"));
			float interpolation = seat.getInterpolation();
			// position within the current two-cycle period, carried on up to the end value
			float startInterpolation = ((int)interpolation % 2) + (interpolation - (int)interpolation);
			float endInterpolation = 3f;
			// Example: interpolation 4.3 gives 0 + 0.3 = 0.3 and a duration of 2.7 × 320 = 864 ms.
			// Interpolation 1.6 gives 1 + 0.6 = 1.6 and a duration of 1.4 × 320 = 448 ms.
			long duration = (long) ((endInterpolation - startInterpolation) * SEAT_TRANSITION_CYCLE_TIME);
			
			Bundle b2 = new Bundle();
			// A broken transition skips the settle animation and sets the state at once, even
			// though a duration is still given.
			b2.putInt(ACTION_ID, seat.isBrokenTransition() ? NEW_SEAT_STATE_INSTANT_SET_ACTION_ID : NEW_SEAT_STATE_SET_ACTION_ID);
			b2.putString("seatId", actionData.getString("seatId"));
			b2.putSerializable("oldState", seat.getState());
			b2.putSerializable("newState", actionData.getSerializable("newState"));
			b2.putBoolean("cancelledTransition", seat.isCancelledTransition());
			b2.putBoolean("brokenTransition", seat.isBrokenTransition());
			b2.putFloat("startInterpolation", startInterpolation);
			b2.putFloat("endInterpolation", endInterpolation);
			mTheaterRenderer.addParallelAction(duration, InterpolatorType.LINEAR, b2);
			break;
		case NEW_SEAT_STATE_SET_ACTION_ID:
			// Commits the final state after the settle phase. A cancelled transition ends as
			// TAKEN.
			mTheaterRenderer.setSeatState(actionData.getString("seatId"), actionData.getBoolean("cancelledTransition") ? SeatState.TAKEN : (SeatState)actionData.getSerializable("newState"));
			break;
		default:
			break;
		}
	}

	/**
	 * Drives both updates and drawing. The loop stops once setRunning(false) is called from stop.
	 */
	private class RenderThread extends Thread {
		
		private boolean mRunning;
		
		public void setRunning(boolean running) {
			mRunning = running;
		}
		
		@Override
		public void run() {
			while (mRunning) {
				Canvas canvas = null;
				long timeStart = System.currentTimeMillis();
				// The renderer is updated on every pass, even when nothing needs redrawing.
				doUpdate();
				if (mTheaterRenderer.shouldInvalidate()) {
					try {
						// The canvas is posted in the finally block, so it is released even if
						// drawing throws.
						canvas = mSurfaceHolder.lockCanvas(null);
						synchronized (mSurfaceHolder) {
							try {
								// Blocks until setSizeChange notifies. The pass that wakes up does
								// not draw, and the next pass does.
								if (!mSurfaceInitialized) {
									mSurfaceHolder.wait();
								}
								else if (canvas != null) {
									doDraw(canvas);
								}
							} 
							catch (InterruptedException e) {}
						}
					}
					finally {
						if (canvas != null) {
							mSurfaceHolder.unlockCanvasAndPost(canvas);
						}
					}
				}
				try {
					// Targets about 20 ms per pass. Example: if update and draw took 7 ms the
					// thread sleeps 13 ms; if they took 25 ms it does not sleep.
					long sleepTime = 20 - System.currentTimeMillis() + timeStart;
					if (sleepTime > 0) {
						Thread.sleep(sleepTime);
					}
				} 
				catch (InterruptedException ie) {}
			}
		}
	}
	
}
