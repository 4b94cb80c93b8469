/*
 * Carries no data and always reports that it may change the context, so any SequentialAction
 * holding it reports true as well.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ShowDefaultScreenAction")
public class ShowDefaultScreenAction extends Action {

    @Override
    public boolean mayChangeContext() {
        return true;
    }

}
