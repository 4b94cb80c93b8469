/*
 * Part of the API server stand-in (see ApiServer): the procedures of the plate-and-city home-screen
 * widget, written from the app's callers (MobiparkingWidgetService, MobiparkingWidgetProvider,
 * EASEActivity.onSuccess). State (whether each account's parking runs) is in memory.
 *
 * toggleParking starts or stops the caller's parking; parkingStatus reports it. Both answer with
 * the widget (displayables/parking_widget.json with "active" set) as "displayable", the shape the
 * widget service reads; toggleParking also sends it as "mobiparkingAppWidget", which the app reads
 * when the call comes from one of its screens.
 */
package apistub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class HomeWidgets {

	private final ApiServer server;
	private final Set<String> parking = new HashSet<>();

	HomeWidgets(ApiServer server) {
		this.server = server;
		server.register("toggleParking", (req, s) -> {
			if (s == null) {
				return server.error("NOT_AUTHORIZED_MSG", null);
			}
			if (!parking.remove(s.account.evteVexId)) {
				parking.add(s.account.evteVexId);
			}
			JsonNode widget = widget(s);
			return server.mapper.createObjectNode().<ObjectNode>set("displayable", widget).set("mobiparkingAppWidget", widget);
		});
		server.register("parkingStatus", (req, s) -> s == null ? server.error("NOT_AUTHORIZED_MSG", null)
				: server.mapper.createObjectNode().set("displayable", widget(s)));
	}

	private JsonNode widget(Accounts.Session s) throws IOException {
		ObjectNode widget = (ObjectNode) server.readData("displayables/parking_widget.json");
		return widget.put("active", parking.contains(s.account.evteVexId));
	}
}
