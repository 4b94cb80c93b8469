/*
 * Carries the data of the context action that Jackson binds under the type name ".InitPayAction":
 * maps of sources and data per field, a supplier id and product code, an array of message
 * prefixes, and data strings for a user message, a money amount and a message array. Unknown JSON
 * properties are ignored. Its only behaviour beyond accessors is adding the supplier id and
 * product code to analytics after the base class's entries.
 */
package com.evtevex.android.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.action.ContextAction;

import java.util.Map;

@JsonTypeName(".InitPayAction")
@JsonIgnoreProperties(ignoreUnknown = true)
public class InitPayAction extends ContextAction {
    private Map<String, String> mSourcesForFields;
    private Map<String, String> mDataForFields;

    private String mSupplierId;
    private String mProductCode;
    /**
     * Arrays are stored and handed out by reference, so a caller that changes a returned array
     * changes this object's contents too.
     */
    private String[] mCMsgPrefixes;

    private String mUserMessageData;
    private String mMoneyAmountData;
    private String[] mCMsgData;

    @Override
    public void fillAnalyticsParams(Map<String, String> map) {
        // Runs before the two puts below, so those keys win over any same-named base entries.
        super.fillAnalyticsParams(map);

        // Both values are put even when null, and the supplier id goes in before the product code.
        map.put("Supplier_Id", mSupplierId);
        map.put("Product_Code", mProductCode);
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

    public String getSupplierId() {
        return mSupplierId;
    }

    public String getProductCode() {
        return mProductCode;
    }

    /**
     * With Jackson's default bean naming, the lowercase "c" after "get" and "set" makes these
     * accessors bind the properties cMsgPrefixes and cMsgData.
     */
    public String[] getcMsgPrefixes() {
        return mCMsgPrefixes;
    }

    public void setSupplierId(String mSupplierId) {
        this.mSupplierId = mSupplierId;
    }

    public void setProductCode(String mProductCode) {
        this.mProductCode = mProductCode;
    }

    public void setcMsgPrefixes(String[] mCMsgPrefixes) {
        this.mCMsgPrefixes = mCMsgPrefixes;
    }

    public String getUserMessageData() {
        return mUserMessageData;
    }

    public String getMoneyAmountData() {
        return mMoneyAmountData;
    }

    public void setUserMessageData(String mUserMessageData) {
        this.mUserMessageData = mUserMessageData;
    }

    public void setMoneyAmountData(String mMoneyAmountData) {
        this.mMoneyAmountData = mMoneyAmountData;
    }

    public String[] getcMsgData() {
        return mCMsgData;
    }

    public void setcMsgData(String[] mCMsgData) {
        this.mCMsgData = mCMsgData;
    }
}
