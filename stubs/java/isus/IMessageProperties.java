// Stand-in for the update-agent SDK, which no package registry serves: only what this program
// calls, written from its callers.
package isus;

/** What a file synchronization is told about the download it makes. */
public interface IMessageProperties {
	String getLocalSyncDir();

	String getTitle();

	String getProductName();

	String getDownloadURL();
}
