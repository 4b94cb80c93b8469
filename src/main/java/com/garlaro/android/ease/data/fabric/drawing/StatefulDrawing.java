/*
 * Pairs a drawing for the normal state with one for the pressed state, read by Jackson under
 * ".StatefulDrawing". Each state is a full polymorphic Drawing chosen by its own "className", so
 * it can be any subtype, including another StatefulDrawing.
 */
package com.garlaro.android.ease.data.fabric.drawing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".StatefulDrawing")
public class StatefulDrawing extends Drawing {

    private Drawing mNormalState;
    private Drawing mPressedState;

    public void setNormalState(Drawing normal) {
        mNormalState = normal;
    }

    public Drawing getNormalState() {
        return mNormalState;
    }

    public void setPressedState(Drawing pressed) {
        mPressedState = pressed;
    }

    public Drawing getPressedState() {
        return mPressedState;
    }

}
