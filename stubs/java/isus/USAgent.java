// Stand-in for the update-agent SDK, which no package registry serves: only what this program
// calls, written from its callers.
package isus;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Registers products in its folder, one "&lt;code without {, } and -&gt;.properties" file each,
 * and asks a registered product's server for its notifications:
 * GET &lt;server&gt;/notifications?product=..&amp;version=..&amp;language=.. answers a JSON array of
 * objects with "kind" ("update" or "message") and members named like {@link NotificationProperty}.
 */
public class USAgent extends Agent {
	private static final int TIMEOUT = 30000;

	public void setProductBaseDir(String productBaseDir) {
		this.productBaseDir = productBaseDir;
	}

	public void register(String productCode, String version, String languageId, String serverUrl, String instance) {
		Properties registration = new Properties();
		registration.setProperty("version", version == null ? "" : version);
		registration.setProperty("language", languageId == null ? "" : languageId);
		registration.setProperty("server", serverUrl == null ? "" : serverUrl);
		registration.setProperty("instance", instance == null ? "" : instance);
		try (OutputStream out = new FileOutputStream(registrationFile(productCode))) {
			registration.store(out, productCode);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void unRegister(String productCode, String instance) {
		registrationFile(productCode).delete();
	}

	/**
	 * The updates and messages the server lists for the registered product.
	 *
	 * @throws UpdateServiceException
	 *             when the product is not registered or the server cannot be reached
	 */
	public INotificationCollection getNotificationCollection(String productCode) {
		File file = registrationFile(productCode);
		if (!file.isFile())
			throw new UpdateServiceException(UpdateServiceException.PRODUCT_NOT_REGISTERED);
		Properties registration = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			registration.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		String version = registration.getProperty("version", "");
		if (version.isEmpty())
			throw new UpdateServiceException(UpdateServiceException.VERSION_NOT_REGISTERED);

		JsonArray array;
		try {
			URL url = new URL(registration.getProperty("server", "") + "/notifications"
					+ "?product=" + URLEncoder.encode(productCode, StandardCharsets.UTF_8)
					+ "&version=" + URLEncoder.encode(version, StandardCharsets.UTF_8)
					+ "&language=" + URLEncoder.encode(registration.getProperty("language", ""), StandardCharsets.UTF_8));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new UpdateServiceException(UpdateServiceException.NOT_CONNECTED);
			try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
				array = JsonParser.parseReader(reader).getAsJsonArray();
			}
		} catch (IOException e) {
			throw new UpdateServiceException(UpdateServiceException.NOT_CONNECTED);
		}

		List<INotification> notifications = new ArrayList<INotification>();
		for (JsonElement element : array) {
			JsonObject object = element.getAsJsonObject();
			ServerNotification notification = new ServerNotification(string(object, "kind"));
			for (NotificationProperty property : NotificationProperty.values()) {
				notification.setProperty(property, string(object, property.name()));
			}
			notifications.add(notification);
		}
		return new NotificationCollection(notifications);
	}

	private File registrationFile(String productCode) {
		return new File(getDatabaseDir(), productCode.replace("-", "").replace("{", "").replace("}", "") + ".properties");
	}

	private static String string(JsonObject object, String name) {
		JsonElement value = object.get(name);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static class NotificationCollection implements INotificationCollection {
		private final List<INotification> notifications;

		NotificationCollection(List<INotification> notifications) {
			this.notifications = notifications;
		}

		@Override
		public int getCount() {
			return notifications.size();
		}

		@Override
		public INotification item(int index) {
			return notifications.get(index);
		}
	}

	/** A notification as the server listed it; it only carries values. */
	private static class ServerNotification implements INotification {
		private final String kind;
		private final Map<NotificationProperty, String> properties = new EnumMap<NotificationProperty, String>(NotificationProperty.class);

		ServerNotification(String kind) {
			this.kind = kind;
		}

		@Override
		public String getProperty(NotificationProperty notificationProperty) {
			return properties.get(notificationProperty);
		}

		@Override
		public void setProperty(NotificationProperty notificationProperty, String value) {
			properties.put(notificationProperty, value);
		}

		@Override
		public boolean isUpdate() {
			return "update".equals(kind);
		}

		@Override
		public boolean isMessage() {
			return "message".equals(kind);
		}

		@Override
		public boolean downloadAndExecute(boolean silent) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean download(String filename, boolean silent) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void execute() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void cancelDownload() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void pauseDownload() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void addUpdateListener(IUpdateEvents listener) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void removeUpdateListener(IUpdateEvents listener) {
			throw new UnsupportedOperationException();
		}

		@Override
		public long authenticate(String[][] parameters, StringBuffer message) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String[][] getAuthenticationParameters() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int fileSynchronization(String path, boolean silent) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isNextUse() {
			throw new UnsupportedOperationException();
		}
	}
}
