/*
 * Declares an interface that extends Listener and adds no members of its own.
 */
package unnamed;

public interface DataSource2 extends Listener {
}
