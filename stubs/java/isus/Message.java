// Stand-in for the update-agent SDK, which no package registry serves: only what this program
// calls, written from its callers.
package isus;

/** A download to synchronize into a local folder. */
public class Message implements IMessageProperties {
	private final String title;
	private final String productName;
	private final String downloadURL;
	private final String localSyncDir;

	public Message(String title, String productName, String downloadURL, String localSyncDir) {
		this.title = title;
		this.productName = productName;
		this.downloadURL = downloadURL;
		this.localSyncDir = localSyncDir;
	}

	@Override
	public String getLocalSyncDir() {
		return localSyncDir;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getProductName() {
		return productName;
	}

	@Override
	public String getDownloadURL() {
		return downloadURL;
	}
}
