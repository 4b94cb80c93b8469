package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evtevex.android.activities.ScreenActivity;
import com.garlaro.android.ease.activities.SplashScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import apistub.ApiServer;
import apistub.Host;
import apistub.StartApp;

/** Start job: launcher → splash → permissions → ScreenActivity with the server's default screen. */
@RunWith( RobolectricTestRunner.class )
public class StartJobTest {

	private ApiServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = new ApiServer( 18080, new File( "stubs/server/data" ) );
		mServer.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	@Test
	public void launcherShowsDefaultScreenFromServer() throws Exception {
		Host host = new Host();
		host.grantAll();
		assertTrue( host.launch() instanceof SplashScreenActivity );

		Activity screen = host.runUntil( StartApp::showsScreen, 60000 );

		assertEquals( ScreenActivity.class, screen.getClass() );
		assertTrue( Host.texts( screen ).contains( "Hello! Tell us your name." ) );
	}
}
