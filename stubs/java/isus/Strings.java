// Stand-in for the update-agent SDK, which no package registry serves: only what this program
// calls, written from its callers.
package isus;

import java.util.Map;

/** The texts shown to the user. */
public class Strings {
	private static final Map<String, String> UI_STRINGS = Map.of(
			"IDS_E_HTTP", "Download failed: %d",
			"IDS_E_USER_CANCEL", "Download Cancelled",
			"IDS_FINISHED_SINGLEFILE_TITLE", "Download complete");

	/** The text of the given id, or the id itself when it has none. */
	public static String getUIString(String id) {
		return UI_STRINGS.getOrDefault(id, id);
	}
}
