/*
 * The start command's runner (not a test of the app): under Robolectric, the app's host here, it
 * starts the stand-in API server, launches the app through its MAIN/LAUNCHER intent, grants the
 * permissions it asks for, runs until the first screen is shown, prints that screen's visible
 * texts and saves it as target/start-screen.png. Run: mvn -q test -Dtest=StartApp
 */
package apistub;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import pl.mobiparking.R;

@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class StartApp {

	/** True once the activity shows a screen built from a displayable. */
	public static boolean showsScreen( Activity activity ) {
		ViewGroup content = activity.findViewById( R.id.content_container );
		return content != null && content.getChildCount() > 0;
	}

	@Test
	public void start() throws Exception {
		ApiServer server = new ApiServer( ApiServer.DEFAULT_PORT, new File( ApiServer.DEFAULT_DATA_DIR ) );
		server.start();
		try {
			Host host = new Host();
			host.grantAll();
			host.launch();
			Activity screen = host.runUntil( StartApp::showsScreen, 60000 );
			System.out.println( "Shown: " + screen.getClass().getName() );
			for ( String text : Host.texts( screen ) )
				System.out.println( "  " + text );
			File png = new File( "target/start-screen.png" );
			Host.screenshot( screen, png );
			System.out.println( "Saved " + png.getAbsolutePath() );
		}
		finally {
			server.stop();
		}
	}
}
