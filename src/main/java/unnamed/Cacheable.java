/*
 * Marker interface that adds nothing to Holder and only tags a Holder type.
 */
package unnamed;

public interface Cacheable extends Holder {
}
