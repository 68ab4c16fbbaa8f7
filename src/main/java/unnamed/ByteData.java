/*
 * Holds its own copy of a byte array, so later changes to the source array leave it unchanged.
 */
package unnamed;

public final class ByteData
{
    public final byte[] data;
    
    public ByteData(final byte[] array) {
        data = new byte[array.length];
        System.arraycopy(array, 0, data, 0, array.length);
    }
}
