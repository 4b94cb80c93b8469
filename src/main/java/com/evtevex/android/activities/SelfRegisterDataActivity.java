/*
 * Second self-registration form: collects name, email, PIN twice, an optional promo code, and
 * marketing and contractor consents, then sends them in one self-register request. Pressing next
 * runs these checks in order: the terms box, then field validation, then the two PINs must match,
 * and only then is the request sent. On success, a confirmation dialog is shown, and dismissing it
 * finishes with RESULT_OK. Back finishes with RESULT_CANCELED. Both exits put the session's user
 * id into the result and then clear the LoginSessionManager session.
 */
package com.evtevex.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.garlaro.android.ease.data.fabric.validation.ValidationConstraintEmail;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.garlaro.android.ease.widget.view.CheckBoxWidget;
import com.garlaro.android.ease.widget.view.TextDisplay;
import com.garlaro.android.ease.widget.view.TextFieldWidget;
import com.evtevex.android.R;
import com.evtevex.android.apiclient.EvteVexApiConnector;
import com.evtevex.android.apiclient.LoginSessionManager;

import java.util.HashMap;
import java.util.Map;

public class SelfRegisterDataActivity extends BaseActivity {

	private TextFieldWidget mNameField;
	private TextFieldWidget mEmailField;
	private TextFieldWidget mPinField;
	private TextFieldWidget mRepeatPinField;
	/**
	 * Stays null unless the resource flag enables the promo field. A null field sends a null promo
	 * code.
	 */
	private TextFieldWidget mPromoCodeField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.self_register_data);

		String disclaimer = getString(R.string.SELF_REGISTER_DISCLAIMER);

		// The disclaimer view is only made visible when the resource text is non-empty.
		if(!TextUtils.isEmpty(disclaimer)) {
			TextDisplay textDisplay = (TextDisplay)findViewById(R.id.self_register_disclaimer);

			textDisplay.setVisibility(View.VISIBLE);
			textDisplay.setText(disclaimer);
		}

		mNameField = (TextFieldWidget)findViewById(R.id.name_field);
		mEmailField = (TextFieldWidget)findViewById(R.id.email_field);
		mPinField = (TextFieldWidget)findViewById(R.id.pin_field);
		mRepeatPinField = (TextFieldWidget)findViewById(R.id.repeat_pin_field);

		// optional promo code field, shown only when enabled in resources
		if (getResources().getBoolean(R.bool.SHOW_PROMO_CODE_FIELD_ON_REGISTRATION_FORM)) {
			mPromoCodeField = (TextFieldWidget) findViewById(R.id.promo_code_field);

			// Optional, so the form validator accepts it when left blank.
			mPromoCodeField.setOptional(true);
			mPromoCodeField.setVisibility(View.VISIBLE);
		}

		ValidationConstraintEmail emailConstraint = new ValidationConstraintEmail();

		emailConstraint.setValidationErrorMessage(getString(R.string.error_invalid_email_format));

		// The email field gets a format constraint with a localized message, which
		// getFormFieldValidator checks with the other registered fields.
		mEmailField.setConstraint(emailConstraint);

		findViewById(R.id.next_button).setOnClickListener(mNextButtonClickListener);
		initRegulations();
	}

	/**
	 * Links the "terms" and "contractors" phrases inside their consent texts to their URLs through
	 * executeAction. Each checkbox is skipped if the layout does not contain it.
	 */
	private void initRegulations(){
		final CheckBoxWidget termsMainCheckBoxWidget = (CheckBoxWidget) this.findViewById(R.id.termsCheck);
		if (termsMainCheckBoxWidget != null) {
			final String linkText = this.getString(R.string.terms_service);
			Map<String, View.OnClickListener> actionMap = new HashMap<>();
			actionMap.put(linkText, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LaunchAction termsAction = new LaunchAction();
					termsAction.setUrl(SelfRegisterDataActivity.this.getString(R.string.REGULATIONS_MAIN_URL));
					executeAction(termsAction);
				}
			});
			setTextAction(termsMainCheckBoxWidget, getString(R.string.terms_consent_message, linkText), actionMap);
		}
		final CheckBoxWidget contractorsCheckBoxWidget = (CheckBoxWidget) this.findViewById(R.id.contractorsCheckbox);
		if (contractorsCheckBoxWidget != null){
			final String linkText = this.getString(R.string.contractors);
			Map<String, View.OnClickListener> actionMap = new HashMap<>();
			actionMap.put(linkText, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LaunchAction contractorsAction = new LaunchAction();
					contractorsAction.setUrl(SelfRegisterDataActivity.this.getString(R.string.CONTRACTORS_URL));
					executeAction(contractorsAction);
				}
			});
			setTextAction(contractorsCheckBoxWidget, getString(R.string.contractors_consent_message, linkText), actionMap);
		}
	}

	/**
	 * Only the terms box gates the request. A missing terms box counts as accepted. The
	 * contractors box is not required; its state is only sent as a flag.
	 */
	private boolean checkRegulations(){
		CheckBoxWidget termsMainCheckBox = (CheckBoxWidget) this.findViewById(R.id.termsCheck);
		if (termsMainCheckBox != null){
			if (!termsMainCheckBox.isChecked()){
				showErrorDialog(getString(R.string.error_default_title),
						getString(R.string.error_reg_not_checked_msg_terms));
				return false;
			}
		}
		return true;
	}


	private View.OnClickListener mNextButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(checkRegulations()) {
				getFormFieldValidator().validateFields(getRegisteredFields(), null);

				if (getFormFieldValidator().areFieldsValid()) {
					final String password = mPinField.getText().toString();
					final String repeatedPassword = mRepeatPinField.getText().toString();
					// The promo code is read only when the field was set up in onCreate.
					final String promoCode = mPromoCodeField != null ? mPromoCodeField.getText().toString() : null;

					// The PIN match is checked after field validation, so a mismatch shows its own
					// dialog rather than a validation error.
					if (repeatedPassword != null && repeatedPassword.equals(password)) {
						final String name = mNameField.getText().toString();
						final String email = mEmailField.getText().toString();

						final CheckBoxWidget marketingCheckbox = (CheckBoxWidget) findViewById(R.id.marketingCheckbox);
						// Both consent states are read only when the request is built.
						final boolean marketingWithoutRewards = marketingCheckbox.isChecked();

						final CheckBoxWidget contractorsCheckbox = (CheckBoxWidget) findViewById(R.id.contractorsCheckbox);
						final boolean agreeContractors = contractorsCheckbox.isChecked();

						String loaderText = showLoader(getResources().getString(R.string.loader_text_signing_up));
						// The partner and user ids come straight from the launching intent.
						getEvteVexApiConnector().selfRegister(name, email, password, promoCode, marketingWithoutRewards, agreeContractors,
								getIntent().getStringExtra("com.evtevex.android.activities.EXTRA_PARTNER_ID"),
								getIntent().getStringExtra("com.evtevex.android.activities.EXTRA_USER_ID"),
								loaderText, NEXT_STAGE_REQUEST_CODE);
					} else {
						showErrorDialog(getResources().getString(R.string.change_pin_title),
								getResources().getString(R.string.error_not_matching_pin_msg), null);
					}
				} else {
					handleValidationError();
				}
			}
			}
	};

	@Override
	public void onBackPressed() {
		Intent resultIntent = new Intent();
		// The id is read before clearSessionData runs, so the cancel result carries the current
		// session's value.
		resultIntent.putExtra("com.evtevex.android.activities.EXTRA_EVTEVEX_USER_ID",
				LoginSessionManager.getInstance().getEvteVexId());

		LoginSessionManager.getInstance().clearSessionData();

		setResult(RESULT_CANCELED, resultIntent);
		finish();
	}

	@Override
	public void onSuccess(Request request, SuccessResponse response, int requestCode) {
		if (requestCode == EvteVexApiConnector.SELF_REGISTER) {
			LogAnalyticsResolver.getInstance().logSuccessfulResponse(this, requestCode);

			hideLoader();

			// The confirmation uses the error dialog helper. Finishing waits for the dismiss
			// listener, so the result is only set once the user closes the dialog.
			showErrorDialog(getString(R.string.account_created_confirmation_dialog_title),
					getString(R.string.account_created_confirmation_dialog_desc),
					null, new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							Intent resultIntent = new Intent();
							resultIntent.putExtra("com.evtevex.android.activities.EXTRA_EVTEVEX_USER_ID",
									LoginSessionManager.getInstance().getEvteVexId());

							// The session is cleared on success too, matching the back path. The
							// caller gets only the id in the result.
							LoginSessionManager.getInstance().clearSessionData();

							setResult(RESULT_OK, resultIntent);
							finish();
						}
					});
		} else {
			super.onSuccess(request, response, requestCode);
		}
	}

	@Override
	public void onError(Request request, ErrorResponse errorResponse, int requestCode, boolean hideErrorDescription) {
		// Self-register errors go to handleError here. Any other request code falls through to
		// BaseActivity.
		if (requestCode == EvteVexApiConnector.SELF_REGISTER) {
			handleError(errorResponse, hideErrorDescription, requestCode);
		} else {
			super.onError(request, errorResponse, requestCode, hideErrorDescription);
		}
	}
	/**
	 * Styles each map key's first occurrence in the text with the emphasized colour, an underline
	 * and a click span that calls the mapped listener. LinkMovementMethod lets the checkbox text
	 * pass taps to those spans.
	 */
	private void setTextAction(CheckBoxWidget checkBox, String text,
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
		checkBox.setMovementMethod(LinkMovementMethod.getInstance());
		checkBox.setText(sb);
	}


}
