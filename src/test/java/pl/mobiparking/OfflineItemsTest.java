/*
 * Exercises the offline tickets flow end to end: a buy button leads to sign-in, the server's
 * answer delivers tickets that the app keeps in an encrypted per-user file and announces in
 * notifications, and the stash activity lists them even without a connection. Before each test,
 * and again within one test, newProcess clears the controller's static instance and wake lock by
 * reflection and drops the login session, so state has to be rebuilt from the stored file. The
 * OfflineItems handle from the stub server lets tests issue and revoke tickets on the server side,
 * while helpers read notifications and alarms from the Robolectric shadows.
 */
package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.evtevex.android.activities.LoginRegisterChoiceActivity;
import com.evtevex.android.activities.OfflineItemsStashActivity;
import com.evtevex.android.activities.ScreenActivity;
import com.evtevex.android.apiclient.LoginSessionManager;
import com.evtevex.android.offline.OfflineItemsAlarmReceiver;
import com.evtevex.android.offline.OfflineItemsController;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.cnl.android.utils.CryptoUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import apistub.Accounts;
import apistub.ApiServer;
import apistub.Host;
import apistub.OfflineItems;

/** Offline items: tickets carried by server answers, kept on the device, notified and listed. */
public class OfflineItemsTest extends AppTestBase {

	/**
	 * Notification ids of the tickets and parking notifications, passed to notification(id).
	 */
	private static final int TICKETS = 0xc9, PARKING = 0xca;

	/**
	 * Server-side store of tickets, taken from the stub server before each test.
	 */
	private OfflineItems tickets;

	@Before
	public void holdTickets() throws Exception {
		tickets = server.offlineItems();
		newProcess();
	}

	/** What a new process starts without: the controller (with its items in memory) and the login session. */
	private static void newProcess() throws Exception {
		// Static fields are nulled by name, so renaming either in OfflineItemsController makes
		// getDeclaredField throw NoSuchFieldException and fails every test.
		for ( String name : new String[] { "sInstance", "sWakeLock" } ) {
			Field field = OfflineItemsController.class.getDeclaredField( name );
			field.setAccessible( true );
			field.set( null, null );
		}
		// Dropping the session means the next buy asks for sign-in again.
		LoginSessionManager.getInstance().clearSessionData();
	}

	/**
	 * Bought tickets are kept (encrypted, per user) and notified; later, in a new process without login or
	 * connection, the notification opens its ticket from the file; back opens home.
	 */
	@Test
	public void boughtTicketsAreKeptNotifiedAndOpenedFromTheNotification() throws Exception {
		Activity screen = offlineScreen();
		// The purchase's answer carries a ticket, so the tickets notification is posted once
		// sign-in completes.
		buyAndSignIn( screen, "Buy 20-minute ticket", TICKETS );
		host.runUntil( () -> Host.dialogTexts().contains( "Ticket bought" ), 30000 );
		Host.clickDialog( "OK" );
		Host.click( screen, "Park for 1 hour" );
		// Waiting for the parking notification makes sure both items are stored before the checks.
		host.runUntil( a -> notification( PARKING ) != null, 30000 );

		// EXTRA_INFO_TEXT holds the ticket count, and the controller's log must report the same
		// count.
		assertEquals( "1 ticket", notification( TICKETS ).extras.getString( Notification.EXTRA_INFO_TEXT ) );
		assertEquals( "Active parking", notification( PARKING ).extras.getString( Notification.EXTRA_TITLE ) );
		assertTrue( ShadowLog.getLogsForTag( OfflineItemsController.class.getName() ).stream()
				.anyMatch( log -> log.msg.contains( "count 1" ) ) );
		// The file name is the md5 of a fixed prefix joined with the user id plus .smile, so each
		// user has a separate file; its bytes read as ISO-8859-1 must not show the ticket name in
		// plain text.
		byte[] file = Files.readAllBytes( new File( host.app().getFilesDir(),
				CryptoUtils.md5( "com.evtevex.android.offline.OFFLINE_ITEMS_FILENAME" + Accounts.DEFAULT_ID ) + ".smile" ).toPath() );
		assertFalse( new String( file, StandardCharsets.ISO_8859_1 ).contains( "20-minute ticket" ) );

		// A restart with the server down: the notification's intent must open the stash from the
		// stored file alone.
		newProcess();
		server.stop();
		notification( TICKETS ).contentIntent.send();
		Activity stash = host.runUntil( a -> a instanceof OfflineItemsStashActivity && Host.texts( a ).contains( "20-minute ticket" ), 30000 );
		// After the restart only the ticket is listed; the parking item does not appear here.
		assertFalse( Host.texts( stash ).contains( "Parking 1 h" ) );

		stash.onBackPressed();
		// Back from a stash opened by the notification leads to the home screen, recognised by its
		// greeting.
		host.runUntil( a -> a instanceof ScreenActivity && Host.texts( a ).contains( "Hello! Tell us your name." ), 30000 );
	}

