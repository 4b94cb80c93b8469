/*
 * Walks through screens served by the test server, starting from the app's home. Screens open by
 * tapping buttons and are recognized by a text they show, while back and the up logo return to
 * earlier ones. Popups are found by fragment tag and checked for the dialog class that draws them.
 * open, dialog and waitClosed each poll the host with a 20 second limit, so each step waits for
 * the app's asynchronous work. The expected texts, versions and popup kinds come from the test
 * server's screens.
 */
package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garlaro.android.ease.widget.dialog.GenericPopupDialogAlpha;
import com.garlaro.android.ease.widget.dialog.GenericPopupDialogBeta;
import com.garlaro.android.ease.widget.dialog.QuickPopupDialog;

import org.junit.Test;

import apistub.Host;

/** Screens open from one another (server displayables, cached by version), go back and up, and show popups. */
public class ScreensTest extends AppTestBase {

	/**
	 * Fragment tags under which the app adds its generic and quick popup dialogs.
	 */
	static final String GENERIC = "genericPopupDialog", QUICK = "quickPopupDialog";

	/** Taps a button and waits for the screen showing the given text. */
	Activity open( Activity from, String button, String shownText ) throws InterruptedException {
		Host.click( from, button );
		// Excluding the source screen makes the wait end only on a newly opened activity, even
		// when the source already shows the same text.
		return host.runUntil( a -> a != from && Host.texts( a ).contains( shownText ), 20000 );
	}

	/** Waits for the dialog shown under the tag, checks its class and returns its window. */
	View dialog( Activity activity, String tag, Class<?> type ) throws InterruptedException {
		host.runUntil( a -> Host.dialog( a, tag ) != null, 20000 );
		// The tag only says where the dialog lives; the class check tells which dialog
		// implementation the app picked.
		assertEquals( type, ( (FragmentActivity) activity ).getSupportFragmentManager().findFragmentByTag( tag ).getClass() );
		return Host.dialog( activity, tag );
	}

	void waitClosed( Activity activity, String tag ) throws InterruptedException {
		host.runUntil( a -> Host.dialog( activity, tag ) == null, 20000 );
	}

	static final String DETAILS = "This screen comes from the test server.", POPUPS = "No popup answered yet.";

	@Test
	public void opensScreensGoesBackAndUpAndShowsPopup() throws Exception {
		Activity home = startApp();
		Activity details = open( home, "Details", DETAILS );
		Host.click( details, "Back" );
		// Back on Details must return to the very same home activity, not a new one.
		assertSame( home, host.runUntil( a -> a == home, 20000 ) );

		Activity popups = open( open( home, "Details", DETAILS ), "Popups", POPUPS );
		Host.click( dialog( popups, QUICK, QuickPopupDialog.class ), "Got it" );
		waitClosed( popups, QUICK );
		popups.onBackPressed();
		// Details is looked up again rather than reused, because the one under Popups was opened
		// anew by the second open.
		details = host.runUntil( a -> a != popups && Host.texts( a ).contains( DETAILS ), 20000 );
		// Up from Details must also land on the existing home instance.
		details.findViewById( R.id.logo_as_up_clickable ).performClick();
		assertSame( home, host.runUntil( a -> a == home, 20000 ) );

		Host.click( home, "Quick message" );
		Host.click( dialog( home, QUICK, QuickPopupDialog.class ), "OK" );
		host.runUntil( a -> Host.texts( a ).contains( "Quick popup confirmed." ), 20000 );
	}

	@Test
	public void popupKindFollowsUiGeneration() throws Exception {
		Activity home = startApp();
		Host.click( home, "Reset greeting" );   // BETA popup of texts and buttons only: drawn as a quick popup
		assertTrue( Host.texts( dialog( home, QUICK, QuickPopupDialog.class ) ).contains( "The greeting will be reset." ) );
		Host.click( Host.dialog( home, QUICK ), "OK" );
		host.runUntil( a -> Host.texts( a ).contains( "Hello again!" ), 20000 );
		waitClosed( home, QUICK );

		Activity popups = open( open( home, "Details", DETAILS ), "Popups", POPUPS );
		Host.click( dialog( popups, QUICK, QuickPopupDialog.class ), "Got it" );
		waitClosed( popups, QUICK );

		Host.click( popups, "Classic popup" );
		// a field's action runs while the popup is open
		Host.click( dialog( popups, GENERIC, GenericPopupDialogAlpha.class ), "60 min" );
		host.runUntil( a -> Host.texts( popups ).contains( "60 min chosen." ), 5000 );
		Host.click( Host.dialog( popups, GENERIC ), "Accept" );
		waitClosed( popups, GENERIC );
		assertTrue( Host.texts( popups ).contains( "Classic popup accepted." ) );

		Host.click( popups, "Embedded popup" );
		assertTrue( Host.texts( dialog( popups, GENERIC, GenericPopupDialogAlpha.class ) ).contains( "This popup came inside the action." ) );
		Host.click( Host.dialog( popups, GENERIC ), "Close" );
		waitClosed( popups, GENERIC );

		// a BETA popup holding a field is drawn by GenericPopupDialogBeta; this one is locked
		Host.click( popups, "Note popup" );
		View note = dialog( popups, GENERIC, GenericPopupDialogBeta.class );
		( (DialogFragment) ( (FragmentActivity) popups ).getSupportFragmentManager().findFragmentByTag( GENERIC ) ).getDialog().onBackPressed();
		host.runUntil( a -> true, 1000 );
		assertSame( note, Host.dialog( popups, GENERIC ) );
		Host.click( note, "Close" );
		waitClosed( popups, GENERIC );
	}

	@Test
	public void infoPopupShowsOnTheBuildsOfItsSeries() throws Exception {
		Activity details = open( startApp(), "Details", DETAILS );
		// Each pass reopens Popups; the quick popup must show on passes 1 and 3 and be absent on
		// pass 2.
		for ( int build = 1; build <= 3; build++ ) {
			Activity popups = open( details, "Popups", POPUPS );
			// Half a second of idling gives a popup time to appear, so its absence on pass 2 is
			// not just early.
			host.runUntil( a -> true, 500 );
			if ( build == 2 ) {
				assertNull( Host.dialog( popups, QUICK ) );
			} else {
				Host.click( dialog( popups, QUICK, QuickPopupDialog.class ), "Got it" );
				waitClosed( popups, QUICK );
			}
			popups.onBackPressed();
			details = host.runUntil( a -> a != popups && Host.texts( a ).contains( DETAILS ), 20000 );
		}
	}

	@Test
	public void versionDecidesWhetherServerIsAskedAgain() throws Exception {
		Activity home = startApp();
		// Both Details and Summary first echo the name saved here; saving a second name then shows
		// which screen is fetched again.
		saveName( home, "Ann" );
		Activity details = open( home, "Details", "Last saved name: Ann" );
		open( details, "Summary", "Booking for Ann" ).onBackPressed();
		host.runUntil( a -> Host.texts( a ).contains( DETAILS ), 20000 ).onBackPressed();
		host.runUntil( a -> a == home, 20000 );

		saveName( home, "Bob" );
		details = open( home, "Details", "Last saved name: Bob" );      // version -1: asked every time
		open( details, "Summary", "Booking for Ann" );                   // version 1: kept from the first answer
	}

	void saveName( Activity home, String name ) throws InterruptedException {
		// Types into the home screen's name field through FormsTest's helper; the Save name screen
		// confirms the name before going back home.
		FormsTest.type( home, "name", name );
		open( home, "Save name", "Saved name: " + name ).onBackPressed();
		host.runUntil( a -> a == home, 20000 );
	}
}
