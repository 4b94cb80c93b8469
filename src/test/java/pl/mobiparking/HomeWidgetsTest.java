/*
 * Drives each home-screen widget provider through the path a user takes: the host adds a widget,
 * the returned configure intent is started, the area screen is opened by an injected action, the
 * user signs in and taps one choice, and the activity must finish with RESULT_OK carrying the same
 * widget id. The tests then read the widget's views through the host to check the titles, the
 * arrow cycling, the buy flow, the icon colour that follows parking status, and the refresh alarm
 * that plate widgets schedule and drop on removal. The helpers share the host and find views by
 * resource id, so they assume configure has already rendered the widget.
 */
package pl.mobiparking;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.evtevex.android.activities.LoginRegisterChoiceActivity;
import com.evtevex.android.activities.ScreenActivity;
import com.evtevex.android.widget.homescreen.HomeWidgetProvider;
import com.evtevex.android.widget.homescreen.MobiparkingLargeWidgetProvider;
import com.evtevex.android.widget.homescreen.MobiparkingSmallWidgetProvider;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.widget.FormFieldWidget;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import apistub.Accounts;
import apistub.Host;
import apistub.StartApp;

/**
 * Home-screen widgets, from the launcher's widget host. Only SDK 35 runs here, so what the
 * code runs below API 26 only (the providers' onUpdate, the plate widget's tap and alarm refresh
 * through MobiparkingWidgetService, HomeWidgetUpdateService) is not run.
 */
public class HomeWidgetsTest extends AppTestBase {

	@Test
	public void homeWidgetShowsSubtypesCyclesThemAndBuys() throws Exception {
		// Configuring with this choice leaves the widget on its first type and subtype, which the
		// next asserts read back.
		int id = configure( HomeWidgetProvider.class, "City tickets" );
		assertEquals( "City tickets", widgetText( id, R.id.home_widget_title ) );
		assertEquals( "Single ride", widgetText( id, R.id.home_widget_type_desc ) );
		assertEquals( "Zone A", widgetText( id, R.id.home_widget_subtype_desc ) );

		// The arrows cycle subtypes: right from Zone A gives Zone B, left returns to Zone A, and a
		// further left from that first subtype reaches Zones A+B, so the list wraps around.
		tapWidget( id, R.id.home_widget_right_arrow, "Zone B" );
		tapWidget( id, R.id.home_widget_left_arrow, "Zone A" );
		tapWidget( id, R.id.home_widget_left_arrow, "Zones A+B" );

		// The buy button uses the subtype the arrows left selected, so the app must show the A+B
		// ticket; this depends on the taps above running first.
		host.widgetView( id ).findViewById( R.id.home_widget_buy_button ).performClick();
		host.runUntil( a -> Host.texts( a ).contains( "Single ride, zone A+B" ), 60000 );
	}

	@Test
	public void plateWidgetShowsPlateCityAndFollowsParkingStatus() throws Exception {
		int id = configure( MobiparkingLargeWidgetProvider.class, "My parking" );
		assertEquals( "WA 12345", widgetText( id, R.id.license_plate ) );
		assertEquals( "Warszawa", widgetText( id, R.id.city ) );
		// Before any parking starts the icon background has the idle colour; the end of the test
		// waits for the active one.
		assertEquals( host.app().getColor( R.color.widget_background ), iconColor( id ) );

		// Configuring the plate widget schedules a repeating alarm every 900000 ms (15 minutes),
		// and its pending intent must carry this widget's id so the refresh reaches it.
		ShadowAlarmManager.ScheduledAlarm refresh = alarms().peekNextScheduledAlarm();
		assertEquals( 900000, refresh.getIntervalMs() );
		Intent refreshIntent = Shadows.shadowOf( refresh.operation ).getSavedIntent();
		assertEquals( "android.appwidget.action.APPWIDGET_REFRESH", refreshIntent.getAction() );
		assertEquals( id, refreshIntent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, 0 ) );

