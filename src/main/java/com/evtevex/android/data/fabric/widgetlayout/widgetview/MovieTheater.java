/*
 * Widget view read under the ".MovieTheater" type name that adds two seat counts, a reservation
 * session id and a stage name to the WidgetView base. The counts are plain ints that default to 0
 * when omitted. Nothing here checks that the expected count stays within the maximum.
 */
package com.evtevex.android.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.WidgetView;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".MovieTheater")
public class MovieTheater extends WidgetView {
    private int mMaxSeatsNum;
    private String mReservationSessionId;
    private String mStageName;
    private int mExpectedSeatsNum;

    public int getMaxSeatsNum() {
        return mMaxSeatsNum;
    }

    public void setMaxSeatsNum(int maxSeatsNum) {
        mMaxSeatsNum = maxSeatsNum;
    }

    public String getReservationSessionId() {
        return mReservationSessionId;
    }

    public void setReservationSessionId(String reservationSessionId) {
        mReservationSessionId = reservationSessionId;
    }

    public void setExpectedSeatsNum(int expectedSeatsNum) {
        mExpectedSeatsNum = expectedSeatsNum;
    }

    public int getExpectedSeatsNum() {
        return mExpectedSeatsNum;
    }

    public String getStageName() {
        return mStageName;
    }

    public void setStageName(String stageName) {
        mStageName = stageName;
    }
}
