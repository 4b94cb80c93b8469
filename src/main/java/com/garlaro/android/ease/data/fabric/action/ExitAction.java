/*
 * Marks an exit step, and it may always change context. MultitaskAction turns each exit into a
 * close-popup or close-screen flag instead of storing it.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ExitAction")
public class ExitAction extends Action {
    @Override
    public boolean mayChangeContext() {
        return true;
    }
}
