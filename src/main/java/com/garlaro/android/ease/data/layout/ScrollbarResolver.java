/*
 * Applies a Scrollbar description to a View. On Jelly Bean and later it sizes the bar from the
 * larger of thumb and track. When the bar is visible, it swaps the thumb and track drawables
 * through reflection on the view's private scroll cache and centres the thinner part with insets.
 * When it is not, both scrollbars are disabled. mMaxSize is set and then read within one call;
 * below Jelly Bean it keeps an earlier call's value, or 0.
 */
package com.garlaro.android.ease.data.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;

import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.Scrollbar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import pl.mobiparking.R;

public class ScrollbarResolver {

	/**
	 * Converts EP sizes to pixels, scaled by the ease_unit dimension.
	 */
	private final DrawingResolver mDrawingResolver;
	private int mMaxSize;

	public ScrollbarResolver(Context context) {
		mDrawingResolver = new DrawingResolver(context, context.getResources().getDimension(R.dimen.ease_unit));
	}

	public void resolveViewScrollbar(View view, Scrollbar scrollbar) {
		// Null or invalid descriptions leave the view untouched.
		if (scrollbar != null && scrollbar.isValid()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// For example, track 5 and thumb 3 give 5, so the bar width is EPToPixels(4).
				Integer trackSize = scrollbar.getTrackSize() > scrollbar.getThumbSize() ? scrollbar.getTrackSize() : scrollbar.getThumbSize();
				mMaxSize = mDrawingResolver.EPToPixels(trackSize - 1);
				view.setScrollBarSize(mMaxSize);
			}

			if (scrollbar.getVisibility() == Types.Visibility.VISIBLE) {
				try {
					// scrollbar drawables are only reachable through the view's private scroll cache
					Field f = View.class.getDeclaredField("mScrollCache");
					f.setAccessible(true);
					Object scrollabilityCache = f.get(view);

					f = scrollabilityCache.getClass().getDeclaredField("scrollBar");
					f.setAccessible(true);
					Object scrollBar = f.get(scrollabilityCache);

					Method setVerticalThumbDrawable = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
					Method setHorizontalThumbDrawable = scrollBar.getClass().getDeclaredMethod("setHorizontalThumbDrawable", Drawable.class);
					Method setVerticalTrackDrawable = scrollBar.getClass().getDeclaredMethod("setVerticalTrackDrawable", Drawable.class);
					Method setHorizontalTrackDrawable = scrollBar.getClass().getDeclaredMethod("setHorizontalTrackDrawable", Drawable.class);

					setVerticalThumbDrawable.setAccessible(true);
					setHorizontalThumbDrawable.setAccessible(true);
					setVerticalTrackDrawable.setAccessible(true);
					setHorizontalTrackDrawable.setAccessible(true);

					// Half the width difference goes on each side: with a 20 px bar and a 10 px
					// thumb the inset is 5; an odd difference rounds down.
					int thumbInset = (mMaxSize - mDrawingResolver.EPToPixels(scrollbar.getThumbSize() - 1)) / 2;
					int trackInset = (mMaxSize - mDrawingResolver.EPToPixels(scrollbar.getTrackSize() - 1)) / 2;

					Drawable thumbVerticalDrawable = mDrawingResolver.generateDrawable(scrollbar.getScrollbarThumbDrawing());
					// getDrawable returns the wrapped drawable, so both orientations share one
					// drawable instance inside different insets.
					Drawable thumbHorizontalDrawable = new ScaleDrawable(thumbVerticalDrawable, Gravity.NO_GRAVITY, 1.0f, 1.0f).getDrawable();
					// Vertical bars are inset left and right; horizontal bars are inset top and
					// bottom.
					thumbVerticalDrawable = new InsetDrawable(thumbVerticalDrawable, thumbInset, 0, thumbInset, 0);
					thumbHorizontalDrawable = new InsetDrawable(thumbHorizontalDrawable, 0, thumbInset, 0, thumbInset);
					setVerticalThumbDrawable.invoke(scrollBar, thumbVerticalDrawable);
					setHorizontalThumbDrawable.invoke(scrollBar, thumbHorizontalDrawable);

					Drawable trackVerticalDrawable = mDrawingResolver.generateDrawable(scrollbar.getScrollbarTrackDrawing());
					Drawable trackHorizontalDrawable = new ScaleDrawable(trackVerticalDrawable, Gravity.NO_GRAVITY, 1.0f, 1.0f).getDrawable();
					trackVerticalDrawable = new InsetDrawable(trackVerticalDrawable, trackInset, 0, trackInset, 0);
					trackHorizontalDrawable = new InsetDrawable(trackHorizontalDrawable, 0, trackInset, 0, trackInset);
					setVerticalTrackDrawable.invoke(scrollBar, trackVerticalDrawable);
					setHorizontalTrackDrawable.invoke(scrollBar, trackHorizontalDrawable);

				} catch (Exception e) {
					// Any reflection failure, such as a renamed field or a null cache, keeps the
					// default drawables, yet fading below is still applied.
					e.printStackTrace();
				}

				view.setScrollbarFadingEnabled(!scrollbar.getFadingDisabled());
			} else {
				// Any other visibility turns off both scrollbars, not only the drawables.
				view.setHorizontalScrollBarEnabled(false);
				view.setVerticalScrollBarEnabled(false);
			}
		}
	}
}
