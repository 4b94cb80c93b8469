/*
 * Instantiates the fragment whose class name is stored in a string resource, and throws if that
 * class cannot be instantiated.
 */
package com.evtevex.android.utils;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.evtevex.android.R;

public class TutorialFragmentFactory {
	public static Fragment createFragment(Context ctx) {
		return Fragment.instantiate(ctx, ctx.getString(R.string.TUTORIAL_FRAGMENT_CLASS));
	}
}
