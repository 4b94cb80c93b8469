/*
 * Stand-in for the payment procedures of the app's API server (initPayWithSource, confirmPay,
 * getPaymentStatus, confirmPayAck, setAndroidPayAvailability), written from the app's callers
 * (EvteVexApiConnector, BaseActivity, InitPayResponse, ConfirmPayResponse, OfflineItem). State is
 * in memory: the balances of Accounts and the payments made here.
 *
 * Merchants: INSTANT_MERCHANT (parking) settles at confirmPay; CLEARING_MERCHANT (transit tickets)
 * settles through a clearing house, so confirmPay answers HTTP 504 (gateway timeout) and the
 * payment stays "processing" until the second getPaymentStatus, which settles it: "ok" when the
 * balance covers the amount, else "failed". A wrong PIN gives NOT_AUTHORIZED_MSG [attempts left].
 */
package apistub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;

public class Payments {

	public static final String INSTANT_MERCHANT = "1001";
	public static final String CLEARING_MERCHANT = "1002";
	public static final int PIN_ATTEMPTS = 3;

	public static class Payment {
		public final String reference;
		public final Accounts.Account payer;
		public final String merchant;
		public final long amount;
		/** pending, processing, ok or failed. */
		public volatile String status = "pending";
		public volatile int statusQueries;
		public volatile boolean acknowledged;
		long timeStamp;

		Payment(String reference, Accounts.Account payer, String merchant, long amount) {
			this.reference = reference;
			this.payer = payer;
			this.merchant = merchant;
			this.amount = amount;
		}
	}

	private static final Map<String, String> MERCHANTS = new HashMap<>();
	static {
		MERCHANTS.put(INSTANT_MERCHANT, "Strefa Płatnego Parkowania");
		MERCHANTS.put(CLEARING_MERCHANT, "Komunikacja Miejska");
	}

	private final ApiServer server;
	private final Map<String, Payment> payments = new HashMap<>();
	private final Map<Accounts.Account, Integer> pinFailures = new HashMap<>();
	private int nextReference = 1;

	Payments(ApiServer server) {
		this.server = server;
		server.register("initPayWithSource", this::initPay);
		server.register("confirmPay", this::confirmPay);
		server.register("getPaymentStatus", this::paymentStatus);
		server.register("confirmPayAck", (req, s) -> {
			Payment p = payment(req, s);
			if (p == null) {
				return server.error("BAD_PAY_REF_MSG", null);
			}
			p.acknowledged = true;
			return server.ok();
		});
		// the PIN and result screens are built by the app (CompatibilityScreenBuilder): it keeps its copy
		ApiServer.Procedure screens = server.procedure("getDisplayable");
		server.register("getDisplayable", (req, s) -> payments.containsKey(req.path("id").asText().split(":")[0])
				? server.mapper.createObjectNode() : screens.handle(req, s));
		server.register("setAndroidPayAvailability", (req, s) -> {
			if (s != null) {
				s.values.put("googlePay", req.path("androidPayAvailable").asBoolean() ? "available" : "not available");
			}
			return server.ok();
		});
	}

	/** A payment by reference (procedures run under the server's lock). */
	public Payment payment(String reference) {
		synchronized (server) {
			return payments.get(reference);
		}
	}

	private Payment payment(ObjectNode req, Accounts.Session s) {
		Payment p = payments.get(req.path("paymentReference").asText());
		return p != null && s != null && p.payer == s.account ? p : null;
	}

