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
 * Changes a credential of the account (PIN or password): the secret that authorises the change,
 * the new value and its repetition are sent once the form is valid and both new values match; a
 * confirmation is shown and the screen closes once it is dismissed.
 */
public abstract class ChangeCredentialActivity extends BaseActivity {

	private final int mLayoutId;
	private final int[] mFieldIds;
	private final int mTitleId;
	private final int mNotMatchingMessageId;
	private final int mSuccessMessageId;
	private final int mRequestId;

	private TextFieldWidget mAuthorisingField;
	private TextFieldWidget mNewValueField;
	private TextFieldWidget mRepeatValueField;

	/**
	 * @param fieldIds the authorising field, the new value and its repetition
	 * @param requestId the API request whose answer ends the change
	 */
	protected ChangeCredentialActivity(int layoutId, int[] fieldIds, int titleId, int notMatchingMessageId,
			int successMessageId, int requestId) {
		mLayoutId = layoutId;
		mFieldIds = fieldIds;
		mTitleId = titleId;
		mNotMatchingMessageId = notMatchingMessageId;
		mSuccessMessageId = successMessageId;
		mRequestId = requestId;
	}

	/** Sends the change with the authorising secret and the new value. */
	protected abstract void sendChange(String authorisingValue, String newValue, String loaderText);

	/** Called when the server has taken the change, before the confirmation is shown. */
	protected void onChanged(Request request) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(mLayoutId);

		mAuthorisingField = (TextFieldWidget) findViewById(mFieldIds[0]);
		mNewValueField = (TextFieldWidget) findViewById(mFieldIds[1]);
		mRepeatValueField = (TextFieldWidget) findViewById(mFieldIds[2]);

		findViewById(R.id.save_button).setOnClickListener(mSaveButtonClickListener);
	}

	private View.OnClickListener mSaveButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getFormFieldValidator().validateFields(getRegisteredFields(), null);

			if (getFormFieldValidator().areFieldsValid()) {
				final String authorisingValue = mAuthorisingField.getText().toString();
				final String newValue = mNewValueField.getText().toString();
				final String repeatedValue = mRepeatValueField.getText().toString();

				if (repeatedValue.equals(newValue)) {
					String loaderText = showLoader(getResources().getString(R.string.loader_text_loading));
					sendChange(authorisingValue, newValue, loaderText);
				} else {
					showErrorDialog(getResources().getString(mTitleId),
							getResources().getString(mNotMatchingMessageId), null);
				}
			} else {
				handleValidationError();
			}
		}
	};

	@Override
	public void onSuccess(Request request, SuccessResponse response, int requestCode) {
		if (requestCode == mRequestId) {
			LogAnalyticsResolver.getInstance().logSuccessfulResponse(this, requestCode);

			onChanged(request);

			hideLoader();

			showErrorDialog(getString(mTitleId), getString(mSuccessMessageId),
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
	public void onError(Request request, ErrorResponse errorResponse, int requestCode, boolean hideErrorDescription) {
		if (requestCode == mRequestId) {
			handleError(errorResponse, hideErrorDescription, requestCode);
		} else {
			super.onError(request, errorResponse, requestCode, hideErrorDescription);
		}
	}
}
