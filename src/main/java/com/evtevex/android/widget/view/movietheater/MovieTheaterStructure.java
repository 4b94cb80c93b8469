/*
 * Holds a theater seating plan: seats with grid coordinates and fractional offsets, ticket groups
 * by id, and seat types that describe how each state is shown. Both constructors feed seats
 * through addSeat, which indexes each seat by id, widens the overall x/y bounds and updates the
 * leftmost and rightmost seat of its row. initSeatTypes runs last to fill the type lookup, and
 * falls back to one built-in type when none is given. Seats carry a current state plus a pending
 * new state, and the chosen-seat counters read both.
 */
package com.evtevex.android.widget.view.movietheater;

import android.content.Context;
import android.graphics.RectF;
import android.util.SparseArray;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.evtevex.android.R;
import com.evtevex.android.data.fabric.theater.MovieTheaterSeat;
import com.evtevex.android.data.fabric.theater.MovieTheaterSeatState;
import com.evtevex.android.data.fabric.theater.MovieTheaterSeatType;
import com.evtevex.android.data.fabric.theater.MovieTheaterTicketGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MovieTheaterStructure
{

	// Seat states.
	public enum SeatState
	{
		/**
		 * Ordinals matter: the first constructor maps each incoming integer state by index into
		 * values(), and the default seat type indexes its state array by ordinal.
		 */
		FREE,
		TAKEN,
		CHOSEN
	}

	// Variables.
	private ArrayList<Seat> mSeats = new ArrayList<>();
	/**
	 * Ticket groups keyed by id; when ids repeat, the later group in the list wins.
	 */
	private Map<String, MovieTheaterTicketGroup> mTicketGroups = new HashMap<>();

	private ArrayList<MovieTheaterSeatType> mSeatTypes = new ArrayList<>();
	/**
	 * Id lookup for seats; a duplicate id replaces the earlier map entry, while mSeats keeps both
	 * seats.
	 */
	private HashMap<String, MovieTheaterStructure.Seat> mIdToSeat = new HashMap<>();
	private HashMap<String, MovieTheaterSeatType> mIdToSeatType = new HashMap<>();

	// Left- and rightmost seat of each row, keyed by row y.
	private SparseArray<MovieTheaterRowExtremes> mRowsExtremes = new SparseArray<>();

	/**
	 * Running bounds of calculated seat positions; they start at zero, so the extents always
	 * include the origin even when every seat lies at positive coordinates.
	 */
	private float mMinX;
	private float mMaxX;
	private float mMinY;
	private float mMaxY;

	/**
	 * Both counts stay zero until their setters are called; getSeatsLimit combines them.
	 */
	private int mExpectedSeatsNum;
	private int mMaxSeatsNum;

	public MovieTheaterStructure(Context ctx, ArrayList<MovieTheaterSeat> seats, ArrayList<MovieTheaterTicketGroup> ticketGroups,
	                             ArrayList<MovieTheaterSeatType> seatTypes)
	{

		// Initialize ticket groups.
		if (ticketGroups != null)
		{
			for (int i = 0; i < ticketGroups.size(); i++)
			{
				mTicketGroups.put(ticketGroups.get(i).getId(), ticketGroups.get(i));
			}
		}

		// Add all seats.
		for (MovieTheaterSeat seat : seats)
		{
			// When present, offsets must hold at least two values, x then y; a null array puts the
			// seat exactly on its grid point.
			float[] offsets = seat.getOffsets();
			float offsetX = offsets != null ? offsets[0] : 0;
			float offsetY = offsets != null ? offsets[1] : 0;

			// The integer state is used as an index into SeatState.values(), so it must be 0 for
			// FREE, 1 for TAKEN or 2 for CHOSEN; any other value throws
			// ArrayIndexOutOfBoundsException.
			addSeat(seat.getId(), seat.getX(), seat.getY(), offsetX, offsetY, seat.getRowName(), seat.getColName(),
			        MovieTheaterStructure.SeatState.values()[seat.getState()], seat);
		}

		// Types are set up after the seats; the seat loop does not read them.
		initSeatTypes(ctx, seatTypes);
	}

	// Constructor.
	public MovieTheaterStructure(Context ctx, ArrayList<Seat> seats, HashMap<String, MovieTheaterTicketGroup> ticketGroups,
	                             ArrayList<MovieTheaterSeatType> seatTypes, boolean addSeats)
	{

		// Initialize ticket groups.
		if (ticketGroups != null) mTicketGroups = ticketGroups;

		// When addSeats is false the seats argument is not read, so the structure starts with no
		// seats, bounds or row extremes.
		if (addSeats)
		{
			for (Seat seat : seats)
			{

				// Add all seats.
				addSeat(seat);
			}
		}

		initSeatTypes(ctx, seatTypes);

	}

	private void initSeatTypes(Context ctx, ArrayList<MovieTheaterSeatType> seatTypes)
	{
		// Construct seat types.
		if (seatTypes != null)
		{
			// The caller's list is kept as the same reference, but mIdToSeatType is built once
			// below and does not follow later changes to it.
			mSeatTypes = seatTypes;
		}
		// Default.
		else
		{

			// Defaults.
			MovieTheaterSeatType type = new MovieTheaterSeatType();
			// The default type uses the empty id, which is the key getSeatType looks up for a null
			// id.
			type.setId("");
			// Array sized and indexed by SeatState ordinal, so every state gets an entry.
			MovieTheaterSeatState[] states = new MovieTheaterSeatState[MovieTheaterStructure.SeatState.values().length];

			// Chosen.
			states[MovieTheaterStructure.SeatState.CHOSEN.ordinal()] = new MovieTheaterSeatState();
			states[MovieTheaterStructure.SeatState.CHOSEN.ordinal()].setName(ctx.getString(R.string.theater_seat_chosen_label));
			states[MovieTheaterStructure.SeatState.CHOSEN.ordinal()].setDisableSeatLabel(false);
			// Masking with 0xFFFFFF drops the alpha byte before formatting, so a resource color
			// 0xFF336699 becomes the string #336699.
			states[MovieTheaterStructure.SeatState.CHOSEN.ordinal()].setTextColor(
					String.format("#%06X", (0xFFFFFF & ctx.getResources().getColor(R.color.theater_chosen_seat_col_label))));
			states[MovieTheaterStructure.SeatState.CHOSEN.ordinal()].setSolidColor(
					String.format("#%06X", (0xFFFFFF & ctx.getResources().getColor(R.color.theater_seat_chosen_color))));

			// Free.
			states[MovieTheaterStructure.SeatState.FREE.ordinal()] = new MovieTheaterSeatState();
			states[MovieTheaterStructure.SeatState.FREE.ordinal()].setName(ctx.getString(R.string.theater_seat_free_label));
			states[MovieTheaterStructure.SeatState.FREE.ordinal()].setDisableSeatLabel(false);
			states[MovieTheaterStructure.SeatState.FREE.ordinal()].setTextColor(
					String.format("#%06X", (0xFFFFFF & ctx.getResources().getColor(R.color.theater_free_seat_col_label))));
			states[MovieTheaterStructure.SeatState.FREE.ordinal()].setSolidColor(
					String.format("#%06X", (0xFFFFFF & ctx.getResources().getColor(R.color.theater_seat_free_color))));

			// Taken.
			states[MovieTheaterStructure.SeatState.TAKEN.ordinal()] = new MovieTheaterSeatState();
			states[MovieTheaterStructure.SeatState.TAKEN.ordinal()].setName(ctx.getString(R.string.theater_seat_taken_label));
			// Taken seats hide their label, and their text and fill use the same color resource.
			states[MovieTheaterStructure.SeatState.TAKEN.ordinal()].setDisableSeatLabel(true);
			states[MovieTheaterStructure.SeatState.TAKEN.ordinal()].setTextColor(
					String.format("#%06X", (0xFFFFFF & ctx.getResources().getColor(R.color.theater_seat_taken_color))));
			states[MovieTheaterStructure.SeatState.TAKEN.ordinal()].setSolidColor(
					String.format("#%06X", (0xFFFFFF & ctx.getResources().getColor(R.color.theater_seat_taken_color))));

			type.setStates(states);

			mSeatTypes = new ArrayList<>();
			mSeatTypes.add(type);
		}

		// Types with equal ids overwrite each other here, the last one in the list winning.
		for (MovieTheaterSeatType type : mSeatTypes)
			mIdToSeatType.put(type.getId(), type);
	}

	/**
	 * Compares the seat's offset position, not its grid cell, against each of the four bounds
	 * independently.
	 */
	private void checkTheaterLimits(Seat seat)
	{
		// Check limits.
		if (seat.calculatePositionX() < mMinX)
		{
			mMinX = seat.calculatePositionX();
		}

		if (seat.calculatePositionX() > mMaxX)
		{
			mMaxX = seat.calculatePositionX();
		}

		if (seat.calculatePositionY() < mMinY)
		{
			mMinY = seat.calculatePositionY();
		}

		if (seat.calculatePositionY() > mMaxY)
		{
			mMaxY = seat.calculatePositionY();
		}
	}

	/**
	 * Used by the second constructor; it repeats the indexing of the other overload, so a change
	 * to one should be mirrored in the other.
	 */
	private void addSeat(Seat seat)
	{
		// Add a new seat to an internal list.
		mSeats.add(seat);
		mIdToSeat.put(seat.getId(), seat);

		checkTheaterLimits(seat);

		// Calculate extremes.
		MovieTheaterRowExtremes extremes = mRowsExtremes.get(seat.getY());
		// Rows are keyed by integer grid y, yet left and right are decided by offset x: seats at x
		// 2 and 3 with offsets 0.8 and -0.5 sit at 2.8 and 2.5, so the x=3 seat is leftmost.
		if (extremes == null) extremes = new MovieTheaterRowExtremes();

		// Comparisons are strict, so on a tie the seat added first keeps its place.
		if (extremes.mostLeftSeat == null || seat.calculatePositionX() < extremes.mostLeftSeat.calculatePositionX())
		{
			extremes.mostLeftSeat = seat;
		}

		if (extremes.mostRightSeat == null || seat.calculatePositionX() > extremes.mostRightSeat.calculatePositionX())
		{
			extremes.mostRightSeat = seat;
		}

		// The put is needed for a newly created extremes object; for an existing one it stores the
		// same reference again.
		mRowsExtremes.put(seat.getY(), extremes);
	}

	private void addSeat(String id, int x, int y, float offX, float offY, String rowName, String colName, SeatState state,
	                     MovieTheaterSeat seat)
	{
		// Create a new seat.
		Seat newSeat = new Seat(id, x, y, offX, offY, rowName, colName, state, seat);

		// Add to an internal list.
		mSeats.add(newSeat);
		mIdToSeat.put(id, newSeat);

		checkTheaterLimits(newSeat);

		// Calculate extremes.
		MovieTheaterRowExtremes extremes = mRowsExtremes.get(y);
		if (extremes == null) extremes = new MovieTheaterRowExtremes();

		if (extremes.mostLeftSeat == null || newSeat.calculatePositionX() < extremes.mostLeftSeat.calculatePositionX())
		{
			extremes.mostLeftSeat = newSeat;
		}

		if (extremes.mostRightSeat == null || newSeat.calculatePositionX() > extremes.mostRightSeat.calculatePositionX())
		{
			extremes.mostRightSeat = newSeat;
		}

		mRowsExtremes.put(y, extremes);
	}

	// Get an number of currently chosen seats.
	public int getChosenSeatsNum()
	{

		int seatNum = 0;
		for (Seat seat : mSeats)
		{

			// A chosen seat that has any pending new state is left out of this count.
			if (seat.getState() == SeatState.CHOSEN && seat.getNewState() == null)
				seatNum++;
		}

		return seatNum;
	}

	// Get an number of currently chosen and in progress (chosen) seats.
	public int getChosenOrInProgressSeatsNum()
	{

		int seatNum = 0;
		for (Seat seat : mSeats)
		{

			// Counts seats that are chosen or heading to CHOSEN; a CHOSEN seat whose new state is
			// FREE counts here but not in getChosenSeatsNum.
			if (seat.getState() == SeatState.CHOSEN || seat.getNewState() == SeatState.CHOSEN)
				seatNum++;
		}

		return seatNum;
	}

	public Seat getSeat(String id)
	{
		// Returns null for an unknown id.
		return mIdToSeat.get(id);
	}

	public Map<String, MovieTheaterTicketGroup> getTicketGroups()
	{
		return mTicketGroups;
	}

	public ArrayList<Seat> getSeats()
	{
		return mSeats;
	}

	public ArrayList<MovieTheaterSeatType> getSeatTypes()
	{
		return mSeatTypes;
	}

	public MovieTheaterSeatType getSeatType(String id)
	{

		// A null id falls back to the entry stored under the empty id, present when the default
		// type was built or a supplied type uses that id; an unknown id returns null.
		if (id == null) return mIdToSeatType.get("");
		return mIdToSeatType.get(id);
	}

	public SparseArray<MovieTheaterRowExtremes> getRowExtremes()
	{
		return mRowsExtremes;
	}

	/**
	 * Seat positions from 0 to 9 give a width of 10 and a getMaxX of 10, the extra unit being the
	 * extent of the last seat.
	 */
	public float getWidth()
	{
		// Return width.
		return mMaxX - mMinX + 1;
	}

	public float getHeight()
	{
		// Return height.
		return mMaxY - mMinY + 1;
	}

	public float getMinX()
	{
		// Return min. x.
		return mMinX;
	}

	public float getMaxX()
	{
		// Return max. x.
		return mMaxX + 1;
	}

	public float getMinY()
	{
		// Return min. y.
		return mMinY;
	}

	public float getMaxY()
	{
		// Return max. y.
		return mMaxY + 1;
	}

	public int getSeatsLimit()
	{
		// Returns whichever of the two counts is larger, zero if neither was set.
		return Math.max(mExpectedSeatsNum, mMaxSeatsNum);
	}

	public void setExpectedSeatsNum(int num)
	{
		mExpectedSeatsNum = num;
	}

	public int getExpectedSeatsNum()
	{
		return mExpectedSeatsNum;
	}

	public void setMaxSeatsNum(int num)
	{
		mMaxSeatsNum = num;
	}

	public int getMaxSeatsNum()
	{
		return mMaxSeatsNum;
	}

	/**
	 * One entry per grid row in mRowsExtremes; both fields are set as soon as the row gets its
	 * first seat.
	 */
	public static class MovieTheaterRowExtremes
	{
		public Seat mostLeftSeat;
		public Seat mostRightSeat;
	}

	/**
	 * Mutable seat record holding a grid cell, an offset, names, current and pending state, and
	 * per-seat transition flags that code outside this class reads and writes.
	 */
	protected static class Seat
	{

		// Variables.
		private String mId;
		private String mRowName;
		private String mColName;

		private int mX;
		private int mY;

		private float mOffsetX;
		private float mOffsetY;

		private SeatState mState;
		/**
		 * Pending target state; null means no change is under way, which getChosenSeatsNum relies
		 * on.
		 */
		private SeatState mNewState;

		private float mInterpolation;

		private RectF mCurrentDrawRect;

		private boolean mCancelledTransition;
		private boolean mBrokenTransition;

		private MovieTheaterSeat mMovieTheatSeat;

		// Constructor.
		public Seat(String id, int x, int y, float offsetX, float offsetY, String rowName, String colName, SeatState state,
		            MovieTheaterSeat movieTheatSeat)
		{

			mId = id;

			mX = x;
			mY = y;

			mOffsetX = offsetX;
			mOffsetY = offsetY;

			mRowName = rowName;
			mColName = colName;

			mState = state;

			mCurrentDrawRect = new RectF();

			mMovieTheatSeat = movieTheatSeat;
		}

		/**
		 * Keeps mCurrentDrawRect non-null for seats built through this constructor and the
		 * setters; every other field, state included, stays at its default.
		 */
		public Seat()
		{
			mCurrentDrawRect = new RectF();
		}

		@JsonIgnore
		public RectF getCurrentDrawRect()
		{
			return mCurrentDrawRect;
		}

		public MovieTheaterSeat getMovieTheaterSeat()
		{
			return mMovieTheatSeat;
		}

		public void setMovieTheaterSeat(MovieTheaterSeat movieTheatSeat)
		{
			mMovieTheatSeat = movieTheatSeat;
		}

		public float getOffsetX()
		{
			return mOffsetX;
		}

		public float getOffsetY()
		{
			return mOffsetY;
		}

		public void setOffsetX(float x)
		{
			mOffsetX = x;
		}

		public void setOffsetY(float y)
		{
			mOffsetY = y;
		}

		public String getId()
		{
			return mId;
		}

		public void setId(String id)
		{
			mId = id;
		}

		/**
		 * Changing x or y after the seat was added does not update the structure's bounds, row
		 * extremes or row key.
		 */
		public void setX(int x)
		{
			mX = x;
		}

		public void setY(int y)
		{
			mY = y;
		}

		public void setRowName(String rowName)
		{
			mRowName = rowName;
		}

		public void setColName(String colName)
		{
			mColName = colName;
		}

		public int getX()
		{
			return mX;
		}

		public int getY()
		{
			return mY;
		}

		/**
		 * Grid x plus offset, so x 3 with offset 0.5 gives 3.5; the bounds and row extremes use
		 * this value.
		 */
		public float calculatePositionX()
		{
			// Return seat position in x scale.
			return mX + mOffsetX;
		}

		public float calculatePositionY()
		{
			// Return seat position in y scale.
			return mY + mOffsetY;
		}

		public String getRowName()
		{
			return mRowName;
		}

		public String getColName()
		{
			return mColName;
		}

		public SeatState getState()
		{
			return mState;
		}

		public void setState(SeatState state)
		{
			mState = state;
		}

		public SeatState getNewState()
		{
			return mNewState;
		}

		public void setNewState(SeatState state)
		{
			mNewState = state;
		}

		public float getInterpolation()
		{
			return mInterpolation;
		}

		public void setInterpolation(float interpolation)
		{
			mInterpolation = interpolation;
		}

		public boolean isCancelledTransition()
		{
			return mCancelledTransition;
		}

		public void setCancelledTransition(boolean isCancelled)
		{
			mCancelledTransition = isCancelled;
		}

		public boolean isBrokenTransition()
		{
			return mBrokenTransition;
		}

		public void setBrokenTransition(boolean isBroken)
		{
			mBrokenTransition = isBroken;
		}

	}
}
