/*
 * Provides the credentials layer with a persistent device id, login-session storage and
 * login-state checks, all kept in the shared LoginSessionManager instance. The device id is built
 * once from the current time, random digits and a check value, then saved in the credentials
 * preferences and returned as the secured Android id. When a login response arrives, onLogin maps
 * its body to a LoginSession, stores it, and tells the listener whether the login succeeded, based
 * on the requested permission and any selfRegister permission. The session getters and login
 * checks read the state that onLogin stores.
 */
package com.evtevex.android.apiclient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.fabric.Types.Permission;
import com.garlaro.android.ease.data.fabric.action.ShowDisplayableAction;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.net.apiclient.CredentialsManager;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.evtevex.android.R;
import com.evtevex.android.activities.BaseActivity;
import com.evtevex.android.activities.RegisterPhoneNumberActivity;
import com.evtevex.android.data.internal.LoginSession;

import java.util.Calendar;
import java.util.Random;

public class EvteVexCredentialsManager extends CredentialsManager {

	private static final String CREDENTIALS_PREFERENCES_DEVICE_ID = "com.garlaro.android.ease.net.apiclient.EvteVexCredentialsManager.DEVICE_ID";

	private Context mContext;

	public EvteVexCredentialsManager(Context context) {
		super(context);
		mContext = context.getApplicationContext();
	}

	/**
	 * Builds a 22-digit id in three parts: the 14 timestamp digits with the first seven and the
	 * last seven interleaved (indices 0,7,1,8 up to 6,13), then six random digits, then a
	 * two-digit check value. The check value is the sum of each of the 20 digits times its weight
	 * in koef, modulo 99, so it lies between 0 and 98.
	 */
	private static String generateDeviceId() {
		// Holds one weight for each of the 20 digits that exist before the check value is added. A
		// shorter array would throw an exception in the summing loop.
		int[] koef = { 9, 2, 8, 3, 7, 4, 6, 5, 2, 9, 3, 8, 4, 7, 5, 6, 9, 2, 8, 3 };
		String mainId = DateFormat.format("yyyyMMddhhmmss", Calendar.getInstance()).toString();
		StringBuffer rand = new StringBuffer();
		StringBuffer id = new StringBuffer();
		int sum = 0;

		id.append(mainId.charAt(0));
		id.append(mainId.charAt(7));
		id.append(mainId.charAt(1));
		id.append(mainId.charAt(8));
		id.append(mainId.charAt(2));
		id.append(mainId.charAt(9));
		id.append(mainId.charAt(3));
		id.append(mainId.charAt(10));
		id.append(mainId.charAt(4));
		id.append(mainId.charAt(11));
		id.append(mainId.charAt(5));
		id.append(mainId.charAt(12));
		id.append(mainId.charAt(6));
		id.append(mainId.charAt(13));

		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		for (int i = 0; i < 6; i++) {
			rand.append(random.nextInt(10));
		}
		id.append(rand);

		for (int i = 0; i < id.length(); i++)
			sum = sum + koef[i] * (id.charAt(i) - '0');

		sum = sum % 99;

		// Pads the check value to two digits, so a sum of 7 becomes "07" and the id is always 22
		// characters long.
		if (sum < 10)
			id.append("0").append(sum);
		else
			id.append(sum);
		return id.toString();
	}

	/**
	 * The first call generates the id and saves it. Because commit writes synchronously, the id is
	 * saved before it is returned, and every later call reads back the same stored value.
	 */
	public String getDeviceId() {
		SharedPreferences preferences = getCredentialsPreferences();
		String id = preferences.getString(CREDENTIALS_PREFERENCES_DEVICE_ID, null);
		if (id == null) {
			id = generateDeviceId();
			SharedPreferences.Editor editor = getCredentialsPreferences().edit();
			editor.putString(CREDENTIALS_PREFERENCES_DEVICE_ID, id).commit();
		}
		return id;
	}

	@Override
	protected String getSecuredAndroidId(Context context) {
		return getDeviceId();
	}

