/*
 * Concrete base for actions that may change context. It fixes mayChangeContext to true and
 * registers its own subtypes, so JSON naming any of them is read through the same className scheme
 * as Action.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({
        @JsonSubTypes.Type(GenericAction.class),
        @JsonSubTypes.Type(LogoutAction.class),
        @JsonSubTypes.Type(ShowDisplayableAction.class),
        @JsonSubTypes.Type(ShowSelectingDisplayableAction.class),
        @JsonSubTypes.Type(SwitchViewAction.class),
        @JsonSubTypes.Type(ConditionalAction.class),
        @JsonSubTypes.Type(SetLocaleAction.class),
        @JsonSubTypes.Type(AndroidPayAvailabilityAction.class),
        @JsonSubTypes.Type(AndroidPayInitAction.class),
        @JsonSubTypes.Type(GooglePayInitAction.class)
})
@JsonTypeName(".ContextAction")
public class ContextAction extends Action {
    // MultitaskAction treats any non-null context action as changing context without calling this
    // method.
    @Override
    public boolean mayChangeContext() {
        return true;
    }
}
