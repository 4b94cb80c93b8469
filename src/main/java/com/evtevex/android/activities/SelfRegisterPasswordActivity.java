/*
 * Collects a password for the phone number passed in EXTRA_PHONE_NUMBER, logs in with it, and on
 * success opens SelfRegisterDataActivity, finishing with RESULT_OK once that screen returns OK.
 * The next button validates the form, builds the user id from a prefix resource and the phone
 * number, and calls doLogin. doLogin keeps the id and password in fields so the captcha listener
 * can repeat the same login and onSuccess can store the credentials. onError either opens the
 * captcha dialog or shows the error. After state restore the captcha listener is handed to the
 * dialog again.
 */
package com.evtevex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.apiclient.ErrorExceptionResponse;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.garlaro.android.ease.widget.view.TextDisplay;
import com.garlaro.android.ease.widget.view.TextFieldWidget;
import com.evtevex.android.R;
import com.evtevex.android.apiclient.EvteVexApiConnector;
import com.evtevex.android.apiclient.LoginSessionManager;
import com.evtevex.android.apiclient.EvteVexErrorResponse;
import com.evtevex.android.data.internal.LoginSession;
import com.evtevex.android.widget.dialog.CaptchaDialogAlpha;

public class SelfRegisterPasswordActivity extends BaseActivity {
	public static final String EXTRA_PHONE_NUMBER = "com.evtevex.android.extra.EXTRA_PHONE_NUMBER";
	/**
	 * Marks the SelfRegisterDataActivity launch so onActivityResult can tell its result apart from
	 * those the base class handles.
	 */
	private static final int SELF_REGISTER_DATA_REQUEST_CODE = 1001;

	private TextFieldWidget mPasswordField;
	private TextDisplay mPhoneNumber;

	/**
	 * Credentials of the most recent login attempt, written by doLogin before each request and
	 * read by the captcha listener and onSuccess.
	 */
	private String mLastLoginUserId;
	private String mLastLoginUserPassword;

