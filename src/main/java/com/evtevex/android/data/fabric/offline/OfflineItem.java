/*
 * Holds the state of one offline item as a Jackson-bound bean: an identifier, a status, two list
 * layouts, several flags and four absolute timestamps in epoch milliseconds. Each timestamp can be
 * set directly or from an interval. The interval setters add the interval to
 * System.currentTimeMillis() at call time, so the stored value depends on when they run. Setting a
 * confirmation time also marks the item confirmed, and unknown JSON properties are skipped rather
 * than failing the read.
 */
package com.evtevex.android.data.fabric.offline;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.garlaro.android.ease.data.fabric.widgetlayout.ListLayoutData;
import com.evtevex.android.data.fabric.Types;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfflineItem {
    private long mRefreshTime;
    private long mActiveFromTime;
    private long mActiveToTime;
    private long mDeleteOnTime;

    private ListLayoutData mListRepresentation;
    private ListLayoutData mOutdatedListRepresentation;

    private OfflineItemId mId;
    private Types.OfflineItemStatus mStatus;
    private boolean mBlockingNotification;
    private boolean mRefreshing;

    private long mConfirmationTime;
    private boolean mConfirmed;

    private boolean mNotificationVisibility;

    public boolean isBlockingNotification() {
        return mBlockingNotification;
    }

    public void setBlockingNotification(boolean blockingNotification) {
        mBlockingNotification = blockingNotification;
    }

    public Types.OfflineItemStatus getStatus() {
        return mStatus;
    }

    public OfflineItemId getId() {
        return mId;
    }

    public ListLayoutData getOutdatedListRepresentation() {
        return mOutdatedListRepresentation;
    }

    public ListLayoutData getListRepresentation() {
        return mListRepresentation;
    }

    public long getRefreshTime() {
        return mRefreshTime;
    }

    public long getActiveFromTime() {
        return mActiveFromTime;
    }

    public long getActiveToTime() {
        return mActiveToTime;
    }

    public long getDeleteOnTime() {
        return mDeleteOnTime;
    }

    public void setStatus(Types.OfflineItemStatus status) {
        mStatus = status;
    }

    public void setId(OfflineItemId id) {
        mId = id;
    }

    /**
     * A zero interval stores 0 rather than the current time. Any other value, negative included,
     * is added to the clock: 60000 at time 1000000 gives 1060000. Intervals near Long.MAX_VALUE
     * wrap around in the long addition.
     */
    public void setRefreshInterval(long intervalMillis) {
        if (intervalMillis == 0)
            mRefreshTime = 0;
        else
            mRefreshTime = System.currentTimeMillis() + intervalMillis;
    }

    /**
     * Unlike the refresh and delete setters, this has no zero case, so an interval of 0 stores the
     * current time.
     */
    public void setActiveFromInterval(long interval) {
        mActiveFromTime = System.currentTimeMillis() + interval;
    }

    public void setActiveToInterval(long interval) {
        mActiveToTime = System.currentTimeMillis() + interval;
    }

    /**
     * Follows the same rule as setRefreshInterval: 0 stores 0, and anything else stores now plus
     * the interval.
     */
    public void setDeleteOnInterval(long interval) {
        if (interval == 0)
            mDeleteOnTime = 0;
        else
            mDeleteOnTime = System.currentTimeMillis() + interval;
    }

    public void setOutdatedListRepresentation(ListLayoutData outdatedListRepresentation) {
        mOutdatedListRepresentation = outdatedListRepresentation;
    }

    public void setListRepresentation(ListLayoutData listRepresentation) {
        mListRepresentation = listRepresentation;
    }

    public void setRefreshTime(long refreshTime) {
        mRefreshTime = refreshTime;
    }

    public void setActiveFromTime(long activeFromTime) {
        mActiveFromTime = activeFromTime;
    }

    public void setActiveToTime(long activeToTime) {
        mActiveToTime = activeToTime;
    }

    public void setDeleteOnTime(long deleteOnTime) {
        mDeleteOnTime = deleteOnTime;
    }

    @JsonIgnore
    public boolean isRefreshing() {
        return mRefreshing;
    }

    @JsonIgnore
    public void setRefreshing(boolean refreshing) {
        this.mRefreshing = refreshing;
    }

    public long getConfirmationTime() {
        return mConfirmationTime;
    }

    /**
     * Recording a time also sets the confirmed flag to true. Clearing the flag afterwards through
     * setConfirmed leaves the time in place.
     */
    public void setConfirmationTime(long confirmationTime) {
        mConfirmationTime = confirmationTime;
        setConfirmed(true);
    }

    public void setConfirmed(boolean confirmation) {
        mConfirmed = confirmation;
    }

    public boolean isConfirmed() {
        return mConfirmed;
    }

    /**
     * Returns the primitive field boxed, so the result is never null.
     */
    public Boolean getNotificationVisibility() {
        return mNotificationVisibility;
    }

    /**
     * The value is unboxed into a primitive field, so passing null throws NullPointerException.
     */
    public void setNotificationVisibility(Boolean visibility) {
        this.mNotificationVisibility = visibility;
    }
}
