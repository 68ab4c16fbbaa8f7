/*
 * Concrete stored record whose createEmpty returns a new instance of this same class.
 */
package unnamed;

public final class ProtoObject extends StoredRecord {
  @Override
  public final StorableRecord createEmpty() {
    return new ProtoObject();
  }
}
