package unnamed;

/** Second super-interface of Screen; no members. */
public interface Listenable {
}
