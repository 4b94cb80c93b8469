/*
 * Drives the account screens end to end through the host: it types into fields by view id, taps
 * views by their label, and then checks both what the app shows and what the test server now holds
 * for the account. Each test starts from a fresh server and a cleared session set up by the base
 * classes. Most tests start with login or openLogin, which reach the login screen through the home
 * screen's "My account" entry. Every wait goes through host.runUntil with a predicate on the
 * current activity and a limit in milliseconds. Dialogs are found by their message text and closed
 * with their OK or Cancel button.
 */
package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evtevex.android.activities.ChangePasswordActivity;
import com.evtevex.android.activities.ChangePinActivity;
import com.evtevex.android.activities.LoginRegisterChoiceActivity;
import com.evtevex.android.activities.RegisterPhoneNumberActivity;
import com.evtevex.android.activities.SelfRegisterDataActivity;
import com.evtevex.android.activities.SelfRegisterPasswordActivity;
import com.evtevex.android.activities.SettingsActivity;
import com.evtevex.android.activities.UserDataActivity;
import com.evtevex.android.apiclient.LoginSessionManager;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import apistub.Accounts;
import apistub.Host;

/** Account jobs: log in, log out, register, settings, credentials, account details. */
public class AccountTest extends AccountTestBase {

	/**
	 * Signing in by hand with the default account's password leads to a screen that shows the
	 * account holder's name.
	 */
	@Test
	public void manualLoginOpensScreenThatNeedsRegisteredUser() throws Exception {
		Activity account = login( "secret1" );
		assertTrue( Host.texts( account ).contains( "Jan Testowy" ) );
	}

	/** After the process ends, the next start logs in with the stored credentials: "My account" needs no login. */
	@Test
	public void storedCredentialsLogInAutomaticallyAtNextStart() throws Exception {
		// login leaves the credentials stored, and asNewProcess then clears the in-memory session,
		// so the later logged-in text can only come from the stored credentials.
		login( "secret1" );
		asNewProcess();
		Host.click( startApp(), "My account" );
		host.runUntil( a -> Host.texts( a ).contains( "Logged in as +48500100200" ), 20000 );
	}

	@Test
	public void forgotPasswordConfirmsForKnownNumberOnly() throws Exception {
		Activity login = openLogin( "500100200" );
		Host.click( login, "Forgot password" );
		// The number typed by openLogin belongs to a known account, so the server confirms that a
		// new password will be sent.
		dismissDialog( "A new password will be sent to your phone number." );
		// An unknown number must give a different dialog, which shows the check depends on the
		// number.
		type( login, R.id.phone_number_field, "600000001" );
		Host.click( login, "Forgot password" );
		dismissDialog( "Unknown account number." );
	}

	@Test
	public void wrongPasswordShowsAttemptsLeftThenCaptchaBetaLetsUserIn() throws Exception {
		Activity login = openLogin();
		// i counts down 2, 1, so the first two wrong passwords report 2 and then 1 attempts left.
		for ( int i = 2; i > 0; i-- ) {
			signIn( login, "wrong" );
			dismissDialog( "Wrong password. Attempts left: " + i + "." );
		}
		// The third wrong password brings the captcha dialog instead of an attempts count, and
		// cancelling it leaves the login screen free for another try.
		signIn( login, "wrong" );
		Host.click( waitForDialog( "Enter the text from the picture" ).getWindow().getDecorView(), "Cancel" );
		// After that, even the right password needs the captcha before the user is let in.
		signIn( login, "secret1" );
		View captcha = waitForDialog( "Enter the text from the picture" ).getWindow().getDecorView();
		assertShowsCaptchaPicture( captcha );
		// The captcha dialog's root view is the target, so the typing reaches the dialog's input
		// field.
		Host.type( captcha, Accounts.CAPTCHA_TEXT );
		Host.click( captcha, "OK" );
		host.runUntil( a -> Host.texts( a ).contains( "Logged in as +48500100200" ), 20000 );
	}

