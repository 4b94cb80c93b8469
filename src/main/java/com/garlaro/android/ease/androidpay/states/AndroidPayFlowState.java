/*
 * Holds what each Google Pay flow stage carries: the action to show once the stage ends and
 * whether the current screen should close first. Subclass constructors fill the protected fields
 * directly.
 */
package com.garlaro.android.ease.androidpay.states;

import com.garlaro.android.ease.data.fabric.action.ShowDisplayableAction;

public abstract class AndroidPayFlowState {

    protected ShowDisplayableAction mNextShowDisplayableAction;

    protected boolean mCloseCurrent;

    public ShowDisplayableAction getNextShowDisplayableAction() {
        return mNextShowDisplayableAction;
    }

    public void setNextShowDisplayableAction(ShowDisplayableAction nextShowDisplayableAction) {
        mNextShowDisplayableAction = nextShowDisplayableAction;
    }

    public boolean isCloseCurrent() {
        return mCloseCurrent;
    }

    public void setCloseCurrent(boolean closeCurrent) {
        mCloseCurrent = closeCurrent;
    }
}