	/** Tickets the server holds come with login's extra request, and the stash refreshes them with getOfflineItems. */
	@Test
	public void serverTicketsArriveWithLoginAndRefresh() throws Exception {
		// A 30-day pass issued on the server before sign-in; 30L keeps the product in long
		// arithmetic, since 2,592,000,000 ms would overflow int.
		OfflineItems.Ticket pass = tickets.issue( Accounts.DEFAULT_ID, "Monthly pass", "TRANSPORT", 30L * 24 * 3600 * 1000 );
		Activity screen = offlineScreen();
		buyAndSignIn( screen, "Buy 20-minute ticket", TICKETS );
		// Login's extra request brings the pass and the purchase brings the new ticket, so the
		// count reaches 2 tickets.
		host.runUntil( a -> "2 tickets".equals( notification( TICKETS ).extras.getString( Notification.EXTRA_INFO_TEXT ) ), 30000 );

		// Revoked on the server only: the stash's refresh must drop it and the notification must
		// fall back to 1 ticket.
		tickets.revoke( pass.paymentReference );
		Host.click( screen, "My tickets" );
		host.runUntil( a -> a instanceof OfflineItemsStashActivity && Host.texts( a ).contains( "20-minute ticket" )
				&& !Host.texts( a ).contains( "Monthly pass" ), 30000 );
		host.runUntil( a -> "1 ticket".equals( notification( TICKETS ).extras.getString( Notification.EXTRA_INFO_TEXT ) ), 30000 );
	}

	/** The alarm set for a ticket's expiry drops it and refreshes the parking with getOfflineItems, under a wake lock. */
	@Test
	public void alarmDropsExpiredTicketAndRefreshesParking() throws Exception {
		Activity screen = offlineScreen();
		buyAndSignIn( screen, "Park for 1 hour", PARKING );
		// Valid for 6000 ms, so its expiry alarm falls a few seconds ahead.
		OfflineItems.Ticket transfer = tickets.issue( Accounts.DEFAULT_ID, "Transfer ticket", "TRANSPORT", 6000 );
		Host.click( screen, "My tickets" );
		Activity stash = host.runUntil( a -> a instanceof OfflineItemsStashActivity
				&& Host.texts( a ).containsAll( Arrays.asList( "Transfer ticket", "Parking 1 h" ) ), 30000 );

		// The alarm aimed at the offline receiver must trigger within 1000 ms of the transfer
		// ticket's validUntil.
		ShadowAlarmManager.ScheduledAlarm alarm = offlineAlarm();
		assertEquals( transfer.validUntil, alarm.triggerAtTime, 1000 );
		// Revokes the first item the server holds for the user, so the refresh after the alarm
		// finds no parking.
		tickets.revoke( tickets.held( Accounts.DEFAULT_ID ).get( 0 ).paymentReference );
		// Real time must pass the trigger time before the alarm is fired, so the ticket counts as
		// expired when the receiver runs.
		host.runUntil( a -> System.currentTimeMillis() > alarm.triggerAtTime, 30000 );
		alarmManager().fireAlarm( alarm );

		host.runUntil( a -> Host.texts( stash ).contains( "There are no stored tickets." ) && notification( PARKING ) == null, 30000 );
		// The wake lock taken for the refresh must be released once it finishes.
		host.runUntil( a -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 30000 );
	}

