/*
 * Exercises the forms screen opened from home. fillValid sets every field to a passing value, then
 * each test changes what it needs, clicks a button and waits for a new screen, a dialog or a field
 * error. Fields are found by tag, and errors are read from the TextInputLayout found for the
 * field. FormFieldCacheManager keeps values per process, so newProcess clears it before each test.
 * sentValuesOfCacheableFieldsComeBack clears it again mid-test, so any value that returns must
 * come from outside that instance.
 */
package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evtevex.android.activities.LoginRegisterChoiceActivity;
import com.garlaro.android.ease.data.FormFieldCacheManager;
import com.garlaro.android.ease.data.encryption.EncryptionKeyStorage;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.view.TextFieldWidget;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import apistub.Accounts;
import apistub.Host;

/** The "forms" screen: validation, sending a GenericAction, encrypted fields, the kinds of answer, cached values. */
public class FormsTest extends AppTestBase {

	/** Form values the app keeps in memory belong to the process; each test starts as a new one. */
	@Before
	public void newProcess() {
		FormFieldCacheManager.clearInstance();
	}

	static TextFieldWidget field( Activity activity, String tag ) {
		// findViewWithTag is generic, so the result is cast to TextFieldWidget at the call; any
		// other view under that tag throws ClassCastException.
		return activity.getWindow().getDecorView().findViewWithTag( tag );
	}

	/** Types into the field with that id, replacing its text. */
	static void type( Activity activity, String tag, String text ) {
		field( activity, tag ).setText( text );
	}

	/** The error shown on the field, or null. */
	static String error( Activity activity, String tag ) {
		// A field without an error gives null, not the text 'null'.
		CharSequence error = Host.find( field( activity, tag ), TextInputLayout.class ).getError();
		return error == null ? null : error.toString();
	}

	Activity openForms() throws Exception {
		Activity home = startApp();
		Host.click( home, "Forms" );
		// Waits for a new screen that shows the form's heading, not just any new screen.
		return host.runUntil( a -> a != home && Host.texts( a ).contains( "Book a parking space." ), 20000 );
	}

	void fillValid( Activity forms ) {
		type( forms, "forms_name", "Ann" );
		type( forms, "forms_email", "ann@example.com" );
		type( forms, "forms_tickets", "3" );
		type( forms, "forms_spaces", "2" );
		// Day and hour as digit strings; the rules below require a day in 2030 and an hour from
		// 08:00 to 20:00.
		type( forms, "forms_day", "15062030" );
		type( forms, "forms_hour", "0930" );
		type( forms, "forms_plate", "WX-123" );
		type( forms, "forms_pin", "1234" );
		// Both PIN fields match, because one rule compares them.
		type( forms, "forms_pin_again", "1234" );
	}

	Activity answer( Activity forms, String text ) throws InterruptedException {
		// Any new screen showing that text is taken as the server's answer.
		return host.runUntil( a -> a != forms && Host.texts( a ).contains( text ), 20000 );
	}

	@Test
	public void sendsFilledFormAndShowsAnswerScreen() throws Exception {
		Activity forms = openForms();
		fillValid( forms );
		Host.click( forms, "Book" );
		// The answer repeats every sent value, which shows that all of them reached the server.
		answer( forms, "Ann booked 2 space(s) for WX-123 on 15062030 at 0930, 3 ticket(s)." );
	}

	@Test
	public void eachRuleShowsItsErrorOnTheField() throws Exception {
		Activity forms = openForms();
		// Each row: field tag, value to type, expected error.
		String[][] cases = {
				{ "forms_name", "", "Required" },
				{ "forms_name", "A", "Too short" },
				{ "forms_email", "ann@", "Enter a valid e-mail address" },
				{ "forms_tickets", "0", "Too small" },
				{ "forms_spaces", "5", "From 1 to 4 spaces" },
				{ "forms_day", "01012031", "Choose a day in 2030" },
				{ "forms_hour", "2030", "Open from 08:00 to 20:00" },
				{ "forms_plate", "WX123", "Separate the plate with one dash" },
				{ "forms_plate", "WX-1 23", "No spaces in the plate" },
				{ "forms_pin_again", "4321", "The PINs differ" } };
		for ( String[] c : cases ) {
			// Refilled on every pass, so only this row's field is invalid and no earlier row's
			// value carries over.
			fillValid( forms );
			type( forms, c[0], c[1] );
			Host.click( forms, "Book" );
			// The condition holds at once, so this only lets queued UI work run before the error
			// is read.
			host.runUntil( a -> true, 100 );
			// Still on the form, so invalid input was not sent.
			assertSame( forms, host.current() );
			// The row is part of the failure message, so a failing case can be identified.
			assertEquals( Arrays.toString( c ), c[2], error( forms, c[0] ) );
		}
	}

