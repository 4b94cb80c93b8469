package com.evtevex.android.data.fabric.theater;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A ticket type of a ticket group: the name is offered to the user, the id is sent back as
 * ticketTypeId when a seat is booked.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MovieTheaterTicketType {
    /**
     * Comes from the JSON as is; a missing id stays null, and that null is what booking would
     * send.
     */
    private String mId;
    private String mName;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