	/** Logging out drops the kept tickets and their notification. */
	@Test
	public void logoutDropsTickets() throws Exception {
		Activity screen = offlineScreen();
		buyAndSignIn( screen, "Buy 20-minute ticket", TICKETS );

		Host.click( screen, "Log out" );
		// Logging out leaves the screen and removes the tickets notification; the stash opened
		// again afterwards must be empty.
		host.runUntil( a -> a != screen && notification( TICKETS ) == null, 30000 );
		Host.click( host.runUntil( a -> Host.texts( a ).contains( "Offline tickets" ), 30000 ), "Offline tickets" );
		Host.click( host.runUntil( a -> Host.texts( a ).contains( "My tickets" ), 30000 ), "My tickets" );
		host.runUntil( a -> Host.texts( a ).contains( "There are no stored tickets." ), 30000 );
	}

	/** Without a connection the stash opens from the error dialog and from the long-running-operation dialog. */
	@Test
	public void stashOpensWithoutConnectionFromErrorAndLongRunningDialogs() throws Exception {
		Activity screen = offlineScreen();
		buyAndSignIn( screen, "Buy 20-minute ticket", TICKETS );

		// With the server stopped, the connection error dialog offers the stash.
		server.stop();
		Host.click( screen, "Park for 1 hour" );
		host.runUntil( () -> Host.dialogTexts().contains( "Show my tickets" ), 30000 );
		Host.clickDialog( "Show my tickets" );
		Activity stash = host.runUntil( a -> a instanceof OfflineItemsStashActivity && Host.texts( a ).contains( "20-minute ticket" ), 30000 );
		stash.onBackPressed();
		host.runUntil( a -> a == screen, 30000 );

		// A socket bound to the server's port on loopback accepts connections but never answers,
		// so the logout request hangs until the long-running-operation dialog appears; the 45 s
		// wait leaves room for that delay, and the socket closes when the block ends.
		try ( ServerSocket silent = new ServerSocket( ApiServer.DEFAULT_PORT, 50, InetAddress.getLoopbackAddress() ) ) {
			Host.click( screen, "Log out" );
			host.runUntil( () -> Host.dialogTexts().contains( "Show my saved tickets" ), 45000 );
			Host.clickDialog( "Show my saved tickets" );
			host.runUntil( a -> a instanceof OfflineItemsStashActivity && Host.texts( a ).contains( "20-minute ticket" ), 30000 );
		}
	}

	private Activity offlineScreen() throws Exception {
		Host.click( startApp(), "Offline tickets" );
		// The offline screen is recognised by its My tickets button.
		return host.runUntil( a -> Host.texts( a ).contains( "My tickets" ), 30000 );
	}

	/** Taps a buy button, signs in with the default account when the app asks, and waits for the ticket's notification. */
	private void buyAndSignIn( Activity screen, String button, int notificationId ) throws Exception {
		Host.click( screen, button );
		// Buying requires a signed-in user, so the app opens the login screen.
		Activity login = host.runUntil( a -> a instanceof LoginRegisterChoiceActivity, 30000 );
		( (FormFieldWidget) login.findViewById( R.id.phone_number_field ) ).setValue( Accounts.DEFAULT_ID );
		( (FormFieldWidget) login.findViewById( R.id.password_field ) ).setValue( Accounts.DEFAULT_PASSWORD );
		Host.click( login, "Sign in" );
		// Done once the app is back on the calling screen and the item's notification is posted.
		host.runUntil( a -> a == screen && notification( notificationId ) != null, 30000 );
	}

	private Notification notification( int id ) {
		NotificationManager nm = (NotificationManager) host.app().getSystemService( Context.NOTIFICATION_SERVICE );
		// Returns the notification posted under this id, or null when none is, which the tests use
		// to check removal.
		return Shadows.shadowOf( nm ).getNotification( id );
	}

	private ShadowAlarmManager alarmManager() {
		return Shadows.shadowOf( (AlarmManager) host.app().getSystemService( Context.ALARM_SERVICE ) );
	}

	private ShadowAlarmManager.ScheduledAlarm offlineAlarm() {
		// Picks the first scheduled alarm whose pending intent targets OfflineItemsAlarmReceiver;
		// get() throws if no such alarm is scheduled.
		return alarmManager().getScheduledAlarms().stream().filter( a -> OfflineItemsAlarmReceiver.class.getName().equals(
				Shadows.shadowOf( a.operation ).getSavedIntent().getComponent().getClassName() ) ).findFirst().get();
	}
}
