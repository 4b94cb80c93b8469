package com.evtevex.android.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.garlaro.android.ease.widget.view.TextFieldWidget;
import com.evtevex.android.R;

/**
 * Changes the PIN: the current PIN, the new one and its repetition are sent with changePIN; a
 * confirmation is shown and the screen closes once it is dismissed.
 */
public class ChangePinActivity extends BaseActivity {

	private TextFieldWidget mOldPinField;
	private TextFieldWidget mNewPinField;
	private TextFieldWidget mRepeatPinField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.change_pin);

		mOldPinField = (TextFieldWidget) findViewById(R.id.old_pin_field);
		mNewPinField = (TextFieldWidget) findViewById(R.id.new_pin_field);
		mRepeatPinField = (TextFieldWidget) findViewById(R.id.repeat_pin_field);


		findViewById(R.id.save_button).setOnClickListener(mSaveButtonClickListener);
	}

	private View.OnClickListener mSaveButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getFormFieldValidator().validateFields(getRegisteredFields(), null);

			if (getFormFieldValidator().areFieldsValid()) {
				final String oldPin = mOldPinField.getText().toString();
				final String newPin = mNewPinField.getText().toString();
				final String repeatedPin = mRepeatPinField.getText().toString();

				if (repeatedPin.equals(newPin)) {
					String loaderText = showLoader(getResources().getString(R.string.loader_text_loading));
					getEvteVexApiConnector().changePin(oldPin, newPin, loaderText, 10002);
				} else {
					showErrorDialog(getResources().getString(R.string.change_pin_title),
							getResources().getString(R.string.error_not_matching_pin_msg), null);
				}
			} else {
				handleValidationError();
			}
		}
	};

	@Override
	public void onSuccess(Request request, SuccessResponse response, int requestCode) {
		if (requestCode == 2004) {
			LogAnalyticsResolver.getInstance().logSuccessfulResponse(this, requestCode);

			hideLoader();

			showErrorDialog(getString(R.string.change_pin_title), getString(R.string.change_pin_success_desc),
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
		if (requestCode == 2004) {
			handleError(errorResponse, keepLoaderVisible, requestCode);
		} else {
			super.onError(request, errorResponse, requestCode, keepLoaderVisible);
		}
	}
}