	@Test
	public void expiredSessionIsRenewedWithStoredCredentialsAndRequestReplayed() throws Exception {
		Activity account = login( "secret1" );
		// Every session ends on the server while the app still holds its session id, so the next
		// request meets an expired session.
		server.accounts().invalidateSessions();
		Host.click( account, "Profiles" );
		// Both texts are required: "Profiles" alone is also the label of the button just tapped,
		// and "Invoice data" only appears once the replayed request has succeeded.
		host.runUntil( a -> Host.texts( a ).contains( "Profiles" ) && Host.texts( a ).contains( "Invoice data" ), 20000 );
	}

	@Test
	public void logoutEndsSessionAndReturnsToDefaultScreen() throws Exception {
		Activity account = login( "secret1" );
		// The id is taken before logout so that the server's record of it can be checked
		// afterwards.
		String sessionId = LoginSessionManager.getInstance().getSessionId();
		Host.click( account, "Log out" );
		Activity home = host.runUntil( a -> Host.texts( a ).contains( "Hello! Tell us your name." ), 20000 );
		assertFalse( LoginSessionManager.getInstance().hasSessionId() );
		// The server no longer knows the session, so logout reached the server and did not only
		// clear local state.
		assertNull( server.accounts().session( sessionId ) );
		// With no session left, "My account" must lead to the login choice screen again.
		Host.click( home, "My account" );
		host.runUntil( a -> a instanceof LoginRegisterChoiceActivity, 20000 );
	}

	/** Without a remembered password an expired session needs a manual login, here before signing out in Settings. */
	@Test
	public void settingsRememberPasswordOffThenSignOut() throws Exception {
		Host.click( login( "secret1" ), "Settings" );
		Activity settings = host.runUntil( a -> a instanceof SettingsActivity && Host.texts( a ).contains( "Remember password" ), 20000 );
		// Turns remembering the password off, so from here the app cannot renew an expired session
		// by itself.
		Host.click( settings, "Remember password" );
		server.accounts().invalidateSessions();
		ListView list = settings.findViewById( R.id.list );
		// Position 3 of the settings list is the sign-out entry, and performItemClick passes the
		// view, the position and the id 3. If the settings order changes, this index must follow
		// it.
		list.performItemClick( list.getChildAt( 3 ), 3, 3 );
		// With the sessions gone and no stored password, the app asks for a manual login.
		signIn( host.runUntil( a -> a instanceof LoginRegisterChoiceActivity, 20000 ), "secret1" );
		host.runUntil( a -> Host.texts( a ).contains( "Hello! Tell us your name." ), 20000 );
		// After the sign-out, no session id is left in the app.
		assertFalse( LoginSessionManager.getInstance().hasSessionId() );
	}

	@Test
	public void changePinSendsOldAndNewPin() throws Exception {
		Activity account = login( "secret1" );
		Host.click( account, "Change PIN" );
		Activity change = host.runUntil( a -> a instanceof ChangePinActivity, 20000 );
		type( change, R.id.old_pin_field, "1234" );
		type( change, R.id.new_pin_field, "4321" );
		// The repeated PIN 4322 differs from the new PIN 4321, so the change is refused with a
		// dialog.
		type( change, R.id.repeat_pin_field, "4322" );
		Host.click( change, "Confirm" );
		dismissDialog( "The PINs do not match." );
		type( change, R.id.repeat_pin_field, "4321" );
		Host.click( change, "Confirm" );
		dismissDialog( "Your PIN has been changed." );
		// After the change succeeds, the app returns to the same account screen instance.
		host.runUntil( a -> a == account, 20000 );
		// The server's record proves that the new PIN was sent.
		assertEquals( "4321", server.accounts().account( Accounts.DEFAULT_ID ).pin );
	}

	@Test
	public void changePasswordKeepsAutomaticLoginWorking() throws Exception {
		Activity account = login( "secret1" );
		Host.click( account, "Change password" );
		Activity change = host.runUntil( a -> a instanceof ChangePasswordActivity, 20000 );
		type( change, R.id.pin_field, "1234" );
		type( change, R.id.new_password_field, "secret2" );
		type( change, R.id.repeat_password_field, "secret2" );
		Host.click( change, "Confirm" );
		dismissDialog( "Your password has been changed." );
		// The server now holds the new password.
		assertEquals( "secret2", server.accounts().account( Accounts.DEFAULT_ID ).password );
		// The expired sessions force a renewal, and it only succeeds if the app stored secret2 in
		// place of secret1.
		server.accounts().invalidateSessions();
		tap( "Profiles" );
		host.runUntil( a -> Host.texts( a ).contains( "Invoice data" ), 20000 );
	}

