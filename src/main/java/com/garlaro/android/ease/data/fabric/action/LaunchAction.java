/*
 * Holds a URL, an operation string and a fallback action. It extends Action directly, not
 * ContextAction, yet still reports that it may change context. MultitaskAction keeps it in a
 * separate slot of its own.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".LaunchAction")
public class LaunchAction extends Action {
    private String mUrl;
    private String mOperation;
    /**
     * A nested Action resolved by className; it is not included in analytics.
     */
    private Action mOnFailed;

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setOperation(String operation) {
        mOperation = operation;
    }

    public String getOperation() {
        return mOperation;
    }

    public void setOnFailed(Action onFailed) {
        mOnFailed = onFailed;
    }

    public Action getOnFailed() {
        return mOnFailed;
    }

    @Override
    public void fillAnalyticsParams(Map<String, String> params) {
        super.fillAnalyticsParams(params);
        // Url and Operation are added only when set, so these keys are absent rather than null
        // when unset.
        if(mUrl != null) {
            params.put("Url", mUrl);
        }
        if(mOperation != null) {
            params.put("Operation", mOperation);
        }
    }

    @Override
    public boolean mayChangeContext() {
        return true;
    }
}
