/*
 * Drives one animation on behalf of a GraphicRenderer by turning wall-clock time into a progress
 * value for a Bundle descriptor. Each nextFrame call measures elapsed time against the duration,
 * passes it through the chosen interpolator, and hands the result to the renderer's
 * dispatchAction. Single actions skip timing and dispatch once with progress 0. State round-trips
 * through a Bundle: onSaveInstanceState writes the keys that the restore constructor reads back.
 * setId registers the action with the renderer under a name.
 */
package com.garlaro.android.ease.graphics;

import android.os.Bundle;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

public class RenderAction {

	private final boolean mSingleAction;
	private final boolean mCyclic;
	private InterpolatorType mInterpolatorType;
	/**
	 * Starts as linear so nextFrame works before any type is set.
	 */
	private Interpolator mInterpolator = LINEAR_INTERPOLATOR;
	private long mDuration;
	private long mStartTime;
	private long mDelayedStartTime;
	private boolean mStarted;
	private boolean mFinished;
	private String mId;

	/**
	 * These instances are static and shared by every action; setInterpolatorType only points
	 * mInterpolator at one of them.
	 */
	private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
	private static final Interpolator OVERSHOOT_INTERPOLATOR = new OvershootInterpolator();
	private static final Interpolator ANTICIPATE_INTERPOLATOR = new AnticipateInterpolator();
	private static final Interpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();
	private static final Interpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();
	private GraphicRenderer mGraphicRenderer;
	private Bundle mActionDescriptor;

	protected RenderAction(GraphicRenderer mGraphicRenderer, Bundle mActionDescriptor, boolean isSingleAction, boolean isCyclic) {
		this.mGraphicRenderer = mGraphicRenderer;
		this.mActionDescriptor = mActionDescriptor;
		mSingleAction = isSingleAction;
		mCyclic = isCyclic;
	}

	/**
	 * Standard non-single action with no restored state.
	 */
	protected RenderAction(GraphicRenderer mGraphicRenderer, Bundle actionDescriptor) {
		this(mGraphicRenderer, actionDescriptor, false, false);
	}

	/**
	 * Specialized constructor to set SINGLE action
	 */
	protected RenderAction(GraphicRenderer mGraphicRenderer, Bundle singleActionDescriptor, boolean singleAction) {
		this(mGraphicRenderer, singleActionDescriptor, singleAction, false);
	}

	/**
	 * Specialized constructor to recreate this action from received bundle
	 */
	protected RenderAction(GraphicRenderer mGraphicRenderer, boolean restore, Bundle outState) {
		// With restore false, only the descriptor and the single and cyclic flags come from the
		// bundle, and timing starts fresh.
		this(mGraphicRenderer, outState.getBundle("actionDescriptor"), outState.getBoolean("singleAction"), outState
				.getBoolean("cyclic"));
		if (restore) {
			// This goes through setInterpolatorType so that mInterpolator matches the restored
			// type; a null type keeps the linear default.
			setInterpolatorType((InterpolatorType) outState.getSerializable("interpolatorType"));
			mDuration = outState.getLong("duration");
			mStartTime = outState.getLong("startTime");
			mDelayedStartTime = outState.getLong("delayedStartTime");
			mStarted = outState.getBoolean("started");
			mFinished = outState.getBoolean("finished");
			// setId registers the restored action with the renderer again under its saved id.
			setId(outState.getString("id"));
		}
	}

	/**
	 * Saves this action to given <var>outState</var>
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putBundle("actionDescriptor", mActionDescriptor);
		// The enum is stored as a Serializable and cast back in the restore constructor.
		outState.putSerializable("interpolatorType", mInterpolatorType);
		outState.putLong("duration", mDuration);
		outState.putLong("startTime", mStartTime);
		outState.putLong("delayedStartTime", mDelayedStartTime);
		outState.putBoolean("singleAction", mSingleAction);
		outState.putBoolean("cyclic", mCyclic);
		outState.putBoolean("started", mStarted);
		outState.putBoolean("finished", mFinished);
		outState.putString("id", mId);
	}

	/**
	 * Call this to finish the action prematurely.
	 */
	public void finish() {
		// Once this is set, nextFrame dispatches nothing more; this method does not call
		// notifyActionFinished.
		mFinished = true;
	}

