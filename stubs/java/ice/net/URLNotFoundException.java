// Stand-in for the update-agent SDK, which no package registry serves: only what this program
// calls, written from its callers.
package ice.net;

/** An address that could not be reached or answered with an error. */
public class URLNotFoundException extends Exception {
	public URLNotFoundException(String message) {
		super(message);
	}
}
