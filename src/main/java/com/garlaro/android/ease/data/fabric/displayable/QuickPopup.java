/*
 * Holds a popup made of a title, a message and three button slots, positive, neutral and negative,
 * each with a text and an Action. Jackson reads it under ".QuickPopup". Each text and action is
 * stored separately and may be null on its own, because nothing here ties a slot's text to its
 * action or requires any slot to be filled.
 */
package com.garlaro.android.ease.data.fabric.displayable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.action.Action;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".QuickPopup")
public class QuickPopup extends Displayable {

    private String mTitle;
    private String mMessage;
    /**
     * The texts pair with the actions below by prefix, so that mPositiveText goes with
     * mPositiveAction. The class does not enforce this pairing.
     */
    private String mPositiveText;
    private String mNeutralText;
    private String mNegativeText;
    /**
     * Each Action is deserialized on its own, so its concrete type comes from its own JSON.
     */
    private Action mPositiveAction;
    private Action mNeutralAction;
    private Action mNegativeAction;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getPositiveText() {
        return mPositiveText;
    }

    public void setPositiveText(String positiveText) {
        mPositiveText = positiveText;
    }

    public String getNeutralText() {
        return mNeutralText;
    }

    public void setNeutralText(String neutralText) {
        mNeutralText = neutralText;
    }

    public String getNegativeText() {
        return mNegativeText;
    }

    public void setNegativeText(String negativeText) {
        mNegativeText = negativeText;
    }

    public Action getPositiveAction() {
        return mPositiveAction;
    }

    public void setPositiveAction(Action positiveAction) {
        mPositiveAction = positiveAction;
    }

    public Action getNeutralAction() {
        return mNeutralAction;
    }

    public void setNeutralAction(Action neutralAction) {
        mNeutralAction = neutralAction;
    }

    public Action getNegativeAction() {
        return mNegativeAction;
    }

    public void setNegativeAction(Action negativeAction) {
        mNegativeAction = negativeAction;
    }
}
