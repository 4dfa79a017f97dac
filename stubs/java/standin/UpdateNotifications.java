// Stand-in for the update-notification server that the update agent (the isus stand-in) polls:
// GET /notifications?product=<code>&version=<v>&language=<lang> answers the JSON array that
// notifications.json in the data folder lists under the product code ([] for any other product).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;

import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;

class UpdateNotifications {

	private final File file;
	private final String base;

	UpdateNotifications(File data, String base) {
		this.file = new File(data, "notifications.json");
		this.base = base;
	}

	/** The file is read on each request, so what is listed can change while the server runs. */
	void handle(Request request, Response response) throws IOException {
		String product = StandInServer.parameters(request.getQueryString()).get("product");
		JsonElement listed = product == null ? null
				: JsonParser.parseString(StandInServer.read(file)).getAsJsonObject().get(product);
		// "${base}" in a value (a download URL) stands for this server's own address
		StandInServer.sendJson(response, 200, listed == null ? "[]" : listed.toString().replace("${base}", base));
	}
}
