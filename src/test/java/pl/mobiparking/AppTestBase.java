package pl.mobiparking;

import android.app.Activity;

import com.evtevex.android.apiclient.LoginSessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import apistub.ApiServer;
import apistub.Host;
import apistub.StartApp;

/** Runs each test against a fresh stand-in API server, with the app started as its launcher does. */
@RunWith( RobolectricTestRunner.class )
public abstract class AppTestBase {

	protected ApiServer server;
	protected Host host;

	@Before
	public void startServer() throws Exception {
		server = new ApiServer( 18080, new File( "stubs/server/data" ) );
		server.start();
		host = new Host();
		host.grantAll();
		// the app's objects outlive a test; its process would start without a login session
		LoginSessionManager.getInstance().clearSessionData();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Launches the app and waits for the default screen. */
	protected Activity startApp() throws Exception {
		host.launch();
		return host.runUntil( StartApp::showsScreen, 60000 );
	}
}
