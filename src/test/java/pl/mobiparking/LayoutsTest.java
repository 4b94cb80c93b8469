package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.CheckBox;

import com.garlaro.android.ease.widget.TilingDrawable;
import com.garlaro.android.ease.widget.layout.TabLayoutWidget;
import com.garlaro.android.ease.widget.layout.TileLayoutWidget;
import com.garlaro.android.ease.widget.view.ImageWidget;
import com.garlaro.android.ease.widget.view.PopupListWidgetAlpha;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import apistub.Host;
import apistub.StartApp;

/** Layouts: tab, tile and selecting layouts, widget groups and drawings, each opened from the Layouts screen. */
public class LayoutsTest extends AppTestBase {

	@Test
	public void tabTitlesSwitchTabContent() throws Exception {
		Activity tabs = open( layouts(), "Tab layout" );
		TabLayoutWidget widget = Host.find( tabs.getWindow().getDecorView(), TabLayoutWidget.class );
		assertTrue( Host.texts( tabs ).containsAll( Arrays.asList( "Day", "Week", "Month" ) ) );
		// The wait looks only at the widget's current view, so text held by the other tabs cannot
		// satisfy it.
		host.runUntil( a -> Host.allTexts( widget.getCurrentView() ).contains( "Day passes: from 15.00 PLN" ), 20000 );

		Host.click( tabs, "Month" );
		host.runUntil( a -> Host.allTexts( widget.getCurrentView() ).contains( "Month passes: from 110.00 PLN" ), 20000 );
		// Tabs count from zero: Day is 0, Week is 1 and Month is 2, so clicking "Month" must leave
		// tab 2 active.
		assertEquals( 2, widget.getActiveTab() );
	}

	@Test
	public void tileRunsItsAction() throws Exception {
		Activity tiles = open( layouts(), "Tile layout" );
		// Only the ImageWidgets inside the TileLayoutWidget are collected, so images elsewhere on
		// the screen do not change the count of 3.
		List<ImageWidget> shown = Host.all( Host.find( tiles.getWindow().getDecorView(), TileLayoutWidget.class ), ImageWidget.class );
		assertEquals( 3, shown.size() );
		// the wide tile spans the row of the two small ones
		assertTrue( shown.get( 0 ).getWidth() > shown.get( 1 ).getWidth() + shown.get( 2 ).getWidth() / 2 );

		shown.get( 1 ).performClick();
		// The a != tiles check requires that the tile opened a new activity, not just that the
		// text appears somewhere.
		host.runUntil( a -> a != tiles && Host.texts( a ).contains( "This screen comes from the test server." ), 20000 );
	}

	@Test
	public void selectingLayoutShowsTheChosenPlanOrAsksForOne() throws Exception {
		// This one Layouts activity is reused: each back press returns to it, and open then
		// compares against it to spot the next screen.
		Activity layouts = layouts();
		Activity planA = open( layouts, "Selecting layout: plan A" );
		assertTrue( Host.texts( planA ).contains( "Plan A: pay per ride" ) );
		assertFalse( Host.texts( planA ).contains( "Plan B: monthly pass" ) );
		// the chosen plan is drawn in the screen's generation
		assertEquals( 1, Host.all( planA.getWindow().getDecorView(), PopupListWidgetAlpha.class ).size() );
		planA.onBackPressed();

		Activity planB = open( layouts, "Selecting layout: plan B" );
		assertTrue( Host.texts( planB ).contains( "Plan B: monthly pass" ) );
		assertFalse( Host.texts( planB ).contains( "Plan A: pay per ride" ) );
		planB.onBackPressed();

		// with no plan set, the layout's onUnset action opens the plan choice
		Host.click( layouts, "Selecting layout: no plan" );
		// Any activity with the prompt satisfies this wait, so the plan choice does not have to
		// count as a screen the way open requires.
		host.runUntil( a -> Host.texts( a ).contains( "Choose a plan first." ), 20000 );
	}

