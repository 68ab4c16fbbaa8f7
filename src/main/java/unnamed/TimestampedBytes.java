package unnamed;

/**
 * Pairs a byte array with a long timestamp in public, mutable fields.
 */
public final class TimestampedBytes {

	public byte[] data;
	public long timestamp;

	public TimestampedBytes(byte[] data, long timestamp) {
		this.data = data;
		this.timestamp = timestamp;
	}
}
