/*
 * Buffers whole-file writes keyed by path and lets the background thread started by the
 * constructor write them out. A batch is written when more than three paths are pending, after
 * five minutes, or when flush or shutdown asks. state is 1 when idle, 2 when a flush is requested
 * and 3 after shutdown, and it changes only under lock. flush and shutdown wait on barrier, which
 * the thread releases after writing the batch they triggered.
 */
package unnamed;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class WriteBehindQueue extends Thread {
    /**
     * Newer data for a path replaces older data, so only the latest bytes for each path get
     * written.
     */
    private Hashtable pending = new Hashtable();
    private final Object lock = new Object();
    private volatile int state = 1;
    private final Semaphore barrier = new Semaphore();

    public WriteBehindQueue() {
        start();
    }

    public final void enqueue(String path, byte[] data) {
        synchronized (lock) {
            if (this.state == 3) {
                throw new IllegalStateException();
            }
            this.pending.put(path, data);
            // More than three pending paths wakes the writer early.
            if (this.pending.size() > 3) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Synchronized, so only one flush or shutdown waits on barrier at a time. An interrupt does
     * not end the wait: the wait is retried, and the interrupt status is restored afterwards.
     */
    public final synchronized void flush() {
        synchronized (this.lock) {
            if (this.state == 3) {
                return;
            }
            this.state = 2;
            this.lock.notifyAll();
        }
        boolean interrupted = false;
        while (true) {
            try {
                this.barrier.acquire();
                break;
            } catch (InterruptedException e) {
                e.printStackTrace();
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public final synchronized void shutdown() {
        synchronized (lock) {
            if (this.state == 3) {
                return;
            }
            this.state = 3;
            lock.notifyAll();
        }
        // Unlike in flush, an interrupt here ends the wait early.
        try {
            this.barrier.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each path is emptied or created, then filled in 1024-byte writes; for example, 2500 bytes go
     * out as 1024, 1024 and 452. A failing entry is skipped and its data dropped. barrier is
     * released after all entries when isFinal is set.
     */
    private void writeAll(Hashtable entries, boolean isFinal) {
        byte[] data;
        String path;
        Enumeration keys = entries.keys();
        while (keys.hasMoreElements()) {
            path = (String) keys.nextElement();
            data = (byte[]) entries.get(path);
            FileConnection fc = null;
            OutputStream out = null;
            try {
                fc = FileUtil.openConnection(path, Connector.READ_WRITE);
                FileUtil.prepareFile(fc);
                out = fc.openOutputStream();
                int offset = 0;
                int chunk = 1024;
                while (offset < data.length) {
                    if (offset + chunk > data.length) {
                        chunk = data.length - offset;
                    }
                    out.write(data, offset, chunk);
                    offset += chunk;
                }
            } catch (Exception e) {
                FileUtil.closeQuietly(fc);
                continue;
            } finally {
                FileUtil.closeOutput(out);
                FileUtil.closeQuietly(fc);
            }
        }
        if (isFinal) {
            this.barrier.release();
        }
    }

    public final void run() {
        while (true) {
            int sig;
            Hashtable batch;
            synchronized (this.lock) {
                try {
                    // A flush or shutdown that came while the last batch was being written has
                    // already changed state, so the thread goes on without waiting.
                    if (this.state == 1) {
                        this.lock.wait(300000);
                    }
                } catch (InterruptedException e) {
                }
                sig = this.state;
                if (sig != 3) {
                    this.state = 1;
                }
                // The pending table is swapped out under the lock, so the file writes happen
                // outside it and enqueue never waits on file I/O.
                batch = this.pending;
                this.pending = new Hashtable();
            }
            switch (sig) {
                case 1: {
                    writeAll(batch, false);
                    break;
                }
                case 2: {
                    writeAll(batch, true);
                    break;
                }
                case 3: {
                    writeAll(batch, true);
                    return;
                }
            }
        }
    }
}
