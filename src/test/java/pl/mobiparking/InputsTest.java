/*
 * Opens the app's widgets screen and fills its fields the way a user would: typing into edit
 * texts, tapping choices, answering date and time pickers, choosing from a suggestion popup and
 * returning photos from other apps. It then taps a send button and compares the texts of the
 * server's answer dialog. Fields are found by their view tag, and the helpers wait on dialogs and
 * on intents the app starts for results, so each step runs only after the previous one has shown.
 * A nested content provider supplies contact rows and photo files, and install registers
 * activities that answer camera and gallery intents.
 */
package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.garlaro.android.ease.widget.view.SeekBarAdjustView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import apistub.Host;
import apistub.StartApp;

/** Inputs job: the widgets screens' fields, filled as a user would, reach the server. */
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class InputsTest extends AppTestBase {

	@Test
	public void alphaFieldsChoicesAndPickersReachServer() throws Exception {
		Activity screen = openWidgets();
		type( screen, "plate", "WA 777" );
		type( screen, "note", "by the gate" );
		type( screen, "contact", "500 600 700" );
		Host.click( screen, "Zone A" );                      // the Alpha list asks in a dialog
		// The dialog is awaited before clicking, because it opens only after the tap is handled.
		Host.click( waitForDialog(), "Zone B" );
		Host.click( screen, "60 min" );
		Host.click( screen, "Send a receipt" );
		Host.click( screen, "No reminders" );
		List<SeekBarAdjustView> adjust = Host.all( view( screen, "level" ), SeekBarAdjustView.class );
		adjust.get( adjust.size() - 1 ).performClick();      // "+": Mid → High
		// The date field opens its picker through its change button.
		view( screen, "day" ).findViewById( R.id.change_button ).performClick();
		// DatePickerDialog months are zero-based, so 2 is March and the server receives
		// day=04032031.
		pickDate( 2031, 2, 4 );
		view( screen, "hour" ).findViewById( R.id.change_button ).performClick();
		// The chosen time reaches the server as hour=0745.
		pickTime( 7, 45 );

		// The answer lists fields in name order; the contact typed as 500 600 700 arrives as
		// +48500600700, the checked receipt as 1 and the reminders choice as notify=on.
		assertEquals( Arrays.asList( "Received", "contact=+48500600700; day=04032031; duration=60; hour=0745; level=3; "
				+ "note=by the gate; notify=on; plate=WA 777; receipt=1; zone=B", "OK" ), send( screen, "Send" ) );
	}

	@Test
	public void betaFieldsSpinnerPickersAndContactReachServer() throws Exception {
		// Registers the nested provider under the contacts authority, so the contact field's
		// suggestions come from its query.
		Robolectric.setupContentProvider( OtherApps.class, "com.android.contacts" );
		Activity alpha = openWidgets();
		Host.click( alpha, "Beta inputs" );
		// Waits up to 30 s for a screen activity other than the first one.
		Activity screen = host.runUntil( a -> a != alpha && StartApp.showsScreen( a ), 30000 );
		type( screen, "plate", "KR 1" );
		type( screen, "note", "two lines\nof text" );
		// the suggestions show in the focused window only
		Shadow.<ShadowViewRootImpl>extract( screen.getWindow().getDecorView().getParent() ).callWindowFocusChanged( true );
		// edit finds the visible edit text inside the contact field, which here is an
		// AutoCompleteTextView.
		AutoCompleteTextView contact = (AutoCompleteTextView) edit( view( screen, "contact" ) );
		contact.requestFocus();
		contact.setText( "Ann" );                            // suggestions come from the contacts app
		// Polls until the suggestion popup shows the row the provider returned for the typed text.
		host.runUntil( a -> contact.isPopupShowing(), 10000 );
		// Choosing the first suggestion fills the contact, whose 501-502-503 reaches the server as
		// +48501502503.
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick( 0 );
		// Selects the second spinner entry, which reaches the server as zone=B.
		Host.all( view( screen, "zone" ), Spinner.class ).get( 0 ).setSelection( 1 );
		Host.all( view( screen, "day" ), Spinner.class ).get( 0 ).performClick();
		// Month 11 is December, so the server receives day=24122030.
		pickDate( 2030, 11, 24 );
		Host.all( view( screen, "hour" ), Spinner.class ).get( 0 ).performClick();
		pickTime( 23, 5 );

		assertEquals( Arrays.asList( "Received", "contact=+48501502503; day=24122030; hour=2305; note=two lines\nof text; plate=KR 1; zone=B", "OK" ),
				send( screen, "Send" ) );
	}

	@Test
	public void searchFieldFiltersItsList() throws Exception {
		Activity screen = openWidgets();
		type( screen, "search", "park" );
		// Waits until the filter has removed a non-matching entry, then checks that a matching one
		// is still shown.
		host.runUntil( a -> !Host.texts( a ).contains( "Zone A - Centre" ), 10000 );
		assertTrue( Host.texts( screen ).contains( "Park and Ride" ) );
	}

	@Test
	public void photosFromCameraAndGalleryReachServer() throws Exception {
		Robolectric.setupContentProvider( OtherApps.class, "media" );
		// Without an activity answering each intent the app would have nowhere to send the camera
		// and gallery requests.
		install( "com.example.camera", new IntentFilter( MediaStore.ACTION_IMAGE_CAPTURE ) );
		IntentFilter gallery = new IntentFilter( Intent.ACTION_PICK );
		gallery.addDataType( "image/*" );
		install( "com.example.gallery", gallery );
		Activity screen = openWidgets();

		Host.click( screen, "Take a photo" );
		// The first intent started for a result is the camera's; its EXTRA_OUTPUT uri is where the
		// photo has to be written.
		ShadowActivity.IntentForResult shot = waitForExternal( 1 );
		Uri output = shot.intent.getParcelableExtra( MediaStore.EXTRA_OUTPUT );
		try ( OutputStream out = screen.getContentResolver().openOutputStream( output ) ) {  // the camera writes the photo
			jpeg( 40, 30, out );
		}
		// The result carries no data: the app reads the photo from the uri it passed to the
		// camera.
		Shadows.shadowOf( screen ).callOnActivityResult( shot.requestCode, Activity.RESULT_OK, null );

		Host.click( screen, "Pick a photo" );
		// The second intent started is the gallery pick; its result uri leads to the provider,
		// which writes a 20x10 JPEG.
		ShadowActivity.IntentForResult pick = waitForExternal( 2 );
		Shadows.shadowOf( screen ).callOnActivityResult( pick.requestCode, Activity.RESULT_OK, new Intent().setData( Uri.parse( "content://media/photo/7" ) ) );

		// The server reports each photo's size: 40x30 from the camera and 20x10 from the gallery.
		assertEquals( Arrays.asList( "Received", "camera_photo=photo 40x30; picked_photo=photo 20x10", "OK" ), send( screen, "Send photos" ) );
	}

	/** Stands in for other apps' providers: the contacts app's phone numbers and the gallery's photos. */
	public static class OtherApps extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query( Uri uri, String[] projection, String selection, String[] args, String order ) {
			// The cursor takes its columns from the caller's projection, and each row adds id,
			// name and number in that order.
			MatrixCursor cursor = new MatrixCursor( projection );
			// Without selection args every query returns the row; otherwise the first arg,
			// stripped of % wildcards, must be a case-insensitive substring of the name, so typing
			// Ann matches.
			if ( args == null || "Anna Nowak".toLowerCase().contains( args[0].replace( "%", "" ).toLowerCase() ) )
				cursor.addRow( new Object[] { 1, "Anna Nowak", "501-502-503" } );
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile( Uri uri, String mode ) throws FileNotFoundException {
			// Each opened uri gets a cache file named after its last path segment, rewritten with
			// a fresh 20x10 JPEG on every open.
			File file = new File( getContext().getCacheDir(), uri.getLastPathSegment() + ".jpg" );
			try ( FileOutputStream out = new FileOutputStream( file ) ) {
				jpeg( 20, 10, out );
			}
			catch ( IOException e ) {
				// A write failure is rethrown as FileNotFoundException, the checked exception
				// openFile declares.
				throw new FileNotFoundException( e.toString() );
			}
			return ParcelFileDescriptor.open( file, ParcelFileDescriptor.MODE_READ_ONLY );
		}

		@Override
		public String getType( Uri uri ) {
			// No MIME type is reported for any uri, and the write methods below change nothing.
			return null;
		}

		@Override
		public Uri insert( Uri uri, ContentValues values ) {
			return null;
		}

		@Override
		public int delete( Uri uri, String selection, String[] args ) {
			return 0;
		}

		@Override
		public int update( Uri uri, ContentValues values, String selection, String[] args ) {
			return 0;
		}
	}

	/** Installs another app with an activity answering the filter. */
	private void install( String packageName, IntentFilter filter ) {
		ComponentName activity = new ComponentName( packageName, packageName + ".Main" );
		// The default category is added because implicit activity starts only match filters that
		// include it.
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		// The activity is registered before its filter is attached to it.
		Shadows.shadowOf( host.app().getPackageManager() ).addActivityIfNotPresent( activity );
		Shadows.shadowOf( host.app().getPackageManager() ).addIntentFilterForActivity( activity, filter );
	}

	private static void jpeg( int width, int height, OutputStream out ) {
		// A blank ARGB bitmap compressed as a quality-90 JPEG; the server's answer reports only
		// its width and height.
		Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 ).compress( Bitmap.CompressFormat.JPEG, 90, out );
	}

	private Activity openWidgets() throws Exception {
		Activity home = startApp();
		Host.click( home, "Widgets" );
		return host.runUntil( a -> a != home && StartApp.showsScreen( a ), 30000 );
	}

	/** Taps the button and returns what the server's answer shows. */
	private List<String> send( Activity screen, String button ) throws Exception {
		// The dialog shown before the tap is remembered so it is not taken for the answer; the
		// wait then needs a new dialog that is past its Please wait state.
		Dialog before = Host.dialog();
		Host.click( screen, button );
		host.runUntil( a -> Host.dialog() != null && Host.dialog() != before && !Host.texts( Host.dialog() ).contains( "Please wait" ), 30000 );
		return Host.texts( Host.dialog() );
	}

	private Dialog waitForDialog() throws Exception {
		host.runUntil( a -> Host.dialog() != null, 10000 );
		return Host.dialog();
	}

	private void pickDate( int year, int month, int day ) throws Exception {
		DatePickerDialog dialog = (DatePickerDialog) waitForDialog();
		dialog.updateDate( year, month, day );
		dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		// Waits for the picker to close so the next step does not pick up this dialog.
		host.runUntil( a -> Host.dialog() == null, 10000 );
	}

	private void pickTime( int hour, int minute ) throws Exception {
		TimePickerDialog dialog = (TimePickerDialog) waitForDialog();
		dialog.updateTime( hour, minute );
		dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		host.runUntil( a -> Host.dialog() == null, 10000 );
	}

	private ShadowActivity.IntentForResult waitForExternal( int count ) throws Exception {
		// host.external lists intents started for results in order; count is 1-based, so the one
		// wanted is at count - 1.
		host.runUntil( a -> host.external().size() >= count, 10000 );
		return host.external().get( count - 1 );
	}

	private static View view( Activity activity, String id ) {
		// Fields are found by view tag, the same names that appear as keys in the server's answer.
		return activity.getWindow().getDecorView().findViewWithTag( id );
	}

	private static void type( Activity activity, String id, String text ) {
		edit( view( activity, id ) ).setText( text );
	}

	/** The field's shown edit text. */
	private static EditText edit( View field ) {
		// Returns the first visible EditText, skipping hidden ones the field may also hold.
		for ( EditText v : Host.all( field, EditText.class ) )
			if ( v.isShown() )
				return v;
		throw new AssertionError( "no shown edit text in " + field );
	}
}
