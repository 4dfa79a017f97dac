// Stand-in for the update-agent SDK, which no package registry serves: only what this program
// calls, written from its callers.
package isus.util;

import isus.ICancel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Progress of a download, reported to the log (there is no window). */
public class Progress {
	private static final Logger logger = LoggerFactory.getLogger(Progress.class);
	private String title;

	public Progress(String title, String productName, ICancel cancel) {
		this.title = title;
		logger.info("{}: {}", productName, title);
	}

	public void HideXfrRate() {
	}

	public void SetProgressMessage(String message) {
		logger.info("{}: {}", title, message);
	}

	public void StepIt(int percent) {
		logger.debug("{}: {}%", title, percent);
	}

	public void setFinish(String message) {
		logger.info("{}: finished {}", title, message);
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
