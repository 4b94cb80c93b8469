/*
 * Part of the API server stand-in (see ApiServer): the procedures of the widgets screens
 * (displayables/widgets*.json), written from the app's side (GenericAction, ApiRequestExecutor's
 * photoHooks, ProgressBar's currentServerTime).
 *
 * widgetsEcho  answers a form with a popup listing each field it got as "name=value", sorted by
 *              name and joined by "; "; a field whose value names a photo hook shows the photo's
 *              size instead.
 * widgetsTimer answers with a screen whose time progress bar runs from now to now + "seconds",
 *              by this server's clock, which it sends as currentServerTime, and closes at the end;
 *              an image on it shows from one second on.
 */
package apistub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class Widgets {

	private final ApiServer server;

	Widgets(ApiServer server) {
		this.server = server;
		server.register("widgetsEcho", (req, s) -> echo(req));
		server.register("widgetsTimer", (req, s) -> timer(req));
	}

	private JsonNode echo(ObjectNode req) throws IOException {
		Map<String, String> fields = new TreeMap<>();
		ApiServer.collectValues(req, fields);
		fields.remove("evteVexId");
		JsonNode hooks = req.path("photoHooks");
		for (Map.Entry<String, String> e : fields.entrySet()) {
			if (hooks.has(e.getValue())) {
				e.setValue(photo(hooks.get(e.getValue()).binaryValue()));
			}
		}
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			text.append(text.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
		}
		return server.mapper.createObjectNode().set("displayable", server.popup("widgets_received", "Received", text.toString()));
	}

	private static String photo(byte[] jpeg) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		return image == null ? "unreadable photo" : "photo " + image.getWidth() + "x" + image.getHeight();
	}

	private JsonNode timer(ObjectNode req) {
		long now = System.currentTimeMillis();
		long end = now + 1000L * req.path("seconds").asLong(60);
		ObjectNode bar = server.mapper.createObjectNode();
		bar.put("className", ".ProgressBar").put("id", "timer_bar").put("type", "TIME_AUTOREFRESH").put("revers", true)
				.put("currentServerTime", now).put("minValue", now).put("maxValue", end);
		bar.putObject("backgroundDrawing").put("className", ".ColorDrawing").put("solidColor", "#E0E0E0");
		bar.putObject("progressDrawing").put("className", ".ColorDrawing").put("solidColor", "#1565C0");
		bar.putObject("onMaxEvent").put("className", ".ExitAction");
		ArrayNode rows = server.mapper.createArrayNode();
		rows.addObject().put("className", ".Text").put("text", "Time left");
		rows.add(bar);
		ObjectNode ticket = rows.addObject().put("className", ".ImageView").put("id", "timer_ticket");
		ticket.putObject("image").put("assetsFile", "button_add.png");
		ticket.putObject("showingProperties").put("currentServerTime", now).put("showFromTime", now + 1000)
				.put("beforeShowText", "Your ticket in a moment");
		rows.addObject().put("className", ".ProgressView").put("progressType", "HORIZONTAL");
		ObjectNode screen = server.mapper.createObjectNode();
		screen.put("className", ".Screen").put("id", "widgets_timer").put("versionNumber", 0).put("title", "Timer");
		screen.putObject("content").put("className", ".FreeLayout").putObject("content")
				.put("className", ".VerticalWidgetGroup").set("content", rows);
		return server.mapper.createObjectNode().set("displayable", screen);
	}
}
