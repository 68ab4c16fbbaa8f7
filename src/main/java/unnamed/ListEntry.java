package unnamed;

/**
 * Marker interface that adds no members to Listener.
 */
public interface ListEntry extends Listener {
}
