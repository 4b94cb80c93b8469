package com.evtevex.android.activities;

import com.evtevex.android.R;
import com.evtevex.android.apiclient.EvteVexApiConnector;

/**
 * Changes the PIN: the current PIN, the new one and its repetition are sent with changePIN; a
 * confirmation is shown and the screen closes once it is dismissed.
 */
public class ChangePinActivity extends ChangeCredentialActivity {

	public ChangePinActivity() {
		super(R.layout.change_pin, new int[] {R.id.old_pin_field, R.id.new_pin_field, R.id.repeat_pin_field},
				R.string.change_pin_title, R.string.error_not_matching_pin_msg, R.string.change_pin_success_desc, EvteVexApiConnector.CHANGE_PIN);
	}

	@Override
	protected void sendChange(String oldPin, String newPin, String loaderText) {
		getEvteVexApiConnector().changePin(oldPin, newPin, loaderText, NEXT_STAGE_REQUEST_CODE);
	}
}
