/*
 * Describes a NativeScreen to open, an optional permission and a map of string parameters, bound
 * by Jackson under ".ShowNativeScreenAction". Two classes named Types are in play: the imported
 * one is this package's own, and the permission type is written fully qualified to reach the base
 * library's. Analytics get the screen's name only when a screen is set.
 */
package com.evtevex.android.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.action.ContextAction;
import com.evtevex.android.data.fabric.Types;

import java.util.HashMap;
import java.util.Map;

@JsonTypeName(".ShowNativeScreenAction")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShowNativeScreenAction extends ContextAction {
    /**
     * Key strings that callers can look up in the parameters map.
     */
    public static final String PARAM_FIELD_FOR_CARD_NUMBER = "fieldForCardNumber";
    public static final String PARAM_FIELD_FOR_EXPIRATION_MONTH = "fieldForExpirationMonth";
    public static final String PARAM_FIELD_FOR_EXPIRATION_YEAR = "fieldForExpirationYear";

    private Types.NativeScreen mNativeScreen;
    private com.garlaro.android.ease.data.fabric.Types.Permission mPermission;
    /**
     * Starts as an empty HashMap, so getParameters returns null only after setParameters is given
     * null, as when the JSON holds an explicit null.
     */
    private Map<String, String> mParameters = new HashMap<>();

    @Override
    public void fillAnalyticsParams(Map<String, String> map) {
        super.fillAnalyticsParams(map);

        if (mNativeScreen != null) {
            // name() gives the constant's declared text, for example CODE_SCANNER, whatever
            // toString returns.
            map.put("Native_Screen", mNativeScreen.name());
        }
    }

    public Types.NativeScreen getNativeScreen() {
        return mNativeScreen;
    }

    public void setNativeScreen(Types.NativeScreen mNativeScreen) {
        this.mNativeScreen = mNativeScreen;
    }

    public com.garlaro.android.ease.data.fabric.Types.Permission getPermission() {
        return mPermission;
    }

    public void setPermission(com.garlaro.android.ease.data.fabric.Types.Permission mPermission) {
        this.mPermission = mPermission;
    }

    public Map<String, String> getParameters() {
        return mParameters;
    }

    public void setParameters(Map<String, String> mParameters) {
        this.mParameters = mParameters;
    }
}
