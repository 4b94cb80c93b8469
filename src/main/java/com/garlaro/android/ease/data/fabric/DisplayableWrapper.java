/*
 * Pairs a displayable element with the action bound to it; both public fields are filled directly
 * by Jackson and may be null.
 */
package com.garlaro.android.ease.data.fabric;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.displayable.Displayable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DisplayableWrapper {
	public Displayable	displayable;
	public Action		action;
}
