package pl.mobiparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;

import androidx.fragment.app.FragmentActivity;

import com.evtevex.android.activities.LoginRegisterChoiceActivity;
import com.evtevex.android.activities.OfflineItemsStashActivity;
import com.evtevex.android.apiclient.LoginSessionManager;
import com.evtevex.android.data.fabric.offline.OfflineItem;
import com.evtevex.android.offline.OfflineItemsController;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.payu.android.front.sdk.payment_library_google_pay_module.service.GooglePayActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import apistub.Accounts;
import apistub.Host;
import apistub.Payments;
import apistub.StartApp;
import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

/**
 * Payments: from the balance (init, PIN screen, confirm, status polling, ack, result screen),
 * Google Pay through PayU and Przelewy24 against their stand-ins (not ready, unpaid), card scan.
 * card.io's classes lack the stack map frames a JVM wants: instrumenting them adds the frames.
 */
@Config( instrumentedPackages = "io.card.payment" )
public class PaymentsTest extends AppTestBase {

	private Activity openPayments() throws Exception {
		Host.click( startApp(), "Payments" );
		return host.runUntil( a -> Host.texts( a ).contains( "Choose how to pay." ), 30000 );
	}

	/** The first call needing a session asks for the login: the default account logs in. */
	private void logIn() throws Exception {
		logIn( Accounts.DEFAULT_ID, Accounts.DEFAULT_PASSWORD );
	}

	private void logIn( String number, String password ) throws Exception {
		Activity login = host.runUntil( a -> a instanceof LoginRegisterChoiceActivity, 30000 );
		( (FormFieldWidget) login.findViewById( R.id.phone_number_field ) ).setValue( number );
		( (FormFieldWidget) login.findViewById( R.id.password_field ) ).setValue( password );
		login.findViewById( R.id.login_button ).performClick();
	}

	/** Taps a payment button, logs in, and confirms on the PIN screen the answer built. */
	private Activity payAndEnterPin( Activity payments, String button, String pin ) throws Exception {
		Host.click( payments, button );
		logIn();
		Activity screen = host.runUntil( a -> Host.texts( a ).contains( "Confirm payment" ), 30000 );
		confirmWithPin( screen, pin );
		return screen;
	}

	private static void confirmWithPin( Activity screen, String pin ) {
		( (FormFieldWidget) screen.findViewById( EASEActivity.convertStringToWidgetViewId( "cipp/enterPin" ) ) ).setValue( pin );
		Host.click( screen, "Confirm" );
	}

	private long balance() {
		return server.accounts().account( Accounts.DEFAULT_ID ).balanceInTicks;
	}

	private static boolean loaderShown( Activity a ) {
		return ( (FragmentActivity) a ).getSupportFragmentManager().findFragmentByTag( "loaderDialog" ) != null;
	}

	private OfflineItem offlineItem( String paymentReference ) throws Exception {
		Object[] answer = new Object[1];
		OfflineItemsController.getInstance( host.app() ).getItem( paymentReference, new Handler( Looper.getMainLooper(), m -> {
			answer[0] = m.what == OfflineItemsController.MESSAGE_ITEM_RECEIVED ? m.obj : "none";
			return true;
		} ) );
		host.runUntil( a -> answer[0] != null, 10000 );
		return answer[0] instanceof OfflineItem ? (OfflineItem) answer[0] : null;
	}

	@Test
	public void payFromBalance() throws Exception {
		payAndEnterPin( openPayments(), "Pay for parking 4,50 zł", Accounts.DEFAULT_PIN );

		Activity result = host.runUntil( a -> Host.texts( a ).contains( "Next" ), 30000 );
		assertTrue( Host.texts( result ).containsAll( Arrays.asList( "Strefa Płatnego Parkowania", "4,50 zł", "45,50 zł" ) ) );
		Payments.Payment payment = server.payments().payment( "PAY-1" );
		// acknowledged, and the result screen asked for the new balance
		host.runUntil( a -> payment.acknowledged && "45,50 PLN".equals( String.valueOf( LoginSessionManager.getInstance().getAccountAmount() ) ), 10000 );
		assertEquals( 455000, balance() );
		assertEquals( "parking", offlineItem( "PAY-1" ).getId().getServiceType() );
		// the result screen's action bar shows the refreshed balance
		host.runUntil( a -> a == result && infoText( a ).contains( "45,50" ), 10000 );
		// the longer status text that follows the balance is measured again and drawn at full size
		float full = result.getResources().getDimension( R.dimen.account_state_text_size_max );
		host.runUntil( a -> ReflectionHelpers.<TextPaint> getField( a.findViewById( R.id.action_bar_info_view ), "mTextPaint" ).getTextSize() == full, 5000 );
		// the ticket paid for has its row in "My tickets"
		host.launch();
		Host.click( host.runUntil( StartApp::showsScreen, 30000 ), "Offline tickets" );
		Host.click( host.runUntil( a -> Host.texts( a ).contains( "My tickets" ), 30000 ), "My tickets" );
		host.runUntil( a -> a instanceof OfflineItemsStashActivity && Host.texts( a ).contains( "Strefa Płatnego Parkowania" ), 30000 );
	}

