/*
 * Plain Jackson-bound record for a single seat, holding an id, two ints read through getX and
 * getY, an offsets array, row and column names, an int state, linked-seat data and seat type and
 * ticket group id strings. Nothing is validated or derived: each setter stores its argument as
 * given and each getter returns it.
 */
package com.evtevex.android.data.fabric.theater;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MovieTheaterSeat {
    private String mId;
    private int mX;
    private int mY;
    /**
     * The array reference is stored and returned directly, so a change made through getOffsets is
     * seen by every holder of this seat. Its length is never checked.
     */
    private float mOffsets[];
    private String mRowName;
    private String mColName;
    /**
     * The linked seat is recorded twice, as row and column names here and as the single string
     * mLinkedSeat below. Nothing keeps the two in agreement.
     */
    private String mLinkedSeatRowName;
    private String mLinkedSeatColName;
    /**
     * This is a plain int that defaults to 0 when the JSON omits it, and no range is enforced.
     */
    private int mState;
    private String mSeatTypeId;
    private String mTicketGroupId;
    private boolean mSofaSeat;
    private String mLinkedSeat;

    public void setLinkedSeatColName(String linkedSeatColName) {
        mLinkedSeatColName = linkedSeatColName;
    }

    public void setLinkedSeatRowName(String linkedSeatRowName) {
        mLinkedSeatRowName = linkedSeatRowName;
    }

    public String getLinkedSeatColName() {
        return mLinkedSeatColName;
    }

    public String getLinkedSeatRowName() {
        return mLinkedSeatRowName;
    }

    public void setTicketGroupId(String ticketGroupId) {
        mTicketGroupId = ticketGroupId;
    }

    public String getTicketGroupId() {
        return mTicketGroupId;
    }

    public void setSofaSeat(boolean sofaSeat) {
        mSofaSeat = sofaSeat;
    }

    public boolean isSofaSeat() {
        return mSofaSeat;
    }

    public void setLinkedSeat(String linkedSeat) {
        mLinkedSeat = linkedSeat;
    }

    public String getLinkedSeat() {
        return mLinkedSeat;
    }

    public String getId() {
        return mId;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public String getRowName() {
        return mRowName;
    }

    public String getColName() {
        return mColName;
    }

    public int getState() {
        return mState;
    }

    public float[] getOffsets() {
        return mOffsets;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setX(int x) {
        mX = x;
    }

    public void setY(int y) {
        mY = y;
    }

    public void setRowName(String rowName) {
        mRowName = rowName;
    }

    public void setColName(String colName) {
        mColName = colName;
    }

    public void setState(int state) {
        mState = state;
    }

    public void setOffsets(float[] offsets) {
        mOffsets = offsets;
    }

    public void setSeatTypeId(String seatTypeId) {
        mSeatTypeId = seatTypeId;
    }

    public String getSeatTypeId() {
        return mSeatTypeId;
    }
}
