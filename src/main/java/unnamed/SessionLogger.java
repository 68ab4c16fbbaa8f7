/*
 * Records app sessions in the "SessionLog" record store and uploads them as text to a configured
 * reporting address. markSessionStart and markSessionEnd stamp one shared SessionRecord.
 * saveSession writes it as a new tagged record, trimming old records first. sendLog turns the
 * stored records into CSV-like lines through readSessionLog and queues a request. The store is
 * deleted only in onComplete, so after a failed upload the records stay for the next attempt.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SessionLogger implements DownloadListener {
    private SessionRecord session = new SessionRecord();

    private static final class SessionRecord {

        private String version = UiTheme.getVersion();
        private long startTime;
        public long endTime;

        /**
         * Each value is written after an int tag (10002, 10000, 10001), and readSessionLog reads
         * them back in the same order.
         */
        public final void writeTo(ByteStream stream) throws UnsupportedEncodingException {
            stream.writeInt(10002);
            stream.writeString(version);
            stream.writeInt(10000);
            stream.writeLong(startTime);
            stream.writeInt(10001);
            stream.writeLong(endTime);
        }

        /**
         * Setting the end to the start means a session saved without markSessionEnd has zero
         * length.
         */
        public final void setStart(long time) {
            this.startTime = time;
            endTime = time;
        }

        public final String toLogLine() {
            StringBuffer buffer;
            (buffer = new StringBuffer()).append(version);
            buffer.append(',');
            buffer.append(startTime);
            buffer.append(',');
            buffer.append(endTime);
            buffer.append("\n");
            return buffer.toString();
        }
    }

    public final void markSessionStart() {
        session.setStart(System.currentTimeMillis());
    }

    public final void markSessionEnd() {
        session.endTime = System.currentTimeMillis();
    }

    public final void saveSession() {
        RecordStore store = null;
        try {
            int excess;
            // Counts records beyond nine and deletes that many of the lowest existing record IDs
            // before adding the new record.
            if ((excess = (store = RecordStore.openRecordStore("SessionLog", true)).getNumRecords() - 9) > 0) {
                for (int i = 1, deleted = 0; deleted < excess && i < store.getNextRecordID(); i++) {
                    try {
                        store.deleteRecord(i);
                        deleted++;
                    } catch (InvalidRecordIDException ignored) {
                    }
                }
            }
            ByteStream stream = new ByteStream();
            session.writeTo(stream);
            byte[] bytes = stream.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
            return;
        } catch (Throwable error) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                    return;
                } catch (Exception ignored) {
                    return;
                }
            }
            return;
        }
    }

    public final void sendLog() {
        AppConfig settings;
        String address = (settings = AppConfig.getInstance()).get("server.reporting.address");
        String log = readSessionLog();
        // Nothing is sent when the address is unset or there is no log.
        if (StringUtil.isNotEmpty(address) && StringUtil.isNotEmpty(log)) {
            ResourceRequest request;
            (request = new ResourceRequest(address, this, null, 9, log.getBytes())).setCacheEnabled(false);
            request.setPriority(2);
            ConnectionManager manager;
            (manager = (ConnectionManager) ObjectCache.get(1)).enqueue(request);
        }
    }

    public final void onComplete(ResourceRequest request, InputStream stream, long length) {
        try {
            // Deletes every stored record, including any saved after the upload text was built.
            RecordStore.deleteRecordStore("SessionLog");
            return;
        } catch (Exception error) {
            return;
        }
    }

    public final void onFailure(ResourceRequest request, Exception error) {
    }

    // Builds the upload text: a timestamp line followed by one line per stored record.
    private static String readSessionLog() {
        StringBuffer buffer = new StringBuffer();
        RecordStore store = null;
        try {
            int numRecords;
            // The store is opened without creating it, so a missing store throws a
            // RecordStoreException and returns null. An empty store also returns null.
            if ((numRecords = (store = RecordStore.openRecordStore("SessionLog", false)).getNumRecords()) == 0) {
                store.closeRecordStore();
                return null;
            }
            buffer.append(System.currentTimeMillis());
            buffer.append('\n');
            for (int i = 1, nextId = store.getNextRecordID(); i < nextId; i++) {
                try {
                    byte[] record = store.getRecord(i);
                    // Rebuilds each record with an object shaped like SessionRecord. Its
                    // initializer overwrites the version set by the field initializer with the
                    // stored one.
                    buffer.append(new Object() {

                        private String version = UiTheme.getVersion();
                        private long startTime;
                        public long endTime;

                        // The stored record, in the order that writeTo wrote it, each value after
                        // its tag.
                        {
                            ByteStream stream = new ByteStream(record);
                            stream.readInt();
                            version = stream.readString();
                            stream.readInt();
                            startTime = stream.readLong();
                            stream.readInt();
                            endTime = stream.readLong();
                        }

                        public final void writeTo(ByteStream stream) throws UnsupportedEncodingException {
                            stream.writeInt(10002);
                            stream.writeString(version);
                            stream.writeInt(10000);
                            stream.writeLong(startTime);
                            stream.writeInt(10001);
                            stream.writeLong(endTime);
                        }

                        public final void setStart(long time) {
                            this.startTime = time;
                            endTime = time;
                        }

                        public final String toLogLine() {
                            StringBuffer buffer;
                            (buffer = new StringBuffer()).append(version);
                            buffer.append(',');
                            buffer.append(startTime);
                            buffer.append(',');
                            buffer.append(endTime);
                            buffer.append("\n");
                            return buffer.toString();
                        }
                    }.toLogLine());
                } catch (Exception error) {
                }
            }
            store.closeRecordStore();
            return buffer.toString();
        } catch (RecordStoreException error) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
            return null;
        }
    }
}
