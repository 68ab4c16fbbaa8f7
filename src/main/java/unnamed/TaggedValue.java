/*
 * Plain holder for a type code, a one-byte kind and an expiry.
 */
package unnamed;

public final class TaggedValue {
	public int type;
	public byte kind;
	public long expiry;
	
	public TaggedValue(final int type, final byte kind) {
		this.type = type;
		this.kind = kind;
		// -1 marks a value created without an expiry.
		this.expiry = -1L;
	}
	
	public TaggedValue(final int type, final byte kind, final long expiry) {
		this.type = type;
		this.kind = kind;
		this.expiry = expiry;
	}
}
