// Stand-in for the remote servers the program talks to, which can't be had on this machine: the
// cloud account services (sign-in, billing), the update-notification server, the product-list
// server, the download server and the cloud notification WebSocket. Answers come from a data folder.
package standin;

import java.io.CharConversionException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.glassfish.grizzly.http.server.AddOn;
import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.glassfish.tyrus.server.ServerContainerFactory;
import org.glassfish.tyrus.server.TyrusServerContainer;

/**
 * {@code java standin.StandInServer <port> <dataFolder>}: HTTP and the notification WebSocket
 * (ws://localhost:port/socket) on localhost:port, one Grizzly server made by Tyrus.
 */
public class StandInServer {

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: standin.StandInServer <port> <dataFolder>");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		File data = new File(args[1]);
		String base = "http://localhost:" + port;

		final DownloadFiles files = new DownloadFiles(new File(data, "files"));
		files.createInstallerZipIfAbsent();
		final CloudServices cloud = new CloudServices(data, base, "ws://localhost:" + port + "/socket{?consumer}");
		final UpdateNotifications notifications = new UpdateNotifications(data, base);

		TyrusServerContainer server = ServerContainerFactory.create("org.glassfish.tyrus.container.grizzly.GrizzlyEngine", "/", port,
				new HashSet<Class<?>>(Arrays.asList(NotificationSocket.class)));
		HttpServer grizzly = localhostOnly(server, port);
		grizzly.getServerConfiguration().addHttpHandler(new HttpHandler() {
			@Override
			public void service(Request request, Response response) throws Exception {
				try {
					String path = request.getDecodedRequestURI().replaceAll("/+", "/");
					if (path.equals("/notifications"))
						notifications.handle(request, response);
					else if (!cloud.handle(request, response, path))
						files.handle(request, response, path);
				} catch (CharConversionException e) {
					// a path that decodes to "." or "/" characters Grizzly refuses
					send(response, 400, "text/plain", "bad request");
				} catch (Exception e) {
					e.printStackTrace();
					send(response, 500, "text/plain", e.toString());
				}
			}
		}, "/");
		server.start();
		System.out.println("Stand-in server: " + base + " (notification socket ws://localhost:" + port + "/socket), data folder: "
				+ data.getAbsolutePath());
		// Grizzly's threads are daemons: the main thread keeps the process up until it is killed
		Thread.currentThread().join();
	}

	/**
	 * Tyrus 1.0 makes its Grizzly server listen on all interfaces and serve the files under its root
	 * path: before it starts, it is bound to localhost and its file handler dropped. The fields are
	 * Tyrus 1.0's own (WebSocketServer reaches the same server the same way).
	 */
	private static HttpServer localhostOnly(TyrusServerContainer server, int port) throws Exception {
		Field field = TyrusServerContainer.class.getDeclaredField("server");
		field.setAccessible(true);
		Object tyrusServer = field.get(server);
		field = tyrusServer.getClass().getDeclaredField("val$server");
		field.setAccessible(true);
		HttpServer grizzly = (HttpServer) field.get(tyrusServer);
		for (HttpHandler handler : new ArrayList<HttpHandler>(grizzly.getServerConfiguration().getHttpHandlers().keySet()))
			grizzly.getServerConfiguration().removeHttpHandler(handler);
		NetworkListener anyInterface = grizzly.removeListener("grizzly");
		NetworkListener localhost = new NetworkListener("grizzly", "localhost", port);
		for (AddOn addOn : anyInterface.getAddOns())
			localhost.registerAddOn(addOn);
		grizzly.addListener(localhost);
		return grizzly;
	}

	static void send(Response response, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		response.setStatus(status);
		response.setContentType(contentType);
		response.setContentLength(bytes.length);
		response.getOutputStream().write(bytes);
	}

	static void sendJson(Response response, int status, String json) throws IOException {
		send(response, status, "application/json", json);
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static String body(Request request) throws IOException {
		try (InputStream in = request.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Parameters of a query string or a form body, decoded. */
	static Map<String, String> parameters(String text) {
		Map<String, String> parameters = new HashMap<String, String>();
		if (text == null)
			return parameters;
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return parameters;
	}
}
