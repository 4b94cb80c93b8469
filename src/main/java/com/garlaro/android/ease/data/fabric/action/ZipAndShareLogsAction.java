/*
 * Carries an email address and always reports no context change. It extends Action directly, so it
 * is not one of NonContextAction's registered subtypes.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ZipAndShareLogsAction")
public class ZipAndShareLogsAction extends Action {

    /**
     * A plain string with no format check, which is null when the JSON omits it.
     */
    private String mEmailAddress;

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        mEmailAddress = emailAddress;
    }

    @Override
    public boolean mayChangeContext() {
        return false;
    }

}
