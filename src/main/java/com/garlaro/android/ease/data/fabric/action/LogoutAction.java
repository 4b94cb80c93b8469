package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Only a type marker; all behaviour comes from ContextAction.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".LogoutAction")
public class LogoutAction extends ContextAction {
}
