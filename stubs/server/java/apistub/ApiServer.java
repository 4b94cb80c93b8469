/*
 * Stand-in for the app's API server (the real "mobiparking" server cannot be had), written from the
 * app's side of the protocol (RequestSender, ApiRequestExecutor, ApiConnector, EvteVexApiConnector,
 * DisplayableReader, LayoutCollection, ListDataManager, EvteVexErrorResponse, EvteVexEncryptionKey).
 * Test-only: compiled with the test sources, never into the app.
 *
 * Every call is a POST of a JSON object naming its procedure in "procedureName"; every answer is
 * HTTP 200 with a JSON body (errors are bodies with "errorMessage"). State lives in memory; screens,
 * lists and form answers are JSON files under the data directory (default stubs/server/data):
 *   layouts.json              {versionNumber, imageVersionNumber?, layoutsMap}
 *   displayables/<id>.json    one displayable object (versionNumber inside)
 *   procedures/<name>.json    answer of a form procedure ({"action":…} or {"displayable":…} …)
 *   lists/<id>.json, paging/<id>.json   an array of list rows, or {"items":[…], …}
 *   pages/<name>              a web page, served by GET /pages/<name> (images: GET /images/<name>)
 * Strings in displayables and procedure answers may hold ${field} placeholders, filled from the
 * request, then from values earlier forms sent, then from the logged-in account; a screen that
 * uses them should have versionNumber -1 (asked for every time) or 0 (kept once received), since
 * the app caches versions > 0 listed in getLayoutsSet's displayableVersions.
 */
