/*
 * Declares what an activity that shows displayables must provide: widget scroll checks, an
 * auto-login listener, manual login, choosing content with or without a cached displayable ID, and
 * handling an intent URI.
 */
package com.garlaro.android.ease.activities;

import android.net.Uri;

import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;
import com.garlaro.android.ease.net.apiclient.CredentialsManager;

public interface IDisplayableActivity{

	boolean isWidgetScrollable(WidgetLayout layout);

	CredentialsManager.AutoLoginListener getAutologinListener();

	void startManualLogin(boolean closePrevious);

	void decideContent( String cachedDisplayableId );

	void decideContent();

	void resolveIntentData( Uri data );
}
