// Stand-in for the update-agent SDK, which no package registry serves: only what this program
// calls, written from its callers.
package isus;

/** Listener of a download and of the install that follows it. */
public interface IUpdateEvents extends IDownloadEvents {
	boolean OnInstallStart();

	boolean OnInstallEnd(int exitCode);
}
