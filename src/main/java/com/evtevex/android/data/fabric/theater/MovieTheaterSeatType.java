/*
 * Links a seat type id to an array of MovieTheaterSeatState entries. The array is stored and
 * returned by reference and stays null when the JSON omits it.
 */
package com.evtevex.android.data.fabric.theater;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MovieTheaterSeatType {
    private String mId;
    private MovieTheaterSeatState[] mStates;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public MovieTheaterSeatState[] getStates() {
        return mStates;
    }

    public void setStates(MovieTheaterSeatState[] states) {
        mStates = states;
    }
}
