package unnamed;

/** Record with a byte array
  * and an attached version identifier.
  */
public final class VersionedBlob {

  public final long version;
  public final byte[] data;

  /**
    * @param byte[] data
    * @param long version
    */
  public VersionedBlob(byte[] data, long version) {
    // The array is stored as given, not copied.
    this.data = data;
    this.version = version;
  }

}
