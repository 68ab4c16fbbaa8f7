/*
 * Receives each animated scroll value with its animator, and the animation's end.
 */
package unnamed;

public interface ScrollListener {

  void onScrollTo(ProgressAnimator task, int value);

  void onScrollFinished();

}