	private JsonNode initPay(ObjectNode req, Accounts.Session s) {
		if (s == null) {
			return server.error("NOT_AUTHORIZED_MSG", null);
		}
		String merchant = req.path("toEvteVexId").asText();
		long amount = req.path("amountInTicks").asLong();
		if (!MERCHANTS.containsKey(merchant)) {
			return server.error("UNKNOWN_RECEIVER_MSG", null);
		}
		if (amount <= 0) {
			return server.error("PAYMENT_WITHOUT_AMOUNT", null);
		}
		Payment p = new Payment("PAY-" + nextReference++, s.account, merchant, amount);
		payments.put(p.reference, p);
		// InitPayResponse is read strictly: only its own keys
		ObjectNode reply = server.mapper.createObjectNode();
		reply.put("toName", MERCHANTS.get(merchant));
		reply.put("payReference", p.reference);
		reply.put("pinRequired", true);
		reply.put("amountInNativeCurrencyTicks", amount);
		reply.put("amountInTargetCurrencyTicks", amount);
		reply.put("exchangeRate", 1);
		reply.put("targetCurrency", "PLN");
		reply.put("receiverExists", true);
		reply.put("accepted", true);
		reply.put("recipientStatus", "VERIFIED_MERCHANT");
		reply.put("displayType", "STANDARD");
		return reply;
	}

	private JsonNode confirmPay(ObjectNode req, Accounts.Session s) {
		Payment p = payment(req, s);
		if (p == null) {
			return server.error("BAD_PAY_REF_MSG", null);
		}
		if (!"pending".equals(p.status)) {
			return server.error("PENDING_PAYMENT_ALREADY_CONFIRMED_MSG", null);
		}
		if (!req.path("credentials").asText().equals(s.account.pin)) {
			int failures = pinFailures.merge(s.account, 1, Integer::sum);
			return server.error("NOT_AUTHORIZED_MSG", null, String.valueOf(Math.max(0, PIN_ATTEMPTS - failures)));
		}
		pinFailures.remove(s.account);
		if (CLEARING_MERCHANT.equals(p.merchant)) {
			p.status = "processing";
			throw new ApiServer.HttpStatus(504);
		}
		if (p.payer.balanceInTicks < p.amount) {
			p.status = "failed";
			return server.error("NOT_ENOUGH_MONEY_MSG", null);
		}
		return settle(p);
	}

	private JsonNode paymentStatus(ObjectNode req, Accounts.Session s) {
		Payment p = payment(req, s);
		if (p == null) {
			return server.error("BAD_PAY_REF_MSG", null);
		}
		ObjectNode reply = server.mapper.createObjectNode();
		if ("processing".equals(p.status) && ++p.statusQueries >= 2) {
			if (p.payer.balanceInTicks < p.amount) {
				p.status = "failed";
			} else {
				reply.set("confirmPayResponse", settle(p));
			}
		}
		reply.put("result", p.status);
		return reply;
	}

	/** Debits the payer; the ConfirmPayResponse (strict: only its own keys) with the ticket bought. */
	private ObjectNode settle(Payment p) {
		p.payer.balanceInTicks -= p.amount;
		p.status = "ok";
		p.timeStamp = System.currentTimeMillis();
		ObjectNode reply = server.mapper.createObjectNode().put("result", "ok");
		ObjectNode info = reply.putObject("transactionInfo");
		info.put("label", MERCHANTS.get(p.merchant));
		info.put("paymentReference", p.reference);
		ArrayNode items = info.putArray("displayItems");
		item(items, "Paid to", MERCHANTS.get(p.merchant));
		item(items, "Amount", money(p.amount));
		item(items, "Balance", money(p.payer.balanceInTicks));
		ObjectNode offline = reply.putObject("offlineItem");
		offline.putObject("id").put("serviceType", INSTANT_MERCHANT.equals(p.merchant) ? "parking" : "ticket")
				.put("merchantEvteVexId", p.merchant).put("paymentReference", p.reference);
		offline.put("status", "COMPLETED");
		offline.put("activeFromTime", p.timeStamp);
		long validUntil = p.timeStamp + 60 * 60 * 1000L;
		offline.put("activeToTime", validUntil);
		OfflineItems.listRepresentation(offline, MERCHANTS.get(p.merchant), validUntil);
		reply.put("displayType", "STANDARD");
		reply.put("paymentTimeStamp", p.timeStamp);
		reply.put("delegateToBonusProgram", false);
		return reply;
	}

	private static void item(ArrayNode items, String label, String value) {
		items.addObject().put("type", "text/plain").put("label", label).put("value", value);
	}

	static String money(long ticks) {
		return String.format("%d,%02d zł", ticks / 10000, ticks % 10000 / 100);
	}
}
