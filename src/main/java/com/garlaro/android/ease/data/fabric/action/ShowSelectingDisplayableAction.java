/*
 * Holds an array of selection filters, an array of candidate Displayable responses, an onUnset
 * action, a server name and a permission. It is a ContextAction, so its context answer comes from
 * the superclass. Analytics record the ids of all responses joined into one string.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.displayable.Displayable;
import com.garlaro.android.ease.data.fabric.filter.SelectionFilter;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ShowSelectingDisplayableAction")
public class ShowSelectingDisplayableAction extends ContextAction {

    private SelectionFilter[] mSelectionFilters;

    private Displayable[] mResponses;

    /**
     * This is a nested Action, which is itself read polymorphically from the JSON, so it may be,
     * for example, a SequentialAction.
     */
    private Action mOnUnset;

    private String mServerName;

    private Types.Permission mPermission;

    @Override
    public void fillAnalyticsParams(Map<String, String> params) {
        super.fillAnalyticsParams(params);

        // A null array writes no "Displayables" key at all, while an empty array still writes an
        // empty string.
        if(mResponses != null) {
            StringBuilder sb = new StringBuilder();

            for(int i = 0; i < mResponses.length; i++) {
                // Every id gets a trailing semicolon, so ids "a" and "b" give "a;b;". A null id is
                // appended as the text "null", because StringBuilder.append(Object) writes that.
                sb.append(mResponses[i].getId()).append(";");
            }

            params.put("Displayables", sb.toString());
        }
    }

    public void setServerName(String serverName) {
        mServerName = serverName;
    }

    public String getServerName() {
        return mServerName;
    }

    public void setPermission(Types.Permission permission) {
        mPermission = permission;
    }

    public Types.Permission getPermission() {
        return mPermission;
    }

    public SelectionFilter[] getSelectionFilters() {
        return mSelectionFilters;
    }

    public Displayable[] getResponses() {
        return mResponses;
    }

    public Action getOnUnset() {
        return mOnUnset;
    }

    public void setSelectionFilters(SelectionFilter[] selectionFilters) {
        this.mSelectionFilters = selectionFilters;
    }

    public void setResponses(Displayable[] responses) {
        this.mResponses = responses;
    }

    public void setOnUnset(Action onUnset) {
        mOnUnset = onUnset;
    }
}
