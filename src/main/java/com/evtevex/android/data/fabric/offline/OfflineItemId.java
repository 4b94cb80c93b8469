/*
 * Three-string identifier for an offline item, bound from JSON through its getters and setters
 * with unknown properties ignored. No field is checked, so any may be null. The class defines no
 * equals or hashCode, so two instances with equal strings are still different objects.
 */
package com.evtevex.android.data.fabric.offline;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfflineItemId {
    private String mServiceType;
    private String mMerchantEvteVexId;
    private String mPaymentReference;

    public String getServiceType() {
        return mServiceType;
    }

    public String getMerchantEvteVexId() {
        return mMerchantEvteVexId;
    }

    public String getPaymentReference() {
        return mPaymentReference;
    }

    public void setServiceType(String serviceType) {
        mServiceType = serviceType;
    }

    public void setMerchantEvteVexId(String merchantEvteVexId) {
        mMerchantEvteVexId = merchantEvteVexId;
    }

    public void setPaymentReference(String paymentReference) {
        mPaymentReference = paymentReference;
    }
}
