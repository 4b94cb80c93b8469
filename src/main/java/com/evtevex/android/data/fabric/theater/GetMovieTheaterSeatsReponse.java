/*
 * Top-level response carrying three lists: ticket groups, seats and seat types. Each seat holds
 * seat type id and ticket group id strings, and each seat type and ticket group exposes its own id
 * string. The setters store the list reference they are given, and any list absent from the JSON
 * stays null.
 */
package com.evtevex.android.data.fabric.theater;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetMovieTheaterSeatsReponse {
    private ArrayList<MovieTheaterTicketGroup> mTicketGroups;
    private ArrayList<MovieTheaterSeat> mSeats;
    private ArrayList<MovieTheaterSeatType> mSeatTypes;

    public ArrayList<MovieTheaterTicketGroup> getTicketGroups() {
        return mTicketGroups;
    }

    public void setTicketGroups(ArrayList<MovieTheaterTicketGroup> ticketGroups) {
        mTicketGroups = ticketGroups;
    }

    public ArrayList<MovieTheaterSeat> getSeats() {
        return mSeats;
    }

    public void setSeats(ArrayList<MovieTheaterSeat> seats) {
        mSeats = seats;
    }

    public ArrayList<MovieTheaterSeatType> getSeatTypes() {
        return mSeatTypes;
    }

    public void setSeatTypes(ArrayList<MovieTheaterSeatType> seatTypes) {
        mSeatTypes = seatTypes;
    }
}
