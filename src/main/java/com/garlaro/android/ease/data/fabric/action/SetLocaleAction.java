/*
 * Carries a language string read from JSON under ".SetLocaleAction". Being a ContextAction, its
 * context-change answer comes from that superclass rather than from this class.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".SetLocaleAction")
public class SetLocaleAction extends ContextAction {

    private String mLanguage;

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

}
