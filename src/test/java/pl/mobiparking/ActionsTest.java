/*
 * Checks the server-driven actions by opening the "Actions" screen from the home screen, tapping
 * its buttons, and then looking at the status line, at which activity is current, and at what the
 * app launched outside itself. tapForScreen waits for a different activity that
 * StartApp.showsScreen accepts. Actions that change the screen in place are checked through the
 * status or texts of the same activity instead. sFetches numbers every paging fetch made in the
 * JVM, so a new fetch can be told apart from data the app kept.
 */
package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.evtevex.android.activities.ScreenActivity;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.widget.view.TextFieldWidget;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.concurrent.atomic.AtomicInteger;

import apistub.Host;
import apistub.StartApp;

/** The actions that change the screen or the flow, each run from the 'actions' screen the home screen opens. */
public class ActionsTest extends AppTestBase {

	/** Paging fetches in this JVM: the app keeps paging data in memory across tests. */
	private static final AtomicInteger sFetches = new AtomicInteger();

	private Activity openActions() throws Exception {
		// A fresh launch, then the "Actions" button, gives every test the same starting screen.
		return tapForScreen( startApp(), "Actions" );
	}

	/** Taps a button and waits for another screen, built from a displayable, to show. */
	private Activity tapForScreen( Activity from, String button ) throws Exception {
		Host.click( from, button );
		// a != from matters because the tapped screen is still current until the new one starts,
		// and it would already pass showsScreen.
		return host.runUntil( a -> a != from && StartApp.showsScreen( a ), 20000 );
	}

	private Activity back( Activity from, Activity to ) throws Exception {
		from.onBackPressed();
		// Back only has to resume an existing activity, so the wait is shorter than for a new
		// screen.
		return host.runUntil( a -> a == to, 5000 );
	}

	/** The status line: the screen's first text. */
	private String status( Activity activity ) {
		// This relies on the status text being first in Host.texts order. A screen with no texts
		// throws IndexOutOfBoundsException.
		return Host.texts( activity ).get( 0 );
	}

	@Test
	public void sequenceSavesClosesAndOpensThenMultitaskClearsAndReturns() throws Exception {
		Activity actions = openActions();

		Activity done = tapForScreen( actions, "Sequence" );
		assertEquals( "Sequence ran", status( done ) );
		// The sequence closed the "Actions" screen on its way to the result screen.
		assertTrue( actions.isFinishing() );

		// a server MultitaskAction with no non-context actions
		Activity again = tapForScreen( done, "Start over" );
		assertEquals( "Ready", status( again ) );
		// The multitask action cleared the previous screen as well.
		assertTrue( done.isFinishing() );
	}

	@Test
	public void delayedChangeAndOverlayChangeTheScreenInPlace() throws Exception {
		Activity actions = openActions();
		long tapped = SystemClock.uptimeMillis();

		Host.click( actions, "Later" );
		// Right after the tap nothing has changed yet, which proves the action is delayed.
		assertEquals( "Ready", status( actions ) );
		host.runUntil( a -> status( a ).equals( "Delayed action ran" ), 20000 );
		// The delay is measured on uptimeMillis, the clock that Android's Handler delays use. At
		// least 1500 ms must have passed.
		assertTrue( SystemClock.uptimeMillis() - tapped >= 1500 );

		// The offer is absent at first, so its appearance below is caused by "Show offer".
		assertFalse( Host.texts( actions ).contains( "Today: parking half price" ) );
		Host.click( actions, "Show offer" );
		host.runUntil( a -> Host.texts( a ).contains( "Today: parking half price" ), 5000 );
		Host.click( actions, "Hide offer" );
		host.runUntil( a -> !Host.texts( a ).contains( "Today: parking half price" ), 5000 );
	}

	@Test
	public void switchTabAndSwitchViewChangeTabAndList() throws Exception {
		EASEActivity tabs = (EASEActivity) tapForScreen( openActions(), "Tabs" );
		// Tab indexes start at 0, so the screen opens on its first tab.
		assertEquals( 0, tabs.getRegisteredTabLayout().getActiveTab() );

		Host.click( tabs, "Next tab" );
		// The tab switch happens during the click, with no wait.
		assertEquals( 1, tabs.getRegisteredTabLayout().getActiveTab() );

		assertTrue( Host.texts( tabs ).contains( "Morning parking" ) );
		// "Other offers" swaps the list's contents: the night item comes in and the morning item
		// goes.
		Host.click( tabs, "Other offers" );
		host.runUntil( a -> Host.texts( a ).contains( "Night parking" ) && !Host.texts( a ).contains( "Morning parking" ), 5000 );
	}

	@Test
	public void settingsDecideConditionAndSelectedScreen() throws Exception {
		Activity actions = openActions();

		Host.click( actions, "City offers" );
		// With no city setting, the condition picks the branch that asks for a city.
		assertEquals( "Choose a city first", status( actions ) );
		Host.click( actions, "Check city" );
		assertEquals( "No city chosen", status( actions ) );

		// Choosing Krakow stores the setting that both the check and the selected screen read.
		Host.click( actions, "Krakow" );
		Host.click( actions, "Check city" );
		assertEquals( "Krakow", status( actions ) );
		assertTrue( Host.texts( tapForScreen( actions, "City offers" ) ).contains( "Offers in Krakow" ) );
	}

