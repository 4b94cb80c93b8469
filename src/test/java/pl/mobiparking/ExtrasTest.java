/*
 * Checks the extras screen's add-to-calendar actions against a content provider registered under
 * the calendar authority, and checks how the rate-app prompt counts repeated runs. Calendars keeps
 * its calendar rows and the inserted events and reminders in memory. Tests can seed calendars
 * before a click and read the written values afterwards. For the prompt, runsToPrompt simulates
 * runs by returning to home, re-arming the check with markNotChecked and opening a screen, until
 * prompting finds the dialog fragment. The home field is shared by openExtras and runsToPrompt, so
 * every run starts from the first home started in the test.
 */
package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.fragment.app.FragmentActivity;

import com.evtevex.android.widget.dialog.RateAppDialogAlpha;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import apistub.Host;
import apistub.StartApp;

/** The 'extras' screen's calendar appointments, and the rate-app prompt after counted runs. */
public class ExtrasTest extends AppTestBase {

	/**
	 * Null until the first startApp in a test; after that, every run goes back to this one
	 * activity instead of starting a new one.
	 */
	private Activity home;

	private Activity openExtras() throws Exception {
		// Starts the app only once per test, so repeated calls open extras from the same home.
		if ( home == null )
			home = startApp();
		Host.click( home, "Extras" );
		// Any new screen other than home counts as the extras screen.
		return host.runUntil( a -> a != home && StartApp.showsScreen( a ), 20000 );
	}

	/** The device's calendar provider: its calendars (id, account, owner, name), and the events and reminders written to it. */
	public static class Calendars extends ContentProvider {
		/**
		 * Rows in the column order _ID, ACCOUNT_NAME, OWNER_ACCOUNT, CALENDAR_DISPLAY_NAME; tests
		 * add to the list directly.
		 */
		final List<Object[]> calendars = new ArrayList<>();
		/**
		 * Values stored as the app passed them, in insert order, so index 0 is the first write.
		 */
		final List<ContentValues> events = new ArrayList<>(), reminders = new ArrayList<>();

		@Override public boolean onCreate() { return true; }

		/**
		 * Ignores uri, projection, selection and order: every query returns all calendar rows with
		 * the four fixed columns, and no row when none were added.
		 */
		@Override public synchronized Cursor query( Uri uri, String[] projection, String selection, String[] args, String order ) {
			MatrixCursor cursor = new MatrixCursor( new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME,
					CalendarContract.Calendars.OWNER_ACCOUNT, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME } );
			for ( Object[] row : calendars )
				cursor.addRow( row );
			return cursor;
		}

		/**
		 * Synchronized like query, so a write and a read of the lists never interleave.
		 */
		@Override public synchronized Uri insert( Uri uri, ContentValues values ) {
			// Any path containing 'reminders' goes to reminders, and all other paths go to events.
			List<ContentValues> table = uri.getPath().contains( "reminders" ) ? reminders : events;
			table.add( values );
			// The id is 100 plus the new table size, so the first event is 101, which the
			// reminder's event_id is expected to carry.
			return ContentUris.withAppendedId( uri, 100 + table.size() );
		}

