/*
 * Holds the details of an API error response and turns them into a dialog title, message text and
 * close behaviour. generateErrorMessage prefers a ready-made display text from the response.
 * Without one, it maps the ErrorMessage code to a localized string resource through
 * errorMessageToStringMsg, using the error parameters for the lock date and the remaining
 * attempts. A set window name replaces the default title, and the get-back flag and the
 * payment-timeout code decide how the dialog closes the activity.
 */
package com.evtevex.android.apiclient;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.widget.dialog.ErrorDialogAlpha;
import com.evtevex.android.R;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class EvteVexErrorResponse extends ErrorResponse {

	/**
	 * A null code maps to the default error text.
	 */
	private ErrorMessage mErrorMessage;
	private String mAdditionalMessage;
	private String[] mErrorParameters;
	/**
	 * Ready-made text shown without mapping. When mDisplayMessage or mDisplayableMessage is
	 * non-empty, it replaces the message mapped from mErrorMessage.
	 */
	private String mDisplayMessage;
	private String mDisplayableMessage;
	private String mWindowName;
	/**
	 * When true, the dialog hard-closes the activity, whatever the error code.
	 */
	private boolean mGetBack;

	public void setGetBack(boolean getBack) {
		mGetBack = getBack;
	}

	public boolean isGetBack() {
		return mGetBack;
	}

	/**
	 * Codes with no case in errorMessageToStringMsg, such as CAPTCHA_REQUIRED_MSG or the bonus and
	 * top-up codes, are shown by their constant name.
	 */
	public static enum ErrorMessage {
		ACCOUNT_ALREADY_OWNED_MSG,

		NOTIFICATION_FAILED_MSG,

		NOT_AUTHORIZED_MSG,

		CAPTCHA_REQUIRED_MSG,

		PROTOCOL_ERROR_MSG,
		COMMUNICATION_PROBLEM_MSG,
		SYSTEM_ERROR_MSG,

		BAD_ACCOUNT_ID_MSG,
		ACCOUNT_LOCKED_MSG,
		ACCOUNT_FROZEN_MSG,
		MAX_SESSIONS_OPEN_MSG,
		INVALID_SESSION_ID_MSG,

		PAY_INIT_TIMED_OUT_OR_INVALID_MSG,

		BAD_PAYER_ACCOUNT_MSG,
		BAD_RECEIVER_ACCOUNT_MSG,
		UNKNOWN_RECEIVER_MSG,
		NOT_ENOUGH_MONEY_MSG,
		PAYMENT_REJECTED_MSG,
		MISSING_REQUIRED_DATA,
		NO_CHARGE_REQUIRED_MSG,

		DAILY_LIMIT_EXCEEDED_MSG,
		MONTHLY_LIMIT_EXCEEDED_MSG,
		CANT_PAY_FEE_MSG,
		BELOW_MINIMUM_AMOUNT_MSG,
		PAYMENT_WITHOUT_AMOUNT,

		BAD_PAY_REF_MSG,
		PENDING_PAYMENT_ALREADY_CONFIRMED_MSG,
		PENDING_PAYMENT_ALREADY_CANCELLED_MSG,

		INSECURE_CREDENTIALS,

		EXTERNAL_TOP_UP_ALREADY_PROCESSED,
		EXTERNAL_TOP_UP_PROCESSING_FAILURE,

		INVALID_DATA,
		BONUS_END_DATA_BEFORE_HELD_IN_DB,
		BONUS_END_DATA_BEFORE_START_DATA,
		BONUS_PROGRAM_EXISTS_FOR_THIS_USER,

		PAYMENT_FAILED_MSG;
	}

	public ErrorMessage getErrorMessage() {
		return mErrorMessage;

	}

	public String getAdditionalMessage() {
		return mAdditionalMessage;
	}

	public String[] getErrorParameters() {
		return mErrorParameters;
	}

	public void setErrorMessage(ErrorMessage message) {
		mErrorMessage = message;
	}

	public void setAdditionalMessage(String msg) {
		mAdditionalMessage = msg;
	}

	public void setErrorParameters(String[] params) {
		mErrorParameters = params;
	}

	public String getDisplayMessage() {
		return mDisplayMessage;
	}

	public String getDisplayableMessage() {
		return mDisplayableMessage;
	}

	public String getWindowName() {
		return mWindowName;
	}

	public void setDisplayMessage(String msg) {
		mDisplayMessage = msg;
	}

	public void setDisplayableMessage(String msg) {
		mDisplayableMessage = msg;
	}

	public void setWindowName(String name) {
		mWindowName = name;
	}

	/**
	 * A null code gives the default error text, followed by additionalMessage on a new line when
	 * it is present. For non-null codes, only SYSTEM_ERROR_MSG and the default case use
	 * additionalMessage.
	 */
	private static String errorMessageToStringMsg(Context context, ErrorMessage message, String additionalMessage, String[] errorParameters) {
		Resources res = context.getResources();
		if (message == null) {
			StringBuilder builder = new StringBuilder();
			builder.append(context.getResources().getString(R.string.error_default_msg));
			if (!TextUtils.isEmpty(additionalMessage)) {
				builder.append('\n');
				builder.append(additionalMessage);
			}
			return builder.toString();
		} else {
			String msg = null;
			switch (message) {
				case PROTOCOL_ERROR_MSG:
				case COMMUNICATION_PROBLEM_MSG:
					msg = res.getString(R.string.error_communication_msg);
					break;
				case BAD_ACCOUNT_ID_MSG:
					msg = res.getString(R.string.error_bad_account_id_msg);
					break;
				case ACCOUNT_LOCKED_MSG:
					// The first error parameter, when present, is the lock time. If it is missing
					// or not a number, the message without a date is used.
					String lockDate = null;
					if (errorParameters != null && errorParameters.length > 0) {
						lockDate = errorParameters[0];
					}

					if (lockDate != null) {
						try {
							long lockDateLong = Long.parseLong(lockDate);
							// The lock time is in epoch milliseconds.
							Date d = new Date(lockDateLong);
							msg = res.getString(R.string.error_account_locked_date_msg, SimpleDateFormat.getDateTimeInstance().format(d));
						} catch (NumberFormatException e) {
							msg = res.getString(R.string.error_account_locked_msg);
						} catch (Resources.NotFoundException notFound) {
							// Thrown if the dated message resource cannot be found; the message
							// without a date is used instead.
							msg = res.getString(R.string.error_account_locked_msg);
						}
					} else {
						msg = res.getString(R.string.error_account_locked_msg);
					}
					break;
				case ACCOUNT_FROZEN_MSG:
					msg = res.getString(R.string.error_account_frozen_msg);
					break;
				case MAX_SESSIONS_OPEN_MSG:
					msg = res.getString(R.string.error_max_session_open_msg);
					break;
				case SYSTEM_ERROR_MSG:
					// Only an additional message equal to the
					// SERVICE_UNAVAILABLE_ERROR_ADDITIONAL_MESSAGE resource selects the
					// unavailable text. Any other value, or none, gives the generic system error.
					if (!TextUtils.isEmpty(additionalMessage) && additionalMessage.equals(res.getString(R.string.SERVICE_UNAVAILABLE_ERROR_ADDITIONAL_MESSAGE))) {
						msg = res.getString(R.string.error_system_msg_unavailable);
					} else {
						msg = res.getString(R.string.error_system_msg);
					}
					break;
				case INVALID_SESSION_ID_MSG:
					msg = res.getString(R.string.error_invalid_session_msg);
					break;
				case BAD_PAYER_ACCOUNT_MSG:
					msg = res.getString(R.string.error_bad_payer_account_msg);
					break;
				case BAD_RECEIVER_ACCOUNT_MSG:
					msg = res.getString(R.string.error_bad_receiver_account_msg);
					break;
				case UNKNOWN_RECEIVER_MSG:
					msg = res.getString(R.string.error_unknown_receiver_msg);
					break;
				case NOT_ENOUGH_MONEY_MSG:
					msg = res.getString(R.string.error_not_enough_money_msg);
					break;
				case PAYMENT_REJECTED_MSG:
					msg = res.getString(R.string.error_payment_rejected);
					break;
				case MISSING_REQUIRED_DATA:
					msg = res.getString(R.string.error_missing_required_data);
					break;
				case NO_CHARGE_REQUIRED_MSG:
					msg = res.getString(R.string.error_no_charge_required);
					break;
				case DAILY_LIMIT_EXCEEDED_MSG:
					msg = res.getString(R.string.error_daily_limit_exceeded);
					break;
				case MONTHLY_LIMIT_EXCEEDED_MSG:
					msg = res.getString(R.string.error_monthly_limit_exceeded);
					break;
				case CANT_PAY_FEE_MSG:
					msg = res.getString(R.string.error_cant_pay_fee);
					break;
				case BELOW_MINIMUM_AMOUNT_MSG:
					msg = res.getString(R.string.error_below_minimum_account);
					break;
				case PAYMENT_WITHOUT_AMOUNT:
					msg = res.getString(R.string.error_payment_without_amount);
					break;
				case BAD_PAY_REF_MSG:
					msg = res.getString(R.string.error_bad_pay_reference);
					break;
				case NOTIFICATION_FAILED_MSG:
					msg = res.getString(R.string.error_notification_failed);
					break;
				case INSECURE_CREDENTIALS:
					msg = res.getString(R.string.error_insecure_credentials);
					break;
				case PAY_INIT_TIMED_OUT_OR_INVALID_MSG:
					msg = res.getString(R.string.error_payment_timeout);
					break;
				case NOT_AUTHORIZED_MSG:
					// The first parameter fills the attempts-left argument of the format string;
					// for example "2" appears as given. Without it, the plain wrong-password text
					// is used.
					String attemptsLeft = null;
					if (errorParameters != null && errorParameters.length > 0) {
						attemptsLeft = errorParameters[0];
					}

					if (attemptsLeft != null) {
						msg = res.getString(R.string.error_wrong_password_attempts_msg, attemptsLeft);
					} else {
						msg = res.getString(R.string.error_wrong_password_msg);
					}
					break;
				case ACCOUNT_ALREADY_OWNED_MSG:
					msg = res.getString(R.string.error_account_already_owned);
					break;
				// An unmapped code shows its enum constant name, with additionalMessage added on a
				// new line when it is non-empty.
				default:
					msg = message.toString();
					if (!TextUtils.isEmpty(additionalMessage)) {
						StringBuilder builder = new StringBuilder();
						builder.append(msg);
						builder.append('\n');
						builder.append(additionalMessage);
						msg = builder.toString();
					}
			}
			return msg;
		}
	}

	@Override
	public boolean canGenerateDescription() {
		// The non-short-circuit | runs all three getters. The result is true when the code, the
		// displayable text or the display text is non-null, even if that text is empty.
		return (getErrorMessage() != null) | ((getDisplayableMessage() != null) | (getDisplayMessage() != null));
	}

	@Override
	public String generateErrorTitle(Context context) {

		String errorTitle = context.getResources().getString(R.string.error_default_title);

		// The window name replaces the default title whenever it is non-null, even when it is
		// empty.
		if (getWindowName() != null) {
			errorTitle = getWindowName();
		}

		return errorTitle;
	}

	@Override
	public String generateErrorMessage(Context context) {

		String errorInCurrentLanguage = null, msgToDisplay = null;

		if (getDisplayableMessage() != null) {
			errorInCurrentLanguage = getDisplayableMessage();
		}

		// the display message takes precedence over the displayable one
		if (getDisplayMessage() != null) {
			errorInCurrentLanguage = getDisplayMessage();
		}

		// The mapped message is built on every call, even when a display text will be returned
		// instead.
		msgToDisplay = errorMessageToStringMsg(context, getErrorMessage(), getAdditionalMessage(), getErrorParameters());

		// An empty display text counts as absent, so "" also falls back to the mapped message.
		if (TextUtils.isEmpty(errorInCurrentLanguage)) {
			errorInCurrentLanguage = msgToDisplay;
		}

		return errorInCurrentLanguage;

	}

	@Override
	public boolean isInvalidSessionError() {
		// Only INVALID_SESSION_ID_MSG counts; other session or authorization codes do not.
		return getErrorMessage() == ErrorMessage.INVALID_SESSION_ID_MSG;
	}

	@Override
	public void showAlternativeErrorMessage(boolean isAlternative) {
	}

	@Override
	public ErrorDialogAlpha.CloseActivityAction getCloseActivityAction() {
		// The get-back flag is checked first, so a timed-out payment with the flag set still
		// hard-closes.
		if (isGetBack()) {
			return ErrorDialogAlpha.CloseActivityAction.HARD_CLOSE;
		} else if (getErrorMessage() == ErrorMessage.PAY_INIT_TIMED_OUT_OR_INVALID_MSG) {
			return ErrorDialogAlpha.CloseActivityAction.SOFT_CLOSE;
		} else {
			// All other errors keep the close action that ErrorResponse chooses.
			return super.getCloseActivityAction();
		}
	}

}
