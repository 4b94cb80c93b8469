/*
 * Abstract root of a polymorphic action model read from JSON by Jackson: each object names its
 * concrete type in a "className" property, which is matched against the @JsonTypeName values of
 * the subtypes registered in @JsonSubTypes, and unknown fields are ignored. Subclasses decide
 * whether running them may change context, and they may add entries to the analytics map.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({
        @JsonSubTypes.Type(NonContextAction.class),
        @JsonSubTypes.Type(ContextAction.class),
        @JsonSubTypes.Type(ExitAction.class),
        @JsonSubTypes.Type(MultitaskAction.class),
        @JsonSubTypes.Type(SequentialAction.class),
        @JsonSubTypes.Type(LaunchAction.class),
        @JsonSubTypes.Type(AddAppointmentAction.class),
        @JsonSubTypes.Type(ZipAndShareLogsAction.class),
        @JsonSubTypes.Type(ShowDefaultScreenAction.class),
        @JsonSubTypes.Type(SetOverlayGroupVisibilityAction.class)
})
@JsonTypeInfo(
        include = JsonTypeInfo.As.PROPERTY,
        property = "className",
        use = JsonTypeInfo.Id.NAME)
@JsonTypeName(".Action")
public abstract class Action {
    // Answered per subtype: true for ContextAction, ExitAction and LaunchAction, false for
    // AddAppointmentAction, and derived from its parts by MultitaskAction.
    public abstract boolean mayChangeContext();

    public void fillAnalyticsParams(Map<String, String> params) {
        // Uses the runtime class's simple name, so a LaunchAction that calls super records
        // "LaunchAction" under Action_Name. A second call overwrites the key.
        params.put("Action_Name", getClass().getSimpleName());
    }
}
