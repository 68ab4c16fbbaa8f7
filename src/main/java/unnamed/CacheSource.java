/*
 * Adds no members of its own, so implementers need only Listener's methods.
 */
package unnamed;

public abstract interface CacheSource extends Listener {
}
