// Stand-in for the update-agent SDK, which no package registry serves: only what this program
// calls, written from its callers.
package isus;

import java.io.File;

/** The agent's folder. */
public class Agent {
	protected String productBaseDir = System.getProperty("user.dir");

	/** The folder that holds the agent's files, created when missing. */
	public String getDatabaseDir() {
		File dir = new File(productBaseDir);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
