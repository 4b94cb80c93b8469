/*
 * Collects and checks a phone number as the first step of self-registration, then asks the server
 * to send an activation phrase to it. The field is pre-filled from the launching intent or the
 * device's own line number. The next button checks the privacy consent box and validates the form
 * before sending the request. If the server demands a captcha, the typed text is sent again with
 * the stored number. On an "ok" result, the password step is started, and its successful result is
 * passed back to this activity's caller.
 */
package com.evtevex.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.data.fabric.action.LaunchAction;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.garlaro.android.ease.widget.dialog.ErrorDialogAlpha;
import com.garlaro.android.ease.widget.view.CheckBoxWidget;
import com.evtevex.android.R;
import com.evtevex.android.apiclient.EvteVexApiConnector;
import com.evtevex.android.apiclient.EvteVexErrorResponse;
import com.evtevex.android.widget.PhoneIndexWidget;
import com.evtevex.android.widget.dialog.CaptchaDialogAlpha;

import java.util.HashMap;
import java.util.Map;

public class RegisterPhoneNumberActivity extends BaseActivity {

	/**
	 * Marks results coming back from SelfRegisterPasswordActivity in onActivityResult.
	 */
	private static final int SELF_REGISTER_PASSWORD_REQUEST_CODE = 1001;

	/**
	 * Possible values of the "result" field in the activation response, matched in onSuccess.
	 */
	private static final String ACTIVATION_RESPONSE_OK = "ok";
	private static final String ACTIVATION_RESPONSE_NOT_OK = "notOk";
	private static final String ACTIVATION_RESPONSE_ACCOUNT_EXISTS = "accountExists";

	private PhoneIndexWidget mPhoneNumberField;

	/**
	 * Number without the resource prefix, as returned by preparePhoneNumber. The captcha retry and
	 * the password step both read it, so it is kept across recreation in the saved instance state.
	 */
	private String mLastActivationNumber;

