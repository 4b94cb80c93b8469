/*
 * Carries order, merchant and token strings plus a nested ShowDisplayableAction and a close flag,
 * each set by Jackson through its setter. Because it is a ContextAction, it always reports that it
 * may change context.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".AndroidPayInitAction")
public class AndroidPayInitAction extends ContextAction {
    private String mOrderId;
    private String mMerchantName;
    /**
     * Exposed through getAccessToken but not added to the analytics map, unlike the order id and
     * the merchant name.
     */
    private String mAccessToken;
    private ShowDisplayableAction mShowDisplayableAction;
    private boolean mCloseCurrent;

    public AndroidPayInitAction() {
    }

    @Override
    public void fillAnalyticsParams(Map<String, String> params) {
        super.fillAnalyticsParams(params);
        // Order id and merchant name are put as they are. Whether a null value is accepted depends
        // on the map the caller passes in.
        params.put("Order_Id", mOrderId);
        params.put("Merchant_Name", mMerchantName);
        // Requires the nested ShowDisplayableAction to be set. It uses the same Displayable_Id key
        // as AndroidPayAvailabilityAction.
        params.put("Displayable_Id", mShowDisplayableAction.getDisplayableId());
        params.put("CloseCurrent", mCloseCurrent ? "true" : "false");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public void setOrderId(String orderId) {
        mOrderId = orderId;
    }

    public String getMerchantName() {
        return mMerchantName;
    }

    public void setMerchantName(String merchantName) {
        mMerchantName = merchantName;
    }

    public ShowDisplayableAction getShowDisplayableAction() {
        return mShowDisplayableAction;
    }

    public void setShowDisplayableAction(ShowDisplayableAction showDisplayableAction) {
        mShowDisplayableAction = showDisplayableAction;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public boolean isCloseCurrent() {
        return mCloseCurrent;
    }

    public void setCloseCurrent(boolean closeCurrent) {
        mCloseCurrent = closeCurrent;
    }
}
