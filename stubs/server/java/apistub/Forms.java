/*
 * Part of the API server stand-in (see ApiServer): form procedures of the "forms" screen whose
 * answer depends on more than placeholders, written from the app's side (GenericAction,
 * EASEActivity.onSuccess/onError, EvteVexErrorResponse). State is in memory.
 *   saveCard       card (arrives RSA-encrypted; ApiServer decrypts it) → a screen naming its last
 *                  four digits, or an error body when it is not a card number (e.g. unreadable).
 *   registerPlate  plate → an action writing the registered plates into "forms_plates", or an
 *                  error body when that plate is already registered.
 */
package apistub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashSet;
import java.util.Set;

public class Forms {

	private final ApiServer server;
	private final Set<String> plates = new LinkedHashSet<>();

	Forms(ApiServer server) {
		this.server = server;
		server.register("saveCard", this::saveCard);
		server.register("registerPlate", this::registerPlate);
	}

	private JsonNode saveCard(ObjectNode req, Accounts.Session session) {
		String card = req.path("card").asText();
		if (!card.matches("[0-9]{12,19}")) {
			return refusal("Card not saved", "The card number could not be read.");
		}
		ObjectNode text = server.mapper.createObjectNode();
		text.put("className", ".Text");
		text.put("id", "card_saved_text");
		text.put("text", "Card ending in " + card.substring(card.length() - 4) + " saved.");
		ObjectNode layout = server.mapper.createObjectNode();
		layout.put("className", ".FreeLayout");
		layout.put("id", "card_saved_layout");
		layout.set("content", text);
		ObjectNode screen = server.mapper.createObjectNode();
		screen.put("className", ".Screen");
		screen.put("id", "card_saved");
		screen.put("versionNumber", 0);
		screen.put("title", "Card");
		screen.set("content", layout);
		ObjectNode reply = server.mapper.createObjectNode();
		reply.set("displayable", screen);
		return reply;
	}

	private JsonNode registerPlate(ObjectNode req, Accounts.Session session) {
		String plate = req.path("plate").asText();
		if (!plates.add(plate)) {
			return refusal("Plate taken", "The plate " + plate + " is already registered.");
		}
		ObjectNode data = server.mapper.createObjectNode();
		data.put("className", ".TextViewData");
		data.put("id", "forms_plates");
		data.put("text", "Registered plates: " + String.join(", ", plates));
		ObjectNode action = server.mapper.createObjectNode();
		action.put("className", ".ChangeViewDataAction");
		action.putArray("data").add(data);
		ObjectNode reply = server.mapper.createObjectNode();
		reply.set("action", action);
		return reply;
	}

	/** An error body the app shows in its error dialog: title and text of the server's choosing. */
	private ObjectNode refusal(String title, String text) {
		ObjectNode error = server.error("INVALID_DATA", null);
		error.put("windowName", title);
		error.put("displayMessage", text);
		return error;
	}
}
