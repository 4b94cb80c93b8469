package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evtevex.android.activities.ScreenActivity;
import com.garlaro.android.ease.activities.SplashScreenActivity;

import org.junit.Test;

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
}