package apistub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

	/** One procedure: gets the (decrypted) request and the caller's session, or null. */
	public interface Procedure {
		JsonNode handle(ObjectNode request, Accounts.Session session) throws IOException;
	}

	/** Thrown by a procedure to answer with an HTTP error status and no body (e.g. a gateway timeout). */
	public static class HttpStatus extends RuntimeException {
		final int code;

		public HttpStatus(int code) {
			super("HTTP " + code);
			this.code = code;
		}
	}

	public static final int DEFAULT_PORT = 18080;
	public static final String DEFAULT_DATA_DIR = "stubs/server/data";
	public static final long KEY_VALIDITY_MS = 24L * 60 * 60 * 1000;

	private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.-]*");
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z0-9_.]+)\\}");
	private static final Pattern ENCRYPTED = Pattern.compile("([^@\\s]+)@([A-Za-z0-9+/=\\r\\n]+)");
	/** Envelope fields that are not form data, so they are not kept as submitted values. */
	private static final String[] ENVELOPE = {"procedureName", "sessionId", "credentials", "deviceInfo",
			"photoHooks", "procedureCallStats", "fieldsData", "additionalRequests"};

	final ObjectMapper mapper = new ObjectMapper();
	private final int port;
	private final File dataDir;
	private final Map<String, Procedure> procedures = new HashMap<>();
	private final Map<String, String> globalValues = new HashMap<>();
	private final KeyPair keyPair;
	private final Accounts accounts;
	private final Payments payments;
	private final Cinema cinema;
	private final OfflineItems offlineItems;
	private HttpServer server;
	private ExecutorService executor;

	public ApiServer(int port, File dataDir) {
		this.port = port;
		this.dataDir = dataDir;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keyPair = generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		register("getLayoutsSet", this::getLayoutsSet);
		register("getLayoutsSetWithoutSession", this::getLayoutsSet);
		register("getDisplayable", this::getDisplayable);
		register("getListData", (req, s) -> listData("lists", req.path("id").asText(), req, true));
		register("getPagingData", (req, s) -> listData("paging", req.path("pagingDataId").asText(), req, false));
		register("getEncryptionKey", this::getEncryptionKey);
		accounts = new Accounts(this);
		new HomeWidgets(this);
		payments = new Payments(this);
		new Widgets(this);
		cinema = new Cinema(this);
		new Scanner(this);
		new Forms(this);
		offlineItems = new OfflineItems(this);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File dir = new File(args.length > 1 ? args[1] : DEFAULT_DATA_DIR);
		new ApiServer(port, dir).start();
		System.out.println("[apistub] listening on http://127.0.0.1:" + port + "/mobiparking, data " + dir.getAbsolutePath());
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "apistub");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::exchange);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public Accounts accounts() {
		return accounts;
	}

	public Payments payments() {
		return payments;
	}

	public Cinema cinema() {
		return cinema;
	}

	public OfflineItems offlineItems() {
		return offlineItems;
	}

	/** The procedure registered under that name, or null (to wrap it before replacing it). */
	public Procedure procedure(String procedureName) {
		return procedures.get(procedureName);
	}

	/** Adds or replaces a procedure; every procedure is one such entry. */
	public void register(String procedureName, Procedure procedure) {
		procedures.put(procedureName, procedure);
	}

	// ---- HTTP ----

	private void exchange(HttpExchange ex) throws IOException {
		try {
			byte[] body;
			String type = "application/json; charset=utf-8";
			String path = ex.getRequestURI().getPath();
			if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/images/")) {
				body = png(path.substring("/images/".length()));
				type = "image/png";
			} else if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/pages/")
					&& SAFE_ID.matcher(path.substring("/pages/".length())).matches()) {
				body = java.nio.file.Files.readAllBytes(new File(dataDir, path.substring(1)).toPath());
				type = "text/html; charset=utf-8";
			} else {
				JsonNode reply;
				try (InputStream in = ex.getRequestBody()) {
					byte[] raw = in.readAllBytes();
					JsonNode request = raw.length == 0 ? null : mapper.readTree(raw);
					reply = request instanceof ObjectNode ? dispatch((ObjectNode) request)
							: error("PROTOCOL_ERROR_MSG", "Expected a JSON object");
				} catch (IOException e) {
					reply = error("PROTOCOL_ERROR_MSG", "Unreadable request: " + e.getMessage());
				} catch (HttpStatus e) {
					ex.sendResponseHeaders(e.code, -1);
					return;
				}
				body = mapper.writeValueAsBytes(reply);
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} finally {
			ex.close();
		}
	}

	/** Answers one request; also used for login's additionalRequests. */
	public synchronized JsonNode dispatch(ObjectNode request) {
		mapStrings(request, this::decrypt);
		String name = request.path("procedureName").asText("");
		Accounts.Session session = null;
		JsonNode reply;
		if (request.hasNonNull("sessionId")) {
			session = accounts.session(request.get("sessionId").asText());
		}
		if (request.hasNonNull("sessionId") && session == null) {
			reply = error("INVALID_SESSION_ID_MSG", null);
		} else {
			try {
				Procedure p = procedures.get(name);
				reply = p != null ? p.handle(request, session) : genericProcedure(name, request, session);
			} catch (HttpStatus e) {
				System.out.println("[apistub] " + name + " -> " + e.getMessage());
				throw e;
			} catch (Exception e) {
				reply = error("SYSTEM_ERROR_MSG", name + ": " + e);
			}
		}
		if (reply == null || reply.isMissingNode() || reply.isNull()) {
			reply = mapper.createObjectNode();
		}
		System.out.println("[apistub] " + name + (reply.has("errorMessage") ? " -> " + reply.get("errorMessage").asText() : ""));
		return reply;
	}

	// ---- replies ----

	/** An error body: only keys EvteVexErrorResponse binds. */
	public ObjectNode error(String errorMessage, String additionalMessage, String... errorParameters) {
		ObjectNode node = mapper.createObjectNode();
		node.put("errorMessage", errorMessage);
		if (additionalMessage != null) {
			node.put("additionalMessage", additionalMessage);
		}
		if (errorParameters.length > 0) {
			ArrayNode params = node.putArray("errorParameters");
			for (String p : errorParameters) {
				params.add(p);
			}
		}
		return node;
	}

	public ObjectNode ok() {
		return mapper.createObjectNode().put("result", "ok");
	}

	/** A popup displayable showing the text, closed by its OK button. */
	ObjectNode popup(String id, String title, String text) {
		ArrayNode rows = mapper.createArrayNode();
		rows.addObject().put("className", ".Text").put("text", text);
		rows.addObject().put("className", ".Button").put("text", "OK").putObject("onClick").put("className", ".ExitAction");
		ObjectNode popup = mapper.createObjectNode();
		popup.put("className", ".Popup").put("id", id).put("title", title).put("locked", false);
		popup.putObject("content").put("className", ".FreeLayout").putObject("content")
				.put("className", ".VerticalWidgetGroup").set("content", rows);
		return popup;
	}

	// ---- screens ----

	private JsonNode getLayoutsSet(ObjectNode req, Accounts.Session session) throws IOException {
		JsonNode layouts = readData("layouts.json");
		int version = layouts == null ? 0 : layouts.path("versionNumber").asInt();
		ObjectNode reply = mapper.createObjectNode();
		reply.put("versionNumber", version);
		if (layouts != null && req.path("versionNum").asInt(-1) != version) {
			reply.set("layoutsMap", layouts.path("layoutsMap").deepCopy());
		}
		ObjectNode versions = reply.putObject("displayableVersions");
		File[] files = new File(dataDir, "displayables").listFiles((d, n) -> n.endsWith(".json"));
		if (files != null) {
			for (File f : files) {
				int v = mapper.readTree(f).path("versionNumber").asInt();
				if (v > 0) {
					versions.put(f.getName().substring(0, f.getName().length() - 5), v);
				}
			}
		}
		reply.put("imageVersionNumber", layouts == null ? 1 : layouts.path("imageVersionNumber").asInt(1));
		return reply;
	}

	private JsonNode getDisplayable(ObjectNode req, Accounts.Session session) throws IOException {
		String id = req.path("id").asText();
		JsonNode displayable = SAFE_ID.matcher(id).matches() ? readData("displayables/" + id + ".json") : null;
		if (displayable == null) {
			return error("SYSTEM_ERROR_MSG", "Unknown displayable: " + id);
		}
		int stored = displayable.path("versionNumber").asInt();
		int client = req.path("versionNum").asInt(-1);
		if (client >= 0 && client == stored) {
			return mapper.createObjectNode();          // the client keeps its copy
		}
		return mapper.createObjectNode().set("displayable", fill(displayable, req, session));
	}

	/** Rows of a data set: filtered by searchQuery and cut to index/offset when asked. */
	private JsonNode listData(String folder, String id, ObjectNode req, boolean searchable) throws IOException {
		JsonNode data = SAFE_ID.matcher(id).matches() ? readData(folder + "/" + id + ".json") : null;
		ObjectNode reply = mapper.createObjectNode();
		if (data == null) {
			if (searchable) {
				return error("SYSTEM_ERROR_MSG", "Unknown list: " + id);
			}
			reply.putArray("items");
			return reply;
		}
		if (data.isObject()) {
			reply.setAll((ObjectNode) data);
			data = data.path("items");
		}
		ArrayNode items = reply.putArray("items");
		String query = req.path("searchQuery").asText("").toLowerCase(Locale.ROOT);
		int index = Math.max(0, req.path("index").asInt(0));
		int offset = req.path("offset").asInt(0);
		int matched = 0;
		for (JsonNode row : data) {
			if (searchable && !query.isEmpty() && !rowText(row, new StringBuilder()).toString().contains(query)) {
				continue;
			}
			if (matched++ >= index && (offset <= 0 || items.size() < offset)) {
				items.add(row.deepCopy());
			}
		}
		return reply;
	}

	/** Lower-cased "text" and "name" values of a row, for searching. */
	private static StringBuilder rowText(JsonNode node, StringBuilder out) {
		for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
			Map.Entry<String, JsonNode> e = it.next();
			if (e.getValue().isTextual() && ("text".equals(e.getKey()) || "name".equals(e.getKey()))) {
				out.append(e.getValue().asText().toLowerCase(Locale.ROOT)).append('\n');
			} else if (e.getValue().isContainerNode() && !"onClick".equals(e.getKey()) && !"onLongClick".equals(e.getKey())) {
				rowText(e.getValue(), out);
			}
		}
		if (node.isArray()) {
			for (JsonNode child : node) {
				rowText(child, out);
			}
		}
		return out;
	}

	// ---- forms ----

	/** Any procedure without its own method: keeps what the form sent, answers from procedures/<name>.json. */
	private JsonNode genericProcedure(String name, ObjectNode req, Accounts.Session session) throws IOException {
		JsonNode answer = SAFE_ID.matcher(name).matches() ? readData("procedures/" + name + ".json") : null;
		if (answer == null) {
			return error("SYSTEM_ERROR_MSG", "Unknown procedure: " + name);
		}
		Map<String, String> submitted = new HashMap<>();
		collectValues(req, submitted);
		collectValues(req.path("fieldsData"), submitted);
		globalValues.putAll(submitted);
		if (session != null) {
			session.values.putAll(submitted);
		}
		return fill(answer, req, session);
	}

	static void collectValues(JsonNode node, Map<String, String> into) {
		for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
			Map.Entry<String, JsonNode> e = it.next();
			if (e.getValue().isValueNode() && !e.getValue().isNull() && !isEnvelope(e.getKey())) {
				into.put(e.getKey(), e.getValue().asText());
			}
		}
	}

	private static boolean isEnvelope(String key) {
		for (String k : ENVELOPE) {
			if (k.equals(key)) {
				return true;
			}
		}
		return false;
	}

	/** A copy of the template with ${field} placeholders in its strings filled in. */
	JsonNode fill(JsonNode template, ObjectNode req, Accounts.Session session) {
		JsonNode copy = template.deepCopy();
		mapStrings(copy, text -> replace(text, name -> lookup(name, req, session)));
		return copy;
	}

	/** Replaces every string value of the node, at any depth, by what the function makes of it. */
	private static void mapStrings(JsonNode node, UnaryOperator<String> f) {
		if (node.isObject()) {
			ObjectNode obj = (ObjectNode) node;
			for (Iterator<Map.Entry<String, JsonNode>> it = obj.fields(); it.hasNext(); ) {
				Map.Entry<String, JsonNode> e = it.next();
				if (e.getValue().isTextual()) {
					e.setValue(new TextNode(f.apply(e.getValue().asText())));
				} else {
					mapStrings(e.getValue(), f);
				}
			}
		} else if (node.isArray()) {
			ArrayNode arr = (ArrayNode) node;
			for (int i = 0; i < arr.size(); i++) {
				if (arr.get(i).isTextual()) {
					arr.set(i, new TextNode(f.apply(arr.get(i).asText())));
				} else {
					mapStrings(arr.get(i), f);
				}
			}
		}
	}

	private static String replace(String text, java.util.function.Function<String, String> values) {
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(out, Matcher.quoteReplacement(values.apply(m.group(1))));
		}
		return m.appendTail(out).toString();
	}

	private String lookup(String name, ObjectNode req, Accounts.Session session) {
		JsonNode direct = req.get(name);
		if (direct == null || !direct.isValueNode() || direct.isNull()) {
			direct = req.path("fieldsData").get(name);
		}
		if (direct != null && direct.isValueNode() && !direct.isNull() && !isEnvelope(name)) {
			return direct.asText();
		}
		if (session != null && session.values.containsKey(name)) {
			return session.values.get(name);
		}
		if (globalValues.containsKey(name)) {
			return globalValues.get(name);
		}
		String fromAccount = session != null ? session.account.attribute(name) : null;
		return fromAccount != null ? fromAccount : "";
	}

	// ---- field encryption ----

	private JsonNode getEncryptionKey(ObjectNode req, Accounts.Session session) {
		ObjectNode key = mapper.createObjectNode();
		key.put("keyFormat", "X.509");
		key.put("cryptoAlgorithm", "RSA");
		key.put("serviceName", req.path("serviceName").asText());
		key.put("publicKey", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
		key.put("validTillTimestamp", System.currentTimeMillis() + KEY_VALIDITY_MS);
		return key;
	}

	/** The plain text of a "<keyId>@<base64 RSA block>" value; any other value as it is. */
	private String decrypt(String value) {
		Matcher m = ENCRYPTED.matcher(value);
		if (!m.matches()) {
			return value;
		}
		try {
			byte[] block = Base64.getMimeDecoder().decode(m.group(2));
			if (block.length != 256) {
				return value;
			}
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			return new String(cipher.doFinal(block), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return value;
		}
	}

	// ---- files and images ----

	/** The parsed data file, or null when it does not exist. */
	JsonNode readData(String relativePath) throws IOException {
		File f = new File(dataDir, relativePath);
		return f.isFile() ? mapper.readTree(f) : null;
	}

	/** A small PNG whose colour follows the name, for image URLs under /images/. */
	private static byte[] png(String name) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = name.hashCode() | 0x404040;
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				img.setRGB(x, y, (x / 16 + y / 16) % 2 == 0 ? rgb : 0xFFFFFF);
			}
		}
		return toPng(img);
	}

	static byte[] toPng(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