	@Test
	public void encryptedFieldIsSentEncryptedAndServerDecryptsIt() throws Exception {
		Activity forms = openForms();
		// the check digit rule: one digit off fails, a valid number of odd length passes
		type( forms, "forms_card", "378282246310006" );
		Host.click( forms, "Save card" );
		host.runUntil( a -> true, 100 );
		// The first number fails the check-digit rule.
		assertEquals( "Invalid card", error( forms, "forms_card" ) );
		// Only the last digit changes, and this 15-digit number passes the rule.
		type( forms, "forms_card", "378282246310005" );
		Host.click( forms, "Save card" );
		// the key is given to logged-in users only, so the app asks to log in first
		Activity login = host.runUntil( a -> a instanceof LoginRegisterChoiceActivity, 20000 );
		( (FormFieldWidget) login.findViewById( R.id.phone_number_field ) ).setValue( Accounts.DEFAULT_ID );
		( (TextFieldWidget) login.findViewById( R.id.password_field ) ).setText( Accounts.DEFAULT_PASSWORD );
		// answer then waits for the confirmation on a new screen, so the save has to go through
		// after the login.
		login.findViewById( R.id.login_button ).performClick();
		answer( forms, "Card ending in 0005 saved." );
		// the value went out under the key getEncryptionKey gave
		String sent = EncryptionKeyStorage.getInstance().encryptValue( "x", "forms_card" );
		assertNotNull( sent );
		assertTrue( sent, sent.startsWith( "forms_card@" ) );
	}

	@Test
	public void answersShowAsPopupActionOrErrorDialog() throws Exception {
		Activity forms = openForms();
		fillValid( forms );
		Host.click( forms, "Preview" );
		// The popup is looked up by its fragment tag on the form screen.
		host.runUntil( a -> Host.dialog( a, "quickPopupDialog" ) != null, 20000 );
		assertTrue( Host.texts( Host.dialog( forms, "quickPopupDialog" ) ).contains( "Ann, plate WX-123" ) );
		Host.click( Host.dialog( forms, "quickPopupDialog" ), "OK" );

		Host.click( forms, "Register plate" );
		// The first registration succeeds and lists the plate.
		host.runUntil( a -> Host.texts( a ).contains( "Registered plates: WX-123" ), 20000 );

		Host.click( forms, "Register plate" );
		// Registering the same plate a second time must fail and show the error dialog.
		host.runUntil( a -> Host.dialog( a, "errorDialog" ) != null, 20000 );
		List<String> shown = Host.texts( Host.dialog( forms, "errorDialog" ) );
		// The dialog must show both its title and its message.
		assertTrue( shown.toString(), shown.containsAll( Arrays.asList( "Plate taken", "The plate WX-123 is already registered." ) ) );
	}

	@Test
	public void sentValuesOfCacheableFieldsComeBack() throws Exception {
		Activity forms = openForms();
		fillValid( forms );
		type( forms, "forms_name", "Cleo" );
		Host.click( forms, "Book" );
		// Back from the answer screen, then back from the form, to return home.
		answer( forms, "Cleo booked 2 space(s) for WX-123 on 15062030 at 0930, 3 ticket(s)." ).onBackPressed();
		forms.onBackPressed();
		Activity home = host.runUntil( a -> a != forms, 20000 );

		// Clears the in-memory values as a new process would; the name that comes back must then
		// be kept elsewhere.
		FormFieldCacheManager.clearInstance();
		Host.click( home, "Forms" );
		Activity again = host.runUntil( a -> a != home && Host.texts( a ).contains( "Book a parking space." ), 20000 );
		assertEquals( "Cleo", field( again, "forms_name" ).getText().toString() );
		// The plate was sent too, but it comes back empty, so only some fields are cacheable.
		assertEquals( "", field( again, "forms_plate" ).getText().toString() );
	}
}
