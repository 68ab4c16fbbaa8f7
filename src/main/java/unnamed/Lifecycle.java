/*
 * Marker interface that adds nothing to Holder.
 */
package unnamed;

public interface Lifecycle extends Holder {
}