	@Override
	protected void onLogin(SuccessResponse response, Permission accessToPermission, AutoLoginListener listener) {
		LoginSession loginSessionData;
		try {
			// convertValue throws IllegalArgumentException when the body cannot be mapped to
			// LoginSession. The catch below then reports a failed auto login.
			loginSessionData = JsonMapperProvider.getJsonMapper().convertValue(response.getResponseBody(), LoginSession.class);
			LoginSessionManager.getInstance().setLoginSessionData(mContext, loginSessionData);
			if (listener != null) {
				// A selfRegister session is handled by the requested permission. An anonymous
				// request clears the session and the stored password and then succeeds. A
				// registering-user request succeeds as it is. Any other permission fails. Sessions
				// without selfRegister always succeed.
				if ("selfRegister".equals(LoginSessionManager.getInstance().getPermissions())) {
					if (accessToPermission == Permission.ANONYMOUS) {
						LoginSessionManager.getInstance().clearSessionData();
						setUserPassword(null);
						listener.onAutoLoginSuccess();
					} else if (accessToPermission == Permission.REGISTERING_USER) {
						listener.onAutoLoginSuccess();
					} else {
						listener.onAutoLoginFailed();
					}
				} else {
					listener.onAutoLoginSuccess();
				}

			}
		} catch (IllegalArgumentException e) {
			if (listener != null) {
				listener.onAutoLoginFailed();
			}
		}
	}

	@Override
	protected void login(ApiConnector connector, String requestTag) {
		// Any other connector type makes this a no-op. The registered user's id and password are
		// sent, and the response goes to the credentials manager's listener.
		if (connector instanceof EvteVexApiConnector) {
			((EvteVexApiConnector) connector).login(connector.getContext(), getUserId(Permission.REGISTERED_USER),
					getUserPassword(Permission.REGISTERED_USER), null, null, null, requestTag,
					ApiConnector.CREDENTIALS_MANAGER_RESPONSE_LISTENER_ID);
		}
	}

	@Override
	public String getSessionId(Permission accessToPermission) {
		// An anonymous request with no session uses the permission's name as its session id. In
		// every other case the stored session id is returned.
		if (accessToPermission == Permission.ANONYMOUS) {
			if (!LoginSessionManager.getInstance().hasSessionId()) {
				return Permission.ANONYMOUS.toString();
			}
		}
		return LoginSessionManager.getInstance().getSessionId();
	}

	@Override
	public void corruptSessionId() {
		LoginSessionManager.getInstance().corruptSessionId();
	}

	@Override
	public boolean isLogged(Permission permission) {
		// Anonymous access never needs a session. A selfRegister session does not count as logged
		// in for any other permission.
		if (permission == Permission.ANONYMOUS) {
			return true;
		}

		if ("selfRegister".equals(LoginSessionManager.getInstance().getPermissions())) {
			return false;
		}

		return LoginSessionManager.getInstance().hasSessionId();
	}

	@Override
	public boolean isUserLogged(Permission permission, String userId) {
		// With an empty user id this is the same as isLogged. Otherwise it applies the same
		// anonymous and selfRegister rules and then requires a session.
		if (TextUtils.isEmpty(userId)) {
			return isLogged(permission);
		} else {
			if (permission == Permission.ANONYMOUS) {
				return true;
			}

			if ("selfRegister".equals(LoginSessionManager.getInstance().getPermissions())) {
				return false;
			}

			if (LoginSessionManager.getInstance().hasSessionId()) {
				// The id must match the logged-in EvteVex id, not just any open session.
				return userId.equals(LoginSessionManager.getInstance().getEvteVexId());
			} else {
				return false;
			}
		}
	}

	/**
	 * If the EVTEVEX_DEFAULT_REGISTRATION_SCREEN_ID resource is non-empty, that screen is shown as
	 * an anonymous displayable, but only when no session exists; otherwise nothing happens. If the
	 * resource is empty, the given intent, or a RegisterPhoneNumberActivity intent when it is
	 * null, is started for a result with requestCode.
	 */
	public void startUserRegistration(BaseActivity activity, Intent intent, int requestCode) {
		String screenId = activity.getString(R.string.EVTEVEX_DEFAULT_REGISTRATION_SCREEN_ID);
		if (!TextUtils.isEmpty(screenId)) {
			if (!LoginSessionManager.getInstance().hasSessionId()) {
				ShowDisplayableAction action = new ShowDisplayableAction();
				action.setDisplayableId(screenId);
				action.setPermission(Permission.ANONYMOUS);
				action.setRequestCode(requestCode);
				activity.executeAction(action);
			}
		} else {
			if (intent == null) {
				intent = new Intent(activity, RegisterPhoneNumberActivity.class);
			}
			activity.startActivityForResult(intent, requestCode);
		}
	}
}
