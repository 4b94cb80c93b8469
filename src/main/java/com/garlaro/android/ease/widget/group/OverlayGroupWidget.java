/*
 * Builds an overlay panel from an OverlayGroup config. onMeasure sizes it to a percentage of the
 * space its parent offers, and a gravity derived from the configured alignments places it. The
 * content is resolved into views only at the first pre-draw, once a measured size exists for them.
 * Showing it through setOverlayGroupVisibility runs the on-show action and starts a Handler that
 * hides it after the display time. Going invisible, saving state or detaching cancels that pending
 * hide.
 */
package com.garlaro.android.ease.widget.group;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.widgetlayout.OverlayGroup;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;

public class OverlayGroupWidget extends LinearLayout {

    private int mVerticalSpacePercentage;
    private int mHorizontalSpacePercentage;
    private WidgetLayout mContent;
    private EASEActivity mContext;
    private int mGravity;
    private Action mOnShowAction;
    private boolean mViewInitialized = false;
    private Handler mHandler;
    private long mDisplayTime;
    private Types.Visibility mVisibility;

    public OverlayGroupWidget(EASEActivity context, OverlayGroup overlayGroup) {
        super(context);

        context.registerOverlayGroupWidget(this);
        mContext = context;

        mVerticalSpacePercentage = overlayGroup.getVerticalSpacePercentage();
        mHorizontalSpacePercentage = overlayGroup.getHorizontalSpacePercentage();
        mOnShowAction = overlayGroup.getOnShow();
        mDisplayTime = overlayGroup.getDisplayTime();
        determineGravity(overlayGroup.getHorizontalAlignment(), overlayGroup.getVerticalAlignment());

        // MATCH_PARENT is only the starting size, since onMeasure shrinks it. The gravity takes
        // effect only inside a FrameLayout parent.
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayoutParams.gravity = mGravity;
        setLayoutParams(frameLayoutParams);

        mContent = overlayGroup.getContent();

        // Waiting for pre-draw means a measure pass has run, so addContent can size its wrapper
        // from the measured width and height. The listener removes itself so the content is added
        // once.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                addContent(mContent);
                return true;
            }
        });

        // mVisibility is non-null here only if setOverlayGroupVisibility ran earlier in
        // construction. The configured value wins when nothing was stored, or when a stored
        // VISIBLE meets a configured non-VISIBLE value. A stored hidden state is kept.
        if((mVisibility == Types.Visibility.VISIBLE && overlayGroup.getVisibility() != Types.Visibility.VISIBLE) || mVisibility == null) {
            mVisibility = overlayGroup.getVisibility();
        }
        mViewInitialized = true;
        setOverlayGroupVisibility(mVisibility);
    }

    /**
     * Hides the overlay once mDisplayTime milliseconds have passed. Each call cancels the pending
     * hide on the previous Handler and then makes a new one.
     */
    private void startVisibilityHandler() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Calls setVisibility directly rather than setOverlayGroupVisibility, so
                // mVisibility still reads VISIBLE after the timed hide.
                setVisibility(INVISIBLE);
            }
        }, mDisplayTime);
    }

    /**
     * mGravity starts at 0. LEFT or RIGHT sets it, and TOP or BOTTOM is ORed in, so LEFT with
     * BOTTOM gives Gravity.LEFT | Gravity.BOTTOM. Null or any other value adds nothing for that
     * axis.
     */
    private void determineGravity(Types.Alignment horizontalAlignment, Types.Alignment verticalAlignment) {
        if(horizontalAlignment != null) {
            if(horizontalAlignment == Types.Alignment.LEFT) {
                mGravity = Gravity.LEFT;
            } else if(horizontalAlignment == Types.Alignment.RIGHT) {
                mGravity = Gravity.RIGHT;
            }
        }
        if(verticalAlignment != null) {
            if(verticalAlignment == Types.Alignment.TOP) {
                mGravity |= Gravity.TOP;
            } else if(verticalAlignment == Types.Alignment.BOTTOM) {
                mGravity |= Gravity.BOTTOM;
            }
        }
    }

    // Takes only the configured percentage of the available space
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Example: a 1080 px spec at 40 percent gives 1080 * 40 / 100 = 432. The spec mode is
        // ignored, and the int cast truncates any fraction.
        float newWidth = (float) width * mHorizontalSpacePercentage;
        newWidth /= 100;
        float newHeight = (float) height * mVerticalSpacePercentage;
        newHeight /= 100;
        setMeasuredDimension((int) newWidth, (int) newHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * The wrapper takes this widget's current measured size, so before any measure pass it would
     * be 0 by 0. A null result from the resolver adds nothing.
     */
    public void addContent(WidgetLayout contentWidget) {
        View view = mContext.getLayoutResolver().resolveWidgetLayout(contentWidget, 1, false, true, contentWidget.getUIGeneration());
        if (view != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getMeasuredWidth(), getMeasuredHeight());
            LinearLayout layout = new LinearLayout(getContext());
            layout.setLayoutParams(layoutParams);
            layout.addView(view);
            this.addView(layout);
        }
    }

    /**
     * Before construction finishes this only records the value. Afterwards VISIBLE runs the
     * on-show action and restarts the hide timer on every call. Every other value cancels a
     * pending hide and maps to View.INVISIBLE, never GONE.
     */
    public void setOverlayGroupVisibility(Types.Visibility visibility) {
        if(!mViewInitialized) {
            mVisibility = visibility;
            return;
        }
        if(visibility == Types.Visibility.VISIBLE) {
            mVisibility = visibility;
            executeShowAction();
            startVisibilityHandler();
        } else {
            mVisibility = visibility;
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
        }

        setVisibility(mVisibility == Types.Visibility.VISIBLE ? View.VISIBLE : View.INVISIBLE);
    }

    private void executeShowAction() {
        mContext.executeAction(mOnShowAction);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putBoolean("viewInitialized", mViewInitialized);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // A missing key defaults to false. The wrapped superclass state is unpacked first, so
            // the superclass receives the Parcelable it produced.
            mViewInitialized = bundle.getBoolean("viewInitialized", false);
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
