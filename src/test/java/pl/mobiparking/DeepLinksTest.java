/*
 * Drives the app through push messages, view intents and browsable actions inside a Robolectric
 * host, and checks which screen opens or which server request follows each one. twoPushMessages
 * feeds two messages into the Firebase messaging service and maps the notifications recorded by
 * the shadow notification manager by their title. The two push tests then start the saved content
 * intent of one of those notifications in the host. The link tests start their intent directly and
 * wait with host.runUntil until a screen shows LINKED_TEXT. The last two tests register a server
 * handler or deny phone-state reads before logging in, then inspect what was recorded.
 */
package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.evtevex.android.service.MyFirebaseMessagingService;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlaro.android.ease.activities.SplashScreenActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import apistub.Host;
import apistub.StartApp;

/** Push messages, deep links and browsable intents, crash reporting. */
public class DeepLinksTest extends AppTestBase {

	/**
	 * Text the tests wait for after following screenId=deeplink_target, taken as proof that the
	 * link reached its screen.
	 */
	private static final String LINKED_TEXT = "Opened from a link";

	@Test
	public void pushMessageOpensDeepLinkedScreen() throws Exception {
		// Both titles must be in the map; a missing one makes get return null and the test fails
		// with a NullPointerException instead of an assertion.
		Map<String, Notification> shown = twoPushMessages();
		assertEquals( "Thanks for parking with us.", shown.get( "Welcome" ).extras.getString( Notification.EXTRA_TEXT ) );
		assertEquals( "Zone A, 10 minutes left.", shown.get( "Parking ends soon" ).extras.getString( Notification.EXTRA_TEXT ) );

		// the user taps the notification: the splash, then the linked screen
		Intent tap = Shadows.shadowOf( shown.get( "Parking ends soon" ).contentIntent ).getSavedIntent();
		// The saved intent opens the splash activity first; the linked screen is only awaited
		// afterwards, for up to 60 seconds.
		assertTrue( host.start( tap ) instanceof SplashScreenActivity );
		host.runUntil( a -> Host.texts( a ).contains( LINKED_TEXT ), 60000 );
	}

	/** The notification without a link, tapped after a linked one arrived, opens the app without that link. */
	@Test
	public void pushNotificationOpensWithItsOwnExtras() throws Exception {
		// The first message carried no data, so its intent must lack the deep-link extra even
		// though a linked message was posted after it.
		Intent tap = Shadows.shadowOf( twoPushMessages().get( "Welcome" ).contentIntent ).getSavedIntent();
		assertFalse( tap.hasExtra( host.app().getString( R.string.INSIDER_DEEP_LINK_KEY ) ) );
		host.start( tap );
		host.runUntil( StartApp::showsScreen, 60000 );
	}

	/** One message without a link, then one with a deep link; the notifications shown, by title. */
	private Map<String, Notification> twoPushMessages() {
		// setupService creates the service and runs its onCreate, so onMessageReceived can be
		// called directly on the test thread.
		MyFirebaseMessagingService push = Robolectric.setupService( MyFirebaseMessagingService.class );
		// First message: an empty data map and a notification payload that carries both title and
		// body.
		push.onMessageReceived( new RemoteMessage( Collections.<String, String>emptyMap(),
				new RemoteMessage.Notification( "Welcome", "Thanks for parking with us." ) ) );
		Map<String, String> data = new HashMap<>();
		// The second message has no notification payload: title and body arrive as JSON in the
		// 'notification' data entry, beside the link under the key named by INSIDER_DEEP_LINK_KEY.
		data.put( "notification", "{\"title\":\"Parking ends soon\",\"body\":\"Zone A, 10 minutes left.\"}" );
		data.put( host.app().getString( R.string.INSIDER_DEEP_LINK_KEY ), "mobiparking://app/show?screenId=deeplink_target" );
		push.onMessageReceived( new RemoteMessage( data, null ) );

		NotificationManager manager = (NotificationManager) host.app().getSystemService( Context.NOTIFICATION_SERVICE );
		Map<String, Notification> shown = new HashMap<>();
		// Keyed by EXTRA_TITLE, so two notifications with the same title would leave only the
		// later one in the map.
		for ( Notification n : Shadows.shadowOf( manager ).getAllNotifications() )
			shown.put( n.extras.getString( Notification.EXTRA_TITLE ), n );
		return shown;
	}

