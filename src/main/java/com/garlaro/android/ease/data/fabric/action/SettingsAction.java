/*
 * Carries a key, a value and an expiration interval, and reports no context change through
 * NonContextAction. Its analytics override adds the key and value to whatever the superclass
 * already put in the map.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".SettingsAction")
public class SettingsAction extends NonContextAction {

    private String mKey;
    private String mValue;
    /**
     * This is a primitive long, so a JSON object without this property leaves it at 0.
     */
    private long mExpirationInterval;

    /**
     * Calls super first so the base entries stay in the map, then adds "Key" and "Value". The
     * expiration interval is not recorded, and a null key or value is passed to put as null.
     */
    @Override
    public void fillAnalyticsParams(Map<String, String> params) {
        super.fillAnalyticsParams(params);

        params.put("Key", mKey);
        params.put("Value", mValue);
    }


    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public long getExpirationInterval() {
        return mExpirationInterval;
    }

    public void setExpirationInterval(long expirationInterval) {
        mExpirationInterval = expirationInterval;
    }

}