	/** After a log-out, the next account's screens show its own balance, not the server's status text for the previous one. */
	@Test
	public void nextAccountAfterLogoutSeesOwnBalance() throws Exception {
		server.accounts().addAccount( "+48500100300", "secret3", "4321" ).balanceInTicks = 120000;
		payAndEnterPin( openPayments(), "Pay for parking 4,50 zł", Accounts.DEFAULT_PIN );
		host.runUntil( a -> infoText( a ).equals( "Saldo: 45,50 zł" ), 30000 );

		host.launch();
		Host.click( host.runUntil( StartApp::showsScreen, 30000 ), "My account" );
		Host.click( host.runUntil( a -> Host.texts( a ).contains( "Log out" ), 20000 ), "Log out" );
		Host.click( host.runUntil( a -> Host.texts( a ).contains( "Hello! Tell us your name." ), 20000 ), "My account" );
		logIn( "+48500100300", "secret3" );
		Activity account = host.runUntil( a -> Host.texts( a ).contains( "Logged in as +48500100300" ), 20000 );
		assertEquals( "12,00 PLN", infoText( account ) );
	}

	private static String infoText( Activity a ) {
		return String.valueOf( ReflectionHelpers.<String> getField( a.findViewById( R.id.action_bar_info_view ), "mText" ) );
	}

	@Test
	public void paymentSettledByClearingIsPolledUntilOk() throws Exception {
		payAndEnterPin( openPayments(), "Buy a transit ticket 3,40 zł", Accounts.DEFAULT_PIN );

		// confirmPay times out at the gateway; the status is asked until the clearing settles it
		Activity result = host.runUntil( a -> Host.texts( a ).contains( "Next" ), 60000 );
		assertTrue( Host.texts( result ).contains( "Komunikacja Miejska" ) );
		Payments.Payment payment = server.payments().payment( "PAY-1" );
		assertEquals( 2, payment.statusQueries );
		host.runUntil( a -> payment.acknowledged, 10000 );
		assertEquals( 466000, balance() );
		assertEquals( "ticket", offlineItem( "PAY-1" ).getId().getServiceType() );
	}

	@Test
	public void wrongPinAndFailedPaymentReachTheirErrorPaths() throws Exception {
		Activity pin = payAndEnterPin( openPayments(), "Buy a monthly pass 110,00 zł", "9999" );
		host.runUntil( a -> Host.dialogTexts().contains( "Wrong password. Attempts left: 2." ), 30000 );
		Payments.Payment payment = server.payments().payment( "PAY-1" );
		assertEquals( "pending", payment.status );

		Host.clickDialog( "OK" );
		confirmWithPin( pin, Accounts.DEFAULT_PIN );
		// the clearing settles it as failed: the balance does not cover the pass
		host.runUntil( a -> Host.dialogTexts().contains( "The payment could not be completed." ), 60000 );
		Host.clickDialog( "OK" );
		host.runUntil( a -> pin.isFinishing(), 10000 );
		assertEquals( "failed", payment.status );
		assertFalse( payment.acknowledged );
		assertEquals( 500000, balance() );
	}

	@Test
	public void googlePayNotReadyAndUnpaidLeaveNoLoader() throws Exception {
		Activity payments = openPayments();
		Host.click( payments, "Check Google Pay" );
		logIn();
		// the readiness check answers not ready: the server is told, then the next screen shows
		Activity methods = host.runUntil( a -> Host.texts( a ).contains( "Google Pay: not available" ), 30000 );
		assertFalse( loaderShown( payments ) );

		methods.onBackPressed();
		host.runUntil( a -> a == payments, 10000 );
		Host.click( payments, "Pay 5,00 zł with Google Pay" );
		// the payment sheet answers unpaid
		host.runUntil( a -> !host.started( GooglePayActivity.class ).isEmpty()
				&& host.started( GooglePayActivity.class ).get( 0 ).isDestroyed() && !loaderShown( a ), 10000 );
	}

	@Test
	public void przelewy24UnpaidRunsFailureAction() throws Exception {
		Activity payments = openPayments();
		Host.click( payments, "Top up 20,00 zł by bank transfer" );
		host.runUntil( a -> Host.texts( a ).contains( "Transfer not completed." ), 10000 );
	}

	@Test
	public void cardScanFillsNamedFields() throws Exception {
		Activity payments = openPayments();
		host.answer( CardIOActivity.class, CardIOActivity.RESULT_CARD_INFO,
				new Intent().putExtra( CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard( "4111111111111111", 9, 2029, null, null, null ) ) );
		Host.click( payments, "Scan card" );
		host.runUntil( a -> "4111111111111111".equals( field( a, "card_number" ) ), 10000 );
		assertEquals( "9", field( payments, "card_month" ) );
		assertEquals( "2029", field( payments, "card_year" ) );

		// the next card's expiry was not read (card.io gives 0/0): the first card's is not left beside its number
		host.answer( CardIOActivity.class, CardIOActivity.RESULT_CARD_INFO,
				new Intent().putExtra( CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard( "4012888888881881", 0, 0, null, null, null ) ) );
		Host.click( payments, "Scan card" );
		host.runUntil( a -> "4012888888881881".equals( field( a, "card_number" ) ), 10000 );
		assertEquals( "", field( payments, "card_month" ) + field( payments, "card_year" ) );
	}

	private static String field( Activity a, String id ) {
		return ( (FormFieldWidget) a.findViewById( EASEActivity.convertStringToWidgetViewId( id ) ) ).getValue();
	}
}
