/*
 * Holds the one in-process LoginSession in a lazily created singleton, set on login and dropped by
 * clearSessionData. Each getter returns null when there is no session, or no account info where
 * the value comes from it. setAccountInfo needs a session to be set first. Setting a session that
 * has account info also reports a login to analytics.
 */
package com.evtevex.android.apiclient;

import android.content.Context;
import android.text.TextUtils;

import com.garlaro.android.ease.analytics.AnalyticsManager;
import com.garlaro.android.ease.data.internal.MoneyAmount;
import com.evtevex.android.data.internal.LoginSession;
import com.evtevex.android.data.internal.EvteVexMoneyAmount;

public final class LoginSessionManager {
	private static LoginSessionManager sInstance;

	public static LoginSessionManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoginSessionManager();
		}

		return sInstance;
	}

	private LoginSession mData;

	private LoginSessionManager() {
	}

	public void setLoginSessionData(Context context, LoginSession sessionData) {
		mData = sessionData;
		if (mData != null && mData.accountInfo != null) {
			AnalyticsManager.getInstance(context).logUserLoggedIn(context, mData.accountInfo);
		}
	}

	public void setAccountInfo(LoginSession.AccountInfo accountInfo) {
		mData.accountInfo = accountInfo;
	}

	public void clearSessionData() {
		mData = null;
	}

	public boolean hasSessionId() {
		// An empty session id counts as no session.
		return mData != null && !TextUtils.isEmpty(mData.sessionId);
	}

	public String getSessionId() {
		return mData != null ? mData.sessionId : null;
	}

	public String getEvteVexId() {
		return mData != null && mData.accountInfo != null ? mData.accountInfo.evteVexId : null;
	}

	/**
	 * Corrupts the current session id by appending a character, so it no longer matches the one in use.
	 */
	public void corruptSessionId() {
		if (mData != null) {
			// Does nothing when no session is held.
			mData.sessionId += "_";
		}
	}

	public String getPermissions() {
		return mData != null ? mData.permissions : null;
	}

	public String getPhoneNumber() {
		return mData != null && mData.accountInfo != null ? mData.accountInfo.phone : null;
	}

	public String getName() {
		return mData != null && mData.accountInfo != null ? mData.accountInfo.name : null;
	}

	public String getEmail() {
		return mData != null && mData.accountInfo != null ? mData.accountInfo.email : null;
	}

	public MoneyAmount getAccountAmount() {
		// Builds a new EvteVexMoneyAmount from the balance in ticks on every call.
		return mData != null && mData.accountInfo != null ? new EvteVexMoneyAmount(
				mData.accountInfo.availableBalanceInTicks) : null;
	}

}
