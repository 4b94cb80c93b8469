/*
 * Part of the API server stand-in (see ApiServer): offline items, the tickets the app keeps on
 * the device, written from the app's side (OfflineItemsController, OfflineItem, OfflineItemId,
 * EvteVexApiConnector.getOfflineItems). The server holds each account's tickets in memory.
 *
 * buyOfflineTicket (a form procedure of the 'offline' screen) · ticketType (a key of TICKET_TYPES)
 *   · {offlineItem, displayable: Popup "Ticket bought"} — a new ticket for the logged-in account.
 * getOfflineItems · ids [{serviceType, merchantEvteVexId, paymentReference}] (empty = all) ·
 *   {items:[…]}: the account's valid tickets; an asked-for ticket that expired or that the account
 *   no longer holds comes back as {id, status: DELETED}.
 * An item carries intervals in milliseconds from the answer (activeTo = deleteOn = end of validity);
 * parking is DYNAMIC (the app asks for it again at each check), other tickets COMPLETED.
 * The offlineItem of a payment answer (initPayWithSource, confirmPay, getPaymentStatus) is held
 * too, as it was given, so getOfflineItems also returns the tickets paid for.
 */
package apistub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OfflineItems {

	public static final String MERCHANT_ID = "+48500900900";
	/** Ticket types sold on the 'offline' screen: name, service type, validity in minutes. */
	static final Map<String, Object[]> TICKET_TYPES = new LinkedHashMap<>();

	static {
		TICKET_TYPES.put("TRAM_20", new Object[] {"20-minute ticket", "TRANSPORT", 20});
		TICKET_TYPES.put("PARKING_60", new Object[] {"Parking 1 h", "PARKING", 60});
	}

	public static class Ticket {
		public final String paymentReference;
		public final String name;
		public final String serviceType;
		public final long validUntil;
		/** The item as another procedure gave it out, or null for a ticket sold here. */
		final JsonNode given;

		Ticket(String paymentReference, String name, String serviceType, long validUntil, JsonNode given) {
			this.paymentReference = paymentReference;
			this.name = name;
			this.serviceType = serviceType;
			this.validUntil = validUntil;
			this.given = given;
		}
	}

	private final ApiServer server;
	private final Map<String, List<Ticket>> tickets = new LinkedHashMap<>();
	private int nextReference = 1;

	public OfflineItems(ApiServer server) {
		this.server = server;
		server.register("getOfflineItems", this::getOfflineItems);
		server.register("buyOfflineTicket", this::buy);
		for (String name : new String[] {"initPayWithSource", "confirmPay", "getPaymentStatus"}) {
			ApiServer.Procedure payment = server.procedure(name);
			if (payment != null) {
				server.register(name, (req, s) -> keep(payment.handle(req, s), s));
			}
		}
	}

	/** Holds the offlineItem a payment answer gives the account, in place of an earlier one of that reference. */
	private synchronized JsonNode keep(JsonNode reply, Accounts.Session s) {
		JsonNode item = reply == null ? null : reply.findValue("offlineItem");
		String reference = item == null ? "" : item.path("id").path("paymentReference").asText("");
		if (s != null && !reference.isEmpty()) {
			List<Ticket> list = tickets.computeIfAbsent(s.account.evteVexId, k -> new ArrayList<>());
			list.removeIf(t -> t.paymentReference.equals(reference));
			long end = item.path("deleteOnTime").asLong(item.path("activeToTime").asLong(0));
			list.add(new Ticket(reference, null, item.path("id").path("serviceType").asText(null), end > 0 ? end : Long.MAX_VALUE, item.deepCopy()));
		}
		return reply;
	}

	/** Gives an account a ticket valid for validMs from now, as if it was bought elsewhere. */
	public synchronized Ticket issue(String evteVexId, String name, String serviceType, long validMs) {
		Ticket t = new Ticket(String.format("OFF-%04d", nextReference++), name, serviceType, System.currentTimeMillis() + validMs, null);
		tickets.computeIfAbsent(evteVexId, k -> new ArrayList<>()).add(t);
		return t;
	}

	/** The tickets an account holds, oldest first. */
	public synchronized List<Ticket> held(String evteVexId) {
		return new ArrayList<>(tickets.getOrDefault(evteVexId, new ArrayList<>()));
	}

	/** Takes a ticket back (refund, cancellation, a parking stopped at the meter). */
	public synchronized void revoke(String paymentReference) {
		for (List<Ticket> list : tickets.values()) {
			list.removeIf(t -> t.paymentReference.equals(paymentReference));
		}
	}

	private synchronized JsonNode buy(ObjectNode req, Accounts.Session s) {
		if (s == null) {
			return server.error("NOT_AUTHORIZED_MSG", null);
		}
		Object[] type = TICKET_TYPES.get(req.path("ticketType").asText());
		if (type == null) {
			return server.error("SYSTEM_ERROR_MSG", "Unknown ticket type: " + req.path("ticketType").asText());
		}
		Ticket t = issue(s.account.evteVexId, (String) type[0], (String) type[1], (Integer) type[2] * 60000L);
		ObjectNode reply = server.mapper.createObjectNode();
		reply.set("offlineItem", item(t, System.currentTimeMillis()));
		reply.set("displayable", server.popup("ticket_bought", "Ticket bought", t.name + ", " + validity(t.validUntil)));
		return reply;
	}

	private synchronized JsonNode getOfflineItems(ObjectNode req, Accounts.Session s) {
		if (s == null) {
			return server.error("NOT_AUTHORIZED_MSG", null);
		}
		long now = System.currentTimeMillis();
		Map<String, JsonNode> asked = new LinkedHashMap<>();
		for (JsonNode id : req.path("ids")) {
			asked.put(id.path("paymentReference").asText(), id);
		}
		boolean all = asked.isEmpty();
		ObjectNode reply = server.mapper.createObjectNode();
		ArrayNode items = reply.putArray("items");
		for (Ticket t : tickets.getOrDefault(s.account.evteVexId, new ArrayList<>())) {
			if (t.validUntil > now && (all || asked.remove(t.paymentReference) != null)) {
				items.add(t.given != null ? t.given.deepCopy() : item(t, now));
			}
		}
		for (JsonNode gone : asked.values()) {
			items.addObject().put("status", "DELETED").set("id", gone.deepCopy());
		}
		return reply;
	}

	/** A ticket as the app's OfflineItem reads it. */
	private ObjectNode item(Ticket t, long now) {
		ObjectNode item = server.mapper.createObjectNode();
		item.putObject("id").put("serviceType", t.serviceType).put("merchantEvteVexId", MERCHANT_ID)
				.put("paymentReference", t.paymentReference);
		item.put("status", "PARKING".equals(t.serviceType) ? "DYNAMIC" : "COMPLETED").put("notificationVisibility", true)
				.put("activeToInterval", t.validUntil - now).put("deleteOnInterval", t.validUntil - now);
		listRepresentation(item, t.name, t.validUntil);
		return item;
	}

	/** The row the stash lists an item by: its name and validity. */
	static void listRepresentation(ObjectNode item, String name, long validUntil) {
		ObjectNode row = item.putObject("listRepresentation");
		row.put("widgetLayoutId", "item_row");
		ArrayNode data = row.putArray("listItemViewData");
		data.addObject().put("className", ".TextViewData").put("id", "item_name").put("text", name);
		data.addObject().put("className", ".TextViewData").put("id", "item_price").put("text", validity(validUntil));
	}

	private static String validity(long validUntil) {
		return "valid until " + new SimpleDateFormat("HH:mm").format(new Date(validUntil));
	}
}
