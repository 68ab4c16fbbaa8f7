/*
 * Lets an AnimationTask hand scroll offsets to a target and report when scrolling ends.
 */
package unnamed;

public interface ScrollTarget {

	public abstract void scheduleScroll(AnimationTask task, int finalOff);

	public abstract void onScrollEnd();
}
