package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Context action starting a Google Pay payment for the amount at the given PayU point of sale; the
 * confirm pay action (a GenericAction) runs afterwards with the obtained googlePayToken added to
 * its data for fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".GooglePayInitAction")
public class GooglePayInitAction extends ContextAction {
    private String mPosId;
    /**
     * A double, so decimal amounts are not exact, e.g. 0.1 has no exact binary value.
     */
    private double mAmount;
    private Action mConfirmPayAction;

    /**
     * The no-argument constructor lets Jackson create the action before setting its fields.
     */
    public GooglePayInitAction() {
    }

    public String getPosId() {
        return mPosId;
    }

    public void setPosId(String posId) {
        mPosId = posId;
    }

    public double getAmount() {
        return mAmount;
    }

    public void setAmount(double amount) {
        mAmount = amount;
    }

    public Action getConfirmPayAction() {
        return mConfirmPayAction;
    }

    public void setConfirmPayAction(Action confirmPayAction) {
        mConfirmPayAction = confirmPayAction;
    }
}
