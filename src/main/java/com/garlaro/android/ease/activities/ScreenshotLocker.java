/*
 * Turns the window's FLAG_SECURE on or off for an activity, based on its launch intent. Capture is
 * blocked when the intent extra asks for it or when the cached displayable for the intent's ID is
 * marked screenshot-disabled; otherwise it is allowed again.
 */
package com.garlaro.android.ease.activities;

import android.content.Intent;
import android.view.WindowManager;

import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.data.fabric.displayable.Displayable;

class ScreenshotLocker {

	private ScreenshotLocker() {

	}

	public static void updateScreenCaptureAvailability( final EASEActivity activity ) {
		Intent intent = activity.getIntent();

		boolean extraScreenshotDisabled = intent.getBooleanExtra( IDisplayableActivityAdapter.EXTRA_SCREENSHOT_DISABLED, false );
		Displayable cachedDisplayable = DisplayableReader.getCachedDisplayable( activity.getIntent().getStringExtra( IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_ID ) );
		// if declared for resolved Displayable object
		boolean screenshotDisabled = cachedDisplayable != null && cachedDisplayable.isScreenshotDisabled();
		// The current flag is read first so the window is only changed when the state actually has
		// to flip.
		boolean previouslyDisabled = ( activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE ) != 0;

		// do not allow screencapture
		if ( extraScreenshotDisabled || screenshotDisabled ) {
			// A missing cached displayable counts as not disabled, so only the extra can block
			// capture then.
			if ( !previouslyDisabled )
				activity.getWindow().setFlags( WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE );
		}
		// allow screencapture
		else {
			if ( previouslyDisabled )
				activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_SECURE );
		}
	}
}