	@Test
	public void widgetGroupsArrangeExpandAndKeepCheckboxesInStep() throws Exception {
		Activity groups = open( layouts(), "Widget groups" );
		View root = groups.getWindow().getDecorView();
		assertTrue( Host.texts( groups ).containsAll( Arrays.asList( "Groups filled from the layout's data", "Scrollable content",
				"Tip: tap a label to open its group" ) ) );
		View left = Host.findByText( root, "Left half" ), right = Host.findByText( root, "Right half" );
		// The right label must start at or after the left label's right edge, so they sit side by
		// side; left ending at 540 and right starting at 540 passes.
		assertTrue( right.getLeft() > left.getRight() - 1 );

		// shrinkable groups open from their labels
		for ( String generation : new String[] { "Alpha", "Beta" } ) {
			// The details are checked as hidden before the click, so the wait that follows shows
			// that the click opened them.
			assertFalse( Host.texts( groups ).contains( generation + " details" ) );
			Host.click( groups, "More (" + generation + ")" );
			host.runUntil( a -> Host.texts( a ).contains( generation + " details" ), 20000 );
		}

		// the master checkbox checks its slaves; it stays checked while any slave is
		CheckBox all = (CheckBox) Host.findByText( root, "All zones" ), zoneA = (CheckBox) Host.findByText( root, "Zone A" ),
				zoneB = (CheckBox) Host.findByText( root, "Zone B" );
		all.performClick();
		assertTrue( zoneA.isChecked() && zoneB.isChecked() );
		zoneA.performClick();
		assertTrue( all.isChecked() );
		// Zone A was unchecked earlier and Zone B kept the master checked, so unchecking Zone B
		// leaves no slave checked and the master clears.
		zoneB.performClick();
		assertFalse( all.isChecked() );

		// the overlay shows for its display time (5 s)
		host.runUntil( a -> !Host.texts( a ).contains( "Tip: tap a label to open its group" ), 30000 );
	}

	@Test
	public void drawingsBecomeBackgrounds() throws Exception {
		Activity drawings = open( layouts(), "Drawings" );
		View root = drawings.getWindow().getDecorView();

		GradientDrawable colour = (GradientDrawable) background( root, "Colour" );
		// A plain colour comes back as a GradientDrawable whose two colours are the same.
		assertTrue( Arrays.equals( new int[] { 0xFF1E88E5, 0xFF1E88E5 }, colour.getColors() ) );
		GradientDrawable gradient = (GradientDrawable) background( root, "Gradient" );
		assertTrue( Arrays.equals( new int[] { 0xFFFFFFFF, 0xFF43A047 }, gradient.getColors() ) );
		assertEquals( GradientDrawable.Orientation.TOP_BOTTOM, gradient.getOrientation() );
		GradientDrawable rectangle = (GradientDrawable) background( root, "Rectangle" );
		assertTrue( rectangle.getCornerRadius() > 0 );

		BitmapDrawable image = (BitmapDrawable) background( root, "Image" );
		assertEquals( 8, image.getBitmap().getWidth() );
		assertTrue( background( root, "Tiling" ) instanceof TilingDrawable );

		StateListDrawable stateful = (StateListDrawable) background( root, "Stateful (press me)" );
		// An empty state set selects the drawable used when no state applies; the state_pressed
		// set selects the one drawn while pressed.
		Drawable normal = stateful.getStateDrawable( stateful.findStateDrawableIndex( new int[0] ) );
		Drawable pressed = stateful.getStateDrawable( stateful.findStateDrawableIndex( new int[] { android.R.attr.state_pressed } ) );
		assertNotEquals( normal, pressed );
		assertTrue( ( (GradientDrawable) pressed ).getCornerRadius() > 0 );
	}

	private Activity layouts() throws Exception {
		// Each test starts from a freshly launched app, so opening Layouts always starts with
		// startApp.
		return open( startApp(), "Layouts" );
	}

	private Activity open( Activity from, String button ) throws InterruptedException {
		Host.click( from, button );
		// The screen that was clicked from already satisfies showsScreen, so a != from makes the
		// wait hold out for the newly opened activity.
		return host.runUntil( a -> a != from && StartApp.showsScreen( a ), 30000 );
	}

	private static Drawable background( View root, String text ) {
		return Host.findByText( root, text ).getBackground();
	}
}
