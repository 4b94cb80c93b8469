/*
 * A NonContextAction holding a map of string attributes read from JSON. The getter returns the
 * stored map itself, so changes made through it affect this action.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".InsiderSetUserAttributesAction")
public class InsiderSetUserAttributesAction extends NonContextAction {
    private Map<String, String> mAttributes;

    public Map<String, String> getAttributes() {
        return mAttributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        mAttributes = attributes;
    }
}
