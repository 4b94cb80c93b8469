/*
 * Flow stage used while Google Pay availability is checked; it adds nothing beyond the inherited
 * next action and close flag.
 */
package com.garlaro.android.ease.androidpay.states;

import com.garlaro.android.ease.data.fabric.action.ShowDisplayableAction;

public class VerificationState extends AndroidPayFlowState {

    public VerificationState(ShowDisplayableAction nextShowDisplayableAction, boolean closeCurrent) {
        mNextShowDisplayableAction = nextShowDisplayableAction;
        mCloseCurrent = closeCurrent;
    }
}
