/*
 * Serializes a record's name into a tagged byte form and reads it back. toBytes writes the name at
 * tag 0, plus an int 0 at tag 1 when the record store cache version is above zero. fromBytes reads
 * only tag 0 and stores the record id. Failures become ErrorCodeException with codes 60006 and
 * 60005.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public abstract class StoredRecord extends StorableRecord {

    public byte[] toBytes() {
        SerializerStream codec = new TaggedRecordFile();
        try {
            codec.writeString(0, this.name);
            if(RecordStoreCache.getVersion() > 0) {
                codec.writeIntAt(1, 0);
            }
        }
        catch(UnsupportedEncodingException ex) {
            throw new ErrorCodeException(60006);
        }
        return codec.toByteArray();
    }

    public void fromBytes(byte[] data, int recordId) {
        try {
            SerializerStream codec = SerializerStream.decode(data);
            this.recordId = recordId;
            this.name = codec.readString(0, "");
        }
        catch(IOException ex) {
            throw new ErrorCodeException(60005);
        }
    }

}
