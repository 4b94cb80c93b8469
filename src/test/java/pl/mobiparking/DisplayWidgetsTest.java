package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;

import com.garlaro.android.ease.widget.view.WebViewWidget;
import com.garlaro.android.ease.widget.view.webviewplugins.AndroidPermissionsJSPlugin;
import com.garlaro.android.ease.widget.view.webviewplugins.GeolocationJSPlugin;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import apistub.Host;
import apistub.StartApp;

/** Display job: the widgets display screen shows what the server sends. */
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class DisplayWidgetsTest extends AppTestBase {

	@Before
	public void pauseFrames() {
		// frames follow the looper's clock: animations (the timer, the spinners) do not run ahead at once
		ShadowChoreographer.setPaused( true );
	}

	@Test
	public void showsTextSeparatorProgressAndImagesFromServerAssetsAndInline() throws Exception {
		Activity screen = openDisplay();
		// Waits until the URL image is a bitmap 64 pixels wide; an earlier non-bitmap drawable
		// gives null and keeps the loop waiting.
		host.runUntil( a -> bitmap( view( a, "image_url" ) ) != null && bitmap( view( a, "image_url" ) ).getWidth() == 64, 20000 );

		assertTrue( Host.texts( screen ).containsAll( Arrays.asList( "Parking in zone A", "Bike" ) ) );  // Bike: the stream's centred item
		assertTrue( view( screen, "display_separator" ).isShown() && view( screen, "spinner" ).isShown() );
		// The top-left pixel of the shown image must equal that of car.png fetched directly from
		// the server.
		assertEquals( serverColour( "car.png" ), bitmap( view( screen, "image_url" ) ).getPixel( 0, 0 ) );
		Bitmap assets = bitmap( view( screen, "image_assets" ) ), resource = BitmapFactory.decodeResource( screen.getResources(), R.drawable.button_add );
		// Sampled at the horizontal centre, one eighth down, in both bitmaps, so the same relative
		// point is compared even if the shown asset is scaled.
		assertEquals( resource.getPixel( resource.getWidth() / 2, resource.getHeight() / 8 ), assets.getPixel( assets.getWidth() / 2, assets.getHeight() / 8 ) );
		// The inline image must be opaque 0xFFCC2222 (ARGB) at pixel (4,4).
		assertEquals( 0xFFCC2222, bitmap( view( screen, "image_inline" ) ).getPixel( 4, 4 ) );
	}

	@Test
	public void flipperTapRunsTheShownAdsAction() throws Exception {
		Activity screen = openDisplay();
		int adTwo = serverColour( "ad2.png" );
		// The click must wait until the flipper shows the second ad, or it would act on whichever
		// ad is shown at that moment.
		host.runUntil( a -> bitmap( view( a, "flipper" ) ) != null && bitmap( view( a, "flipper" ) ).getPixel( 0, 0 ) == adTwo, 20000 );
		view( screen, "flipper" ).performClick();

		// The shown ad's action opens a dialog whose texts include ad=two.
		host.runUntil( a -> Host.dialog() != null && Host.texts( Host.dialog() ).contains( "ad=two" ), 20000 );
	}

	@Test
	public void timerCountsDownByServerTimeThenRunsItsMaxAction() throws Exception {
		Activity display = openDisplay();
		Host.click( display, "Start timer" );
		// The timer screen is the first shown screen that is not the display itself.
		Activity timer = host.runUntil( a -> a != display && StartApp.showsScreen( a ), 20000 );

		List<String> texts = Host.texts( timer );                 // 5 s left by the server's clock, counting down
		// Either value passes because a second may tick between opening the screen and reading its
		// texts.
		assertTrue( texts.toString(), texts.contains( "0:00:05" ) || texts.contains( "0:00:04" ) );
		host.runUntil( a -> a == display, 20000 );    // the bar's max action closes it
	}

	@Test
	public void webViewLoadsPageAndAnswersItsPlugins() throws Exception {
		// Fed to the shadow location manager before the screen opens, so the geolocation plugin
		// has a fix to report.
		Location here = new Location( LocationManager.GPS_PROVIDER );
		here.setLatitude( 52.25 );
		here.setLongitude( 21.0 );
		here.setTime( 1000 );
		LocationManager locations = (LocationManager) host.app().getSystemService( Context.LOCATION_SERVICE );
		Shadows.shadowOf( locations ).simulateLocation( here );
		Activity screen = openDisplay();
		WebViewWidget web = (WebViewWidget) view( screen, "web" );
		ShadowWebView page = Shadows.shadowOf( web );
		// The getLast values reflect the most recent loadUrl, which must be the server's map page
		// sent with the X-Zone header.
		assertEquals( "http://127.0.0.1:18080/pages/map.html", page.getLastLoadedUrl() );
		assertEquals( Collections.singletonMap( "X-Zone", "A" ), page.getLastAdditionalHttpHeaders() );

		// as the page's script calls them
		String position = ( (GeolocationJSPlugin) page.getJavascriptInterface( "geolocation" ) ).getCurrentPosition();
		// The check depends on the plugin's exact JSON spacing and on longitude coming before
		// latitude.
		assertTrue( position, position.contains( "\"longitude\": 21.0, \"latitude\": 52.25" ) );
		( (AndroidPermissionsJSPlugin) page.getJavascriptInterface( "androidPermissions" ) ).requestPermission( Manifest.permission.CAMERA );
		// The plugin answers by loading a javascript: URL that calls onAndroidPermissionResult, so
		// the last loaded URL changes from the page to that call.
		host.runUntil( a -> ( "javascript:onAndroidPermissionResult(\"" + Manifest.permission.CAMERA + "\", true)" ).equals( page.getLastLoadedUrl() ), 20000 );

		// One-element array, so the callback lambda can set a flag that the wait condition reads.
		boolean[] allowed = new boolean[1];
		page.getWebChromeClient().onProgressChanged( web, 100 );
		page.getWebChromeClient().onGeolocationPermissionsShowPrompt( "http://127.0.0.1:18080", ( origin, allow, retain ) -> allowed[0] = allow );
		// Passes once the chrome client has called back with allow set to true.
		host.runUntil( a -> allowed[0], 20000 );
	}

	private Activity openDisplay() throws Exception {
		Activity home = startApp();
		// Each wait below needs a screen other than the previous one, so the screen that was just
		// clicked is never taken for the next one.
		Host.click( home, "Widgets" );
		Activity widgets = host.runUntil( a -> a != home && StartApp.showsScreen( a ), 30000 );
		Host.click( widgets, "Display widgets" );
		return host.runUntil( a -> a != widgets && StartApp.showsScreen( a ), 30000 );
	}

	/** The colour the stand-in server paints its image of that name with (its top-left pixel). */
	private static int serverColour( String name ) throws Exception {
		// Read directly from the server, outside the app, to get the reference colour.
		try ( InputStream in = new URL( "http://127.0.0.1:18080/images/" + name ).openStream() ) {
			return BitmapFactory.decodeStream( in ).getPixel( 0, 0 );
		}
	}

	private static View view( Activity activity, String id ) {
		// Searches the whole decor view by tag and returns null when no view has it.
		return activity.getWindow().getDecorView().findViewWithTag( id );
	}

	private static Bitmap bitmap( View image ) {
		// Throws ClassCastException if the tagged view is not an ImageView.
		Drawable drawable = ( (ImageView) image ).getDrawable();
		// Null both for no drawable and for any drawable that is not a BitmapDrawable, so callers
		// check for null before reading pixels.
		return drawable instanceof BitmapDrawable ? ( (BitmapDrawable) drawable ).getBitmap() : null;
	}
}
