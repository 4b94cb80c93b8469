/*
 * Holds a login and a password field id read from JSON. As a NonContextAction it reports no
 * context change, and it does not override fillAnalyticsParams, so only the base entries reach
 * analytics.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".SetCredentialsAction")
public class SetCredentialsAction extends NonContextAction {

    // fields
    private String mLogin;
    private String mPasswordFieldId;


    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        mLogin = login;
    }

    public String getPasswordFieldId() {
        return mPasswordFieldId;
    }

    public void setPasswordFieldId(String passwordFieldId) {
        mPasswordFieldId = passwordFieldId;
    }

}
