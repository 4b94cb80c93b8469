/*
 * Fills the user-data screen with the phone number, name and email of the current login session
 * and the app's version name. The session getters return null when there is no session or no
 * account info.
 */
package com.evtevex.android.activities;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.evtevex.android.R;
import com.evtevex.android.apiclient.LoginSessionManager;

public class UserDataActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_data);

		buildUserData();
	}

	private void buildUserData() {
		LoginSessionManager loginSessionManager = LoginSessionManager.getInstance();
		String info;

		info = loginSessionManager.getPhoneNumber();
		((TextView) findViewById(R.id.user_data_phone_number)).setText(info);

		info = loginSessionManager.getName();
		((TextView) findViewById(R.id.user_data_name)).setText(info);

		info = loginSessionManager.getEmail();
		((TextView) findViewById(R.id.user_data_email)).setText(info);

		// If the version lookup fails, the version view is left as it is and the other fields stay
		// filled.
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.user_data_app_version)).setText(info);
		} catch (PackageManager.NameNotFoundException ignore) {
		} catch (Resources.NotFoundException e) {
		}
	}

}
