// Stand-in for the update-agent SDK, which no package registry serves: only what this program
// calls, written from its callers.
package isus;

/** An update or a message the server lists for a product. */
public interface INotification {
	String getProperty(NotificationProperty notificationProperty);

	void setProperty(NotificationProperty notificationProperty, String value);

	boolean downloadAndExecute(boolean silent);

	boolean download(String filename, boolean silent);

	void execute();

	void cancelDownload();

	void pauseDownload();

	void addUpdateListener(IUpdateEvents listener);

	void removeUpdateListener(IUpdateEvents listener);

	long authenticate(String[][] parameters, StringBuffer message);

	String[][] getAuthenticationParameters();

	int fileSynchronization(String path, boolean silent);

	boolean isNextUse();

	boolean isUpdate();

	boolean isMessage();
}
