// Stand-in for the update-agent SDK, which no package registry serves: only what this program
// calls, written from its callers.
package isus;

/** Something that can be stopped while it runs. */
public interface ICancel {
	void Cancel();
}
