/*
 * Returns a value for an int key or throws ResourceException.
 */
package unnamed;

public interface ResourceSource {

    Object getValue(int i) throws ResourceException;
}
