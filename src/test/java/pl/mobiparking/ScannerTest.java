/*
 * Drives code scanning under Robolectric. The scanner screen either launches the zxing capture
 * activity, whose results the test host answers, or opens a served screen holding a
 * DecoratedBarcodeView whose camera and decode handler are used directly. Cameras are registered
 * on ShadowCamera before the screen opens, and decoded results are built as QR-code
 * BarcodeResults.
 */
package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;

import com.evtevex.android.activities.ScreenActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import apistub.Host;

/** Scanning a code: the scanner native screens and the camera view of a served screen. */
public class ScannerTest extends AppTestBase {

	/**
	 * Wraps the text as a QR-code zxing Result with no raw bytes or result points, and gives no
	 * source image; the app only needs the text.
	 */
	private static BarcodeResult decoded( String code ) {
		return new BarcodeResult( new Result( code, null, null, BarcodeFormat.QR_CODE ), null );
	}

	private Activity openScanner() throws Exception {
		Host.click( startApp(), "Scanner" );
		return host.runUntil( a -> Host.texts( a ).contains( "Camera view" ), 60000 );
	}

	/**
	 * Registers a camera with this id and facing on the shadow camera list, so the scanner finds
	 * it when it looks up cameras.
	 */
	private static void addCamera( int id, int facing ) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo( id, info );
	}

	@Test
	public void scannedLinkOpensItsScreen() throws Exception {
		Activity scanner = openScanner();
		// what the library's capture activity hands back for a decoded code
		host.answer( CaptureActivity.class, Activity.RESULT_OK,
				CaptureManager.resultIntent( decoded( "mobiparking://app/show?screenId=scanned_link" ), null ) );
		Host.click( scanner, "Scan a code" );
		host.runUntil( a -> Host.texts( a ).contains( "Parking zone A, opened from a scanned code" ), 60000 );
	}

	@Test
	public void zxingScannerUsesFrontCameraAndCancelOpensNothing() throws Exception {
		addCamera( 0, Camera.CameraInfo.CAMERA_FACING_BACK );
		addCamera( 1, Camera.CameraInfo.CAMERA_FACING_FRONT );
		Activity scanner = openScanner();
		host.answer( CaptureActivity.class, Activity.RESULT_CANCELED, null );
		Host.click( scanner, "Scan a code" );
		// answered() grows by one for each launch the host replied to, so waiting on its size ties
		// each click to its own capture request.
		host.runUntil( () -> host.answered().size() == 1, 10000 );
		host.answer( CaptureActivity.class, Activity.RESULT_CANCELED, null );
		Host.click( scanner, "Scan with the front camera" );
		host.runUntil( () -> host.answered().size() == 2, 10000 );
		// The plain scan leaves the camera choice to the library, while the front-camera button
		// passes id 1, the front camera registered above.
		assertFalse( host.answered().get( 0 ).hasExtra( Intents.Scan.CAMERA_ID ) );
		assertEquals( 1, host.answered().get( 1 ).getIntExtra( Intents.Scan.CAMERA_ID, -1 ) );
		// A canceled scan must leave the scanner in front and start no outside activity.
		assertEquals( scanner, host.current() );
		assertTrue( host.external().isEmpty() );
	}

	private BarcodeView openCameraView( Activity scanner ) throws Exception {
		Host.click( scanner, "Camera view" );
		Activity screen = host.runUntil( a -> a != scanner && Host.texts( a ).contains( "Point the camera at a code." ), 60000 );
		return ( (DecoratedBarcodeView) ( (ScreenActivity) screen ).findViewByTag( "code_scanner" ) ).getBarcodeView();
	}

	/** A frame decoded, as the decoder thread hands it to the view. */
	private static void decode( BarcodeView camera, String code ) {
		// The view's private result handler is the one the decoder thread posts to, so sending
		// zxing_decode_succeeded through it takes the path of a real decoded frame.
		Handler results = ReflectionHelpers.getField( camera, "resultHandler" );
		results.obtainMessage( com.google.zxing.client.android.R.id.zxing_decode_succeeded, decoded( code ) ).sendToTarget();
	}

	@Test
	public void cameraViewFollowsItsScreenAndDecodedCodeOpensCallbackScreen() throws Exception {
		addCamera( 0, Camera.CameraInfo.CAMERA_FACING_BACK );
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo() );   // the library beeps on a code
		Activity scanner = openScanner();
		BarcodeView camera = openCameraView( scanner );
		Activity screen = host.current();
		assertNotNull( camera.getCameraInstance() );
		// Pausing the screen must release the camera and resuming must open it again, so the view
		// follows its activity's lifecycle.
		host.controllerOf( screen ).pause();
		assertNull( camera.getCameraInstance() );
		host.controllerOf( screen ).resume();
		assertNotNull( camera.getCameraInstance() );

		decode( camera, "PARK-42" );
		host.runUntil( () -> Host.texts( screen ).contains( "Code read." ), 10000 );
		// Logging in through HomeWidgetsTest's helper lets the callback screen come up with the
		// account number beside the code.
		HomeWidgetsTest.logIn( host );
		host.runUntil( a -> Host.texts( a ).contains( "Code PARK-42 for +48500100200" ), 60000 );

		// the camera view opened again scans for its new screen
		host.current().onBackPressed();
		// Backs out of the callback screen and then the camera screen to reach the scanner; the
		// newly opened camera view's handler gets the second code.
		host.runUntil( a -> a == screen, 10000 ).onBackPressed();
		decode( openCameraView( host.runUntil( a -> a == scanner, 10000 ) ), "PARK-43" );
		host.runUntil( a -> Host.texts( a ).contains( "Code PARK-43 for +48500100200" ), 60000 );
	}
}