	private CaptchaDialogAlpha.CaptchaTextListener mCaptchaTextListener = new CaptchaDialogAlpha.CaptchaTextListener() {

		@Override
		public void onCaptchaTextEntered(String captchaText) {
			// Repeats the last attempt with the same credentials, now adding the captcha text.
			doLogin(mLastLoginUserId, mLastLoginUserPassword, captchaText);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.self_register_password);

		String disclaimer = getString(R.string.LOGIN_PASSWORD_DISCLAIMER);
		// The disclaimer view is only made visible and filled when the string resource has text.
		if (!TextUtils.isEmpty(disclaimer)) {
			TextDisplay disclaimerWidget = (TextDisplay) findViewById(R.id.self_register_password_disclaimer);
			disclaimerWidget.setVisibility(View.VISIBLE);
			disclaimerWidget.setText(disclaimer);
		}

		mPhoneNumber = (TextDisplay) findViewById(R.id.phone_number);
		mPasswordField = (TextFieldWidget) findViewById(R.id.password_field);

		// Read once here; the click listener captures this local and reuses it on every press.
		String phoneNumber = getIntent().getStringExtra(EXTRA_PHONE_NUMBER);
		if (!TextUtils.isEmpty(phoneNumber)) {
			mPhoneNumber.setText(phoneNumber);
		}

		findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The login only starts when every registered field passes validation; otherwise
				// the validation error is shown instead.
				getFormFieldValidator().validateFields(getRegisteredFields(), null);
				if (getFormFieldValidator().areFieldsValid()) {
					String password = mPasswordField.getText().toString();
					String userId = getString(R.string.PHONE_NUMBER_PREFIX) + phoneNumber;

					doLogin(userId, password);
				} else {
					handleValidationError();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the data step is passed up, and it closes this screen; any other
		// result leaves the user here to try again.
		if (requestCode == SELF_REGISTER_DATA_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void doLogin(String userId, String password) {
		// The first attempt sends no captcha text.
		doLogin(userId, password, null);
	}

	private void doLogin(String userId, String password, String captchaText) {
		// Stored before the request so a captcha retry or the success handler sees the values of
		// this attempt.
		mLastLoginUserId = userId;
		mLastLoginUserPassword = password;

		// showLoader returns the status text, which is handed on to the login call.
		String statusText = showLoader(getResources().getString(R.string.loader_text_signing_in));

		// The reply comes to this activity, bound under NEXT_STAGE_REQUEST_CODE; onSuccess and
		// onError receive it with the procedure code LOGIN and pass any other code to the base class.
		getEvteVexApiConnector().login(this, userId, password,
				getIntent().getStringExtra("com.evtevex.android.activities.EXTRA_PARTNER_ID"),
				getIntent().getStringExtra("com.evtevex.android.activities.EXTRA_USER_ID"), captchaText, statusText,
				NEXT_STAGE_REQUEST_CODE);
	}

	@Override
	public void onSuccess(Request request, SuccessResponse successResponse, int requestId) {
		switch (requestId) {
			case EvteVexApiConnector.LOGIN:
				hideLoader();
				// Credentials are saved before the body is parsed; if mapping fails, the catch
				// below clears only the password and keeps the user id.
				getCredentialsManager().setUserCredentials(mLastLoginUserId, mLastLoginUserPassword);
				try {
					LogAnalyticsResolver.getInstance().logSuccessfulResponse(this, requestId);
					// convertValue throws IllegalArgumentException when the body cannot be mapped
					// to LoginSession, which routes to the catch block.
					LoginSession loginSession = JsonMapperProvider.getJsonMapper().convertValue(
							successResponse.getResponseBody(), LoginSession.class);
					LoginSessionManager.getInstance().setLoginSessionData(this, loginSession);

					// The partner and user id extras are forwarded unchanged to the data step.
					Intent dataIntent = new Intent(this, SelfRegisterDataActivity.class);
					dataIntent.putExtra("com.evtevex.android.activities.EXTRA_PARTNER_ID",
							getIntent().getStringExtra("com.evtevex.android.activities.EXTRA_PARTNER_ID"));
					dataIntent.putExtra("com.evtevex.android.activities.EXTRA_USER_ID",
							getIntent().getStringExtra("com.evtevex.android.activities.EXTRA_USER_ID"));

					startActivityForResult(dataIntent, SELF_REGISTER_DATA_REQUEST_CODE);
				} catch (IllegalArgumentException e) {
					getCredentialsManager().setUserPassword(null);
					handleError(new ErrorExceptionResponse(e), false, requestId);
				}
				break;
			default:
				super.onSuccess(request, successResponse, requestId);
				break;
		}
	}

	@Override
	public void onError(Request request, ErrorResponse errorResponse, int requestId, boolean hideErrorDescription) {
		switch (requestId) {
			case EvteVexApiConnector.LOGIN:
				LogAnalyticsResolver.getInstance().logBasicFailureResponse(this, errorResponse, requestId);
				if (errorResponse instanceof EvteVexErrorResponse) {
					EvteVexErrorResponse evteVexErrorResponse = (EvteVexErrorResponse) errorResponse;
					// Only the captcha-required message opens the dialog; every other login error,
					// including a non-EvteVex one, is shown with request id 0.
					if (evteVexErrorResponse.getErrorMessage() == EvteVexErrorResponse.ErrorMessage.CAPTCHA_REQUIRED_MSG) {
						handleCaptcha(evteVexErrorResponse, mCaptchaTextListener);
					} else {
						handleError(errorResponse, hideErrorDescription, 0);
					}
				} else {
					handleError(errorResponse, hideErrorDescription, 0);
				}
				break;
			default:
				super.onError(request, errorResponse, requestId, hideErrorDescription);
				break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Passes this instance's listener to the captcha dialog again, so entered text reaches
		// doLogin on the recreated activity.
		updateCaptchaDialogListener(mCaptchaTextListener);
	}
}
