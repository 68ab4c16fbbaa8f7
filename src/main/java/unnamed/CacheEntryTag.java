/*
 * Empty type with only a no-argument constructor, taken by CacheEntry's public constructor.
 */
package unnamed;

public final class CacheEntryTag {

    public CacheEntryTag() {

    }
}
