/*
 * A NonContextAction holding only an event name, bound from JSON through its setter. Analytics and
 * mayChangeContext are inherited.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".InsiderAddEventAction")
public class InsiderAddEventAction extends NonContextAction {
    private String mEventName;

    public String getEventName() {
        return mEventName;
    }

    public void setEventName(String eventName) {
        mEventName = eventName;
    }
}
