/*
 * Base for actions that report they never change the context, because mayChangeContext is fixed to
 * false. The listed subclasses that don't override it inherit that answer. Jackson uses the
 * registered subtypes and their type names to pick the concrete class when this type is read from
 * JSON, and ignores properties it doesn't know.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonSubTypes({
        @JsonSubTypes.Type(value = ChangeViewDataAction.class),
        @JsonSubTypes.Type(value = SettingsAction.class),
        @JsonSubTypes.Type(value = SwitchTabAction.class),
        @JsonSubTypes.Type(value = ShowEmbeddedPopupAction.class),
        @JsonSubTypes.Type(value = DelayedAction.class),
        @JsonSubTypes.Type(value = SetCredentialsAction.class),
        @JsonSubTypes.Type(value = ClearPagingDataAction.class),
        @JsonSubTypes.Type(value = InsiderAddEventAction.class),
        @JsonSubTypes.Type(value = InsiderSetUserAttributesAction.class)
})
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".NonContextAction")
public class NonContextAction extends Action {

    // Because this is a constant false, a SequentialAction that holds only these actions also
    // reports no context change.
    @Override
    public boolean mayChangeContext() {
        return false;
    }

}
