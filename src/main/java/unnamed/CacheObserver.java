/*
 * Marker type that adds nothing to Holder and only gives holders a separate type.
 */
package unnamed;

public interface CacheObserver extends Holder
{
}
