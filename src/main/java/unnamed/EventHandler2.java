/*
 * Marker interface that extends Holder and declares no members of its own.
 */
package unnamed;

public interface EventHandler2 extends Holder {
}
