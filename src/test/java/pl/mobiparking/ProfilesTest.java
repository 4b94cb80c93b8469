package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import com.evtevex.android.activities.ProfileAddActivity;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlaro.android.ease.activities.EASEActivity;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.List;

import apistub.Accounts;
import apistub.Host;

/** Profiles: address profiles kept by the server, vehicle profiles on the device, through ProfileFieldWidget. */
public class ProfilesTest extends AccountTestBase {

	@Test
	public void addressProfileAddedEditedAndRemoved() throws Exception {
		// Opens the invoice profile's chooser, whose dialog offers to add a profile.
		Host.click( openProfiles( "invoice_profile" ), "Change" );
		Host.click( waitForDialog( "Add a new profile" ).getWindow().getDecorView(), "Add a new profile" );
		Activity add = host.runUntil( a -> a instanceof ProfileAddActivity, 20000 );
		type( add, R.id.profile_name, "Firma" );
		// Choosing a company makes the company fields the ones saved.
		add.findViewById( R.id.company_choice ).performClick();
		type( add, R.id.company_name, "ACME" );
		type( add, R.id.company_nip, "5260001246" );
		type( add, R.id.company_regon, "012345678" );
		type( add, R.id.company_address, "ul. Prosta 2" );
		type( add, R.id.company_postal_code, "00-002" );
		type( add, R.id.company_city, "Kraków" );
		Host.click( add, "Save" );
		Host.click( shows( "invoice_profile", "Firma" ), "Tap to edit" );
		// Read from the server's copy: isPrivate is false because a company was chosen.
		assertEquals( "ACME Kraków false", describe( "Firma" ) );

		Activity edit = host.runUntil( a -> a instanceof ProfileAddActivity, 20000 );
		type( edit, R.id.company_city, "Gdańsk" );
		Host.click( edit, "Save" );
		// After the edit, the field's summary lists the company's details one per line, with the
		// new city.
		Host.click( shows( "invoice_profile", "ACME\nNIP: 5260001246\nREGON: 012345678\nul. Prosta 2\n00-002 Gdańsk" ), "Tap to edit" );
		assertEquals( "ACME Gdańsk false", describe( "Firma" ) );

		// Menu item 0 of the edit screen removes the profile; the field then shows "Dom" again.
		Shadows.shadowOf( host.runUntil( a -> a instanceof ProfileAddActivity, 20000 ) ).clickMenuItem( 0 );
		shows( "invoice_profile", "Dom" );
		// Removed on the server too, so no profile of that name is left.
		assertNull( describe( "Firma" ) );
	}

	@Test
	public void vehicleProfileAddedEditedAndRemovedOnDevice() throws Exception {
		Host.click( addVehicle( "Auto", "WA12345" ), "Tap to edit" );

		Activity edit = host.runUntil( a -> a instanceof ProfileAddActivity, 20000 );
		type( edit, R.id.vehicle_license_plate, "KR54321" );
		Host.click( edit, "Save" );
		Host.click( shows( "vehicle_profile", "KR54321" ), "Tap to edit" );

		Shadows.shadowOf( host.runUntil( a -> a instanceof ProfileAddActivity, 20000 ) ).clickMenuItem( 0 );
		// Vehicle profiles are kept on the device, so only the field's text is checked, not the
		// server.
		shows( "vehicle_profile", "No vehicle yet" );
	}

	/** The vehicle file is the logged-in user's: the next start, logged in automatically, still offers its profiles. */
	@Test
	public void vehicleProfileKeptForNextStart() throws Exception {
		addVehicle( "Octavia", "WA12345" );

		// The logged-in user's vehicle file must survive: the next start logs in automatically and
		// lists it.
		asNewProcess();
		Host.click( startApp(), "My account" );
		Host.click( host.runUntil( a -> Host.texts( a ).contains( "Logged in as +48500100200" ), 20000 ), "Profiles" );
		Host.click( shows( "vehicle_profile", "Change" ), "Change" );
		waitForDialog( "Octavia" );
	}

	/** Signs in, adds the first vehicle on the profiles screen; returns the vehicle field once it shows the plate. */
	private View addVehicle( String name, String plate ) throws Exception {
		Host.click( openProfiles( "vehicle_profile" ), "Tap to add a vehicle" );
		Activity add = host.runUntil( a -> a instanceof ProfileAddActivity, 20000 );
		type( add, R.id.profile_name, name );
		type( add, R.id.vehicle_license_plate, plate );
		Host.click( add, "Save" );
		return shows( "vehicle_profile", plate );
	}

	/** Signs in and opens the profiles screen; returns its profile field with that id. */
	private View openProfiles( String fieldId ) throws Exception {
		// The default account signs in with "secret1".
		Host.click( login( "secret1" ), "Profiles" );
		return shows( fieldId, "Change" );
	}

	/** Waits until the screen's profile field with that id shows the text; returns the field. */
	private View shows( String fieldId, String text ) throws Exception {
		// Other screens have no field with that id, so the null check comes before reading its
		// texts.
		Activity screen = host.runUntil( a -> field( a, fieldId ) != null && Host.texts( field( a, fieldId ) ).contains( text ), 20000 );
		return field( screen, fieldId );
	}

	private static View field( Activity activity, String id ) {
		return activity.findViewById( EASEActivity.convertStringToWidgetViewId( id ) );
	}

	/** Company name, city and isPrivate of the server's profile, or null. */
	private String describe( String name ) {
		List<ObjectNode> list = server.accounts().account( Accounts.DEFAULT_ID ).profiles;
		// The first profile of that name counts; "isPrivate" reads as "false" or "true".
		for ( ObjectNode p : list )
			if ( name.equals( p.path( "profileName" ).asText() ) )
				return p.path( "companyName" ).asText() + " " + p.path( "city" ).asText() + " " + p.path( "isPrivate" ).asText();
		return null;
	}
}
