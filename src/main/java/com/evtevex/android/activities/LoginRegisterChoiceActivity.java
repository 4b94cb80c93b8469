package com.evtevex.android.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.apiclient.ErrorExceptionResponse;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.view.TextDisplay;
import com.garlaro.android.ease.widget.view.TextFieldWidget;
import com.evtevex.android.R;
import com.evtevex.android.apiclient.EvteVexApiConnector;
import com.evtevex.android.apiclient.EvteVexErrorResponse;
import com.evtevex.android.apiclient.LoginSessionManager;
import com.evtevex.android.data.internal.LoginSession;
import com.evtevex.android.widget.PhoneIndexWidget;
import com.evtevex.android.widget.dialog.CaptchaDialogAlpha;

import java.util.ArrayList;

/**
 * Manual login screen: phone number and password, with ways to a forgotten password, to
 * registration and, when asked for, to the stored offline items. Finishes with RESULT_OK after a
 * successful login; leaving it with back gives RESULT_CANCELED. A login that opens an unfinished
 * registration goes on to the account data form; a finished registration signs in.
 */
public class LoginRegisterChoiceActivity extends BaseActivity {
	public static final String EXTRA_SHOW_OFFLINE_ITEMS_CONTROL_BUTTON = "com.evtevex.android.activities.EXTRA_SHOW_OFFLINE_ITEMS_CONTROL_BUTTON";
	private static final int USER_REGISTRATION_REQUEST_CODE = 1001;

	private PhoneIndexWidget mPhoneNumberField;
	private TextFieldWidget mPasswordField;

	private String mLastLoginUserId;
	private String mLastLoginUserPassword;
	// Request (LOGIN or FORGOT_PASSWORD) whose captcha dialog is open: the captcha text retries that request
	private int mCaptchaRequestId;