	@Test
	public void accountDetailsShowLoggedInUser() throws Exception {
		Host.click( login( "secret1" ), "Account details" );
		Activity details = host.runUntil( a -> a instanceof UserDataActivity, 20000 );
		List<String> texts = Host.texts( details );
		// The list of texts is the failure message, so a missing field shows what was on the
		// screen instead.
		assertTrue( texts.toString(), texts.containsAll( Arrays.asList( "+48500100200", "Jan Testowy", "jan.testowy@example.com" ) ) );
	}

	@Test
	public void registrationCreatesAccountAndSignsIn() throws Exception {
		// A number with no account goes through the whole registration up to the account data.
		fillAccountData( registerUpToAccountData( openLogin( "600700800" ) ) );
		// Only the start of the dialog text is matched, because the rest of the text is not fixed
		// here.
		dismissDialog( d -> d.startsWith( "Your account" ) );
		host.runUntil( a -> Host.texts( a ).contains( "Logged in as +48600700800" ), 20000 );
		Accounts.Account created = server.accounts().account( "+48600700800" );
		// Joining the fields with "|" lets one assertEquals show every mismatched field at once.
		assertEquals( "Anna Nowak|anna@example.com|5678|LATO", created.name + "|" + created.email + "|" + created.pin + "|" + created.promoCode );
		// The TreeMap sorts the keys, so the string is the same whatever order the app's map uses.
		// Only the one marketing box that fillAccountData clicks is true.
		assertEquals( "{MARKETING_AGREEMENT_EVTEVEX=true, MARKETING_AGREEMENT_OTHER=false}", new TreeMap<>( created.agreements ).toString() );
	}

	@Test
	public void registrationRefusesBadNumberAndExistingAccount() throws Exception {
		Activity login = openLogin( "500100200" );
		Host.click( login, "Create an account" );
		Activity phone = host.runUntil( a -> a instanceof RegisterPhoneNumberActivity, 20000 );
		// The privacy checkbox must be ticked, or "Next" would not reach the server check.
		phone.findViewById( R.id.policyPrivacyCheck ).performClick();
		Host.click( phone, "Next" );
		// The number carried over from openLogin belongs to the default account, which already
		// exists.
		dismissDialog( "An account with this phone number already exists." );
		type( phone, R.id.phone_number_field, "12" );
		Host.click( phone, "Next" );
		// A two-digit number ends in a dialog that starts with "A system error".
		dismissDialog( d -> d.startsWith( "A system error" ) );
	}

	/** A registration left before the account data goes on there at the next sign-in with the activation phrase. */
	@Test
	public void unfinishedRegistrationIsFinishedAtSignIn() throws Exception {
		Activity login = openLogin( "600700800" );
		// Leaves the account-data screen before it is filled in, so the registration stays
		// unfinished.
		registerUpToAccountData( login ).onBackPressed();
		for ( int i = 0; i < 2; i++ ) // activation phrase, phone number
			host.runUntil( a -> a != login, 20000 ).onBackPressed();
		// The login screen kept by the test must be current again before the activation phrase is
		// typed into it.
		host.runUntil( a -> a == login, 20000 );
		// The activation phrase typed as the password resumes the registration at the account-data
		// screen, not at a normal login.
		signIn( login, Accounts.ACTIVATION_PHRASE );
		fillAccountData( host.runUntil( a -> a instanceof SelfRegisterDataActivity, 20000 ) );
		dismissDialog( d -> d.startsWith( "Your account" ) );
		host.runUntil( a -> Host.texts( a ).contains( "Logged in as +48600700800" ), 20000 );
	}