	/**
	 * Handed to the captcha dialog. A retry reuses the last number rather than the field's current
	 * text.
	 */
	private CaptchaDialogAlpha.CaptchaTextListener mCaptchaTextListener = new CaptchaDialogAlpha.CaptchaTextListener() {

		@Override
		public void onCaptchaTextEntered(String captchaText) {
			doActivationPhrase(mLastActivationNumber, captchaText);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The number is read before the layout is set, but it is only used once the field exists.
		String phoneNumber = getPhoneNumber();

		setContentView(R.layout.register_phone_number);

		mPhoneNumberField = (PhoneIndexWidget)findViewById(R.id.phone_number_field);

		// An empty or null number leaves the field's default value untouched.
		if(!TextUtils.isEmpty(phoneNumber)) {
			mPhoneNumberField.setValue(phoneNumber);
		}

		findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Order matters: consent is checked first, so no validation errors show while the
				// box is unchecked. The request is only sent when every registered field passes.
				if(checkRegulations()) {
					getFormFieldValidator().validateFields(getRegisteredFields(), null);

					if(getFormFieldValidator().areFieldsValid()) {
						doActivationPhrase(mPhoneNumberField.getValue());
					} else {
						handleValidationError();
					}
				}
			}
		});

		initRegulations();
	}

	private void initRegulations(){
		final CheckBoxWidget privacyCheckBoxWidget = (CheckBoxWidget) this.findViewById(R.id.policyPrivacyCheck);
		if (privacyCheckBoxWidget != null){
			final String linkText = this.getString(R.string.policy_privacy);
			Map<String, View.OnClickListener> actionMap = new HashMap<>();
			actionMap.put(linkText, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LaunchAction privacyAction = new LaunchAction();
					privacyAction.setUrl(RegisterPhoneNumberActivity.this.getString(R.string.PRIVACY_POLICY_URL));
					executeAction(privacyAction);
				}
			});
			setTextAction(privacyCheckBoxWidget, getString(R.string.policy_privacy_consent_message, linkText), actionMap);
		}
	}

	/**
	 * A layout without the consent box counts as accepted. Otherwise an unchecked box shows an
	 * error dialog and blocks the request.
	 */
	private boolean checkRegulations(){
		CheckBoxWidget policyPrivacyCheck = (CheckBoxWidget) this.findViewById(R.id.policyPrivacyCheck);
		if (policyPrivacyCheck != null){
			if (!policyPrivacyCheck.isChecked()){
				showErrorDialog(getString(R.string.error_default_title),
						getString(R.string.error_reg_not_checked_msg_privacy));
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SELF_REGISTER_PASSWORD_REQUEST_CODE) {
			// Only a successful password step closes this screen, forwarding its data. A cancel
			// leaves the user here to edit the number.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);

				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void doActivationPhrase(String number) {
		doActivationPhrase(number, null);
	}

	/**
	 * The prefix resource is prepended only for the request. The stored number stays unprefixed
	 * and is the one passed to the next step. A null captchaText is the first attempt.
	 */
	private void doActivationPhrase(String number, String captchaText) {
		mLastActivationNumber = preparePhoneNumber(number);

		String loaderText = showLoader(getResources().getString(R.string.loader_text_checking_phone_number));
		getEvteVexApiConnector().activationPhraseRequest(getString(R.string.PHONE_NUMBER_PREFIX) + mLastActivationNumber,
			getIntent().getStringExtra("com.evtevex.android.activities.EXTRA_PARTNER_ID"),
			getIntent().getStringExtra("com.evtevex.android.activities.EXTRA_USER_ID"),
			captchaText,
			loaderText,
			NEXT_STAGE_REQUEST_CODE);
	}

	@Override
	public void onSuccess(Request request, SuccessResponse response, int requestCode) {
		if (requestCode == EvteVexApiConnector.ACTIVATION_PHRASE_REQUEST) {
			try {
				// Any exception thrown while reading the result is caught below and reported as a
				// system error.
				String result = response.getResponseBody().get("result").asText();

				if (ACTIVATION_RESPONSE_OK.equals(result)) {
					LogAnalyticsResolver.getInstance().logSuccessfulResponse(this, requestCode);
					hideLoader();

					// The loader is hidden only on this path. The error paths go through onError
					// and handleError.
					startSelfRegisterActivity();
				} else if (ACTIVATION_RESPONSE_NOT_OK.equals(result)) {
					onError(request, ErrorResponse.SYSTEM_ERRROR, requestCode, false);
				}else if (ACTIVATION_RESPONSE_ACCOUNT_EXISTS.equals(result)) {
					// An existing account is turned into an app-level error, so it shows the same
					// dialog as server errors.
					EvteVexErrorResponse er = new EvteVexErrorResponse();
					er.setErrorMessage(EvteVexErrorResponse.ErrorMessage.ACCOUNT_ALREADY_OWNED_MSG);
					onError(request, er, requestCode, false);
				}
			} catch (Exception e) {
				onError(request, ErrorResponse.SYSTEM_ERRROR, requestCode, false);
			}
		} else {
			super.onSuccess(request, response, requestCode);
		}
	}

	@Override
	public void onError(Request request, ErrorResponse errorResponse, int requestCode, boolean hideErrorDescription) {
		// For outside login, errors only soft-close the activity
		if (errorResponse != null && "com.evtevex.android.activities.ACTION_OUTSIDE_LOGIN".equals(this.getIntent().getAction())) {
			errorResponse.setCloseActivityAction(ErrorDialogAlpha.CloseActivityAction.SOFT_CLOSE);
		}
		if (requestCode == EvteVexApiConnector.ACTIVATION_PHRASE_REQUEST) {
			if (errorResponse instanceof EvteVexErrorResponse) {
				EvteVexErrorResponse evteVexErrorResponse = (EvteVexErrorResponse) errorResponse;

				// A captcha demand is not treated as a failure. It opens the captcha dialog, whose
				// listener resends the request with the typed text.
				if (evteVexErrorResponse.getErrorMessage() == EvteVexErrorResponse.ErrorMessage.CAPTCHA_REQUIRED_MSG) {
					handleCaptcha(evteVexErrorResponse, mCaptchaTextListener);
				} else {
					handleError(errorResponse, hideErrorDescription, requestCode);
				}
			}else{
				handleError(errorResponse, hideErrorDescription, requestCode);
			}
		} else{
			super.onError(request, errorResponse, requestCode, hideErrorDescription);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("lastActivationNumber", mLastActivationNumber);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restores the number that the captcha listener will resend. The listener is then
		// reattached to any captcha dialog shown again after recreation.
		mLastActivationNumber = savedInstanceState.getString("lastActivationNumber");

		updateCaptchaDialogListener(mCaptchaTextListener);
	}

	private String getPhoneNumber() {
		String phoneNumber = getIntent().getStringExtra("com.evtevex.android.activities.EXTRA_PHONE_NUMBER");

		// An explicit number from the intent wins over the device's own line number.
		if (!TextUtils.isEmpty(phoneNumber)) {
			return phoneNumber;
		}

		try {
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// This may still return null or an empty string, which onCreate treats as no number.
			return telephonyManager.getLine1Number();
		} catch (SecurityException e) {
			// no permission to read the number; leave the field empty
		}

		return null;
	}

	private void startSelfRegisterActivity() {
		Intent intent = new Intent(this, SelfRegisterPasswordActivity.class);

		// The key here differs from the one read in getPhoneNumber. The partner and user ids are
		// forwarded unchanged from this activity's intent.
		intent.putExtra("com.evtevex.android.extra.EXTRA_PHONE_NUMBER", mLastActivationNumber);
		intent.putExtra("com.evtevex.android.activities.EXTRA_PARTNER_ID", getIntent().getStringExtra("com.evtevex.android.activities.EXTRA_PARTNER_ID"));
		intent.putExtra("com.evtevex.android.activities.EXTRA_USER_ID", getIntent().getStringExtra("com.evtevex.android.activities.EXTRA_USER_ID"));

		startActivityForResult(intent, SELF_REGISTER_PASSWORD_REQUEST_CODE);
	}


	private void setTextAction(CheckBoxWidget checkBox,String text,
							   Map<String, View.OnClickListener> actionMap) {
		SpannableString sb = new SpannableString(text);

		 for (final Map.Entry<String, View.OnClickListener> entry : actionMap.entrySet()) {
			int start = text.indexOf(entry.getKey());
			int end = start + entry.getKey().length();
			sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_emphasized)),start, end, 0);
			sb.setSpan(new UnderlineSpan(), start, end, 0);
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					entry.getValue().onClick(view);
				}
			};
			sb.setSpan(clickableSpan, start, end, 0);
		}
		// Without LinkMovementMethod the ClickableSpan would not receive taps inside the checkbox
		// text.
		checkBox.setMovementMethod(LinkMovementMethod.getInstance());
		checkBox.setText(sb);
	}

}
