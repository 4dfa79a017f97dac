// Stand-in for the update-agent SDK, which no package registry serves: only what this program
// calls, written from its callers.
package isus;

/**
 * The values a notification carries. The server names them exactly like these constants.
 */
public enum NotificationProperty {
	NP_ID, NP_TITLE, NP_DESCRIPTION, NP_CATEGORY, NP_DOWNLOAD_URL, NP_ADDITIONAL_INFO_URL,
	NP_INSTALL_INSTRUCTIONS, NP_START_DATE, NP_EXPIRE_DATE, NP_CALLOUT_URL;

	public int intValue() {
		return ordinal();
	}
}
