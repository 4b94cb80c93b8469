/*
 * Part of the API server stand-in (see ApiServer): accounts, login sessions and the account
 * procedures (login/logout, registration, credentials, account info, address profiles), written
 * from the app's callers (EvteVexApiConnector, LoginSession, EvteVexCredentialsManager,
 * ProfilesManager, UserAddressProfile). All state is in memory.
 *
 * Default account: evteVexId "+48500100200", password "secret1", PIN "1234".
 * Wrong password: NOT_AUTHORIZED_MSG [attempts left]; from the 3rd failure on CAPTCHA_REQUIRED_MSG
 * [base64 PNG showing CAPTCHA_TEXT] until captchaText is right; the 5th failure locks the account
 * for 15 minutes (ACCOUNT_LOCKED_MSG [lock end, epoch ms]). A success clears the count.
 * Registration: activationPhraseRequest gives the number the phrase ACTIVATION_PHRASE; loginUser
 * with it opens a "selfRegister" session (id contains "unregisteredUser"); selfRegister completes
 * the account (name, e-mail, PIN = writeCredentials, promo code, agreements; the password stays
 * the phrase).
 */
package apistub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Accounts {

	public static final String DEFAULT_ID = "+48500100200";
	public static final String DEFAULT_PASSWORD = "secret1";
	public static final String DEFAULT_PIN = "1234";
	public static final String CAPTCHA_TEXT = "2468";
	public static final String ACTIVATION_PHRASE = "123456";
	public static final int CAPTCHA_AFTER_FAILURES = 3;
	public static final int LOCK_AFTER_FAILURES = 5;
	public static final long LOCK_MS = 15 * 60 * 1000L;

	public static class Account {
		public final String evteVexId;
		public String password;
		public String pin;
		public String name;
		public String email;
		public String promoCode;
		/** Agreements sent with selfRegister (name → given). */
		public final Map<String, Boolean> agreements = new HashMap<>();
		public String accountId;
		public long balanceInTicks;
		public boolean registered = true;
		int failures;
		long lockedUntil;
		public final List<ObjectNode> profiles = new ArrayList<>();

		Account(String evteVexId, String password, String pin) {
			this.evteVexId = evteVexId;
			this.password = password;
			this.pin = pin;
		}

		/** Account values usable as ${…} placeholders. */
		String attribute(String key) {
			switch (key) {
				case "evteVexId": return evteVexId;
				case "accountName": return name;
				case "email": return email;
				case "accountId": return accountId;
				default: return null;
			}
		}
	}

	public static class Session {
		public final String id;
		public final Account account;
		public String permissions;
		/** Values forms sent during this session. */
		public final Map<String, String> values = new HashMap<>();

		Session(String id, Account account, String permissions) {
			this.id = id;
			this.account = account;
			this.permissions = permissions;
		}
	}

	private final ApiServer server;
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, String> pendingPhrases = new HashMap<>();
	private int nextAccountId = 1000001;

	Accounts(ApiServer server) {
		this.server = server;
		Account a = addAccount(DEFAULT_ID, DEFAULT_PASSWORD, DEFAULT_PIN);
		a.name = "Jan Testowy";
		a.email = "jan.testowy@example.com";
		a.balanceInTicks = 500000;
		ObjectNode home = server.mapper.createObjectNode();
		home.put("profileName", "Dom").put("address", "ul. Testowa 1").put("city", "Warszawa")
				.put("postalCode", "00-001").put("nameAndSurname", "Jan Testowy").put("isPrivate", true)
				.put("isDefaultProfile", true).put("evteVexId", DEFAULT_ID);
		a.profiles.add(home);

		server.register("loginUser", this::login);
		server.register("logoutUser", (req, s) -> {
			if (s != null) {
				sessions.remove(s.id);
			}
			return server.ok();
		});
		server.register("getInfo", (req, s) -> s == null ? notLogged() : info(s.account));
		server.register("activationPhraseRequest", this::activationPhrase);
		server.register("selfRegister", this::selfRegister);
		server.register("changePassword", this::changePassword);
		server.register("changePIN", this::changePin);
		server.register("forgotPassword", (req, s) -> accounts.containsKey(req.path("evteVexId").asText())
				? server.ok() : server.error("BAD_ACCOUNT_ID_MSG", null));
		server.register("getUserProfiles", this::getProfiles);
		server.register("addAddressProfile", (req, s) -> saveProfile(req, s, true));
		server.register("updateAddressProfile", (req, s) -> saveProfile(req, s, false));
		server.register("deleteAddressProfile", this::deleteProfile);
	}

	public synchronized Account addAccount(String evteVexId, String password, String pin) {
		Account a = new Account(evteVexId, password, pin);
		a.accountId = String.valueOf(nextAccountId++);
		accounts.put(evteVexId, a);
		return a;
	}

	public synchronized Account account(String evteVexId) {
		return accounts.get(evteVexId);
	}

	public synchronized Session session(String sessionId) {
		return sessions.get(sessionId);
	}

	/** Drops every login session, as if they had expired (next calls get INVALID_SESSION_ID_MSG). */
	public synchronized void invalidateSessions() {
		sessions.clear();
	}

	private ObjectNode notLogged() {
		return server.error("NOT_AUTHORIZED_MSG", null);
	}

	// ---- login ----

	private JsonNode login(ObjectNode req, Session current) {
		String id = req.path("evteVexId").asText();
		String password = req.path("credentials").asText(null);
		Account a = accounts.get(id);
		if (a == null && pendingPhrases.containsKey(id) && pendingPhrases.get(id).equals(password)) {
			pendingPhrases.remove(id);
			a = addAccount(id, password, null);
			a.registered = false;
		}
		if (a == null) {
			return server.error("BAD_ACCOUNT_ID_MSG", null);
		}
		long now = System.currentTimeMillis();
		if (a.lockedUntil > now) {
			return server.error("ACCOUNT_LOCKED_MSG", null, String.valueOf(a.lockedUntil));
		}
		if (a.failures >= CAPTCHA_AFTER_FAILURES && !CAPTCHA_TEXT.equals(req.path("captchaText").asText())) {
			return server.error("CAPTCHA_REQUIRED_MSG", null, captcha());
		}
		if (!a.password.equals(password)) {
			a.failures++;
			if (a.failures >= LOCK_AFTER_FAILURES) {
				a.failures = 0;
				a.lockedUntil = now + LOCK_MS;
				return server.error("ACCOUNT_LOCKED_MSG", null, String.valueOf(a.lockedUntil));
			}
			if (a.failures >= CAPTCHA_AFTER_FAILURES) {
				return server.error("CAPTCHA_REQUIRED_MSG", null, captcha());
			}
			return server.error("NOT_AUTHORIZED_MSG", null, String.valueOf(CAPTCHA_AFTER_FAILURES - a.failures));
		}
		a.failures = 0;
		Session s = a.registered ? new Session(UUID.randomUUID().toString(), a, "user")
				: new Session("unregisteredUser-" + UUID.randomUUID(), a, "selfRegister");
		sessions.put(s.id, s);

		ObjectNode reply = server.mapper.createObjectNode();
		reply.put("sessionId", s.id);
		reply.put("permissions", s.permissions);
		reply.set("accountInfo", accountInfo(a));
		ArrayNode responses = reply.putArray("additionalResponses");
		for (JsonNode extra : req.path("additionalRequests")) {
			ObjectNode sub = extra.isObject() ? ((ObjectNode) extra).deepCopy() : server.mapper.createObjectNode();
			sub.put("sessionId", s.id);
			responses.add(server.dispatch(sub));
		}
		return reply;
	}

	private ObjectNode accountInfo(Account a) {
		ObjectNode info = server.mapper.createObjectNode();
		info.put("evteVexId", a.evteVexId);
		info.put("partnerId", "mobiparking");
		info.put("accountId", a.accountId);
		info.put("locale", "pl");
		info.putNull("nip");
		info.putNull("regon");
		info.put("frozen", false);
		info.put("name", a.name);
		info.put("email", a.email);
		info.put("mobile", a.evteVexId);
		info.put("phone", a.evteVexId);
		info.put("currency", "PLN");
		info.put("status", a.registered ? "ACTIVE" : "REGISTERING");
		info.put("balanceInTicks", a.balanceInTicks);
		info.put("availableBalanceInTicks", a.balanceInTicks);
		return info;
	}

	/** getInfo: the AccountInfo fields at the top level plus a statusText for the action bar. */
	private ObjectNode info(Account a) {
		ObjectNode reply = accountInfo(a);
		reply.put("statusText", "Saldo: " + Payments.money(a.balanceInTicks));
		return reply;
	}

	/** CAPTCHA_TEXT drawn as a base64 PNG with a 3x5 block font. */
	private static String captcha() {
		String[] font = {"111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
				"111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};
		int scale = 6;
		BufferedImage img = new BufferedImage((CAPTCHA_TEXT.length() * 4 + 1) * scale, 7 * scale, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				img.setRGB(x, y, 0xFFFFFF);
			}
		}
		for (int i = 0; i < CAPTCHA_TEXT.length(); i++) {
			String glyph = font[CAPTCHA_TEXT.charAt(i) - '0'];
			for (int p = 0; p < 15; p++) {
				if (glyph.charAt(p) == '1') {
					int x0 = (1 + i * 4 + p % 3) * scale, y0 = (1 + p / 3) * scale;
					for (int x = x0; x < x0 + scale; x++) {
						for (int y = y0; y < y0 + scale; y++) {
							img.setRGB(x, y, 0x203060);
						}
					}
				}
			}
		}
		try {
			return Base64.getEncoder().encodeToString(ApiServer.toPng(img));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- registration and credentials ----

	private JsonNode activationPhrase(ObjectNode req, Session s) {
		String id = req.path("evteVexId").asText();
		if (!id.matches("\\+\\d{9,15}")) {
			return server.mapper.createObjectNode().put("result", "notOk");
		}
		Account existing = accounts.get(id);
		if (existing != null && existing.registered) {
			return server.mapper.createObjectNode().put("result", "accountExists");
		}
		accounts.remove(id);
		pendingPhrases.put(id, ACTIVATION_PHRASE);
		return server.ok();
	}

	private JsonNode selfRegister(ObjectNode req, Session s) {
		if (s == null) {
			return notLogged();
		}
		if (s.account.registered) {
			return server.error("ACCOUNT_ALREADY_OWNED_MSG", null);
		}
		s.account.name = req.path("accountName").asText(null);
		s.account.email = req.path("email").asText(null);
		s.account.pin = req.path("writeCredentials").asText(null);
		s.account.promoCode = req.path("promoCode").asText(null);
		for (Iterator<Map.Entry<String, JsonNode>> it = req.path("agreements").fields(); it.hasNext(); ) {
			Map.Entry<String, JsonNode> e = it.next();
			s.account.agreements.put(e.getKey(), e.getValue().asBoolean());
		}
		s.account.registered = true;
		s.permissions = "user";
		return server.ok();
	}

	private JsonNode changePassword(ObjectNode req, Session s) {
		if (s == null || !req.path("writeCreds").asText().equals(s.account.pin)) {
			return notLogged();
		}
		String newPassword = req.path("newPassword").asText("");
		if (newPassword.isEmpty()) {
			return server.error("INSECURE_CREDENTIALS", null);
		}
		s.account.password = newPassword;
		return server.ok();
	}

	private JsonNode changePin(ObjectNode req, Session s) {
		if (s == null || !req.path("oldPIN").asText().equals(s.account.pin)) {
			return notLogged();
		}
		String newPin = req.path("newPIN").asText("");
		if (newPin.isEmpty()) {
			return server.error("INSECURE_CREDENTIALS", null);
		}
		s.account.pin = newPin;
		return server.ok();
	}

	// ---- address profiles ----

	private JsonNode getProfiles(ObjectNode req, Session s) {
		if (s == null) {
			return notLogged();
		}
		ObjectNode reply = server.mapper.createObjectNode().put("result", true);
		ArrayNode list = reply.putArray("userProfiles");
		for (ObjectNode p : s.account.profiles) {
			list.add(p.deepCopy());
		}
		return reply;
	}

	private ObjectNode findProfile(Account a, String name) {
		for (ObjectNode p : a.profiles) {
			if (p.path("profileName").asText().equals(name)) {
				return p;
			}
		}
		return null;
	}

	private JsonNode saveProfile(ObjectNode req, Session s, boolean add) {
		if (s == null) {
			return notLogged();
		}
		String name = req.path("profileName").asText("");
		ObjectNode profile = findProfile(s.account, name);
		if (name.isEmpty() || (add ? profile != null : profile == null)) {
			return server.error("INVALID_DATA", add ? "Profile already exists: " + name : "No such profile: " + name);
		}
		if (profile == null) {
			profile = server.mapper.createObjectNode();
			s.account.profiles.add(profile);
		}
		for (String key : new String[] {"profileName", "address", "city", "postalCode", "nameAndSurname", "companyName", "nip", "regon"}) {
			profile.set(key, req.path(key).isMissingNode() ? null : req.get(key));
		}
		profile.put("isPrivate", req.path("isPrivate").asBoolean());
		boolean isDefault = req.path("isDefault").asBoolean(req.path("isDefaultProfile").asBoolean());
		if (isDefault) {
			for (ObjectNode other : s.account.profiles) {
				other.put("isDefaultProfile", false);
			}
		}
		profile.put("isDefaultProfile", isDefault);
		profile.put("evteVexId", s.account.evteVexId);
		return server.mapper.createObjectNode().put("result", true);
	}

	private JsonNode deleteProfile(ObjectNode req, Session s) {
		if (s == null) {
			return notLogged();
		}
		ObjectNode profile = findProfile(s.account, req.path("profileName").asText());
		if (profile == null) {
			return server.error("INVALID_DATA", "No such profile: " + req.path("profileName").asText());
		}
		s.account.profiles.remove(profile);
		return server.mapper.createObjectNode().put("result", true);
	}
}
