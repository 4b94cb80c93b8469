/*
 * Part of the API server stand-in (see ApiServer): a screen asked for with a cMessage (the callback
 * screen of a scanned code, BarcodeScannerWidget; any ShowDisplayableAction with cMsgData, through
 * EvteVexActionExecutor.onPrepareLoadDisplayableParams) gets the cMessage's values as ${…}
 * placeholders. The session keeps them, as it keeps what forms sent: the screen the app opens
 * asks again for a screen of version -1, without the cMessage.
 */
package apistub;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.Map;

public class Scanner {

	Scanner(ApiServer server) {
		ApiServer.Procedure getDisplayable = server.procedure("getDisplayable");
		server.register("getDisplayable", (req, s) -> {
			for (Iterator<Map.Entry<String, JsonNode>> it = req.path("cMessageNew").fields(); it.hasNext(); ) {
				Map.Entry<String, JsonNode> e = it.next();
				if (s != null) {
					s.values.put(e.getKey(), e.getValue().asText());
				}
				if (!req.has(e.getKey())) {
					req.set(e.getKey(), e.getValue());
				}
			}
			return getDisplayable.handle(req, s);
		});
	}
}
