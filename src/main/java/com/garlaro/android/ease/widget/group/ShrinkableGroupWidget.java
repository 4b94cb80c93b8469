/*
 * Stacks a label area, a collapsible content frame and a thin separator vertically; a click
 * toggles the content between clipped and full height. Children passed to addView go into the
 * inner CollapseLayout. While collapsed, it clips its measured height to a maximum and keeps a
 * fade-out overlay above the content. setType sets that maximum (a dimension for SIMPLE, 0
 * otherwise, which hides the content) and decides which view takes clicks. Subclasses supply the
 * label area, the pointer indicator, the separator color and a hook run before each collapse-state
 * change.
 */
package com.garlaro.android.ease.widget.group;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.widget.view.TextDisplay;

import pl.mobiparking.R;

public abstract class ShrinkableGroupWidget extends LinearLayout {

    /**
     * mType stays null until setType is called. With a null type, setCollapsed leaves the
     * separator alone.
     */
    private boolean mCollapsed = true;
    private CollapseLayout mCollapse;
    private View mSimpleSeparator;
    private LinearLayout mLabelArea;
    private TextDisplay mLabelText;
    private Types.ShrinkableGroupType mType;

    public ShrinkableGroupWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);
        setOnClickListener(mOnClickListener);

        mCollapse = new CollapseLayout(context, null);
        mSimpleSeparator = new View(context);
        ViewGroup.MarginLayoutParams simpleSeparatorLP = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.small_separator_width));
        simpleSeparatorLP.bottomMargin = getResources().getDimensionPixelSize(R.dimen.standard_vertical_margin);
        simpleSeparatorLP.topMargin = getResources().getDimensionPixelSize(R.dimen.standard_vertical_margin);
        mSimpleSeparator.setLayoutParams(simpleSeparatorLP);
        mSimpleSeparator.setBackgroundColor(getResources().getColor(getSimpleSeparatorColor()));

        LayoutInflater inflater = LayoutInflater.from(context);
        // These subclass overrides run inside this constructor, before the subclass's own field
        // initializers and constructor body. The returned layout must contain a TextDisplay with
        // id label.
        mLabelArea = onCreateLabelArea(inflater);
        mLabelText = (TextDisplay) mLabelArea.findViewById(R.id.label);

        // super.addView is needed because this class's addView forwards children into mCollapse.
        // The order puts the label on top, then the content, then the separator.
        super.addView(mLabelArea);
        super.addView(mCollapse);
        super.addView(mSimpleSeparator);
    }

    protected abstract LinearLayout onCreateLabelArea(LayoutInflater inflater);

    protected abstract void onBeforeCollapsedStateChange(ViewGroup parent);

    protected abstract void setCollapsedPointer(boolean collapsed);

    protected abstract int getSimpleSeparatorColor();

    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switchCollapsed();
        }
    };

    public void switchCollapsed() {
        setCollapsed(!mCollapsed);
    }

    public void setCollapsed(boolean collapsed) {
        mCollapsed = collapsed;
        // The hook runs before any view changes, so a transition it begins captures the starting
        // state.
        onBeforeCollapsedStateChange(ShrinkableGroupWidget.this);
        if (!mCollapsed) {
            mCollapse.setFadeOutVisibility(View.GONE);
            if(mType == Types.ShrinkableGroupType.STANDARD || mType == Types.ShrinkableGroupType.HIDING) {
                mSimpleSeparator.setVisibility(View.VISIBLE);
            }
            setCollapsedPointer(false);
        } else {
            mCollapse.setFadeOutVisibility(View.VISIBLE);
            if(mType == Types.ShrinkableGroupType.STANDARD || mType == Types.ShrinkableGroupType.HIDING) {
                mSimpleSeparator.setVisibility(View.GONE);
            }
            setCollapsedPointer(true);
        }
        // CollapseLayout hides itself when it measures 0 high, so it is made visible again and the
        // next measure decides.
        mCollapse.setVisibility(View.VISIBLE);
        // Assumes layout params were already set by inflation or a parent; the cast also requires
        // MarginLayoutParams.
        MarginLayoutParams layoutParams = (MarginLayoutParams) getLayoutParams();
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        setLayoutParams(layoutParams);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putBoolean("collapsed", mCollapsed);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Reapplies the whole collapse state through setCollapsed, including the hook and
            // pointer, not just the flag.
            setCollapsed(bundle.getBoolean("collapsed"));
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public void addView(View child) {
        mCollapse.addView(child);
    }

    public void setType(Types.ShrinkableGroupType type) {
        mType = type;
        if(mType == Types.ShrinkableGroupType.SIMPLE) {
            mCollapse.setMaxShrinkHeight(getResources().getDimensionPixelSize(R.dimen.shrinked_content_max_height));
            mLabelArea.setVisibility(View.GONE);
            setOnClickListener(mOnClickListener);
            mLabelArea.setOnClickListener(null);
        } else {
            mCollapse.setMaxShrinkHeight(0);
            mLabelArea.setVisibility(View.VISIBLE);
            setOnClickListener(null);
            mLabelArea.setOnClickListener(mOnClickListener);
        }
        // Reapplies the current state so the new type's separator and clipping show at once.
        setCollapsed(mCollapsed);
    }

    public void setLabel(String text) {
        mLabelText.setText(text);
    }

    private class CollapseLayout extends FrameLayout {

        private View mFadeOut;
        private int mMaxShrinkHeight;

        public CollapseLayout(Context context, AttributeSet attrs) {
            super(context, attrs);

            mFadeOut = new View(context);
            FrameLayout.LayoutParams fadeLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.fadeout_height));
            fadeLP.gravity = Gravity.BOTTOM | Gravity.LEFT;
            mFadeOut.setLayoutParams(fadeLP);
            mFadeOut.setBackgroundResource(R.drawable.fadeout_background);

            ViewGroup.MarginLayoutParams thisLayout = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.setLayoutParams(thisLayout);
        }

        public void setMaxShrinkHeight(int height) {
            mMaxShrinkHeight = height;
        }

        public void setFadeOutVisibility(int visibility) {
            mFadeOut.setVisibility(visibility);
        }

        // When collapsed, the content is clipped to the max shrink height
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Example: with a max of 200, 500 px of content is clipped to 200 with the fade-out
            // over the cut edge. Content of 150 keeps 150 and the fade-out is hidden.
            if (mCollapsed && getMeasuredHeight() > mMaxShrinkHeight) {
                setMeasuredDimension(getMeasuredWidth(), mMaxShrinkHeight);
            } else if (mCollapsed && getMeasuredHeight() <= mMaxShrinkHeight) {
                mFadeOut.setVisibility(View.GONE);
            }

            // Collapsed with a max of 0, or expanded with no content, the height is 0 and the
            // frame goes GONE.
            if (getMeasuredHeight() == 0) {
                setVisibility(GONE);
            }
        }

        // Keeps the fade-out view as the topmost child
        @Override
        public void addView(View child) {
            // The child must already carry layout params; only their width and height are copied.
            // mFadeOut joins the frame with the first child.
            ViewGroup.LayoutParams childLayoutParams = child.getLayoutParams();
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(childLayoutParams.width, childLayoutParams.height);
            frameLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            child.setLayoutParams(frameLayoutParams);
            super.addView(child);

            if (indexOfChild(mFadeOut) != -1) {
                removeView(mFadeOut);
            }
            super.addView(mFadeOut);
        }
    }
}