	/** In the ALPHA generation: the captcha dialog's text goes with the retried login; the 5th failure locks. */
	@Test
	@Config( shadows = AlphaGeneration.class, instrumentedPackages = "com.garlaro.android.ease.utils" )
	public void captchaAlphaRetriesLoginAndRepeatedFailuresLockAccount() throws Exception {
		// as on a device: a spinner reports its selection once laid out, with the selected view
		System.setProperty( "robolectric.useRealSpinnerSelection", "true" );
		try {
			// The first three wrong passwords go as in the BETA test: attempts 2, then 1, then the
			// captcha.
			Activity login = openLogin();
			for ( int i = 2; i > 0; i-- ) {
				signIn( login, "wrong" );
				dismissDialog( "Wrong password. Attempts left: " + i + "." );
			}
			signIn( login, "wrong" );
			// The password field still holds "wrong", so each captcha OK sends a login that fails.
			// Those are failures 4 and 5, and the 5th one locks the account.
			for ( int i = 0; i < 2; i++ ) {
				View captcha = waitForDialog( "Enter the text from the picture" ).getWindow().getDecorView();
				assertShowsCaptchaPicture( captcha );
				Host.type( captcha, Accounts.CAPTCHA_TEXT );
				Host.click( captcha, "OK" );
			}
			// Only the current year is checked in the lock message, since the exact lock time is
			// not known to the test.
			String year = String.valueOf( Calendar.getInstance().get( Calendar.YEAR ) );
			waitForDialog( d -> d.startsWith( "Your account is locked until" ) && d.contains( year ) );
		}
		finally {
			// The property is always cleared, so other tests keep Robolectric's default spinner
			// behaviour.
			System.clearProperty( "robolectric.useRealSpinnerSelection" );
		}
	}

	// ---- helpers ----

	private Activity openLogin() throws Exception {
		// Uses the default account's number, the same one login() uses.
		return openLogin( "500100200" );
	}

	/** "Create an account", the phone number taken from the login screen, the activation phrase. */
	private Activity registerUpToAccountData( Activity login ) throws Exception {
		Host.click( login, "Create an account" );
		Activity phone = host.runUntil( a -> a instanceof RegisterPhoneNumberActivity, 20000 );
		phone.findViewById( R.id.policyPrivacyCheck ).performClick();
		Host.click( phone, "Next" );
		Activity password = host.runUntil( a -> a instanceof SelfRegisterPasswordActivity, 20000 );
		// The activation phrase is what the registration expects in the password field.
		type( password, R.id.password_field, Accounts.ACTIVATION_PHRASE );
		Host.click( password, "Next" );
		return host.runUntil( a -> a instanceof SelfRegisterDataActivity, 20000 );
	}

	private static void fillAccountData( Activity data ) {
		type( data, R.id.name_field, "Anna Nowak" );
		type( data, R.id.email_field, "anna@example.com" );
		type( data, R.id.pin_field, "5678" );
		type( data, R.id.repeat_pin_field, "5678" );
		type( data, R.id.promo_code_field, "LATO" );
		// The terms checkbox is required to go on. The marketing box that follows gives the single
		// true agreement checked in registrationCreatesAccountAndSignsIn.
		data.findViewById( R.id.termsCheck ).performClick();
		data.findViewById( R.id.marketingCheckbox ).performClick();
		Host.click( data, "Next" );
	}

	/** The server's picture (4 digits, 102 x 42 pixels) is shown in the captcha dialog. */
	private static void assertShowsCaptchaPicture( View dialog ) {
		Drawable picture = ( (ImageView) dialog.findViewById( R.id.captcha_image ) ).getDrawable();
		// Only the width of 102 is checked. The picture is printed on failure, to show what was
		// shown instead.
		assertTrue( String.valueOf( picture ), picture instanceof BitmapDrawable && ( (BitmapDrawable) picture ).getBitmap().getWidth() == 102 );
	}

	/** Waits until the current activity shows the text, then taps it. */
	private void tap( String text ) throws Exception {
		// The wait makes sure the label is on screen before the tap, so a click does not hit a
		// screen that is still loading.
		Host.click( host.runUntil( a -> Host.texts( a ).contains( text ), 20000 ), text );
	}
}