	@Test
	public void pushMessageWithoutTitleAndBodyShowsNothing() {
		MyFirebaseMessagingService push = Robolectric.setupService( MyFirebaseMessagingService.class );
		// A JSON payload with a title but no body, then data with no 'notification' entry at all;
		// neither may post a notification.
		push.onMessageReceived( new RemoteMessage( Collections.singletonMap( "notification", "{\"title\":\"No body\"}" ), null ) );
		push.onMessageReceived( new RemoteMessage( Collections.singletonMap( "orderId", "17" ), null ) );
		NotificationManager manager = (NotificationManager) host.app().getSystemService( Context.NOTIFICATION_SERVICE );
		assertTrue( Shadows.shadowOf( manager ).getAllNotifications().isEmpty() );
	}

	@Test
	public void deepLinkOpensNamedScreen() throws Exception {
		// The extra utm_source query parameter must not stop screenId from being resolved.
		host.start( new Intent( Intent.ACTION_VIEW, Uri.parse( "mobiparking://app/show?screenId=deeplink_target&utm_source=mail" ) ) );
		host.runUntil( a -> Host.texts( a ).contains( LINKED_TEXT ), 60000 );
	}

	@Test
	public void browsableShowOpensNamedScreen() throws Exception {
		// Same target as the link above, but given as a browsable SHOW action with screenId and
		// screenPermission extras instead of a URI.
		host.start( new Intent( "pl.mobiparking.action.SHOW" ).addCategory( Intent.CATEGORY_BROWSABLE )
				.putExtra( "screenId", "deeplink_target" ).putExtra( "screenPermission", "ANONYMOUS" ) );
		host.runUntil( a -> Host.texts( a ).contains( LINKED_TEXT ), 60000 );
	}

	@Test
	public void browsableInitPayAsksServerForPayment() throws Exception {
		// the payment procedures are another area's: a handler that records the request stands in
		List<ObjectNode> requests = new CopyOnWriteArrayList<>();
		server.register( "initPayWithSource", ( req, s ) -> {
			requests.add( req );
			// Answering with an error keeps the check on the request the app sent, not on how it
			// handles a payment result.
			return server.error( "NOT_ENOUGH_MONEY_MSG", null );
		} );
		host.start( new Intent( "pl.mobiparking.action.INIT_PAY" ).addCategory( Intent.CATEGORY_BROWSABLE )
				.putExtra( "amountInTicks", "2500" ).putExtra( "supplierId", "48500100300" ).putExtra( "productCode", "PARK1" ) );
		// The login comes after the intent, and the request is awaited only once it is done.
		HomeWidgetsTest.logIn( host );
		host.runUntil( () -> !requests.isEmpty(), 60000 );
		// The string extra '2500' must arrive as a number, the supplier id as toEvteVexId, and the
		// product code nested under cMessageNew.
		assertEquals( 2500, requests.get( 0 ).path( "amountInTicks" ).asLong() );
		assertEquals( "48500100300", requests.get( 0 ).path( "toEvteVexId" ).asText() );
		assertEquals( "PARK1", requests.get( 0 ).path( "cMessageNew" ).path( "productCode" ).asText() );
	}

	@Test
	public void signInRecordsUnreadableDeviceIdForCrashReports() throws Exception {
		// as on API 29+ devices, which keep the device id from apps
		Shadows.shadowOf( (TelephonyManager) host.app().getSystemService( Context.TELEPHONY_SERVICE ) ).setReadPhoneStatePermission( false );
		// The app must not fail to sign in when the device id cannot be read.
		Host.click( startApp(), "My account" );
		HomeWidgetsTest.logIn( host );
		host.runUntil( a -> Host.texts( a ).contains( "Logged in as +48500100200" ), 60000 );
		// The failed read must be logged as a SecurityException under the FirebaseCrashlytics tag.
		assertTrue( ShadowLog.getLogsForTag( "FirebaseCrashlytics" ).stream().anyMatch( r -> r.throwable instanceof SecurityException ) );
	}
}
