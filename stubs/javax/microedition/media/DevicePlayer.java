/*
 * Stand-in for the phone's runtime (JSR-135 MMAPI): the player of the stand-in Manager. It plays
 * nothing aloud. It reads its stream as a device buffers it, goes through the player states, keeps
 * a media time (microseconds) that advances while started, as far as the data read so far lasts,
 * and sends the player events to its listeners on one event thread, in order.
 * The duration comes from the stream length and the bit rate: for MP3 that of the first frame
 * header (after an ID3v2 tag), for other types a fixed rate.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

final class DevicePlayer implements Player, Runnable {
    /** Bits per second assumed where no MP3 frame header tells the rate. */
    private static final int FIXED_BIT_RATE = 128000;

    /** How far past the start of the audio a first MP3 frame header is looked for. */
    private static final int SCAN_LIMIT = 65536;

    /** Kbit/s by bit rate index 1..14: MPEG-1 layer I, II, III; MPEG-2/2.5 layer I, II and III. */
    private static final int[][] MP3_BIT_RATES = {
        { 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
        { 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
        { 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
        { 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
        { 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 }
    };

    /** Between two looks at the started players for their end of media, in milliseconds. */
    private static final long TICK = 100;

    /** Pending events, each { player, event, data }, and the started players. */
    private static final Vector events = new Vector();
    private static final Vector started = new Vector();
    private static Thread dispatcher;

    private final String locator;
    private DataSource source;
    private InputStream stream;
    private SourceStream sourceStream;
    private Connection connection;
    private String contentType;
    private long contentLength = -1;

    private int state = UNREALIZED;
    private final Vector listeners = new Vector();
    private final Volume volume = new Volume();
    private int loopCount = 1;
    private int loopsLeft = 1;

    private long bytesRead;
    private boolean endOfStream;
    private String failure;
    /** Where the audio frames begin: past an ID3v2 tag, then at the first frame found. */
    private long audioStart;
    /** 0 until known. */
    private int bitRate;
    private int lastBytes;
    private final byte[] head = new byte[10];

    private long duration = TIME_UNKNOWN;
    private long mediaTime;
    /** System time of the last advance while started. */
    private long advancedAt;

    DevicePlayer(String locator, String contentType) {
        this.locator = locator;
        this.contentType = contentType;
    }

    DevicePlayer(InputStream stream, String contentType) {
        this.locator = null;
        this.stream = stream;
        this.contentType = contentType;
    }

    /** The source is already connected. */
    DevicePlayer(DataSource source, String contentType) {
        this.locator = null;
        this.source = source;
        this.contentType = contentType;
    }

    public void realize() throws MediaException {
        synchronized (this) {
            checkNotClosed();
            if (state != UNREALIZED) {
                return;
            }
        }
        try {
            open();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        } catch (SecurityException e) {
            throw new MediaException(e.toString());
        }
        synchronized (this) {
            checkNotClosed();
            state = REALIZED;
            if (!isMp3()) {
                bitRate = FIXED_BIT_RATE;
                if (contentLength > 0) {
                    duration = toTime(contentLength);
                }
            }
        }
        new Thread(this).start();
    }

    private void open() throws IOException {
        if (locator != null) {
            connection = Connector.open(locator, Connector.READ);
            if (connection instanceof ContentConnection) {
                ContentConnection c = (ContentConnection) connection;
                contentLength = c.getLength();
                if (contentType == null) {
                    contentType = c.getType();
                }
            } else if (connection instanceof FileConnection) {
                contentLength = ((FileConnection) connection).fileSize();
            }
            stream = ((InputConnection) connection).openInputStream();
        } else if (source != null) {
            source.start();
            sourceStream = source.getStreams()[0];
            contentLength = sourceStream.getContentLength();
        }
    }

    private boolean isMp3() {
        return contentType == null || contentType.equals("audio/mpeg") || contentType.equals("audio/mp3");
    }

    /** Prefetching waits until the bit rate is known, as a device fills its buffer. */
    public void prefetch() throws MediaException {
        realize();
        synchronized (this) {
            while (bitRate == 0 && !endOfStream && state != CLOSED) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new MediaException(e.toString());
                }
            }
            checkNotClosed();
            if (failure != null && bytesRead == 0) {
                throw new MediaException(failure);
            }
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }
    }

    public void start() throws MediaException {
        prefetch();
        synchronized (this) {
            checkNotClosed();
            if (state == STARTED) {
                return;
            }
            // Started again at the end of media, it plays from the beginning.
            if (endOfStream && duration != TIME_UNKNOWN && mediaTime >= duration) {
                mediaTime = 0;
            }
            state = STARTED;
            advancedAt = System.currentTimeMillis();
            post(this, PlayerListener.STARTED, new Long(mediaTime));
        }
        setStarted(this, true);
    }

    public void stop() throws MediaException {
        synchronized (this) {
            checkNotClosed();
            if (state != STARTED) {
                return;
            }
            advance();
            state = PREFETCHED;
            post(this, PlayerListener.STOPPED, new Long(mediaTime));
        }
        setStarted(this, false);
    }

    public void deallocate() {
        synchronized (this) {
            checkNotClosed();
            if (state == STARTED) {
                advance();
                post(this, PlayerListener.STOPPED, new Long(mediaTime));
            }
            if (state == STARTED || state == PREFETCHED) {
                state = REALIZED;
            }
        }
        setStarted(this, false);
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            state = CLOSED;
            notifyAll();
            post(this, PlayerListener.CLOSED, null);
        }
        setStarted(this, false);
        // Closing the stream also ends a read that blocks in the reading thread.
        try {
            if (source != null) {
                source.disconnect();
            } else if (stream != null) {
                stream.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
    }

    /** Clamped to the data read so far, or to the duration once all of it is read. */
    public synchronized long setMediaTime(long now) throws MediaException {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException();
        }
        advance();
        long limit = playableTime();
        mediaTime = now < 0 ? 0 : now > limit ? limit : now;
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        checkNotClosed();
        if (state == UNREALIZED) {
            return TIME_UNKNOWN;
        }
        return advance();
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        checkNotClosed();
        return duration;
    }

    public synchronized String getContentType() {
        checkNotClosed();
        return contentType;
    }

    public synchronized void setLoopCount(int count) {
        checkNotClosed();
        if (state == STARTED) {
            throw new IllegalStateException();
        }
        if (count == 0) {
            throw new IllegalArgumentException();
        }
        loopCount = count;
        loopsLeft = count;
    }

    public synchronized void addPlayerListener(PlayerListener listener) {
        checkNotClosed();
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public synchronized void removePlayerListener(PlayerListener listener) {
        checkNotClosed();
        listeners.removeElement(listener);
    }

    public synchronized Control[] getControls() {
        checkNotClosed();
        return new Control[] { volume };
    }

    /** Only VolumeControl, by its short or full name. */
    public synchronized Control getControl(String controlType) {
        if (controlType == null) {
            throw new IllegalArgumentException();
        }
        checkNotClosed();
        if (controlType.equals("VolumeControl") || controlType.equals("javax.microedition.media.control.VolumeControl")) {
            return volume;
        }
        return null;
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    /** Moves the media time on by the time passed while started, as far as the data read lasts. */
    private long advance() {
        if (state == STARTED) {
            long now = System.currentTimeMillis();
            mediaTime += (now - advancedAt) * 1000;
            advancedAt = now;
            long limit = playableTime();
            if (mediaTime > limit) {
                mediaTime = limit;
            }
        }
        return mediaTime;
    }

    private long playableTime() {
        if (endOfStream && duration != TIME_UNKNOWN) {
            return duration;
        }
        return toTime(bytesRead - audioStart);
    }

    private long toTime(long bytes) {
        if (bitRate == 0 || bytes <= 0) {
            return 0;
        }
        return bytes * 8 * 1000000 / bitRate;
    }

    /** Called on the event thread while started: ends the media, or loops, when its end is reached. */
    private synchronized void tick() {
        if (state != STARTED) {
            return;
        }
        advance();
        if (!endOfStream || duration == TIME_UNKNOWN || mediaTime < duration) {
            return;
        }
        post(this, PlayerListener.END_OF_MEDIA, new Long(mediaTime));
        if (loopCount == -1 || --loopsLeft > 0) {
            mediaTime = 0;
            return;
        }
        loopsLeft = loopCount;
        state = PREFETCHED;
        setStarted(this, false);
    }

    /** The reading thread: reads the whole stream, as far as it goes, and counts it. */
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (true) {
                int n = sourceStream != null ? sourceStream.read(buffer, 0, buffer.length) : stream.read(buffer, 0, buffer.length);
                if (n < 0) {
                    break;
                }
                synchronized (this) {
                    if (state == CLOSED) {
                        return;
                    }
                    received(buffer, n);
                }
            }
        } catch (Exception e) {
            // A read error ends the stream where it is.
            synchronized (this) {
                if (state == CLOSED) {
                    return;
                }
                failure = e.toString();
                if (state != REALIZED) {
                    post(this, PlayerListener.ERROR, failure);
                }
            }
        }
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            endOfStream = true;
            if (bitRate == 0) {
                bitRate = FIXED_BIT_RATE;
            }
            long length = toTime(bytesRead - audioStart);
            if (length != duration) {
                duration = length;
                post(this, PlayerListener.DURATION_UPDATED, new Long(duration));
            }
            notifyAll();
        }
    }

    /** Counts the bytes read and, until the bit rate is known, looks for the first MP3 frame. */
    private void received(byte[] buffer, int n) {
        for (int i = 0; i < n && bitRate == 0; i++) {
            long position = bytesRead + i;
            int b = buffer[i] & 0xFF;
            if (position < head.length) {
                head[(int) position] = (byte) b;
                // An ID3v2 tag: its size is four 7-bit bytes, plus 10 for a footer.
                if (position == head.length - 1 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                    audioStart = 10 + ((head[6] & 0x7F) << 21 | (head[7] & 0x7F) << 14 | (head[8] & 0x7F) << 7 | (head[9] & 0x7F));
                    if ((head[5] & 0x10) != 0) {
                        audioStart += 10;
                    }
                }
            }
            lastBytes = lastBytes << 8 | b;
            if (position >= audioStart + 3) {
                int rate = frameBitRate(lastBytes);
                if (rate > 0) {
                    audioStart = position - 3;
                    bitRate = rate;
                } else if (position - audioStart > SCAN_LIMIT) {
                    bitRate = FIXED_BIT_RATE;
                }
            }
        }
        bytesRead += n;
        if (bitRate != 0) {
            if (duration == TIME_UNKNOWN && contentLength > 0) {
                duration = toTime(contentLength - audioStart);
                post(this, PlayerListener.DURATION_UPDATED, new Long(duration));
            }
            notifyAll();
        }
    }

    /** The bit rate of an MP3 frame header, or 0 if the four bytes are none. */
    private static int frameBitRate(int header) {
        int version = header >> 19 & 3;
        int layer = header >> 17 & 3;
        int index = header >> 12 & 15;
        if ((header >>> 21) != 0x7FF || version == 1 || layer == 0 || index == 0 || index == 15 || (header >> 10 & 3) == 3) {
            return 0;
        }
        int row = version == 3 ? 3 - layer : layer == 3 ? 3 : 4;
        return MP3_BIT_RATES[row][index - 1] * 1000;
    }

    private static void post(DevicePlayer player, String event, Object data) {
        synchronized (events) {
            events.addElement(new Object[] { player, event, data });
            if (dispatcher == null) {
                dispatcher = new Thread(new Dispatcher());
                dispatcher.start();
            }
            events.notify();
        }
    }

    private static void setStarted(DevicePlayer player, boolean on) {
        synchronized (events) {
            started.removeElement(player);
            if (on) {
                started.addElement(player);
            }
            events.notify();
        }
    }

    /** The event thread: sends the events in order and looks at the started players every tick. */
    private static final class Dispatcher implements Runnable {
        public void run() {
            long lastTick = 0;
            while (true) {
                Object[] event = null;
                DevicePlayer[] running = null;
                synchronized (events) {
                    if (events.isEmpty()) {
                        try {
                            events.wait(started.isEmpty() ? 0 : TICK);
                        } catch (InterruptedException e) {
                        }
                    }
                    if (!events.isEmpty()) {
                        event = (Object[]) events.elementAt(0);
                        events.removeElementAt(0);
                    }
                    long now = System.currentTimeMillis();
                    if (now - lastTick >= TICK && !started.isEmpty()) {
                        lastTick = now;
                        running = new DevicePlayer[started.size()];
                        started.copyInto(running);
                    }
                }
                if (event != null) {
                    deliver((DevicePlayer) event[0], (String) event[1], event[2]);
                }
                for (int i = 0; running != null && i < running.length; i++) {
                    running[i].tick();
                }
            }
        }

        private static void deliver(DevicePlayer player, String event, Object data) {
            PlayerListener[] targets;
            synchronized (player) {
                targets = new PlayerListener[player.listeners.size()];
                player.listeners.copyInto(targets);
            }
            for (int i = 0; i < targets.length; i++) {
                try {
                    targets[i].playerUpdate(player, event, data);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /** Level 0..100; a change of level or muting sends volumeChanged with this control. */
    private final class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted;

        public void setMute(boolean mute) {
            synchronized (DevicePlayer.this) {
                if (muted != mute) {
                    muted = mute;
                    post(DevicePlayer.this, PlayerListener.VOLUME_CHANGED, this);
                }
            }
        }

        public boolean isMuted() {
            synchronized (DevicePlayer.this) {
                return muted;
            }
        }

        public int setLevel(int newLevel) {
            synchronized (DevicePlayer.this) {
                newLevel = newLevel < 0 ? 0 : newLevel > 100 ? 100 : newLevel;
                if (level != newLevel) {
                    level = newLevel;
                    post(DevicePlayer.this, PlayerListener.VOLUME_CHANGED, this);
                }
                return level;
            }
        }

        public int getLevel() {
            synchronized (DevicePlayer.this) {
                return level;
            }
        }
    }
}
