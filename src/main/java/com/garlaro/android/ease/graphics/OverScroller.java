package com.garlaro.android.ease.graphics;

import android.content.Context;

/**
 * Scroller used by the renderers for flings over their content (offsets, fling, forced stop),
 * on top of the framework {@link android.widget.OverScroller}.
 */
public class OverScroller extends android.widget.OverScroller {

	/**
	 * Only the context constructor, so the framework scroller's default interpolator applies.
	 */
	public OverScroller(Context context) {
		super(context);
	}
}
