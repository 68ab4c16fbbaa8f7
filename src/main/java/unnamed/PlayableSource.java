/*
 * Marker interface adding nothing beyond what SizeMeasurer declares.
 */
package unnamed;

public interface PlayableSource extends SizeMeasurer {
}
