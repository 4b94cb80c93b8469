/*
 * Carries the data of the context action that Jackson binds under the type name
 * ".ConfirmPayAction": maps of sources and data per field, a payment reference and the name of a
 * credentials data source. Unknown JSON properties are ignored, so extra fields from the server
 * don't make parsing fail. Apart from the accessors, its only behaviour is adding the payment
 * reference to the analytics map.
 */
package com.evtevex.android.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.action.ContextAction;

import java.util.Map;

@JsonTypeName(".ConfirmPayAction")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfirmPayAction extends ContextAction {
    private Map<String, String> mSourcesForFields;
    private Map<String, String> mDataForFields;
    private String mPaymentReference;
    private String mCredentialsDataSource;

    @Override
    public void fillAnalyticsParams(Map<String, String> map) {
        // The base entries go in first, so the put below overwrites any base entry stored under
        // the same key.
        super.fillAnalyticsParams(map);

        // The value is put even when it is null.
        map.put("Payment_Reference", mPaymentReference);
    }

    public Map<String, String> getSourcesForFields() {
        return mSourcesForFields;
    }

    public Map<String, String> getDataForFields() {
        return mDataForFields;
    }

    public void setSourcesForFields(Map<String, String> mSourcesForFields) {
        this.mSourcesForFields = mSourcesForFields;
    }

    public void setDataForFields(Map<String, String> mDataForFields) {
        this.mDataForFields = mDataForFields;
    }

    public String getPaymentReference() {
        return mPaymentReference;
    }

    public String getCredentialsDataSource() {
        return mCredentialsDataSource;
    }

    public void setPaymentReference(String mPaymentReference) {
        this.mPaymentReference = mPaymentReference;
    }

    public void setCredentialsDataSource(String mCredentialsDataSource) {
        this.mCredentialsDataSource = mCredentialsDataSource;
    }


}
