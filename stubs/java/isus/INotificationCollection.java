// Stand-in for the update-agent SDK, which no package registry serves: only what this program
// calls, written from its callers.
package isus;

/** The notifications of one product. */
public interface INotificationCollection {
	int getCount();

	INotification item(int index);
}
