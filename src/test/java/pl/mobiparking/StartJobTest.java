/*
 * Checks the app's start path: a launch first shows the splash activity, and the host is polled
 * until StartApp recognizes the server's default screen, which must be a ScreenActivity.
 */
package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evtevex.android.activities.ScreenActivity;
import com.garlaro.android.ease.activities.SplashScreenActivity;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import apistub.Host;
import apistub.StartApp;

/** Start job: launcher → splash → permissions → ScreenActivity with the server's default screen. */
public class StartJobTest extends AppTestBase {

	@Test
	public void launcherShowsDefaultScreenFromServer() throws Exception {
		assertTrue( host.launch() instanceof SplashScreenActivity );

		Activity screen = host.runUntil( StartApp::showsScreen, 60000 );

		assertEquals( ScreenActivity.class, screen.getClass() );
		assertTrue( Host.texts( screen ).contains( "Hello! Tell us your name." ) );
	}

	@Test
	public void splashPausedDuringCountdownStillGoesOn() throws Exception {
		ActivityController<? extends Activity> splash = host.controllerOf( host.launch() );
		// Idling the main looper lets the splash start its countdown, so the pause, stop and
		// restart below happen mid-countdown.
		Shadows.shadowOf( Looper.getMainLooper() ).idle();
		splash.pause().stop();
		splash.restart().start().resume();

		// Despite the interruption, the start must still reach a ScreenActivity.
		assertTrue( host.runUntil( StartApp::showsScreen, 60000 ) instanceof ScreenActivity );
	}
}
