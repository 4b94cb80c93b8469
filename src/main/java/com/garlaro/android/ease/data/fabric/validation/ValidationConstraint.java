/*
 * Abstract root of the validation constraint hierarchy read from JSON. The "className" property,
 * for example ".ValidationIntRange", selects one of the eight registered subtypes. Each subtype
 * inherits the error message held here. Because this class is abstract, every constraint object
 * built from JSON is an instance of one of those subtypes, and unknown JSON properties are
 * ignored.
 */
package com.garlaro.android.ease.data.fabric.validation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({
        @JsonSubTypes.Type(ValidationConstraintValue.class),
        @JsonSubTypes.Type(ValidationIntRange.class),
        @JsonSubTypes.Type(ValidationDateRange.class),
        @JsonSubTypes.Type(ValidationSequenceOccurrence.class),
        @JsonSubTypes.Type(ValidationConjunctionGroup.class),
        @JsonSubTypes.Type(ValidationTimeRange.class),
        @JsonSubTypes.Type(ValidationConstraintEmail.class),
        @JsonSubTypes.Type(ValidationFieldEquality.class)
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "className")
@JsonTypeName(".ValidationConstraint")
public abstract class ValidationConstraint {

    // Shared by every subtype; null unless the JSON supplies validationErrorMessage.
    private String mValidationErrorMessage;

    public String getValidationErrorMessage() {
        return mValidationErrorMessage;
    }

    public void setValidationErrorMessage(String validationErrorMessage) {
        mValidationErrorMessage = validationErrorMessage;
    }

}
