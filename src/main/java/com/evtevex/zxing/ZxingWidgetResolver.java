/*
 * Supplies one shared LayoutResolver, built on first use by reflectively calling a named class's
 * constructor that takes an EASEActivity. When that fails, it caches a resolver whose widget hook
 * yields no view. Each call then rebinds the shared instance to the caller's activity before
 * returning it.
 */
package com.evtevex.zxing;

import android.view.View;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;
import com.garlaro.android.ease.data.layout.LayoutResolver;

import java.lang.reflect.Constructor;

public class ZxingWidgetResolver {

	private static LayoutResolver zxingLayoutResolver;

	public static LayoutResolver getLayoutResolver(final EASEActivity activity) {

		// The first activity passed in builds the cached resolver; later calls return the same
		// instance, switched to their activity.
		if (zxingLayoutResolver == null) {
			try {
				final Class<?> clazz = Class.forName("com.evtevex.zxing.ZxingLayoutResolver");
				// Only a public constructor declared with exactly an EASEActivity parameter
				// matches this lookup.
				final Constructor<?> constructor = clazz.getConstructor(new Class[] { EASEActivity.class });
				constructor.setAccessible(true);
				zxingLayoutResolver = (LayoutResolver) constructor.newInstance(activity);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			if (zxingLayoutResolver == null) {
				zxingLayoutResolver = new LayoutResolver(activity) {

					@Override
					protected View onResolveWidgetLayout(final WidgetLayout widgetLayout,
							final int parentOrientation, final boolean parentIsList, final boolean height,
							final Types.UIGeneration ui) {

						return null;
					}

				};
			}
		}
		// Runs on every call, including the first, so the shared resolver follows whichever
		// activity asked last.
		zxingLayoutResolver.updateContext(activity);

		return zxingLayoutResolver;
	}

}
