/*
 * Holds a single popup reference in a public, mutable field.
 */
package unnamed;

public final class ContentHolder {

    public CenteredPopup content;
}
