/*
 * Runs timed render actions for a subclass that draws on a Canvas. Parallel actions all advance on
 * each update, while each sequential queue advances only its head action. update() first drops
 * finished actions and notifies them, then calls nextFrame on the rest. Sequences are built by
 * calling startSeqActionsAdding, then the addSequence methods, then finishSeqActionsAdding, in
 * that order. The parallel and sequential lists double as the locks that guard them, and their
 * contents can be saved to and restored from a Bundle.
 */
package com.garlaro.android.ease.graphics;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class GraphicRenderer {

    /**
     * Every action here is stepped on each update; additions and iteration both synchronize on
     * this list.
     */
    private ArrayList<RenderAction> mParallelActions;

    /**
     * Each inner list is a FIFO queue; only its head is finished-checked and stepped, so later
     * actions wait their turn.
     */
    private ArrayList<LinkedList<RenderAction>> mSequentialActions;

    /**
     * Sequence under construction; it stays null until startSeqActionsAdding runs, so that call
     * must precede any addSequence call.
     */
    private LinkedList<RenderAction> mActionsInSequence;

    /**
     * Target total length for the sequence being built; 0 leaves the given action durations
     * untouched.
     */
    private long mSequenceDuration;

    /**
     * Id lookup used only by finishRegisteredAction, which also removes the entry.
     */
    private HashMap<String, RenderAction> mIdToAction;

    public GraphicRenderer() {
        mParallelActions = new ArrayList<RenderAction>();
        mSequentialActions = new ArrayList<LinkedList<RenderAction>>();
        mIdToAction = new HashMap<String, RenderAction>();
    }

    /**
     * The add happens under the list lock so it cannot interleave with doParallelActions iterating
     * the same list.
     */
    public RenderAction addParallelAction(long duration, RenderAction.InterpolatorType interpolatorType, Bundle result) {
        synchronized (mParallelActions) {
            RenderAction action = new RenderAction(this, result);
            action.setDuration(duration);
            action.setInterpolatorType(interpolatorType);
            mParallelActions.add(action);
            return action;
        }
    }

    /**
     * The three-argument constructor with true creates a single action, which gets no duration or
     * interpolator.
     */
    public void addParallelSingleAction(Bundle result) {
        synchronized (mParallelActions) {
            RenderAction action = new RenderAction(this, result, true);
            mParallelActions.add(action);
        }
    }

    /**
     * The fourth constructor argument marks the action cyclic; no interpolator is set here.
     */
    public RenderAction addParallelCyclicAction(long duration, Bundle result) {
        synchronized (mParallelActions) {
            RenderAction action = new RenderAction(this, result, false, true);
            action.setDuration(duration);
            mParallelActions.add(action);
            return action;
        }
    }

    /**
     * Writes nested Bundles: "parallelActions" holds one Bundle per action, and
     * "sequentialActions" holds one Bundle per queue with its actions under "actionsInSequence" in
     * queue order; registered ids and the listener are not saved.
     */
    public void onSaveActionsState(Bundle outState) {
        synchronized (mParallelActions) {
            Parcelable[] array = new Parcelable[mParallelActions.size()];
            for (int i = 0; i < array.length; i++) {
                Bundle renderActionBundle = new Bundle();
                mParallelActions.get(i).onSaveInstanceState(renderActionBundle);
                array[i] = renderActionBundle;
            }
            outState.putParcelableArray("parallelActions", array);
        }
        synchronized (mSequentialActions) {
            Parcelable[] array = new Parcelable[mSequentialActions.size()];
            for (int i = 0; i < mSequentialActions.size(); i++) {
                Bundle seqBundle = new Bundle();
                LinkedList<RenderAction> queue = mSequentialActions.get(i);
                Parcelable[] renderActionsInSequence = new Parcelable[queue.size()];
                for (int j = 0; j < queue.size(); j++) {
                    Bundle renderActionBundle = new Bundle();
                    queue.get(j).onSaveInstanceState(renderActionBundle);
                    renderActionsInSequence[j] = renderActionBundle;
                }
                seqBundle.putParcelableArray("actionsInSequence", renderActionsInSequence);
                array[i] = seqBundle;
            }
            outState.putParcelableArray("sequentialActions", array);
        }
    }

    /**
     * Appends to the current lists rather than replacing them, and expects both keys as written by
     * onSaveActionsState; each action is rebuilt through the Bundle-taking constructor.
     */
    public void restoreActionsState(Bundle savedInstanceState) {
        synchronized (mParallelActions) {
            Parcelable[] array = savedInstanceState.getParcelableArray("parallelActions");
            for (int i = 0; i < array.length; i++) {
                Bundle renderActionBundle = (Bundle) array[i];
                mParallelActions.add(new RenderAction(this, true, renderActionBundle));
            }
        }
        synchronized (mSequentialActions) {
            Parcelable[] array = savedInstanceState.getParcelableArray("sequentialActions");
            for (int j = 0; j < array.length; j++) {
                Bundle seqBundle = (Bundle) array[j];
                Parcelable[] renderActionsInSequence = seqBundle.getParcelableArray("actionsInSequence");

                LinkedList<RenderAction> actions = new LinkedList<RenderAction>();
                for (int i = 0; i < renderActionsInSequence.length; i++) {
                    Bundle renderActionBundle = (Bundle) renderActionsInSequence[i];
                    actions.add(new RenderAction(this, true, renderActionBundle));
                }
                mSequentialActions.add(actions);
            }
        }
    }

    /**
     * A repeated id overwrites the earlier mapping.
     */
    public void registerActionById(String actionId, RenderAction action) {
        mIdToAction.put(actionId, action);
    }

    /**
     * An unknown id is ignored; because the mapping is removed, a second call with the same id
     * does nothing.
     */
    public void finishRegisteredAction(String actionId) {
        RenderAction action = mIdToAction.remove(actionId);
        if (action != null) {
            action.finish();
        }
    }

    private RenderAction.RenderActionListener mRenderActionListener;

    public void setRenderActionListener(RenderAction.RenderActionListener listener) {
        this.mRenderActionListener = listener;
    }

    public void startSeqActionsAdding() {
        startSeqActionsAdding(0);
    }

    /**
     * A sequenceDuration of 0 disables the spreading of leftover time in finishSeqActionsAdding.
     */
    public void startSeqActionsAdding(long sequenceDuration) {
        mActionsInSequence = new LinkedList<RenderAction>();
        mSequenceDuration = sequenceDuration;
    }

    public RenderAction addSequenceAction(RenderAction.InterpolatorType type, Bundle result) {
        return addSequenceAction(0, type, result);
    }

    public RenderAction addSequenceAction(long duration, RenderAction.InterpolatorType type, Bundle result) {
        RenderAction action = new RenderAction(this, result);
        action.setDuration(duration);
        action.setInterpolatorType(type);
        // offer appends to the tail, so actions in a sequence run in the order they were added.
        mActionsInSequence.offer(action);
        return action;
    }

    public void addSequenceSingleAction(Bundle result) {
        RenderAction action = new RenderAction(this, result, true);
        mActionsInSequence.offer(action);
    }

    public void finishSeqActionsAdding() {
        synchronized (mSequentialActions) {
            // An empty sequence is dropped, which keeps every stored queue non-empty for
            // doSequentialActions.
            if (mActionsInSequence.size() > 0) {
                mSequentialActions.add(mActionsInSequence);
                if (mSequenceDuration > 0) {
                    long sumActionsDuration = 0;
                    int numEmptyActions = 0;
                    for (RenderAction action : mActionsInSequence) {
                        // Non-single actions with zero duration count as empty; every other
                        // action's duration, a single's included, goes into the sum.
                        if ((action.getDuration() == 0) && (!action.isSingle())) {
                            numEmptyActions++;
                        } else {
                            sumActionsDuration += action.getDuration();
                        }
                    }
                    // Example: a target of 1000 with actions of 200, 0 and 0 gives a sum of 200
                    // and two empty actions, so each receives 400; with no empty actions the
                    // divisor becomes 1 and the result is never applied.
                    long freeSpaceForEachEmptyAction = (mSequenceDuration - sumActionsDuration) / (numEmptyActions == 0 ? 1 : numEmptyActions);
                    for (RenderAction action : mActionsInSequence) {
                        if ((action.getDuration() == 0) && (!action.isSingle())) {
                            action.setDuration(freeSpaceForEachEmptyAction);
                        }
                    }
                }
            }
        }
    }

    public abstract void setClipBounds(RectF clipBounds);

    public void drawBackground(Canvas canvas) {
        onBackgroundDraw(canvas);
    }

    /**
     * Parallel actions are advanced before sequential ones on each call.
     */
    public void update() {
        doParallelActions();
        doSequentialActions();
    }

    public void draw(Canvas canvas) {
        onDraw(canvas);
    }

    protected abstract void onBackgroundDraw(Canvas canvas);

    protected abstract void onDraw(Canvas canvas);

    private void doParallelActions() {
        synchronized (mParallelActions) {
            try {
                // Remove all finished parallel actions
                Iterator<RenderAction> it = mParallelActions.iterator();
                while (it.hasNext()) {
                    RenderAction parAction = it.next();
                    if (parAction.isFinished()) {
                        it.remove();
                        parAction.notifyActionFinished();
                    }
                }

                for (RenderAction parAction : mParallelActions) {
                    parAction.nextFrame();
                }
            } catch (ConcurrentModificationException ce) {
                //ignore exception
            }
        }
    }

    private void doSequentialActions() {
        synchronized (mSequentialActions) {

            // Remove all finished top actions in sequence
            for (LinkedList<RenderAction> actionsInSequence : mSequentialActions) {
                RenderAction action = actionsInSequence.peek();

                if (action.isFinished()) {
                    actionsInSequence.poll();
                    action.notifyActionFinished();
                }
            }

            //remove empty action lists.
            Iterator<LinkedList<RenderAction>> it = mSequentialActions.iterator();
            while (it.hasNext()) {
                LinkedList<RenderAction> actionsInSequence = it.next();
                if (actionsInSequence.size() == 0) {
                    it.remove();
                }
            }
        }

        synchronized (mSequentialActions) {
            for (LinkedList<RenderAction> actionsInSequence : mSequentialActions) {
                RenderAction action = actionsInSequence.peek();

                // A head is stepped only once the current time has passed its delayed start time;
                // until then the queue just waits.
                if (System.currentTimeMillis() > action.getDelayedStartTime()) {
                    action.nextFrame();
                }
            }
        }
    }

    protected void dispatchAction(float value, Bundle result) {
        // Reading the field once keeps the null check and the call on the same listener even if
        // setRenderActionListener runs in between.
        RenderAction.RenderActionListener listener = mRenderActionListener;
        if (listener != null) {
            listener.onAction(value, result);
        }
    }

    /**
     * Subclasses decide how a finished action's result Bundle is handled.
     */
    protected abstract void dispatchFinished(Bundle result);
}
