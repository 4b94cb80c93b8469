/*
 * Holds the settings of a procedure invocation, read from JSON: server and procedure names, a
 * permission, two string maps for field values, requirement flags and a nested failure action.
 * Every field has a setter that Jackson uses to fill it. As a ContextAction it reports that it may
 * change context, and it adds only the procedure name to analytics.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Types;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".GenericAction")
public class GenericAction extends ContextAction {
    /**
     * The fields are private and carry an m prefix, so Jackson binds JSON keys through the setter
     * names, such as serverName or procedureName, not through the field names.
     */
    private String mServerName;
    private Types.Permission mPermission;
    private String mProcedureName;
    /**
     * Both maps are kept as given, and the getters return the same instance, so a caller that
     * modifies a returned map changes this action.
     */
    private Map<String, String> mSourcesForFields;
    private Map<String, String> mDataForFields;
    private boolean mRequiresSessionId;
    private boolean mRequiresUserId;
    private boolean mRequiresUserPassword;
    private boolean mBackgroundAction;
    private boolean mObtainCurrentLocation;
    /**
     * A nested Action resolved through the same className scheme. It is null when the JSON omits
     * it.
     */
    private Action mOnFailureAction;

    @Override
    public void fillAnalyticsParams(Map<String, String> params) {
        super.fillAnalyticsParams(params);
        // Only the procedure name is reported; the server, maps and flags stay out of analytics. A
        // null procedure name is put as a null value.
        params.put("Procedure_Name", mProcedureName);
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

    public String getProcedureName() {
        return mProcedureName;
    }

    public Map<String, String> getSourcesForFields() {
        return mSourcesForFields;
    }

    public Map<String, String> getDataForFields() {
        return mDataForFields;
    }

    /**
     * Jackson derives the property name requiresSessionId from both this is-prefixed getter and
     * the matching setter, so the JSON key needs no annotation. The same holds for the other
     * boolean flags.
     */
    public boolean isRequiresSessionId() {
        return mRequiresSessionId;
    }

    public boolean isRequiresUserId() {
        return mRequiresUserId;
    }

    public boolean isRequiresUserPassword() {
        return mRequiresUserPassword;
    }

    public void setProcedureName(String procedureName) {
        mProcedureName = procedureName;
    }

    public void setSourcesForFields(Map<String, String> sourcesForFields) {
        mSourcesForFields = sourcesForFields;
    }

    public void setDataForFields(Map<String, String> dataForFields) {
        mDataForFields = dataForFields;
    }

    public void setRequiresSessionId(boolean requiresSessionId) {
        mRequiresSessionId = requiresSessionId;
    }

    public void setRequiresUserId(boolean requiresUserId) {
        mRequiresUserId = requiresUserId;
    }

    public void setRequiresUserPassword(boolean requiresUserPassword) {
        mRequiresUserPassword = requiresUserPassword;
    }

    public boolean isBackgroundAction() {
        return mBackgroundAction;
    }

    public void setBackgroundAction(boolean backgroundAction) {
        mBackgroundAction = backgroundAction;
    }

    public Action getOnFailureAction() {
        return mOnFailureAction;
    }

    public void setOnFailureAction(Action onFailureAction) {
        mOnFailureAction = onFailureAction;
    }

    public boolean isObtainCurrentLocation() {
        return mObtainCurrentLocation;
    }

    public void setObtainCurrentLocation(boolean obtainCurrentLocation) {
        mObtainCurrentLocation = obtainCurrentLocation;
    }
}
