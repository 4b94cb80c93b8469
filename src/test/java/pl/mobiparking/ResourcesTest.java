/*
 * Checks the app's resources under Robolectric. Each layout file found in the source tree is
 * inflated through its R.layout field, and failures are collected so one run reports them all. The
 * two R classes are compared on a layout id and a string id.
 */
package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Every layout of the app inflates with the app's theme, and the R classes of both packages agree. */
@RunWith( RobolectricTestRunner.class )
public class ResourcesTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		Context context = new ContextThemeWrapper( RuntimeEnvironment.getApplication(), R.style.AppTheme );
		List<String> failed = new ArrayList<>();
		// The path is relative to the working directory, and list() gives null when the directory
		// is missing. The count check keeps a near-empty listing from passing with nothing
		// inflated.
		String[] layouts = new File( "src/main/res/layout" ).list();
		assertTrue( layouts.length > 60 );
		for ( String file : layouts ) {
			String name = file.replace( ".xml", "" );
			try {
				// A file without a matching R.layout field throws the checked
				// NoSuchFieldException, which is not caught here and ends the test at once; only
				// runtime errors from inflation are collected.
				LayoutInflater.from( context ).inflate( R.layout.class.getField( name ).getInt( null ), new FrameLayout( context ), false );
			}
			catch ( RuntimeException e ) {
				failed.add( name + ": " + e );
			}
		}
		assertTrue( failed.toString(), failed.isEmpty() );
	}

	@Test
	public void bothRClassesShareIds() {
		assertEquals( R.layout.screen, com.evtevex.android.R.layout.screen );
		assertEquals( R.string.DEFAULT_REQUEST_URL, com.evtevex.android.R.string.DEFAULT_REQUEST_URL );
	}
}
