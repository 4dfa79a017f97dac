// Stand-in for the update-agent SDK, which no package registry serves: only what this program
// calls, written from its callers.
package isus.shared;

import org.slf4j.LoggerFactory;

/** Trace lines, written to the log of the class that sends them. */
public class Tracer {
	public static void trace(Object source, String message) {
		LoggerFactory.getLogger(source.getClass()).debug(message);
	}
}
