/*
 * Carries a Types.Visibility value and reports that it never changes the context. It extends
 * Action directly, so it is not among NonContextAction's registered subtypes even though it gives
 * the same false answer.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Types;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".SetOverlayGroupVisibilityAction")
public class SetOverlayGroupVisibilityAction extends Action {

    private Types.Visibility visibility;


    public Types.Visibility getVisibility() {
        return visibility;
    }

    public void setVisibility(Types.Visibility visibility) {
        this.visibility = visibility;
    }

    @Override
    public boolean mayChangeContext() {
        return false;
    }

}