	protected void setInterpolatorType(InterpolatorType interpolatorType) {
		this.mInterpolatorType = interpolatorType;
		// A null type keeps the previous interpolator rather than resetting it.
		if (interpolatorType != null) {
			switch (interpolatorType) {
			case OVERSHOOT:
				mInterpolator = OVERSHOOT_INTERPOLATOR;
				break;
			case ANTICIPATE:
				mInterpolator = ANTICIPATE_INTERPOLATOR;
				break;
			case DECELERATE:
				mInterpolator = DECELERATE_INTERPOLATOR;
				break;
			case ACCELERATE:
				mInterpolator = ACCELERATE_INTERPOLATOR;
				break;
			case LINEAR:
				mInterpolator = LINEAR_INTERPOLATOR;
				break;
			}
		}
	}

	/**
	 * Set unique name of this action and register it with the renderer under that name.
	 */
	public void setId(String id) {
		this.mId = id;
		// A null id only clears the field; no renderer call is made.
		if (id != null) {
			mGraphicRenderer.registerActionById(id, this);
		}
	}

	/**
	 * Count next script frame and TRIES to notify listener
	 */
	protected void nextFrame() {
		// special single action
		if (mSingleAction) {
			// The finished flag limits a single action to one dispatch, however often nextFrame is
			// called.
			if (!mFinished) {
				// dispatch the single action once
				mGraphicRenderer.dispatchAction(0f, mActionDescriptor);
				mFinished = true;
			}
		} else {
			// With a duration of zero or less nothing is dispatched, and the action only ends
			// through finish().
			if (!mFinished && mDuration > 0) {
				long now = System.currentTimeMillis();
				// The clock starts at the first frame, not at construction; a restored action that
				// had already started keeps its saved start time.
				if (!mStarted) {
					mStartTime = now;
					mStarted = true;
				}
				// For example, with a duration of 500 ms, 250 ms elapsed gives 0.5 and 600 ms
				// gives 1.2.
				float linearProgress = (float) (now - mStartTime) / (float) mDuration;
				// A non-cyclic action is clamped to 1, so its last dispatch carries full progress;
				// a cyclic action passes values above 1 to the interpolator unchanged.
				if (linearProgress > 1f && !mCyclic) {
					mFinished = true;
					linearProgress = 1f;
				}
				// The overshoot and anticipate interpolators can return values outside 0..1.
				float progress = mInterpolator.getInterpolation(linearProgress);
				mGraphicRenderer.dispatchAction(progress, mActionDescriptor);
			}
		}
	}

	/**
	 * Notifies GraphicRenderer listener that we are finished action
	 */
	public void notifyActionFinished() {
		// nextFrame never calls this, so callers report completion through it themselves.
		mGraphicRenderer.dispatchFinished(mActionDescriptor);
	}

	public Bundle getActionDescriptor() {
		return mActionDescriptor;
	}

	/**
	 * Set delayed start time
	 */
	public void setDelayedStartTime(long delay) {
		this.mDelayedStartTime = delay;
	}

	public long getDelayedStartTime() {
		return mDelayedStartTime;
	}

	protected void setStartTime(long startTime) {
		this.mStartTime = startTime;
	}

	protected void setDuration(long duration) {
		this.mDuration = duration;
	}

	protected long getDuration() {
		return mDuration;
	}

	protected boolean isSingle() {
		return mSingleAction;
	}

	protected boolean isStarted() {
		return mStarted;
	}

	protected boolean isFinished() {
		return mFinished;
	}

	/**
	 * onAction receives the interpolated progress for each frame, and onFinished receives the same
	 * descriptor bundle.
	 */
	public interface RenderActionListener {
		/**
		 * Method called on each action frame
		 * 
		 * @param progress Interpolated progress of action
		 * @param actionDescriptor descriptor of the running action
		 */
		public void onAction(float progress, Bundle actionDescriptor);

		/**
		 * Method called when the action finishes
		 * 
		 * @param actionDescriptor descriptor of the finished action
		 */
		public void onFinished(Bundle actionDescriptor);
	}

	public enum InterpolatorType {
		OVERSHOOT, ANTICIPATE, DECELERATE, ACCELERATE, LINEAR
	}
}
