/*
 * Holds the settings of a payment context action read from JSON: a token, follow-up actions for
 * success and failure, five boolean switches and two integer timings. Unlike the other actions in
 * this package, it doesn't override fillAnalyticsParams, so analytics get only the base class's
 * entries. The class only stores values and checks none of them, so a missing token stays null and
 * absent booleans and ints stay false and 0.
 */
package com.evtevex.android.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.action.ContextAction;

@JsonTypeName(".Przelewy24PayAction")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Przelewy24PayAction extends ContextAction {

    private String mToken;
    /**
     * Typed as the base Action, so any action subtype can be held as the success or failure
     * follow-up.
     */
    private Action mOnSuccess;
    private Action mOnFailed;
    private boolean mTestMode;
    private boolean mStoreLoginData;
    private boolean mUseMobileStyles;
    private boolean mReadSmsPasswords;
    /**
     * Both timings default to 0 when the JSON omits them, and no range is enforced on either.
     */
    private int mTimeLimit;
    private int mAutoFinishTimeout;
    /**
     * Jackson's default naming turns the accessors isDontAskForSaveLoginData and
     * setDontAskForSaveLoginData into the property dontAskForSaveLoginData.
     */
    private boolean mDontAskForSaveLoginData;

    public String getToken() {
        return mToken;
    }

    public void setToken(String mToken) {
        this.mToken = mToken;
    }

    public Action getOnSuccess() {
        return mOnSuccess;
    }

    public void setOnSuccess(Action mOnSuccess) {
        this.mOnSuccess = mOnSuccess;
    }

    public Action getOnFailed() {
        return mOnFailed;
    }

    public void setOnFailed(Action mOnFailed) {
        this.mOnFailed = mOnFailed;
    }

    public boolean isTestMode() {
        return mTestMode;
    }

    public void setTestMode(boolean mTestMode) {
        this.mTestMode = mTestMode;
    }

    public boolean isStoreLoginData() {
        return mStoreLoginData;
    }

    public void setStoreLoginData(boolean mStoreLoginData) {
        this.mStoreLoginData = mStoreLoginData;
    }

    public boolean isUseMobileStyles() {
        return mUseMobileStyles;
    }

    public void setUseMobileStyles(boolean mUseMobileStyles) {
        this.mUseMobileStyles = mUseMobileStyles;
    }

    public boolean isReadSmsPasswords() {
        return mReadSmsPasswords;
    }

    public void setReadSmsPasswords(boolean mReadSmsPasswords) {
        this.mReadSmsPasswords = mReadSmsPasswords;
    }

    public int getTimeLimit() {
        return mTimeLimit;
    }

    public void setTimeLimit(int mTimeLimit) {
        this.mTimeLimit = mTimeLimit;
    }

    public int getAutoFinishTimeout() {
        return mAutoFinishTimeout;
    }

    public void setAutoFinishTimeout(int mAutoFinishTimeout) {
        this.mAutoFinishTimeout = mAutoFinishTimeout;
    }

    public boolean isDontAskForSaveLoginData() {
        return mDontAskForSaveLoginData;
    }

    public void setDontAskForSaveLoginData(boolean mDontAskForSaveLoginData) {
        this.mDontAskForSaveLoginData = mDontAskForSaveLoginData;
    }
}
