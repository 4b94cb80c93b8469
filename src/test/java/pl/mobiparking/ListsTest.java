package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.ListSelectionHistoryCache;
import com.garlaro.android.ease.data.PagingDataCacheManager;
import com.garlaro.android.ease.data.fabric.widgetlayout.ListLayoutData;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import apistub.Host;
import apistub.StartApp;

/** Lists: the server-paged, searchable tickets list with its history and refresh, an embedded list, paging data. */
public class ListsTest extends AppTestBase {

	@Before
	public void newProcess() {
		// a new app process starts without what a previous test left in memory
		ListSelectionHistoryCache.clearInstance();
		PagingDataCacheManager.getInstance().clearData( null, "offers" );
	}

	@Test
	public void ticketsListLoadsChunksAndSearchesOnTheServer() throws Exception {
		ListView list = openTickets();
		assertEquals( 15, list.getCount() );

		list.setSelection( 14 );
		host.runUntil( a -> names( list ).size() == 20 && !names( list ).contains( null ), 20000 );
		assertEquals( "Museum entry", names( list ).get( 19 ) );

		EditText search = Host.find( host.current().getWindow().getDecorView(), EditText.class );
		search.setText( "zone a" );
		host.runUntil( a -> names( list ).equals( Arrays.asList( "Parking 1 h zone A", "Parking 2 h zone A", "Parking day zone A" ) ), 20000 );

		search.setText( "" );
		host.runUntil( a -> names( list ).size() == 20, 20000 );
	}

	@Test
	public void chosenTicketIsListedFirstWhenTheListRefreshes() throws Exception {
		ListView list = openTickets();
		Activity tickets = host.current();
		// a ticket of the second chunk is chosen too
		list.setSelection( 14 );
		host.runUntil( a -> names( list ).contains( "Museum entry" ), 20000 );
		list.setSelection( names( list ).indexOf( "Museum entry" ) );
		host.runUntil( a -> Host.findByText( list, "Museum entry" ) != null, 20000 );
		choose( list, tickets, "Museum entry" );
		list.setSelection( 0 );
		host.runUntil( a -> Host.findByText( list, "Night ticket" ) != null, 20000 );
		choose( list, tickets, "Night ticket" );

		// the server's expirationInterval (10 s) makes the dynamic list load again
		host.runUntil( a -> a == tickets && names( list ).indexOf( "Recently chosen" ) == 0, 60000 );
		assertEquals( Arrays.asList( "Recently chosen", "Night ticket", "Other" ), names( list ).subList( 0, 3 ) );

		// the next chunk starts after the server rows held, not after the section rows, and heads no sections of its own
		list.setSelection( list.getCount() - 1 );
		host.runUntil( a -> names( list ).contains( "Museum entry" ), 20000 );
		List<String> names = names( list );
		// two section rows and the 20 tickets, none twice
		assertEquals( 22, names.size() );
		assertEquals( 22, new HashSet<>( names ).size() );
	}

	private void choose( ListView list, Activity tickets, String ticket ) throws InterruptedException {
		tapRow( list, ticket );
		host.runUntil( a -> a != tickets && Host.texts( a ).contains( "This screen comes from the test server." ), 20000 );
		host.current().onBackPressed();
		host.runUntil( a -> a == tickets, 20000 );
	}

	@Test
	public void embeddedListRowOpensItsScreen() throws Exception {
		Activity embedded = open( open( startApp(), "Layouts" ), "Embedded list" );
		assertTrue( Host.texts( embedded ).containsAll( Arrays.asList( "All tickets", "About the server" ) ) );

		Host.click( embedded, "About the server" );
		host.runUntil( a -> a != embedded && Host.texts( a ).contains( "This screen comes from the test server." ), 20000 );

		// new data replaces the rows
		host.current().onBackPressed();
		Host.click( host.runUntil( a -> a == embedded, 20000 ), "Refresh shortcuts" );
		host.runUntil( a -> Host.texts( a ).contains( "21" ), 20000 );
		assertEquals( Arrays.asList( "All tickets", "21" ), Host.allTexts( embedded.findViewById( EASEActivity.convertStringToWidgetViewId( "embedded_links" ) ) ) );
	}

	@Test
	public void pagingViewShowsServerPagesEndlesslyAndKeepsThem() throws Exception {
		Activity layouts = open( startApp(), "Layouts" );
		Activity paging = open( layouts, "Paging view" );
		ViewPager pager = Host.find( paging.getWindow().getDecorView(), ViewPager.class );
		host.runUntil( a -> shownPage( pager ).contains( "Night rides" ), 20000 );

		// the first offer has the last one before it (a swipe, settled at once)
		pager.setCurrentItem( pager.getCurrentItem() - 1, false );
		host.runUntil( a -> shownPage( pager ).contains( "Park and ride" ), 20000 );

		// shown again from the cache, without the server
		paging.onBackPressed();
		host.runUntil( a -> a == layouts, 20000 );
		server.stop();
		Activity again = open( layouts, "Paging view" );
		ViewPager pagerAgain = Host.find( again.getWindow().getDecorView(), ViewPager.class );
		host.runUntil( a -> shownPage( pagerAgain ).contains( "Night rides" ), 20000 );
	}

	private ListView openTickets() throws Exception {
		Activity home = startApp();
		Host.click( home, "Tickets" );
		Activity tickets = host.runUntil( a -> a != home && Host.texts( a ).contains( "City ticket 20 min" ), 30000 );
		return tickets.findViewById( EASEActivity.convertStringToWidgetViewId( "tickets_list" ) );
	}

	private Activity open( Activity from, String button ) throws InterruptedException {
		Host.click( from, button );
		return host.runUntil( a -> a != from && StartApp.showsScreen( a ), 30000 );
	}

	/** The names of the rows the list holds (null for the loading row). */
	private static List<String> names( ListView list ) {
		List<String> names = new ArrayList<>();
		for ( int i = 0; i < list.getCount(); i++ ) {
			ListLayoutData row = (ListLayoutData) list.getItemAtPosition( i );
			names.add( row == null ? null : row.getName() );
		}
		return names;
	}

	/** Taps the shown row that holds the text, as a finger on the list would. */
	private static void tapRow( ListView list, String text ) {
		for ( int i = 0; i < list.getChildCount(); i++ ) {
			View row = list.getChildAt( i );
			if ( Host.findByText( row, text ) != null ) {
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick( row, position, list.getItemIdAtPosition( position ) );
				return;
			}
		}
		throw new AssertionError( "no row " + text );
	}

	/** The texts of the page the pager shows. */
	private static List<String> shownPage( ViewPager pager ) {
		for ( int i = 0; i < pager.getChildCount(); i++ ) {
			View page = pager.getChildAt( i );
			if ( page.getLeft() == pager.getScrollX() && page.getWidth() > 0 )
				return Host.allTexts( page );
		}
		return new ArrayList<>();
	}
}
