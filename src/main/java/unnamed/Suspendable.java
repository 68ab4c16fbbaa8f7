/*
 * Declares a pair of calls that pause an object and later resume it.
 */
package unnamed;

public interface Suspendable {
	public abstract void suspend();
	public abstract void resume();
}
