package unnamed;

/**
 * A stored record's sync flags and the time they were set.
 */
public interface ScrobbleState {
    int getRecordId();

    byte getFlags();

    void setFlags(byte flags);

    long getTimestamp();

    void setTimestamp(long timestamp);
}
