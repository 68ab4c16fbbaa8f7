/*
 * Callback contract that returns an int measurement for a MotionTracker.
 */
package unnamed;

public interface SizeMeasurer {
    int measure(MotionTracker tracker);
}
