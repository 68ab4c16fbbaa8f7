package unnamed;

/** Observer of a MediaNode; only named as a type (MediaNode.observers). */
public interface NodeObserver {
}
