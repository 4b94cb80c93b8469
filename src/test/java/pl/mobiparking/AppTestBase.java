package pl.mobiparking;

import android.app.Activity;
import android.content.Context;

import com.evtevex.android.activities.BaseActivity;
import com.evtevex.android.apiclient.LoginSessionManager;
import com.evtevex.android.data.internal.profile.ProfilesManager;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.utils.LayoutUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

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
		server = new ApiServer( ApiServer.DEFAULT_PORT, new File( ApiServer.DEFAULT_DATA_DIR ) );
		server.start();
		asNewProcess();
		host = new Host();
		host.grantAll();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** As after the app's process ended: Robolectric keeps the app's own static state between tests. */
	protected static void asNewProcess() {
		LoginSessionManager.getInstance().clearSessionData();
		ProfilesManager.clearInstance();
		DisplayableReader.clearData( false );
		ReflectionHelpers.setStaticField( BaseActivity.class, "sLastStatusText", null );
	}

	/** Launches the app and waits for the default screen. */
	protected Activity startApp() throws Exception {
		host.launch();
		return host.runUntil( StartApp::showsScreen, 60000 );
	}

	/** The ALPHA user-interface generation, as BASE_UI_GENERATION would choose it. */
	@Implements( LayoutUtils.class )
	public static class AlphaGeneration {
		@Implementation
		protected static Types.UIGeneration getDefaultUIGeneration( Context context ) {
			return Types.UIGeneration.ALPHA;
		}
	}
}
