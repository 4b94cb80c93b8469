package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.evtevex.android.activities.AcceptRegulationsActivity;
import com.evtevex.android.activities.ScreenActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import apistub.Host;

/** The tutorials, each opened by its button on the served 'extras' screen. */
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class TutorialTest extends AppTestBase {

	/** From the start: Extras, then the button; the activity that shows the tutorial's first page. */
	private Activity open( String button, String firstPageText ) throws Exception {
		Host.click( startApp(), "Extras" );
		Host.click( host.runUntil( a -> Host.texts( a ).contains( button ), 30000 ), button );
		return host.runUntil( a -> a instanceof AcceptRegulationsActivity && Host.texts( a ).contains( firstPageText ), 10000 );
	}

	/** Drags the pager by a part of its width (negative: towards the next page), as a finger would; lifts it when asked. */
	private static void drag( ViewPager pager, float part, boolean lift ) {
		// An unlifted drag is continued by the next call rather than started again.
		if ( !pager.isFakeDragging() )
			pager.beginFakeDrag();
		// The offset is in pixels. For example, -0.5 on a 1080 px pager moves 540 px towards the
		// next page.
		pager.fakeDragBy( part * pager.getWidth() );
		if ( lift )
			pager.endFakeDrag();
	}

	/** Draws the window as the screen does each frame (a released pager settles as it is drawn). */
	private static boolean drawn( Activity activity ) {
		View root = activity.getWindow().getDecorView();
		// The bitmap is sized to the root, so the window must be laid out first. createBitmap
		// throws on a zero width or height.
		root.draw( new Canvas( Bitmap.createBitmap( root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888 ) ) );
		// This always returns true, so it can lead a runUntil condition joined by &&, drawing once
		// on each check.
		return true;
	}

	/** The colour the window background shows. */
	private static int shown( Drawable background ) {
		Bitmap bitmap = Bitmap.createBitmap( 20, 20, Bitmap.Config.ARGB_8888 );
		background.draw( new Canvas( bitmap ) );
		// Samples the centre of a 20×20 area drawn from the background.
		return bitmap.getPixel( 10, 10 );
	}

	/** Each channel of the colour lies between those of two others (inclusive, within the backgrounds' 16-bit precision). */
	private static boolean between( int colour, int from, int to ) {
		// Shifts 0, 8 and 16 cover blue, green and red. Alpha is not compared.
		for ( int shift = 0; shift < 24; shift += 8 ) {
			int c = colour >> shift & 0xFF, a = from >> shift & 0xFF, b = to >> shift & 0xFF;
			// The tolerance is 8 per channel. For example, for channels 0x0D and 0x2E, anything
			// from 5 to 54 passes.
			if ( c < Math.min( a, b ) - 8 || c > Math.max( a, b ) + 8 )
				return false;
		}
		return true;
	}

	@Test
	public void welcomeTutorialPagesOverCrossfadingBackground() throws Exception {
		Activity tutorial = open( "Welcome tutorial", "Buy tickets" );
		ViewPager pager = tutorial.findViewById( R.id.tutorial_pager );
		assertFalse( Host.texts( tutorial ).contains( "Accept" ) );
		assertTrue( Host.texts( tutorial ).containsAll( Arrays.asList( "Welcome to Mobiparking", "Parking and tickets in one app.",
				"Swipe to see what you can do with the app.", "Pay for parking" ) ) );
		assertEquals( 3, pager.getAdapter().getCount() );

		// each page has its own background; swiping fades one into the next
		int blue = 0xFF0D47A1, green = 0xFF2E7D32;
		Drawable background = tutorial.getWindow().getDecorView().getBackground();
		assertTrue( between( shown( background ), blue, blue ) );
		// The drag is left unlifted, so the pager holds halfway and the background can be sampled
		// mid-fade.
		drag( pager, -0.5f, false );
		int halfway = shown( background );
		// The halfway colour must lie between the two colours and match neither of them alone.
		assertTrue( between( halfway, blue, green ) && !between( halfway, blue, blue ) && !between( halfway, green, green ) );
		// This takes the same drag past half a page before lifting, so the pager settles on page
		// 1.
		drag( pager, -0.1f, true );
		host.runUntil( a -> drawn( a ) && pager.getCurrentItem() == 1 && between( shown( background ), green, green ), 5000 );
	}

	@Test
	public void regulationsAreAcceptedOnTheirLastPage() throws Exception {
		Activity regulations = open( "Regulations", "Your privacy" );
		ViewPager pager = regulations.findViewById( R.id.tutorial_pager );
		View accept = regulations.findViewById( R.id.accept_button );
		// Accept stays disabled on the first page, so the click below must not finish the
		// activity.
		assertFalse( accept.isEnabled() );
		Host.click( regulations, "Accept" );
		assertFalse( regulations.isFinishing() );

		// Six tenths of a width goes past half a page, so each lifted drag turns one page.
		drag( pager, -0.6f, true );
		host.runUntil( a -> drawn( a ) && pager.getCurrentItem() == 1, 5000 );
		assertTrue( accept.isEnabled() );
		// Going back disables accept again. It follows the current page, not whether the last page
		// was ever seen.
		drag( pager, 0.6f, true );
		host.runUntil( a -> drawn( a ) && pager.getCurrentItem() == 0, 5000 );
		assertFalse( accept.isEnabled() );
		drag( pager, -0.6f, true );
		host.runUntil( a -> drawn( a ) && accept.isEnabled(), 5000 );

		Host.click( regulations, "Accept" );
		host.runUntil( a -> a instanceof ScreenActivity && Host.texts( a ).contains( "Regulations" ), 5000 );
		// The accepting activity reports RESULT_OK to whatever started it.
		assertEquals( Activity.RESULT_OK, Shadows.shadowOf( regulations ).getResultCode() );
	}
}
