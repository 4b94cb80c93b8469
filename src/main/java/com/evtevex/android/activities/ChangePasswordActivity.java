package com.evtevex.android.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.net.APIRequest;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.garlaro.android.ease.widget.view.TextFieldWidget;
import com.evtevex.android.R;

/**
 * Changes the login password. The change is authorised with the PIN (the write credentials that
 * changePassword sends as writeCreds); after success the stored password is replaced, so that
 * automatic login keeps working, and the screen closes once the confirmation is dismissed.
 */
public class ChangePasswordActivity extends BaseActivity {

	private TextFieldWidget mPinField;
	private TextFieldWidget mNewPasswordField;
	private TextFieldWidget mRepeatPasswordField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.change_password);

		mPinField = (TextFieldWidget) findViewById(R.id.pin_field);
		mNewPasswordField = (TextFieldWidget) findViewById(R.id.new_password_field);
		mRepeatPasswordField = (TextFieldWidget) findViewById(R.id.repeat_password_field);


		findViewById(R.id.save_button).setOnClickListener(mSaveButtonClickListener);
	}

	private View.OnClickListener mSaveButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getFormFieldValidator().validateFields(getRegisteredFields(), null);

			if (getFormFieldValidator().areFieldsValid()) {
				final String pin = mPinField.getText().toString();
				final String newPassword = mNewPasswordField.getText().toString();
				final String repeatedPassword = mRepeatPasswordField.getText().toString();

				if (repeatedPassword.equals(newPassword)) {
					String loaderText = showLoader(getResources().getString(R.string.loader_text_loading));
					getEvteVexApiConnector().changePassword(pin, newPassword, loaderText, 10002);
				} else {
					showErrorDialog(getResources().getString(R.string.change_password_title),
							getResources().getString(R.string.error_not_matching_password_msg), null);
				}
			} else {
				handleValidationError();
			}
		}
	};

	@Override
	public void onSuccess(Request request, SuccessResponse response, int requestCode) {
		if (requestCode == 2003) {
			LogAnalyticsResolver.getInstance().logSuccessfulResponse(this, requestCode);

			// The stored password must follow the change, or the next automatic login fails. It is
			// taken from the request that was sent.
			if (request instanceof APIRequest) {
				JsonNode requestBody = ((APIRequest) request).getJsonBody();
				if (requestBody.has("newPassword")) {
					getCredentialsManager().setUserPassword(requestBody.get("newPassword").asText());
				}
			}

			hideLoader();

			showErrorDialog(getString(R.string.change_password_title), getString(R.string.change_password_success_desc),
					null, new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
		} else {
			super.onSuccess(request, response, requestCode);
		}
	}

	@Override
	public void onError(Request request, ErrorResponse errorResponse, int requestCode, boolean keepLoaderVisible) {
		if (requestCode == 2003) {
			handleError(errorResponse, keepLoaderVisible, requestCode);
		} else {
			super.onError(request, errorResponse, requestCode, keepLoaderVisible);
		}
	}
}
