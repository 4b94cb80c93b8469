/*
 * Identifies a displayable by id and can also embed a Displayable response, along with options for
 * closing the current one, a server name, a permission, a progress config, a request code and a
 * timeout. Being a ContextAction, its context-change answer comes from that superclass. Only the
 * displayable id is added to analytics.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.ProgressConfig;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.displayable.Displayable;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ShowDisplayableAction")
public class ShowDisplayableAction extends ContextAction {

    private String mDisplayableId;
    private String[] mSavedViewsIds;
    /**
     * This field is bound through the setcMsgPrefixes and getcMsgPrefixes accessors, so the JSON
     * property name follows that method casing rather than the field name. mCMsgData is handled
     * the same way.
     */
    private String[] mCMsgPrefixes;
    /**
     * This is a boxed Boolean, so null, meaning the JSON left it out, stays distinct from an
     * explicit false. Callers must check for null before unboxing it.
     */
    private Boolean mCloseCurrent;
    private Displayable mResponse;
    private String[] mCMsgData;
    private String mServerName;
    private Types.Permission mPermission;
    private String mRecoveryExtraInfo;

    /**
     * As a primitive boolean it defaults to false when the JSON omits it.
     */
    private boolean mLoginSkipAllowed;

    private ProgressConfig mProgressConfig;

    /**
     * Defaults to 0 when the JSON has no request code.
     */
    private int mRequestCode;

    /**
     * Defaults to 0 when absent. This class sets no unit and applies no check to the value.
     */
    private long mTimeout;

    /**
     * Calls super first so the base entries are kept, then adds only the id. None of the other
     * fields reaches analytics.
     */
    @Override
    public void fillAnalyticsParams(Map<String, String> params) {
        super.fillAnalyticsParams(params);

        // A missing id is passed to put as null under "Displayable_Id".
        params.put("Displayable_Id", mDisplayableId);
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

    public void setDisplayableId(String displayableId) {
        mDisplayableId = displayableId;
    }

    public void setSavedViewsIds(String[] savedViewsIds) {
        this.mSavedViewsIds = savedViewsIds;
    }

    public void setcMsgPrefixes(String[] cMsgPrefixes) {
        this.mCMsgPrefixes = cMsgPrefixes;
    }

    public String getDisplayableId() {
        return mDisplayableId;
    }

    public String[] getSavedViewsIds() {
        return mSavedViewsIds;
    }

    public String[] getcMsgPrefixes() {
        return mCMsgPrefixes;
    }

    public Displayable getResponse() {
        return mResponse;
    }

    public void setResponse(Displayable response) {
        mResponse = response;
    }


    public Boolean getCloseCurrent() {
        return mCloseCurrent;
    }

    public void setCloseCurrent(Boolean closeCurrent) {
        mCloseCurrent = closeCurrent;
    }

    public String[] getcMsgData() {
        return mCMsgData;
    }

    public void setcMsgData(String[] cMsgData) {
        mCMsgData = cMsgData;
    }

    public void setLoginSkipAllowed(boolean loginSkipAllowed) {
        mLoginSkipAllowed = loginSkipAllowed;
    }

    public boolean isLoginSkipAllowed() {
        return mLoginSkipAllowed;
    }

    public void setRecoveryExtraInfo(String recoveryExtraInfo) {
        mRecoveryExtraInfo = recoveryExtraInfo;
    }

    public String getRecoveryExtraInfo() {
        return mRecoveryExtraInfo;
    }

    public int getRequestCode() {

        return mRequestCode;

    }
    public void setRequestCode(int requestCode) {
        mRequestCode = requestCode;
    }


    public long getTimeout() {
        return mTimeout;
    }

    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    public ProgressConfig getProgressConfig() {
        return mProgressConfig;
    }

    public void setProgressConfig(ProgressConfig progressConfig) {
        mProgressConfig = progressConfig;
    }

}
