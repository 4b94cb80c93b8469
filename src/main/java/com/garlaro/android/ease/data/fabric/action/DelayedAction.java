package com.garlaro.android.ease.data.fabric.action;

import android.os.SystemClock;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Action wrapper to be executed after certain amount of time.
 * Given delay amount of time will be calculated, from the first call to {@link #retrieveExecutionTime()}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".DelayedAction")
public class DelayedAction extends NonContextAction {
    private Action mAction;
    private int mDelayMillis;
    private long mExecutionUptime;

    public int getDelayMillis() {
        return mDelayMillis;
    }

    public void setDelayMillis(int delayMillis) {
        mDelayMillis = delayMillis;
    }

    public Action getAction() {
        return mAction;
    }

    public void setAction(Action action) {
        mAction = action;
    }

    /**
     * Retrieves desired uptime for this action. Next call will return the same uptime, it will be cached
     *
     * @return uptime in ms, which will be mDelayMillis greater, than the first call to this method.
     */
    public long retrieveExecutionTime() {
        // Zero means not yet computed; the first call fixes the time and later calls return it
        // unchanged, even if the delay changes.
        if(mExecutionUptime == 0) {
            // Uptime clock, e.g. uptime 5000 with delay 1500 gives 6500; it is not wall-clock
            // time.
            mExecutionUptime = SystemClock.uptimeMillis() + mDelayMillis;
        }
        return mExecutionUptime;
    }
}
