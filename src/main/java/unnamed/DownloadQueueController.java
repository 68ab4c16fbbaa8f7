/*
 * Turns batches of download descriptors into media-library playlists and download tasks.
 * addDownloads replaces or renames the target playlist and adds tracks whose files are already
 * present. It hands only the missing items to startTask. startTask records new items in the queue
 * and enqueues a DownloadTask. An item already in the queue is not enqueued a second time; if it
 * failed, it is retried instead. restoreDownloads runs on a background thread and uses the same
 * resume path for stored items that still have retries left. The queue and library are looked up
 * from ObjectCache slots 0 and 2.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class DownloadQueueController extends BaseScreen {
    
    public DownloadManager2 queue;
    
    public DownloadQueueController() {
        this.queue = (DownloadManager2)ObjectCache.get(0);
    }
    
    /**
     * Expects a vector of [0] playlist name String, [1] Vector of DownloadState, [2] Boolean flag,
     * [3] Integer playlist id, [4] Long timestamp.
     */
    public final void addDownloads(Vector vector) {
        MediaStore library = (MediaStore)ObjectCache.get(2);
        String name = (String)vector.elementAt(0);
        Vector items = (Vector)vector.elementAt(1);
        int playlistId = ((Integer) vector.elementAt(3)).intValue();
        long timestamp = ((Long)vector.elementAt(4)).longValue();
        int c = items.size();
        
        ItemList oldList = null;

        ItemList existing = library.findPlaylistById(playlistId);
        // An existing playlist with this id is removed first, but only when its flag is 1 and the
        // incoming timestamp is the same or newer.
        if (existing != null && existing.flag == 1 && timestamp >= existing.timestamp) {
            oldList = existing;
            library.removePlaylist(oldList);
        }

        existing = library.findPlaylistByName(name);
        if (existing != null) {
            // Keeps bumping the copy suffix until the name is unused, for example "Mix" to "Mix
            // (2)" to "Mix (3)".
            do {
                name = nextCopyName(name);
            } while (library.findPlaylistByName(name) != null);
        }

        ItemList playlist = library.createPlaylist(name);
        playlist.setFlag(((Boolean) vector.elementAt(2)).booleanValue());
        playlist.position = playlistId;
        playlist.timestamp = timestamp;
        
        int[] ids = new int[c];
        Vector queued = new Vector();
        ItemList playlistItems = library.loadPlaylistItems(playlist);
        
        for(int i = 0; i < c; ++i) {
            DownloadState state = (DownloadState)items.elementAt(i);
            ItemData item = findRecord(state, library);
            boolean exists = item != null;
            // ids collects every item's id, not only the queued ones, so each queued task gets the
            // full playlist order.
            ids[i] = state.downloadId;
            if(exists) {
                playlistItems.add(item);
            } else {
                queued.addElement(state);
            }
        }
        
        library.savePlaylist(playlist);
        
        long ts = timestamp;
        int id = playlistId;
        Vector toStart = queued;
        int ctot = toStart.size();
        int i;
        for (i = 0; i < ctot; ++i) {
            DownloadState e = (DownloadState) toStart.elementAt(i);
            // Each queued task carries the playlist id and the full id list, plus the batch
            // timestamp in progress.
            e.setSegments(id, ids);
            e.progress = ts;
        }
        for (i = 0; i < ctot; ++i) {
            DownloadState state = (DownloadState) toStart.elementAt(i);
            // A failure while starting one task is swallowed so the other tasks still start.
            try {
                startTask(state);
            } catch (Exception ex) {}
        }
    }
    
    /**
     * A track counts as present only if the library has a record for it and every file name it
     * resolves to exists; otherwise it is downloaded.
     */
    private static ItemData findRecord(DownloadState state, MediaStore library) {
        ItemData item = library.getTrackById(state.downloadId);
        if(item == null) {
            return null;
        }
        String[] names = state.getFileNames();
        for(int i = 0; i < names.length; ++i) {
            String name = names[i];
            if(!FileUtil.exists(name)) {
                return null;
            }
        }
        return item;
    }
    
    /**
     * Examples: "Mix" gives "Mix (2)" and "Mix (4)" gives "Mix (5)". "Mix(4)" lacks the space, so
     * it gives "Mix(4) (2)". With "Mix (99999999999)" the parse overflows, the count stays 1 and
     * the result is "Mix (2)".
     */
    public static String nextCopyName(String stub) {
        int copyNumber = 1;
        int stubLength = stub.length();
        int c = stubLength - 1;

        // ends with )
        if (stub.charAt(c) == ')') {
            int closeParen = c;
            for (c--; c >= 0; c--) {
                char ch = stub.charAt(c);
                if (ch < '0' || ch > '9') {
                    break;
                }
            }
            // found (
            int digitsStart = c + 1;
            // A suffix counts only with at least one digit inside the parentheses and " (" just
            // before them.
            if (digitsStart >= 2 && digitsStart < closeParen && stub.charAt(digitsStart - 1) == '('
                    && stub.charAt(digitsStart - 2) == ' ') {
                String numS = stub.substring(digitsStart, closeParen);
                try {
                    copyNumber = Integer.parseInt(numS);
                } catch (NumberFormatException e) {}
                // Cuts the name just before the space so the old suffix is replaced rather than
                // kept.
                stubLength = digitsStart - 2;
            }
        }

        copyNumber++;

        String base = null;

        if (stubLength >= 0) {
            base = stub.substring(0, stubLength).trim();
        } else {
            base = stub.trim();
        }

        return base + " (" + copyNumber + ")";
    }
    
    public final void startDownloads(Vector items) {
        int c = items.size();
        for(int i = 0; i < c; ++i) {
            DownloadState state = (DownloadState)items.elementAt(i);
            startTask(state);
        }
    }
    
    private void startTask(DownloadState state) {
        MediaStore library = (MediaStore)ObjectCache.get(2);
        boolean paused = state.paused;
        boolean hidden = state.hidden;
        int songId = state.downloadId;
        // A hidden download is skipped when the library already has a non-system track with this
        // id.
        if (hidden) {
            ItemData song = library.getTrackById(songId);
            if(song != null && !song.isSystem()) {
                return;
            }
        }
        // Paused items come from resumeDownload and are already stored, so they skip the duplicate
        // check and go straight to a new task.
        if (!paused) {
            if (queue.contains(songId)) {
                // a task for this song already exists in the queue; one that failed (its error
                // kept in retryCount) is tried again, as at the startup check
                DownloadState stored = queue.getItem(songId);
                if (stored != null && stored.retryCount != -1) {
                    resumeDownload(stored);
                }
                return;
            }

            int flags = state.flags;
            if(hidden) {
                // Bit 0x200 marks hidden downloads; DownloadState.fromBytes sets hidden from the
                // same bit after a reload.
                flags |= 0x200;
            }
            state.flags = flags;
            queue.storeItem(state, false);
        }

        DownloadTask task = new DownloadTask(state);
        // Paused tasks are resumed before being queued.
        if (state.paused) {
            task.resume();
        }
        queue.enqueue(task);
    }
    
    public final void setPaused(boolean value) {
        queue.pause(value);
    }
    
    public final void restoreDownloads() {
        // Runs on its own thread so reading back stored tasks does not block the caller. It yields
        // after each task.
        new Thread("DownCtrl.restore") {
            public final void run() {
                DownloadManager2 queue = DownloadQueueController.getQueue(DownloadQueueController.this);
                Vector state = queue.takeAll();
                for (Enumeration e = state.elements(); e.hasMoreElements();) {
                    DownloadState task = (DownloadState) e.nextElement();
                    // Only tasks with retries left are resumed. A failed task loses one retry per
                    // resume, so with the default maxRetries of 2 it is retried twice and then
                    // left alone.
                    if (task.maxRetries > 0) {
                        try {
                            DownloadQueueController.resumeFromBackground(DownloadQueueController.this, task);
                        } catch (Exception ex) {}
                    }
                    StringUtil.yield();
                }
            }
        }.start();
    }
    
    private void resumeDownload(DownloadState task) {
        int oldRetryCount = task.retryCount;
        // Marks the task paused so startTask skips the duplicate check and creates the task
        // directly.
        task.paused = true;

        // Only a task with a recorded error uses up a retry. Its error marker is reset to -1 and
        // the change is written back before the restart.
        if (oldRetryCount != -1) {
            task.maxRetries--;
            task.retryCount = -1;
            queue.storeItem(task, true);
        }
        startTask(task);
    }
    
    public final void stopAll() {
        try {
            // Cancels running tasks and then requeues them; any exception is swallowed.
            this.queue.cancelAll(false);
            this.queue.requeueAll();
        } catch (Exception e) {}
    }

    /**
     * Static accessors used by the anonymous restore thread.
     */
    public static DownloadManager2 getQueue(DownloadQueueController controller) {
        return controller.queue;
    }

    public static void resumeFromBackground(DownloadQueueController controller, DownloadState state) {
        controller.resumeDownload(state);
    }
    
}
