/*
 * Books and unbooks seats on the cinema screen's seating plan with touches, then checks both the
 * seat state as drawn and the reservation the test server holds. The seating widget's renderer,
 * drawing state and seats are reached by reflection on their private fields and methods, so
 * renaming any of them in the widget breaks these helpers. Taps are placed where the renderer last
 * drew a seat, which is why tests wait for shown() before tapping. The first booking in a test
 * asks for a login, and signIn brings the seats screen back. closeScreens destroys every activity
 * that is still open.
 */
package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.evtevex.android.activities.LoginRegisterChoiceActivity;
import com.evtevex.android.apiclient.LoginSessionManager;
import com.evtevex.android.widget.view.movietheater.MovieTheaterWidget;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import apistub.Cinema;
import apistub.Host;
import apistub.StartApp;
import apistub.SurfaceStub;

/** The 'cinema' screen: a seating plan of the show "evening", booked as the reservation "evening:app" (up to 2 seats). */
@Config( shadows = SurfaceStub.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class CinemaTest extends AppTestBase {

	/**
	 * The reservation the app books under. Other reservation ids stand for bookings made
	 * elsewhere.
	 */
	private static final String ME = "evening:app";
	private Cinema cinema;
	/**
	 * Set by openCinema, so that signIn knows which screen to wait for after the login.
	 */
	private Activity screen;

	@Before
	public void holdBoxOffice() {
		// The server's box office, used to read reservations and to open or close the service.
		cinema = server.cinema();
		// the app keeps its login in a static field; each test starts logged out, as a new process does
		LoginSessionManager.getInstance().clearSessionData();
	}

	/** Closes the screens, so that their seating plans' surfaces go and their drawing threads end. */
	@After
	public void closeScreens() {
		// The current activity is read again after each destroy, until the host reports none.
		for ( Activity a = host.current(); a != null; a = host.current() )
			host.controllerOf( a ).pause().stop().destroy();
	}

	@Test
	public void zoomBookWithTicketTypeThenUnbook() throws Exception {
		MovieTheaterWidget seats = openCinema();
		// C4 is already taken in the server's data, which shows the plan loaded real states.
		assertEquals( "TAKEN", state( seats, "C4" ) );
		// The span grows from 180 to 286 pixels, a ratio of about 1.59. Only more than 1.2 is
		// required.
		pinch( seats, 180, 220, 286 );
		// shown() must also hold, so the drawn seat positions match the new scale before tapSeat
		// reads them.
		host.runUntil( a -> scale( seats ) > 1.2f && shown( seats ), 20000 );

		tapSeat( seats, "B4" );
		// The chosen ticket type is the one stored with the seat, as the check on "reduced" shows.
		pick( "Reduced" );
		// The first booking needs a login. The booking finishes once the screen is back.
		signIn();
		host.runUntil( a -> "CHOSEN".equals( state( seats, "B4" ) ), 20000 );
		assertEquals( "reduced", cinema.ticketType( ME, "B4" ) );

		// Tapping a chosen seat again unbooks it, and the server then holds no ticket type for the
		// seat.
		tapSeat( seats, "B4" );
		host.runUntil( a -> "FREE".equals( state( seats, "B4" ) ), 20000 );
		assertNull( cinema.ticketType( ME, "B4" ) );
	}

	/** The server already agrees with the tap (the reservation changed elsewhere): the seat ends as asked, no error. */
	@Test
	public void alreadyBookedAndAlreadyUnbookedEndAsAsked() throws Exception {
		MovieTheaterWidget seats = openCinema();
		// The server already holds B4 for this reservation, while the screen still shows it as
		// free.
		book( ME, "B4", true );
		tapSeat( seats, "B4" );
		pick( "Normal" );
		signIn();
		host.runUntil( a -> "CHOSEN".equals( state( seats, "B4" ) ), 20000 );

		// The seat is freed on the server while the screen still shows it as chosen.
		book( ME, "B4", false );
		tapSeat( seats, "B4" );
		host.runUntil( a -> "FREE".equals( state( seats, "B4" ) ), 20000 );
		// A tap that the server already agrees with must not end in an error dialog.
		assertNull( Host.dialog( "Error"::equalsIgnoreCase ) );
	}

	@Test
	public void seatTakenMeanwhileIsUnavailableAndShownTaken() throws Exception {
		MovieTheaterWidget seats = openCinema();
		// Another reservation takes B4 behind the app's back, so the app's booking must fail.
		book( "evening:other", "B4", true );
		tapSeat( seats, "B4" );
		pick( "Normal" );
		signIn();
		waitForDialog( "This seat is no longer available." );
		// After the refusal the seat is redrawn as taken.
		host.runUntil( a -> "TAKEN".equals( state( seats, "B4" ) ), 20000 );
		assertNull( cinema.ticketType( ME, "B4" ) );
	}

	@Test
	public void noMoreSeatsThanTheLimit() throws Exception {
		book( ME, "B4", true );
		book( ME, "B5", true );
		MovieTheaterWidget seats = openCinema();
		// The two seats booked before opening count as chosen, which is the reservation's limit.
		assertEquals( 2, seats.getChosenSeatsNum() );
		tapSeat( seats, "B6" );
		waitForDialog( "There are not enough free seats." );
		// The limit is checked before the ticket-type dialog, which never opens.
		assertNull( Host.dialog( "Normal"::equalsIgnoreCase ) );
		assertEquals( "FREE", state( seats, "B6" ) );
	}

	@Test
	public void loadErrorOffersRetryBeta() throws Exception {
		failToLoadThenRetry();
	}

	@Test
	@Config( shadows = { SurfaceStub.class, AlphaGeneration.class }, instrumentedPackages = "com.garlaro.android.ease.utils" )
	public void loadErrorOffersRetryAlpha() throws Exception {
		failToLoadThenRetry();
	}

	private void failToLoadThenRetry() throws Exception {
		// With the service closed, loading the plan fails with the "temporarily unavailable"
		// dialog.
		cinema.setOpen( false );
		Host.click( startApp(), "Cinema" );
		Dialog error = waitForDialog( "The service is temporarily unavailable. Please try again later." );
		// The service is reopened before the retry, so the retry succeeds.
		cinema.setOpen( true );
		View retry = Host.findByText( error.getWindow().getDecorView(), "Try again" );
		// The text view itself may not take clicks, so this climbs to the nearest clickable
		// parent.
		while ( !retry.isClickable() )
			retry = (View) retry.getParent();
		retry.performClick();
		// The seats widget is looked up by its "seats" tag in whichever activity is current after
		// the retry.
		MovieTheaterWidget seats = host.current().getWindow().getDecorView().findViewWithTag( "seats" );
		host.runUntil( a -> shown( seats ), 20000 );
		assertEquals( "FREE", state( seats, "B4" ) );
	}

	// ---- helpers ----

	private MovieTheaterWidget openCinema() throws Exception {
		Activity home = startApp();
		Host.click( home, "Cinema" );
		// The home screen also passes showsScreen, so a != home is needed to wait for the cinema
		// screen.
		screen = host.runUntil( a -> a != home && StartApp.showsScreen( a ), 20000 );
		MovieTheaterWidget seats = screen.getWindow().getDecorView().findViewWithTag( "seats" );
		host.runUntil( a -> shown( seats ), 20000 );
		return seats;
	}

	/** The booking asked for a login: signs in, and the seats screen resumes as the system resumes it. */
	private void signIn() throws Exception {
		Activity login = host.runUntil( a -> a instanceof LoginRegisterChoiceActivity, 20000 );
		Host.type( login.findViewById( R.id.phone_number_field ), "500100200" );
		Host.type( login.findViewById( R.id.password_field ), "secret1" );
		Host.click( login, "Sign in" );
		host.runUntil( a -> a == screen, 20000 );
		// The pause and resume replay what the system does when the seats screen comes back to the
		// front.
		host.controllerOf( screen ).pause().resume();
	}

	private void book( String reservation, String seat, boolean book ) {
		// Books or frees a seat directly through the server's procedure, always with the "normal"
		// ticket type.
		server.dispatch( new ObjectMapper().createObjectNode().put( "procedureName", "bookMovieTheaterSeat" )
				.put( "reservationSessionId", reservation ).put( "seatId", seat ).put( "book", book ).put( "ticketTypeId", "normal" ) );
	}

	private static Object field( Object object, String name ) {
		return ReflectionHelpers.getField( object, name );
	}

	private static Object renderer( MovieTheaterWidget seats ) {
		// The renderer sits inside the widget's render controller, two private fields down.
		return field( field( seats, "mRenderController" ), "mTheaterRenderer" );
	}

	/** The plan is fully drawn: loader gone, seats revealed, their positions worked out at the current scale. */
	private static boolean shown( MovieTheaterWidget seats ) {
		Object renderer = renderer( seats ), state = field( renderer, "mInstanceState" );
		// The width of A1 must equal the seat size times the scale within 0.01. For example, a
		// seat size of 40 at scale 1.5 gives 60.
		return field( state, "mLoaderState" ) == null && (float) field( state, "mTheaterStuctureInterpolation" ) == 1f
				&& field( seats, "mMovieTheaterStructure" ) != null
				&& Math.abs( ( (RectF) ReflectionHelpers.callInstanceMethod( seat( seats, "A1" ), "getCurrentDrawRect" ) ).width()
						- (float) field( renderer, "mSeatSize" ) * scale( seats ) ) < 0.01f;
	}

	private static float scale( MovieTheaterWidget seats ) {
		return (float) field( field( renderer( seats ), "mInstanceState" ), "mScaleFactor" );
	}

	private static Object seat( MovieTheaterWidget seats, String id ) {
		// getSeat is called with the String parameter type spelled out, which ReflectionHelpers
		// needs to find the method.
		return ReflectionHelpers.callInstanceMethod( field( seats, "mMovieTheaterStructure" ), "getSeat", ClassParameter.from( String.class, id ) );
	}

	/** The seat's state as drawn, or null while it changes. */
	private static String state( MovieTheaterWidget seats, String id ) {
		Object seat = seat( seats, id );
		// A pending new state means the seat is still changing, so null lets the waits keep
		// polling.
		return ReflectionHelpers.callInstanceMethod( seat, "getNewState" ) != null ? null
				: ReflectionHelpers.callInstanceMethod( seat, "getState" ).toString();
	}

	/** Taps the middle of a seat where the renderer draws it. */
	private static void tapSeat( MovieTheaterWidget seats, String id ) {
		Object renderer = renderer( seats ), state = field( renderer, "mInstanceState" );
		RectF drawn = ReflectionHelpers.callInstanceMethod( seat( seats, id ), "getCurrentDrawRect" );
		RectF area = (RectF) field( renderer, "mSeatsAreaRect" );
		// Draw rectangles are relative to the seats area and shifted by the pan offset. A centre
		// of 100 with area.left 20 and mOffsetX 30 gives x = 90.
		float x = drawn.centerX() + area.left - (float) field( state, "mOffsetX" );
		float y = drawn.centerY() + area.top - (float) field( state, "mOffsetY" );
		long now = SystemClock.uptimeMillis();
		seats.dispatchTouchEvent( MotionEvent.obtain( now, now, MotionEvent.ACTION_DOWN, x, y, 0 ) );
		// The up comes 60 ms after the down, at the same point, so it reads as a tap and not a
		// drag.
		seats.dispatchTouchEvent( MotionEvent.obtain( now, now + 60, MotionEvent.ACTION_UP, x, y, 0 ) );
	}

	/** Two fingers about the view's centre, moved apart through the spans given and held still, as a user zooms in. */
	private static void pinch( View view, float... spans ) {
		// Each span step takes 50 ms, followed by a 300 ms hold. With three spans, end = down +
		// 450.
		long down = SystemClock.uptimeMillis(), end = down + 50 * spans.length + 300;
		float last = spans[spans.length - 1];
		// Pointer index 1 is shifted into the action's pointer-index bits, so POINTER_DOWN and
		// POINTER_UP refer to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		fingers( view, down, down, MotionEvent.ACTION_DOWN, 1, spans[0] );
		fingers( view, down, down, MotionEvent.ACTION_POINTER_DOWN | second, 2, spans[0] );
		for ( int i = 0; i < spans.length; i++ )
			fingers( view, down, down + 50 * ( i + 1 ), MotionEvent.ACTION_MOVE, 2, spans[i] );
		// Moving again at the last span at the end time holds the fingers still for 300 ms before
		// they lift.
		fingers( view, down, end, MotionEvent.ACTION_MOVE, 2, last );
		fingers( view, down, end, MotionEvent.ACTION_POINTER_UP | second, 2, last );
		// The second finger lifts first, and the last event has one pointer, as on a device.
		fingers( view, down, end, MotionEvent.ACTION_UP, 1, last );
	}

	private static void fingers( View view, long down, long time, int action, int count, float span ) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for ( int i = 0; i < count; i++ ) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// The fingers sit span/2 either side of the centre. With width 400 and span 180, they
			// are at x = 110 and x = 290.
			coords[i].x = view.getWidth() / 2f + ( i == 0 ? -span : span ) / 2;
			coords[i].y = view.getHeight() / 2f;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The arguments are metaState 0, buttonState 0, precision 1 by 1, deviceId 0, edgeFlags 0,
		// a touchscreen source and flags 0.
		view.dispatchTouchEvent( MotionEvent.obtain( down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0 ) );
	}

	/** Picks a ticket type in the dialog the tap on a seat opened. */
	private void pick( String ticketType ) throws Exception {
		// The dialog is found by the same text as the option, and that option's view gets the
		// click.
		Host.findByText( waitForDialog( ticketType ).getWindow().getDecorView(), ticketType ).performClick();
	}

	private Dialog waitForDialog( String text ) throws Exception {
		Dialog[] found = new Dialog[1];
		// The dialog is kept from inside the predicate, so the one that ended the wait is returned
		// without a second lookup. The text match ignores case.
		host.runUntil( a -> ( found[0] = Host.dialog( text::equalsIgnoreCase ) ) != null, 20000 );
		return found[0];
	}
}
