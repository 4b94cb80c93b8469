/*
 * Constraint subtype with no fields beyond the inherited error message; JSON selects it with
 * className ".ValidationConstraintEmail".
 */
package com.garlaro.android.ease.data.fabric.validation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ValidationConstraintEmail")
public class ValidationConstraintEmail extends ValidationConstraint {

}
