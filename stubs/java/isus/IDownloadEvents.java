// Stand-in for the update-agent SDK, which no package registry serves: only what this program
// calls, written from its callers.
package isus;

/** Listener of a download. Each method returns true to go on. */
public interface IDownloadEvents {
	boolean OnDownloadBegin();

	boolean OnDownloadProgress(int donePercents, int totalSize, int transferRate);

	boolean OnDownloadComplete();

	boolean OnDownloadError(String message);
}
