/*
 * Pairs a ticket group id with an array of MovieTheaterTicketType entries. The array is kept by
 * reference with no copy or null check, so a group read without ticket types returns null.
 */
package com.evtevex.android.data.fabric.theater;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MovieTheaterTicketGroup {
    private String mId;
    private MovieTheaterTicketType[] mTicketTypes;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public MovieTheaterTicketType[] getTicketTypes() {
        return mTicketTypes;
    }

    public void setTicketTypes(MovieTheaterTicketType[] ticketTypes) {
        mTicketTypes = ticketTypes;
    }
}
