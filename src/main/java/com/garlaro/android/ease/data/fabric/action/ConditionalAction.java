/*
 * A ContextAction that pairs a condition string with two nested actions. Each nested action may be
 * any registered Action subtype, because Jackson resolves it by its className property.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Condition together with the actions for its success and for its failure.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ConditionalAction")
public class ConditionalAction extends ContextAction {

    /**
     * Stored as raw text; nothing in this class evaluates it.
     */
    private String mCondition;

    /**
     * Either branch may be null when the JSON omits it.
     */
    private Action mOnSuccess;

    private Action mOnFailure;

    public String getCondition() {
        return mCondition;
    }

    public void setCondition(String condition) {
        mCondition = condition;
    }

    public Action getOnSuccess() {
        return mOnSuccess;
    }

    public void setOnSuccess(Action onSuccess) {
        mOnSuccess = onSuccess;
    }

    public Action getOnFailure() {
        return mOnFailure;
    }

    public void setOnFailure(Action onFailure) {
        mOnFailure = onFailure;
    }
}