	private CaptchaDialogAlpha.CaptchaTextListener mCaptchaTextListener = new CaptchaDialogAlpha.CaptchaTextListener() {

		@Override
		public void onCaptchaTextEntered(String captchaText) {
			if (mCaptchaRequestId == EvteVexApiConnector.FORGOT_PASSWORD) {
				doForgotPassword(mLastLoginUserId, captchaText);
			} else {
				doLogin(mLastLoginUserId, mLastLoginUserPassword, captchaText);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_register_choice);

		String disclaimer = getString(R.string.LOGIN_PASSWORD_DISCLAIMER);
		if (!TextUtils.isEmpty(disclaimer)) {
			TextDisplay disclaimerWidget = (TextDisplay) findViewById(R.id.login_password_disclaimer);
			disclaimerWidget.setVisibility(View.VISIBLE);
			disclaimerWidget.setText(disclaimer);
		}

		mPhoneNumberField = (PhoneIndexWidget) findViewById(R.id.phone_number_field);
		mPasswordField = (TextFieldWidget) findViewById(R.id.password_field);

		// The last user id that logged in is offered again
		String storedUserId = getCredentialsManager().getUserId(Types.Permission.REGISTERED_USER);
		if (savedInstanceState == null && !TextUtils.isEmpty(storedUserId)) {
			mPhoneNumberField.setValue(storedUserId);
		}

		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFormFieldValidator().validateFields(getRegisteredFields(), null);
				if (getFormFieldValidator().areFieldsValid()) {
					doLogin(getString(R.string.PHONE_NUMBER_PREFIX) + preparePhoneNumber(mPhoneNumberField.getValue()),
							mPasswordField.getText().toString());
				} else {
					handleValidationError();
				}
			}
		});

		findViewById(R.id.forgot_password_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the phone number is needed here, so only its field is validated
				ArrayList<FormFieldWidget> phoneNumberFields = new ArrayList<>();
				phoneNumberFields.add(mPhoneNumberField);
				getFormFieldValidator().validateFields(phoneNumberFields, null);
				if (getFormFieldValidator().areFieldsValid()) {
					doForgotPassword(getString(R.string.PHONE_NUMBER_PREFIX) + preparePhoneNumber(mPhoneNumberField.getValue()), null);
				} else {
					handleValidationError();
				}
			}
		});

		findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent registrationIntent = new Intent(LoginRegisterChoiceActivity.this, RegisterPhoneNumberActivity.class);
				registrationIntent.putExtra("com.evtevex.android.activities.EXTRA_PHONE_NUMBER", mPhoneNumberField.getValue());
				registrationIntent.putExtra("com.evtevex.android.activities.EXTRA_PARTNER_ID",
						getIntent().getStringExtra("com.evtevex.android.activities.EXTRA_PARTNER_ID"));
				registrationIntent.putExtra("com.evtevex.android.activities.EXTRA_USER_ID",
						getIntent().getStringExtra("com.evtevex.android.activities.EXTRA_USER_ID"));

				getEvteVexCredentialsManager().startUserRegistration(LoginRegisterChoiceActivity.this,
						registrationIntent, USER_REGISTRATION_REQUEST_CODE);
			}
		});

		// The offline items button is offered only when the caller asks for it and the
		// application enables it
		if (getIntent().getBooleanExtra(EXTRA_SHOW_OFFLINE_ITEMS_CONTROL_BUTTON, false)
				&& getResources().getBoolean(R.bool.ENABLE_EMERGENCY_TICKETS_CONTROL_BUTTON)) {
			View offlineItemsButton = findViewById(R.id.offline_items_button);
			offlineItemsButton.setVisibility(View.VISIBLE);
			offlineItemsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getApplicationContext(), OfflineItemsStashActivity.class));
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == USER_REGISTRATION_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				if (getCredentialsManager().isLogged(Types.Permission.REGISTERED_USER)) {
					// Registration ended with a working login session
					setResult(Activity.RESULT_OK);
					finish();
				} else if (data != null && data.hasExtra("com.evtevex.android.activities.EXTRA_EVTEVEX_USER_ID")) {
					// The new account can now sign in with its phone number, at once when the
					// registration left its credentials stored
					mPhoneNumberField.setValue(data.getStringExtra("com.evtevex.android.activities.EXTRA_EVTEVEX_USER_ID"));
					String storedPassword = getCredentialsManager().getUserPassword(Types.Permission.REGISTERED_USER);
					if (storedPassword != null) {
						doLogin(getCredentialsManager().getUserId(Types.Permission.REGISTERED_USER), storedPassword);
					}
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void doLogin(String userId, String password) {
		doLogin(userId, password, null);
	}

	private void doLogin(String userId, String password, String captchaText) {
		// Kept for the captcha retry and for saving credentials after a successful login.
		mLastLoginUserId = userId;
		mLastLoginUserPassword = password;

		String statusText = showLoader(getResources().getString(R.string.loader_text_signing_in));

		getEvteVexApiConnector().login(this, userId, password,
				getIntent().getStringExtra("com.evtevex.android.activities.EXTRA_PARTNER_ID"),
				getIntent().getStringExtra("com.evtevex.android.activities.EXTRA_USER_ID"), captchaText, statusText,
				NEXT_STAGE_REQUEST_CODE);
	}

	private void doForgotPassword(String userId, String captchaText) {
		// Kept for the captcha retry.
		mLastLoginUserId = userId;

		String statusText = showLoader(getResources().getString(R.string.loader_text_loading));
		getEvteVexApiConnector().forgotPassword(userId, captchaText, statusText, NEXT_STAGE_REQUEST_CODE);
	}

	@Override
	public void onSuccess(Request request, SuccessResponse successResponse, int requestId) {
		switch (requestId) {
			case EvteVexApiConnector.LOGIN:
				hideLoader();
				getCredentialsManager().setUserCredentials(mLastLoginUserId, mLastLoginUserPassword);
				try {
					LogAnalyticsResolver.getInstance().logSuccessfulResponse(this, requestId);
					LoginSession loginSession = JsonMapperProvider.getJsonMapper().convertValue(
							successResponse.getResponseBody(), LoginSession.class);
					LoginSessionManager.getInstance().setLoginSessionData(this, loginSession);

					if (checkUserHasNotFinishedRegistration()) {
						// A registration that stopped before the account data goes on from there
						startActivityForResult(new Intent(this, SelfRegisterDataActivity.class), USER_REGISTRATION_REQUEST_CODE);
					} else {
						setResult(Activity.RESULT_OK);
						finish();
					}
				} catch (IllegalArgumentException e) {
					// A session that cannot be mapped to LoginSession leaves no usable login, so
					// the stored password is dropped.
					getCredentialsManager().setUserPassword(null);
					handleError(new ErrorExceptionResponse(e), false, requestId);
				}
				break;
			case EvteVexApiConnector.FORGOT_PASSWORD:
				LogAnalyticsResolver.getInstance().logSuccessfulResponse(this, requestId);
				hideLoader();
				showErrorDialog(getString(R.string.forgot_password_confirmation_title),
						getString(R.string.forgot_password_confirmation_desc), null);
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
			case EvteVexApiConnector.FORGOT_PASSWORD:
				LogAnalyticsResolver.getInstance().logBasicFailureResponse(this, errorResponse, requestId);
				if (errorResponse instanceof EvteVexErrorResponse
						&& ((EvteVexErrorResponse) errorResponse).getErrorMessage() == EvteVexErrorResponse.ErrorMessage.CAPTCHA_REQUIRED_MSG) {
					mCaptchaRequestId = requestId;
					handleCaptcha((EvteVexErrorResponse) errorResponse, mCaptchaTextListener);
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
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("lastLoginUserId", mLastLoginUserId);
		outState.putInt("captchaRequestId", mCaptchaRequestId);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mLastLoginUserId = savedInstanceState.getString("lastLoginUserId");
		mCaptchaRequestId = savedInstanceState.getInt("captchaRequestId");
		// The password is not put in the bundle; the restored field still holds it.
		mLastLoginUserPassword = mPasswordField.getText().toString();

		updateCaptchaDialogListener(mCaptchaTextListener);
	}
}
