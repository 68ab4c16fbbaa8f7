package unnamed;

/**
 * Marker type of every service that ObjectCache hands out; it has no members.
 */
public interface Holder {
}