		@Override public String getType( Uri uri ) { return null; }
		@Override public int delete( Uri uri, String s, String[] a ) { return 0; }
		@Override public int update( Uri uri, ContentValues v, String s, String[] a ) { return 0; }
	}

	private Calendars calendarProvider() {
		// Registered under CalendarContract.AUTHORITY, so the app's calendar calls reach this
		// instance, which the test keeps to seed and inspect.
		return Robolectric.buildContentProvider( Calendars.class ).create( CalendarContract.AUTHORITY ).get();
	}

	@Test
	public void addsAppointmentWithReminderThenOpensCalendar() throws Exception {
		Calendars calendar = calendarProvider();
		// a shared calendar with id 1, a local one and the user's own account calendar, which is chosen
		calendar.calendars.add( new Object[] { 1L, "holidays", "holidays@group", "Holidays" } );
		calendar.calendars.add( new Object[] { 2L, "Phone", "Phone", "Phone" } );
		// With three calendars present, the app must pick id 3, the one whose account and owner
		// are the same e-mail address.
		calendar.calendars.add( new Object[] { 3L, "jan@example.com", "jan@example.com", "Jan" } );
		Host.click( openExtras(), "Add to calendar" );
		// The dialog names the chosen calendar by its display name.
		host.runUntil( a -> Host.dialogTexts().contains( "The event (Jan) has been added to your calendar." ), 10000 );

		SimpleDateFormat format = new SimpleDateFormat( "ddMMyyyyHHmm" );
		// Parsed in the default time zone, the zone the event must also carry as eventTimezone.
		long start = format.parse( "241220301830" ).getTime();
		ContentValues event = calendar.events.get( 0 );
		assertEquals( Arrays.asList( 3L, "Parking ends", "Zone A, KR 12345", "Rynek Glowny, Krakow", start, format.parse( "251220300000" ).getTime(),
				TimeZone.getDefault().getID() ), Arrays.asList( event.get( "calendar_id" ), event.get( "title" ), event.get( "description" ),
				event.get( "eventLocation" ), event.get( "dtstart" ), event.get( "dtend" ), event.get( "eventTimezone" ) ) );
		ContentValues reminder = calendar.reminders.get( 0 );
		// The event id 101 comes from the event insert's returned URI; the reminder is 15 minutes
		// ahead, with the alert method.
		assertEquals( Arrays.asList( 101L, 15, CalendarContract.Reminders.METHOD_ALERT ),
				Arrays.asList( reminder.get( "event_id" ), reminder.get( "minutes" ), reminder.get( "method" ) ) );

		Host.clickDialog( "Show in calendar" );
		// Exactly one intent leaves the app after the click.
		host.runUntil( a -> host.external().size() == 1, 5000 );
		assertEquals( Intent.ACTION_VIEW, host.external().get( 0 ).intent.getAction() );
		// The calendar opens at the event's start time in epoch milliseconds.
		assertEquals( "content://com.android.calendar/time/" + start, host.external().get( 0 ).intent.getDataString() );
	}

	@Test
	public void appointmentNeedsCalendarThenTime() throws Exception {
		Calendars calendar = calendarProvider();
		Activity extras = openExtras();
		Host.click( extras, "Add to calendar" );
		host.runUntil( a -> Host.dialogTexts().contains( "No calendar was found on this device." ), 10000 );
		Host.clickDialog( "OK" );

		// A calendar now exists, so the next failure can only come from the missing time.
		calendar.calendars.add( new Object[] { 1L, "jan@example.com", "jan@example.com", "Jan" } );
		Host.click( extras, "Add to calendar (no time)" );
		host.runUntil( a -> Host.dialogTexts().contains( "The event has no time." ), 10000 );
		// Nothing is written when the time is missing.
		assertTrue( calendar.events.isEmpty() );
	}

	/** The rate-app prompt, while shown (once the screen's pending fragment commits have run). */
	private static boolean prompting( Activity activity ) {
		( (FragmentActivity) activity ).getSupportFragmentManager().executePendingTransactions();
		// Runs pending commits first, so a dialog added a moment ago is already found by its tag.
		return ( (FragmentActivity) activity ).getSupportFragmentManager().findFragmentByTag( "rateAppDialog" ) != null;
	}

	/**
	 * Runs the app at most that many times, each one counting as the app's first screen build does
	 * (the check is armed once per process: markNotChecked stands for a new one), and leaves the
	 * prompt open on the run that shows it. Returns that run, or 0.
	 */
	private int runsToPrompt( int most ) throws Exception {
		// Run 1 starts the app; each later run returns home, re-arms the check and opens extras.
		for ( int run = 1; run <= most; run++ ) {
			// A single back press is assumed to reach home from the screen a run left open.
			if ( home != null && host.current() != home ) {
				host.current().onBackPressed();
				host.runUntil( a -> a == home, 5000 );
			}
			// Without this, the check would already have run in this process and no later run
			// would count.
			RateAppDialogAlpha.markNotChecked();
			// The assignment records home on the first run, and every later run goes through
			// openExtras.
			if ( prompting( home == null ? ( home = startApp() ) : openExtras() ) )
				return run;
		}
		// 0 means no run within the limit showed the prompt.
		return 0;
	}

	@Test
	public void promptsToRateAfterCountedRunsAndOpensStore() throws Exception {
		// With period N, the prompt must appear on run N+1 and not before; for example, period 3
		// gives three quiet runs and the prompt on run 4.
		int period = host.app().getResources().getInteger( R.integer.RATE_APP_REMINDER_PERIOD );
		assertEquals( period + 1, runsToPrompt( period + 1 ) );
		// The dialog's texts in their shown order: title, message, then the three buttons.
		assertEquals( Arrays.asList( "Enjoying Mobiparking?", "If you like the app, please take a moment to rate it.", "Later", "No, thanks",
				"Rate now" ), Host.dialogTexts() );
		Host.clickDialog( "Rate now" );
		host.runUntil( a -> host.external().size() == 1, 5000 );
		assertEquals( Intent.ACTION_VIEW, host.external().get( 0 ).intent.getAction() );
		// Opens the app's own store page through a market: URI.
		assertEquals( "market://details?id=pl.mobiparking", host.external().get( 0 ).intent.getDataString() );
		host.runUntil( a -> !prompting( a ), 5000 );
		// Once the user has rated, N+1 further runs bring no prompt.
		assertEquals( 0, runsToPrompt( period + 1 ) );
	}

	@Test
	public void laterPromptsAgainUpToTheLimit() throws Exception {
		int period = host.app().getResources().getInteger( R.integer.RATE_APP_REMINDER_PERIOD );
		// Each Later brings the prompt back after another N+1 runs, up to
		// RATE_APP_MAX_DIALOG_SHOW_COUNTER times.
		for ( int shown = 0; shown < host.app().getResources().getInteger( R.integer.RATE_APP_MAX_DIALOG_SHOW_COUNTER ); shown++ ) {
			assertEquals( period + 1, runsToPrompt( period + 1 ) );
			Host.clickDialog( "Later" );
			host.runUntil( a -> !prompting( a ), 5000 );
		}
		// Past that limit, N+1 further runs bring no prompt.
		assertEquals( 0, runsToPrompt( period + 1 ) );
	}

	@Test
	public void neverStopsThePrompt() throws Exception {
		// the prompt of the ALPHA generation, as checkRateAppShowing shows it there
		runsToPrompt( 1 );
		( (FragmentActivity) home ).getSupportFragmentManager().beginTransaction().add( new RateAppDialogAlpha(), "rateAppDialog" ).commitNow();
		// Declining on that dialog stops the prompt: N+1 further runs show nothing.
		Host.clickDialog( "No, thanks" );
		host.runUntil( a -> !prompting( a ), 5000 );
		int period = host.app().getResources().getInteger( R.integer.RATE_APP_REMINDER_PERIOD );
		assertEquals( 0, runsToPrompt( period + 1 ) );
	}
}