	@Test
	public void lastKnownLocationSelectsScreen() throws Exception {
		Activity actions = openActions();

		Host.click( actions, "Offers nearby" );
		// The emulated device has no last known location yet.
		assertEquals( "Location unknown", status( actions ) );

		Location krakow = new Location( LocationManager.GPS_PROVIDER );
		krakow.setLatitude( 50.06 );
		krakow.setLongitude( 19.93 );
		krakow.setTime( System.currentTimeMillis() );
		// Robolectric's LocationManager shadow stores this as the GPS last known location, which
		// the action reads on the next tap.
		Shadows.shadowOf( (LocationManager) actions.getSystemService( Context.LOCATION_SERVICE ) ).simulateLocation( krakow );
		assertTrue( Host.texts( tapForScreen( actions, "Offers nearby" ) ).contains( "Offers in Krakow" ) );
	}

	@Test
	public void exitClosesScreenAndDefaultScreenStartsHomeAnew() throws Exception {
		Activity home = startApp();
		Activity actions = tapForScreen( home, "Actions" );

		Host.click( actions, "Close" );
		// "Close" only finishes the actions screen, so the same home instance comes back.
		assertSame( home, host.runUntil( a -> a != actions, 5000 ) );

		Activity actions2 = tapForScreen( home, "Actions" );
		Activity home2 = tapForScreen( actions2, "Start screen" );
		// "Start screen" starts a new home activity instead of going back to the old one, and it
		// finishes the actions screen.
		assertNotSame( home, home2 );
		assertTrue( Host.texts( home2 ).contains( "Hello! Tell us your name." ) );
		assertTrue( actions2.isFinishing() );
	}

	@Test
	public void launchOpensBrowserDialerAndMailOrRunsOnFailed() throws Exception {
		Activity actions = openActions();

		Host.click( actions, "Website" );
		// host.external() collects the intents that left the app, so each tap must add exactly
		// one.
		host.runUntil( a -> host.external().size() == 1, 5000 );
		Host.click( actions, "Call us" );
		host.runUntil( a -> host.external().size() == 2, 5000 );
		Host.click( actions, "Write to us" );
		host.runUntil( a -> host.external().size() == 3, 5000 );
		assertLaunched( host.external().get( 0 ).intent, Intent.ACTION_VIEW, "https://mobiparking.pl/help" );
		assertLaunched( host.external().get( 1 ).intent, Intent.ACTION_DIAL, "tel:+48500100200" );
		assertLaunched( host.external().get( 2 ).intent, Intent.ACTION_SENDTO, "mailto:help@mobiparking.pl" );

		// a device with no mail app
		Shadows.shadowOf( host.app() ).checkActivities( true );
		Host.click( actions, "Write to us" );
		// The failure runs the action's onFailed branch, which writes the status at once.
		assertEquals( "No app for this", status( actions ) );
	}

	private static void assertLaunched( Intent intent, String action, String uri ) {
		assertEquals( action, intent.getAction() );
		// Rebuilds scheme:specific-part, so the URI is compared without any fragment.
		assertEquals( uri, intent.getData().getScheme() + ":" + intent.getData().getSchemeSpecificPart() );
	}

	@Test
	public void setCredentialsLetsAccountScreenSignIn() throws Exception {
		// The text goes straight into the password widget, so the "Sign in" action takes its
		// credentials from the screen.
		Activity actions = openActions();
		( (TextFieldWidget) actions.findViewById( EASEActivity.convertStringToWidgetViewId( "password" ) ) ).setText( "secret1" );

		Host.click( actions, "Sign in" );
		host.runUntil( a -> Host.texts( a ).contains( "Logged in as +48500100200" ), 20000 );
	}

	@Test
	public void setLocaleRestartsAppInNewLanguage() throws Exception {
		Activity home = startApp();
		Activity actions = tapForScreen( home, "Actions" );

		// Changing the locale restarts the app, so the screen that comes next is a new home
		// screen.
		Activity restarted = tapForScreen( actions, "Polski" );

		assertNotSame( home, restarted );
		assertEquals( ScreenActivity.class, restarted.getClass() );
		assertTrue( Host.texts( restarted ).contains( "Hello! Tell us your name." ) );
		// The restarted activity's configuration carries the new language.
		assertEquals( "pl", restarted.getResources().getConfiguration().getLocales().get( 0 ).getLanguage() );
		assertTrue( actions.isFinishing() );
	}

	@Test
	public void clearPagingDataMakesPagingViewFetchAgain() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// Every fetch answers one row whose text is the requested pagingDataId plus the next fetch
		// number, for example "actions_offers #3".
		server.register( "getPagingData", ( req, s ) -> mapper.createObjectNode().set( "items", mapper.createArrayNode().add( mapper.readTree(
				"{\"widgetLayoutId\":\"item_row\",\"listItemViewData\":[{\"className\":\".TextViewData\",\"id\":\"item_name\",\"text\":\""
						+ req.path( "pagingDataId" ).asText() + " #" + sFetches.incrementAndGet() + "\"}]}" ) ) ) );
		Activity actions = openActions();

		Activity offers = tapForScreen( actions, "Offers" );
		// More than one text means the fetched row is on screen, and the row's text is first.
		host.runUntil( a -> Host.texts( a ).size() > 1, 20000 );
		String fetched = Host.texts( offers ).get( 0 );
		back( offers, actions );
		Activity cached = tapForScreen( actions, "Offers" );
		host.runUntil( a -> Host.texts( a ).size() > 1, 20000 );
		// The same number proves that the second visit used the data the app kept, with no new
		// fetch.
		assertEquals( fetched, Host.texts( cached ).get( 0 ) );
		back( cached, actions );

		Activity fresh = tapForScreen( actions, "Fresh offers" );
		// "Fresh offers" clears the paging data first, so the row comes from a new fetch with a
		// higher number.
		host.runUntil( a -> Host.texts( a ).size() > 1 && !Host.texts( a ).get( 0 ).equals( fetched ), 20000 );
		assertTrue( Host.texts( fresh ).get( 0 ).startsWith( "actions_offers #" ) );
	}
}
