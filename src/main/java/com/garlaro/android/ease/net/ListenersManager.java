/*
 * Keeps one shared list of waiting listeners, which never holds more than one LoginListener. A
 * LoginListener stores a request that is waiting on login, along with its executor. After
 * updateApiConnector hands it a new ApiConnector, onLoginSuccess replays the request and
 * onLoginFailed posts a credentials error for it. updateApiConnector must run before
 * onLoginFailed, which reads the connector it stores.
 */
package com.garlaro.android.ease.net;

import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.ResponseListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListenersManager {
	private List<Listener> mWaitingListeners = new ArrayList<Listener>();

	private static ListenersManager sListenersManager;

	private ListenersManager() {

	}

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static ListenersManager getInstance() {
		if (sListenersManager == null) {
			sListenersManager = new ListenersManager();
		}

		return sListenersManager;
	}

	public LoginListener getLoginListener() {
		for (Listener listener : mWaitingListeners) {
			if (listener instanceof LoginListener) {
				return (LoginListener) listener;
			}
		}

		return null;
	}

	public void createLoginListener(ApiRequestExecutor apiRequestExecutor, Request request, boolean preRequestLogin) {
		LoginListener newLoginListener = new LoginListener(apiRequestExecutor, request, preRequestLogin);

		// If a LoginListener is already waiting, the new one is dropped, so the first stored
		// request wins.
		for (Listener listener : mWaitingListeners) {
			if (listener instanceof LoginListener) {
				return;
			}
		}
		
		mWaitingListeners.add(newLoginListener);
	}

	public void clearLoginListeners() {
		clearListeners(LoginListener.class);
	}

	public void clearListeners(Class<?> listenerClass) {
		Iterator<Listener> iter = mWaitingListeners.iterator();
		while (iter.hasNext()) {
			// Matches the exact runtime class with equals, so subclasses of listenerClass stay;
			// removing through the iterator avoids a ConcurrentModificationException.
			if (iter.next().getClass().equals(listenerClass)) {
				iter.remove();
			}
		}
	}

	public interface Listener {

	}

	public static class LoginListener implements Listener {
		ApiConnector mApiConnector;
		ApiRequestExecutor mApiRequestExecutor;
		Request mRequest;
		boolean mPreRequestLogin;

		public LoginListener(ApiRequestExecutor apiRequestExecutor, Request request, boolean preRequestLogin) {
			mApiRequestExecutor = apiRequestExecutor;
			mRequest = request;
			mPreRequestLogin = preRequestLogin;
		}

		public void updateApiConnector(ApiConnector apiConnector) {
			mApiConnector = apiConnector;

			if (mRequest != null) {
				if (mRequest instanceof APIRequest) {
					// Takes the response listener bound under the request's id on its old
					// connector, rebinds it on the new connector and repoints the request, so the
					// replayed call reports to the same listener.
					ResponseListener responseListener = ((APIRequest) mRequest).getApiConnector().getResponseListener((((APIRequest) mRequest).getBindedListenerId()));

					// Set context to the listener's context provider if it has one
					if (responseListener instanceof DisplayableReader.GetDisplayableResponseListener) {
						((DisplayableReader.GetDisplayableResponseListener) responseListener).getContextProvider().setContext(apiConnector.getContext());
					}
					mApiConnector.bindResponseListener(((APIRequest) mRequest).getBindedListenerId(), responseListener);
					((APIRequest) mRequest).setApiConnector(mApiConnector);
				}
			}

			// Runs even when mRequest is null or not an APIRequest.
			mApiRequestExecutor.setApiConnector(apiConnector);
		}

		public void onLoginSuccess() {
			if (mRequest instanceof APIRequest) {
				mApiRequestExecutor.execute(((APIRequest) mRequest).getApiProcedureCode(), ((APIRequest) mRequest).getBindedListenerId(), null);
			} else {
				// Requests that are not APIRequests are executed with the fixed arguments -1 and
				// 0.
				mApiRequestExecutor.execute(-1, 0, null);
			}
		}

		public void onLoginFailed() {
			// mApiConnector is null until updateApiConnector runs, so calling this earlier throws
			// NullPointerException.
			mApiConnector.getRequestSender().postError(mRequest, ErrorResponse.CREDENTIALS_ERROR, mPreRequestLogin);
		}

	}
}
