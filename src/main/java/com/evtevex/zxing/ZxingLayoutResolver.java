/*
 * Turns a scanner layout description into a BarcodeScannerWidget that is sized, spaced and shown
 * as the layout says. The resolver's context becomes the widget's activity, so scan results and
 * the widget's actions run there.
 */
package com.evtevex.zxing;

import android.view.View;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.BarcodeScannerView;
import com.garlaro.android.ease.data.layout.LayoutResolver;

/**
 * Resolves .BarcodeScanner layouts into scanner widgets; any other layout yields null.
 */
public class ZxingLayoutResolver extends LayoutResolver {

	public ZxingLayoutResolver(final EASEActivity context) {
		super(context);
	}

	@Override
	protected View onResolveWidgetLayout(final WidgetLayout widgetLayout, final int parentOrientation,
			final boolean parentIsList, final boolean height, final Types.UIGeneration ui) {
		// Both casts below rely on this check.
		if (!(widgetLayout instanceof BarcodeScannerView)) {
			return null;
		}
		final BarcodeScannerWidget widget = new BarcodeScannerWidget(getContext(), (BarcodeScannerView) widgetLayout);
		// The params depend on the parent's orientation, whether the parent is a list and the
		// height flag, so one layout can size differently in each parent.
		widget.setLayoutParams(generateLayoutParams(widgetLayout, parentOrientation, parentIsList, height));
		resolveMargins(widgetLayout, widget);
		resolveVisibility((BarcodeScannerView) widgetLayout, widget);
		return widget;
	}

}
