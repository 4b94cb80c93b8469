/*
 * Flow stage for an ongoing payment, adding an access token to the inherited next action and close
 * flag. The manager reports paying, and hands out this token, only while its state is this type.
 */
package com.garlaro.android.ease.androidpay.states;

import com.garlaro.android.ease.data.fabric.action.ShowDisplayableAction;

public class PaymentState extends AndroidPayFlowState {

    private String mAccessToken;

    public PaymentState(String accessToken, ShowDisplayableAction nextShowDisplayableAction, boolean closeCurrent) {
        mAccessToken = accessToken;
        mNextShowDisplayableAction = nextShowDisplayableAction;
        mCloseCurrent = closeCurrent;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }
}
