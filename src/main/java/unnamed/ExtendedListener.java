/*
 * Empty interface that only extends Holder and adds no members of its own.
 */
package unnamed;

public interface ExtendedListener extends Holder {
}
