/*
 * Part of the API server stand-in (see ApiServer): the cinema's box office, giving seating plans
 * and booking seats (getMovieTheaterSeats, bookMovieTheaterSeat), written from the app's callers
 * (EvteVexApiConnector, MovieTheaterWidget, GetMovieTheaterSeatsReponse and its parts). All state
 * is in memory.
 *
 * A reservation session id names its show before a ':' ("evening:app" is a session of the show
 * "evening"). Every show has the same hall: rows A-E (y 0-4) of seats 1-8 (x 0-7), ids like "B3",
 * all of seat type and ticket group "standard" (tickets "normal", "reduced"); C4 and C5 are sold
 * when a show is first asked for. Each show keeps who holds each seat: a seat is free (state 0),
 * taken by someone else (1) or chosen by the asking session (2).
 * Booking answers "ok", "alreadyBooked" (the session holds the seat already), "alreadyUnbooked"
 * (unbooking a free seat) or "seatUnavailable" (no such seat, or someone else holds it).
 * While the box office is closed (setOpen(false)) both procedures answer SYSTEM_ERROR_MSG /
 * SERVICE_UNAVAILABLE.
 */
package apistub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;

public class Cinema {

	public static final String ROWS = "ABCDE";
	public static final int SEATS_IN_ROW = 8;
	private static final String SOLD = "sold";
	private static final String[] TICKET_TYPES = {"normal", "Normal", "reduced", "Reduced"};

	private final ApiServer server;
	/** Per show: seat id → the reservation session holding it. */
	private final Map<String, Map<String, String>> holders = new HashMap<>();
	/** Per show and seat: the ticket type booked. */
	private final Map<String, String> ticketTypes = new HashMap<>();
	private boolean open = true;

	/** Registers the procedures (replacing those of an earlier instance). */
	public Cinema(ApiServer server) {
		this.server = server;
		server.register("getMovieTheaterSeats", this::seats);
		server.register("bookMovieTheaterSeat", this::book);
	}

	public synchronized void setOpen(boolean open) {
		this.open = open;
	}

	/** The ticket type a session booked a seat with, or null when it holds no such seat. */
	public synchronized String ticketType(String reservationSessionId, String seatId) {
		return reservationSessionId.equals(show(reservationSessionId).get(seatId))
				? ticketTypes.get(reservationSessionId + "/" + seatId) : null;
	}

	private Map<String, String> show(String reservationSessionId) {
		String show = reservationSessionId.split(":", 2)[0];
		return holders.computeIfAbsent(show, s -> {
			Map<String, String> seats = new HashMap<>();
			seats.put("C4", SOLD);
			seats.put("C5", SOLD);
			return seats;
		});
	}

	private JsonNode closedOrMissing(ObjectNode req) {
		if (!open) {
			return server.error("SYSTEM_ERROR_MSG", "SERVICE_UNAVAILABLE");
		}
		return req.path("reservationSessionId").asText("").isEmpty()
				? server.error("PROTOCOL_ERROR_MSG", "No reservationSessionId") : null;
	}

	private synchronized JsonNode seats(ObjectNode req, Accounts.Session session) {
		JsonNode refused = closedOrMissing(req);
		if (refused != null) {
			return refused;
		}
		String me = req.get("reservationSessionId").asText();
		Map<String, String> held = show(me);
		ObjectNode reply = server.mapper.createObjectNode();
		ArrayNode seats = reply.putArray("seats");
		for (int y = 0; y < ROWS.length(); y++) {
			for (int x = 0; x < SEATS_IN_ROW; x++) {
				String id = ROWS.charAt(y) + String.valueOf(x + 1);
				String holder = held.get(id);
				seats.addObject().put("id", id).put("x", x).put("y", y)
						.put("rowName", String.valueOf(ROWS.charAt(y))).put("colName", String.valueOf(x + 1))
						.put("state", holder == null ? 0 : holder.equals(me) ? 2 : 1)
						.put("seatTypeId", "standard").put("ticketGroupId", "standard");
			}
		}
		ArrayNode types = reply.putArray("ticketGroups").addObject().put("id", "standard").putArray("ticketTypes");
		for (int i = 0; i < TICKET_TYPES.length; i += 2) {
			types.addObject().put("id", TICKET_TYPES[i]).put("name", TICKET_TYPES[i + 1]);
		}
		ArrayNode states = reply.putArray("seatTypes").addObject().put("id", "standard").putArray("states");
		states.addObject().put("name", "Free").put("solidColor", "#66BB6A").put("textColor", "#1B5E20");
		states.addObject().put("name", "Taken").put("solidColor", "#9E9E9E").put("disableSeatLabel", true);
		states.addObject().put("name", "Yours").put("solidColor", "#1E88E5").put("textColor", "#FFFFFF");
		return reply;
	}

	private synchronized JsonNode book(ObjectNode req, Accounts.Session session) {
		JsonNode refused = closedOrMissing(req);
		if (refused != null) {
			return refused;
		}
		String me = req.get("reservationSessionId").asText();
		String seat = req.path("seatId").asText();
		Map<String, String> held = show(me);
		String holder = held.get(seat);
		boolean known = seat.length() >= 2 && ROWS.indexOf(seat.charAt(0)) >= 0
				&& seat.substring(1).matches("[1-9][0-9]*") && Integer.parseInt(seat.substring(1)) <= SEATS_IN_ROW;
		String result;
		if (!known || (holder != null && !holder.equals(me))) {
			result = "seatUnavailable";
		} else if (req.path("book").asBoolean()) {
			String type = req.path("ticketTypeId").asText();
			if (!type.equals(TICKET_TYPES[0]) && !type.equals(TICKET_TYPES[2])) {
				return server.error("PROTOCOL_ERROR_MSG", "Unknown ticket type: " + type);
			}
			result = holder != null ? "alreadyBooked" : "ok";
			held.put(seat, me);
			ticketTypes.putIfAbsent(me + "/" + seat, type);
		} else {
			result = holder == null ? "alreadyUnbooked" : "ok";
			held.remove(seat);
			ticketTypes.remove(me + "/" + seat);
		}
		return server.mapper.createObjectNode().put("result", result);
	}
}