		// parking started in the app: the server's reply carries the widget, now active
		openAreaScreen( startApp() );
		Host.click( host.runUntil( a -> Host.texts( a ).contains( "Start or stop parking" ), 60000 ), "Start or stop parking" );
		// Polls for up to 60 s, because the widget is updated only after the server's reply
		// arrives.
		host.runUntil( () -> iconColor( id ) == host.app().getColor( R.color.widget_background_active ), 60000 );
	}

	@Test
	public void removedPlateWidgetStopsRefreshing() throws Exception {
		int id = configure( MobiparkingSmallWidgetProvider.class, "My parking" );
		// Configuring the small plate widget leaves exactly one alarm, so after removal there must
		// be none.
		assertEquals( 1, alarms().getScheduledAlarms().size() );
		host.removeWidget( id );
		// The alarm is cancelled after removal rather than at once, so the test polls instead of
		// asserting directly.
		host.runUntil( () -> alarms().getScheduledAlarms().isEmpty(), 20000 );
	}

	/** Adds a widget and configures it as a user does: the widget's screen, signing in, one choice. */
	private int configure( Class<? extends android.appwidget.AppWidgetProvider> provider, String choice ) throws Exception {
		// The intent addWidget returns is the one a launcher sends to the configure activity; its
		// widget id, read with 0 as fallback, is later compared with the result.
		Intent configure = host.addWidget( provider );
		int id = configure.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, 0 );
		Activity configureActivity = host.start( configure );
		// The injected action requires a registered user, which is why the login screen follows
		// it.
		openAreaScreen( host.runUntil( StartApp::showsScreen, 60000 ) );
		logIn( host );
		Host.click( host.runUntil( a -> Host.texts( a ).contains( choice ), 60000 ), choice );
		// Tapping the choice ends configuration; the activity must finish with RESULT_OK and the
		// same widget id, which the platform needs to keep the widget.
		host.runUntil( configureActivity::isFinishing, 60000 );
		assertEquals( Activity.RESULT_OK, Shadows.shadowOf( configureActivity ).getResultCode() );
		assertEquals( id, Shadows.shadowOf( configureActivity ).getResultIntent().getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, 0 ) );
		return id;
	}

	/** What a button of the default screen opening this area's screen runs (home.json has none for it). */
	private static void openAreaScreen( Activity home ) throws Exception {
		( (ScreenActivity) home ).executeAction( JsonMapperProvider.getJsonMapper().readValue(
				"{\"className\":\".ShowDisplayableAction\",\"displayableId\":\"homewidgets\",\"permission\":\"REGISTERED_USER\"}", Action.class ) );
	}

	/** Signs in with the default account on the login screen the app shows. */
	static void logIn( Host host ) throws Exception {
		// Waits up to 60 s for the login screen, sets both form fields through the widget API
		// rather than typing, and taps log in without waiting; callers wait on whatever screen
		// comes next.
		Activity login = host.runUntil( a -> a instanceof LoginRegisterChoiceActivity, 60000 );
		( (FormFieldWidget) login.findViewById( R.id.phone_number_field ) ).setValue( Accounts.DEFAULT_ID );
		( (FormFieldWidget) login.findViewById( R.id.password_field ) ).setValue( Accounts.DEFAULT_PASSWORD );
		login.findViewById( R.id.login_button ).performClick();
	}

	/**
	 * Taps a view of the widget and polls for up to 20 s until the subtype description shows the
	 * expected text, since the widget is redrawn asynchronously.
	 */
	private void tapWidget( int id, int viewId, String shownAfter ) throws Exception {
		host.widgetView( id ).findViewById( viewId ).performClick();
		host.runUntil( () -> shownAfter.equals( widgetText( id, R.id.home_widget_subtype_desc ) ), 20000 );
	}

	private String widgetText( int id, int viewId ) {
		// Looks the widget view up again on every call instead of keeping it, so the latest
		// rendering is read.
		return ( (TextView) host.widgetView( id ).findViewById( viewId ) ).getText().toString();
	}

	private ShadowAlarmManager alarms() {
		// The shadow lists the app's scheduled alarms for inspection.
		return Shadows.shadowOf( (AlarmManager) host.app().getSystemService( Context.ALARM_SERVICE ) );
	}

	private int iconColor( int id ) {
		// The icon's background must be a GradientDrawable; its default colour is what the tests
		// compare with colour resources.
		return ( (GradientDrawable) host.widgetView( id ).findViewById( R.id.icon ).getBackground() ).getColor().getDefaultColor();
	}
}
