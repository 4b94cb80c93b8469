package pl.mobiparking;

import android.app.Activity;
import android.app.Dialog;

import com.evtevex.android.activities.LoginRegisterChoiceActivity;

import java.util.function.Predicate;

import apistub.Host;

/** Signing in to the default account through the app's screens, and its dialogs. */
public abstract class AccountTestBase extends AppTestBase {

	/** From the program's start, "My account" asks for a login; the phone number is typed in. */
	protected Activity openLogin( String phoneNumber ) throws Exception {
		Host.click( startApp(), "My account" );
		Activity login = host.runUntil( a -> a instanceof LoginRegisterChoiceActivity, 20000 );
		// Only the number is typed here; signIn types the password.
		type( login, R.id.phone_number_field, phoneNumber );
		return login;
	}

	/** Signs in to the default account and returns its "My account" screen. */
	protected Activity login( String password ) throws Exception {
		// The app shows the number with the +48 prefix.
		signIn( openLogin( "500100200" ), password );
		return host.runUntil( a -> Host.texts( a ).contains( "Logged in as +48500100200" ), 20000 );
	}

	protected static void signIn( Activity login, String password ) {
		type( login, R.id.password_field, password );
		Host.click( login, "Sign in" );
	}

	protected static void type( Activity activity, int id, String text ) {
		Host.type( activity.findViewById( id ), text );
	}

	protected Dialog waitForDialog( String text ) throws Exception {
		return waitForDialog( text::equals );
	}

	protected Dialog waitForDialog( Predicate<String> text ) throws Exception {
		// The predicate ignores the activity. runUntil returns an activity, not the dialog, so the
		// dialog is looked up again.
		host.runUntil( a -> Host.dialog( text ) != null, 20000 );
		return Host.dialog( text );
	}

	/** Waits for the dialog with the text and taps its OK button. */
	protected void dismissDialog( String text ) throws Exception {
		dismissDialog( text::equals );
	}

	protected void dismissDialog( Predicate<String> text ) throws Exception {
		// The OK button is found by its text in the dialog's window.
		Host.click( waitForDialog( text ).getWindow().getDecorView(), "OK" );
	}
}
