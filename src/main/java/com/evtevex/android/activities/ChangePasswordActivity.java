package com.evtevex.android.activities;

import com.fasterxml.jackson.databind.JsonNode;
import com.garlaro.android.ease.net.APIRequest;
import com.garlaro.android.ease.net.Request;
import com.evtevex.android.R;
import com.evtevex.android.apiclient.EvteVexApiConnector;

/**
 * Changes the login password. The change is authorised with the PIN (the write credentials that
 * changePassword sends as writeCreds); after success the stored password is replaced, so that
 * automatic login keeps working, and the screen closes once the confirmation is dismissed.
 */
public class ChangePasswordActivity extends ChangeCredentialActivity {

	public ChangePasswordActivity() {
		super(R.layout.change_password, new int[] {R.id.pin_field, R.id.new_password_field, R.id.repeat_password_field},
				R.string.change_password_title, R.string.error_not_matching_password_msg,
				R.string.change_password_success_desc, EvteVexApiConnector.CHANGE_PASSWORD);
	}

	@Override
	protected void sendChange(String pin, String newPassword, String loaderText) {
		getEvteVexApiConnector().changePassword(pin, newPassword, loaderText, NEXT_STAGE_REQUEST_CODE);
	}

	@Override
	protected void onChanged(Request request) {
		// The stored password must follow the change, or the next automatic login fails. It is
		// taken from the request that was sent.
		if (request instanceof APIRequest) {
			JsonNode requestBody = ((APIRequest) request).getJsonBody();
			if (requestBody.has("newPassword")) {
				getCredentialsManager().setUserPassword(requestBody.get("newPassword").asText());
			}
		}
	}
}
