/*
 * Runs one worker thread that pulls runnable tasks from a queue and calls step on each, putting a
 * task back whenever step returns true. The lock object guards the queue, the current task, the
 * pause count and the per-key listener and job tables, and waits on it let the worker sleep until
 * enqueue, resume or dispose call notifyAll. DownloadState records are kept separately in a
 * RecordCache under recordId, with every store access synchronized on that cache, and a static
 * string index is loaded at construction and saved on dispose. Events go to registered listeners
 * by numeric id, while per-key listeners and jobs, keyed by each task's getTotalSize value, get
 * progress and state changes.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class DownloadManager2 implements RecordStoreCacheView, Runnable {
   private static final DownloadState itemType = new DownloadState();
   /**
    * Static, so each new instance replaces the index that every instance returns from getStorage.
    */
   private static PersistentStringIndex storage;
   private int recordId = -1;
   private int indexId = -1;
   private RecordCache store = null;
   private RecordStoreCache backing = null;
   private DownloadManager handler;
   private final ListenerList dispatcher = new ListenerList();
   /**
    * Task being stepped by the worker, null between tasks; volatile so reads outside the lock see
    * the latest value.
    */
   private volatile DownloadTask current = null;
   /**
    * Waiting tasks in run order; cancelAll swaps in a new vector rather than clearing this one.
    */
   private Vector queue = new Vector();
   private Object lock = new Object();
   /**
    * Nesting count for pause(): only the first pause and the last resume change state.
    */
   private int pauseDepth = 0;
   private Thread worker;
   // 0 = running, 1 = paused, 2 = terminated
   private volatile int state = 0;
   private Hashtable listeners = new Hashtable();
   /**
    * Failures of code 1 seen since the last event 5; see notifyEvent.
    */
   private int startCount;

   /**
    * The worker starts last and waits in nextTask until a task is enqueued.
    */
   public DownloadManager2(int storeId, int recordId, int indexId, boolean restore) {
      initStore(storeId, restore);
      this.recordId = recordId;
      this.indexId = indexId;
      this.backing = (RecordStoreCache)ObjectCache.get(4);
      this.store = new RecordCache(this.backing);
      this.store.addRecord(new TrackEntry("DwnLd", this.recordId, new int[]{2}, new int[]{this.indexId}, new boolean[]{false}, new boolean[]{false}, storeId, new DownloadState()), restore);
      this.worker = new Thread(this, "DM");
      this.worker.start();
   }

   /**
    * Only the first call moves state to 2, cancels the running task and drops all queued tasks
    * without removal events; nextTask then returns null and the worker ends. A second call returns
    * at once.
    */
   public final void dispose(boolean noWait) {
      synchronized(this.lock) {
         if (this.state == 2) {
            return;
         }

         this.setState(2);
         if (this.current != null) {
            this.current.cancel();
         }

         this.queue.removeAllElements();
         this.lock.notifyAll();
      }

      // Joining from the worker itself would never return, so that case skips the wait.
      if (!noWait && Thread.currentThread() != this.worker) {
         try {
            this.worker.join();
         } catch (InterruptedException e) {
         }
      }

      synchronized(this.store) {
         this.store.shutdown();
         storage.save();
      }
   }

   private static void initStore(int storeId, boolean restore) {
      storage = new PersistentStringIndex("DwnLd", storeId);
      if (restore) {
         storage.load();
      }

   }

   /**
    * Returns the first index stored under key in the given table, or -1 when the key has no
    * entries.
    */
   private int findItemIndex(int key, int tableId) {
      synchronized(this.store) {
         Hashtable table = this.store.getTable(tableId);
         Vector entries = (Vector)table.get(new Integer(key));
         if (entries != null && entries.size() != 0) {
            Integer index = (Integer)entries.elementAt(0);
            return index;
         } else {
            return -1;
         }
      }
   }

   public final DownloadState getItem(int key) {
      synchronized(this.store) {
         DownloadState item = null;
         int index;
         // Loads only for an index above 0; any other result leaves null.
         if ((index = this.findItemIndex(key, this.indexId)) > 0) {
            item = (DownloadState)this.store.getOrLoadEntry(this.recordId, index, itemType);
         }

         return item;
      }
   }

   public final boolean contains(int key) {
      int index;
      return (index = this.findItemIndex(key, this.indexId)) != -1;
   }

   public final void storeItem(DownloadState item, boolean update) {
      synchronized(this.store) {
         if (update) {
            this.store.updateEntry(this.recordId, item);
         } else {
            this.store.putEntry(this.recordId, item);
         }

      }
   }

   /**
    * Walks from the end so each removal leaves the unvisited positions unchanged. The result is
    * reversed: entries [a, b, c] come back as [c, b, a], and the vector from getEntries ends
    * empty.
    */
   public final Vector takeAll() {
      Vector result = new Vector();
      synchronized(this.store) {
         Vector entries = this.store.getEntries(this.recordId, itemType);

         for(int i = entries.size() - 1; i >= 0; --i) {
            result.addElement((DownloadState)entries.elementAt(i));
            entries.removeElementAt(i);
         }

         return result;
      }
   }

   public final void saveAll(Vector items) {
      synchronized(this.store) {
         try {
            // The store stays paused for the whole batch; resumeStore runs in finally, so a
            // failing push still resumes it.
            this.store.pauseStore(this.recordId);

            try {
               for(int i = 0; i < items.size(); ++i) {
                  this.store.isCancelled();
                  DownloadState item;
                  // The id is read before pushValues, and the entry under that earlier id is
                  // removed after the push.
                  int oldId = (item = (DownloadState)items.elementAt(i)).recordId;
                  this.store.pushValues(this.recordId, item);
                  this.store.removeEntry(this.recordId, oldId);
               }
            } finally {
               this.store.resumeStore(this.recordId);
            }
         } catch (RecordStoreException e) {
            // Any record-store failure surfaces as error code 60006.
            throw new ErrorCodeException(60006);
         }

      }
   }

   public final void addItem(DownloadState item) {
      Vector items;
      (items = new Vector()).addElement(item);
      this.saveAll(items);
   }

   /**
    * Rewrites every stored item through saveAll; because takeAll reverses the order, the items are
    * saved last first.
    */
   public final void requeueAll() {
      Enumeration taken = this.takeAll().elements();

      Vector copy;
      for(copy = new Vector(); taken.hasMoreElements(); copy.addElement(taken.nextElement())) {
      }

      if (copy.size() > 0) {
         this.saveAll(copy);
      }

   }

   public static int getSchemaVersion() {
      return 1;
   }

   public final void clear() {
      synchronized(this.store) {
         this.store.clear();
         if (storage != null) {
            storage.clear();
         }

      }
   }

   public static PersistentStringIndex getStorage() {
      return storage;
   }

   public final void setHandler(DownloadManager handler) {
      this.handler = handler;
   }

   public final Flag addListener(PlayerListener2 listener) {
      // A null listener is refused with OFF and nothing is registered.
      if (listener == null) {
         return Flag.OFF;
      } else {
         this.dispatcher.add(listener);
         return Flag.ON;
      }
   }

   public final Flag removeListener(PlayerListener2 listener) {
      if (listener == null) {
         return Flag.OFF;
      } else {
         this.dispatcher.remove(listener);
         return Flag.ON;
      }
   }

   /**
    * Keys match the getTotalSize value of tasks in notifyProgress and notifyTaskEvent. The list
    * for a key is created on first add and duplicates are kept, so a listener added twice hears
    * each event twice.
    */
   public final Flag addTaskListener(long key, ChoiceItem listener) {
      synchronized(this.lock) {
         Long boxedKey = new Long(key);
         Vector taskListeners;
         if ((taskListeners = (Vector)this.listeners.get(boxedKey)) == null) {
            taskListeners = new Vector();
            this.listeners.put(boxedKey, taskListeners);
         }

         taskListeners.addElement(listener);
      }

      return Flag.ON;
   }

   /**
    * Removes one occurrence and drops the key once its list is empty; an unknown key is ignored.
    */
   public final Flag removeTaskListener(long key, ChoiceItem listener) {
      synchronized(this.lock) {
         Long boxedKey = new Long(key);
         Vector taskListeners;
         if ((taskListeners = (Vector)this.listeners.get(boxedKey)) != null) {
            taskListeners.removeElement(listener);
            if (taskListeners.size() == 0) {
               this.listeners.remove(boxedKey);
            }
         }
      }

      return Flag.ON;
   }

   /**
    * Download jobs keyed like the task listeners; each gets the progress and the steps of the
    * tasks under its key.
    */
   private Hashtable handlers = new Hashtable();

   public final Flag addHandler(long key, DownloadJob handler) {
      synchronized(this.lock) {
         Long boxedKey = new Long(key);
         Vector keyHandlers;
         if ((keyHandlers = (Vector)this.handlers.get(boxedKey)) == null) {
            keyHandlers = new Vector();
            this.handlers.put(boxedKey, keyHandlers);
         }

         keyHandlers.addElement(handler);
      }

      return Flag.ON;
   }

   public final Flag removeHandler(long key, DownloadJob handler) {
      synchronized(this.lock) {
         Long boxedKey = new Long(key);
         Vector keyHandlers;
         if ((keyHandlers = (Vector)this.handlers.get(boxedKey)) != null) {
            keyHandlers.removeElement(handler);
            if (keyHandlers.size() == 0) {
               this.handlers.remove(boxedKey);
            }
         }
      }

      return Flag.ON;
   }

   /**
    * Copies under the lock, so callbacks run without holding it and may add or remove jobs while
    * being called.
    */
   private DownloadJob[] getHandlers(long key) {
      synchronized(this.lock) {
         Vector keyHandlers = (Vector)this.handlers.get(new Long(key));
         DownloadJob[] result = new DownloadJob[keyHandlers == null ? 0 : keyHandlers.size()];
         if (keyHandlers != null) {
            keyHandlers.copyInto(result);
         }
         return result;
      }
   }

   private void dispatch(int eventId, Flag result, Object source) {
      this.dispatcher.fire(eventId, result, source, this, 1);
   }

   /**
    * Event ids: 100 queued, 101 started, 102 state change carrying the result flag, 103 removed,
    * 104 paused; pause fires 105 and 106, resume fires 107 and 108, and reordering fires 109.
    */
   private void notifyQueued(DownloadTask task) {
      this.dispatch(100, Flag.ON, task);
   }

   private void notifyStarted(DownloadTask task) {
      this.dispatch(101, Flag.ON, task);
   }

   private void notifyState(DownloadTask task, Flag result) {
      this.dispatch(102, result, task);
   }

   private void notifyPaused(DownloadTask task) {
      this.dispatch(104, Flag.ON, task);
   }

   private void notifyRemoved(DownloadTask task) {
      this.dispatch(103, Flag.ON, task);
   }

   /**
    * Returns OFF when no handler is set or storeStream throws; otherwise returns the handler's
    * result.
    */
   public final Flag onStream(DownloadTask task, InputStream stream, String name) {
      if (this.handler == null) {
         return Flag.OFF;
      } else {
         try {
            return this.handler.storeStream(stream, name);
         } catch (Exception e) {
            return Flag.OFF;
         }
      }
   }

   /**
    * Each callback is guarded on its own, so one that throws does not stop the rest.
    */
   public final void notifyProgress(DownloadTask task, long done, long total) {
      ChoiceItem[] taskListeners = this.getTaskListeners(task.getTotalSize());

      for(int i = 0; i < taskListeners.length; ++i) {
         try {
            taskListeners[i].postProgress(task, done, total);
         } catch (Exception e) {
         }
      }

      DownloadJob[] jobs = this.getHandlers(task.getTotalSize());
      for(int i = 0; i < jobs.length; ++i) {
         try {
            jobs[i].onProgress(task, done, total);
         } catch (Exception e) {
         }
      }

   }

   /**
    * Other codes are always reported when a handler is set. Example: after event 5 resets the
    * count, the first code-1 failure makes it 1 and is shown, and the second makes it 2 and is
    * not.
    */
   public final void notifyEvent(DownloadTask task, String message, int code, int detail) {
      boolean report = true;
      // only the first failure of kind 1 since the last success is reported
      if (code == 1) {
         ++this.startCount;
         if (this.startCount > 1) {
            report = false;
         }
      }

      if (this.handler != null && report) {
         try {
            this.handler.showFailure(task, code);
         } catch (Exception e) {
         }

      }
   }

   /**
    * Event 2 and unknown ids skip the general listeners but still reach the per-key listeners and
    * jobs below. Event 5 also clears the code-1 failure count.
    */
   public final void notifyTaskEvent(DownloadTask task, int event, int detail) {
      switch(event) {
      case 1:
         this.notifyStarted(task);
         break;
      case 2:
      default:
         break;
      case 4:
         this.notifyPaused(task);
         break;
      case 5:
         this.startCount = 0;
         this.notifyState(task, Flag.ON);
         break;
      case 6:
         this.notifyState(task, Flag.OFF);
         break;
      case 7:
         this.notifyRemoved(task);
      }

      ChoiceItem[] taskListeners = this.getTaskListeners(task.getTotalSize());

      for(int i = 0; i < taskListeners.length; ++i) {
         try {
            taskListeners[i].postUpdate(task, event);
         } catch (Exception e) {
         }
      }

      DownloadJob[] jobs = this.getHandlers(task.getTotalSize());
      for(int i = 0; i < jobs.length; ++i) {
         try {
            jobs[i].onStateChanged(task, event);
         } catch (Exception e) {
         }
      }

   }

   /**
    * Returns a copy, empty when the key has no listeners, so callers iterate outside the lock.
    */
   private ChoiceItem[] getTaskListeners(long key) {
      ChoiceItem[] result;
      synchronized(this.lock) {
         Long boxedKey = new Long(key);
         Vector taskListeners;
         if ((taskListeners = (Vector)this.listeners.get(boxedKey)) != null) {
            result = new ChoiceItem[taskListeners.size()];
            taskListeners.copyInto(result);
            return result;
         } else {
            result = new ChoiceItem[0];
            return result;
         }
      }
   }

   /**
    * The task gets this manager as its queue and listener before it becomes visible to the worker.
    */
   public final Flag enqueue(DownloadTask task) {
      task.queue = this;
      task.listener = this;
      synchronized(this.lock) {
         this.queue.addElement(task);
      }

      // Fired outside the lock; notifyAll then wakes a worker waiting in nextTask.
      this.notifyQueued(task);
      synchronized(this.lock) {
         this.lock.notifyAll();
         return Flag.ON;
      }
   }

   /**
    * Mode 0 moves task just before anchor, or to the front when anchor is null; mode 1 moves it
    * just after anchor, or to the end. Returns OFF for other modes, or when task or anchor is not
    * queued, which includes the running task.
    */
   public final Flag moveTask(DownloadTask task, DownloadTask anchor, int mode) {
      switch(mode) {
      case 0:
      case 1:
         if (task == anchor) {
            return Flag.ON;
         } else {
            synchronized(this.lock) {
               int from;
               if ((from = this.queue.indexOf(task)) == -1) {
                  return Flag.OFF;
               }

               if (mode == 0) {
                  if (anchor != null) {
                     int to;
                     if ((to = this.queue.indexOf(anchor)) == -1) {
                        return Flag.OFF;
                     }

                     // Removing task first shifts anchor down by one. Example: in [A, B, C, D],
                     // moving A before C gives from 0 and to 2, then 1, and the result [B, A, C,
                     // D].
                     if (from < to) {
                        --to;
                     }

                     this.queue.removeElementAt(from);
                     this.queue.insertElementAt(task, to);
                  } else {
                     this.queue.removeElementAt(from);
                     this.queue.insertElementAt(task, 0);
                  }
               } else if (anchor != null) {
                  int to;
                  if ((to = this.queue.indexOf(anchor)) == -1) {
                     return Flag.OFF;
                  }

                  if (from < to) {
                     --to;
                  }

                  this.queue.removeElementAt(from);
                  // Same shift, then one past anchor: moving A after C in [A, B, C, D] gives [B,
                  // C, A, D].
                  this.queue.insertElementAt(task, to + 1);
               } else {
                  this.queue.removeElementAt(from);
                  this.queue.addElement(task);
               }
            }

            this.dispatch(109, Flag.ON, this);
            return Flag.ON;
         }
      default:
         return Flag.OFF;
      }
   }

   /**
    * A running task is only cancelled; the worker clears it from current, and wait then polls
    * until it has. A queued task is cancelled, detached and removed, with event 103 fired outside
    * the lock. Returns ON even when task is neither running nor queued.
    */
   public final Flag remove(DownloadTask task, boolean wait) {
      boolean mustWait = false;
      boolean removed = false;
      synchronized(this.lock) {
         DownloadTask active;
         if ((active = this.current) != task) {
            for(int i = 0; i < this.queue.size(); ++i) {
               DownloadTask queued;
               if ((queued = (DownloadTask)this.queue.elementAt(i)) == task) {
                  queued.cancel();
                  queued.queue = null;
                  queued.listener = null;
                  this.queue.removeElementAt(i);
                  removed = true;
                  break;
               }
            }
         } else {
            active.cancel();
            // Waiting on the worker thread would spin forever, since current cannot change while
            // the worker is here.
            mustWait = wait && Thread.currentThread() != this.worker;
         }
      }

      if (removed) {
         this.notifyRemoved(task);
      }

      if (mustWait) {
         this.waitForIdle(task);
      }

      return Flag.ON;
   }

   /**
    * The queue is swapped for a fresh one under the lock, so the pending tasks are cancelled and
    * reported outside it. The running task is cancelled but stays current until the worker
    * finishes its step.
    */
   public final Flag cancelAll(boolean wait) {
      boolean mustWait = false;
      Vector pending;
      synchronized(this.lock) {
         DownloadTask active;
         if ((active = this.current) != null) {
            active.cancel();
            mustWait = wait && Thread.currentThread() != this.worker;
         }

         pending = this.queue;
         this.queue = new Vector();
      }

      for(int i = 0; i < pending.size(); ++i) {
         DownloadTask task;
         (task = (DownloadTask)pending.elementAt(i)).cancel();
         task.queue = null;
         task.listener = null;
         this.notifyRemoved(task);
      }

      if (mustWait) {
         this.waitForIdle(null);
      }

      return Flag.ON;
   }

   /**
    * Blocks until state is 0 and some queued task has state 0 or 6, then removes and returns the
    * first such task; tasks in other states stay queued in place. Returns null once state is 2.
    */
   private DownloadTask nextTask() {
      synchronized(this.lock) {
         while(this.state != 2) {
            if (this.state == 0) {
               int size = this.queue.size();

               for(int i = 0; i < size; ++i) {
                  DownloadTask task;
                  switch((task = (DownloadTask)this.queue.elementAt(i)).state) {
                  case 0:
                  case 6:
                     this.queue.removeElementAt(i);
                     return task;
                  }
               }
            }

            try {
               // Woken by notifyAll from enqueue, resume and dispose; an interrupt just repeats
               // the check.
               this.lock.wait();
            } catch (InterruptedException e) {
            }
         }

         return null;
      }
   }

   public final DownloadTask getCurrent() {
      synchronized(this.lock) {
         return this.current;
      }
   }

   /**
    * Snapshot with the running task first, then the queue in order.
    */
   public final Vector getAllTasks() {
      synchronized(this.lock) {
         Enumeration queued = this.queue.elements();
         DownloadTask active = this.current;
         Vector result = new Vector(this.queue.size() + 1);
         if (active != null) {
            result.addElement(active);
         }

         while(queued.hasMoreElements()) {
            result.addElement((DownloadTask)queued.nextElement());
         }

         return result;
      }
   }

   /**
    * Matches id against getTotalSize, checking the running task before the queue; returns null
    * when none match.
    */
   public final DownloadTask findTaskById(long id) {
      synchronized(this.lock) {
         DownloadTask task;
         if ((task = this.current) != null && task.getTotalSize() == id) {
            return task;
         } else {
            Enumeration queued = this.queue.elements();

            do {
               if (!queued.hasMoreElements()) {
                  return null;
               }
            } while((task = (DownloadTask)queued.nextElement()).getTotalSize() != id);

            return task;
         }
      }
   }

   /**
    * Same search as findTaskById, but matching the request's downloadId.
    */
   public final DownloadTask findTaskByKey(long key) {
      synchronized(this.lock) {
         DownloadTask task;
         if ((task = this.current) != null && task.request.downloadId == key) {
            return task;
         } else {
            Enumeration queued = this.queue.elements();

            do {
               if (!queued.hasMoreElements()) {
                  return null;
               }
            } while((task = (DownloadTask)queued.nextElement()).request.downloadId != key);

            return task;
         }
      }
   }

   /**
    * Calls nest: only the first pause acts, and only the resume that brings the count back down
    * undoes it. The acting call fires 105, sets state 1 so nextTask hands out nothing, pauses the
    * running and queued tasks, optionally waits for the running one to finish, then fires 106.
    */
   public final Flag pause(boolean wait) {
      boolean mustWait = false;
      synchronized(this.lock) {
         ++this.pauseDepth;
         if (this.pauseDepth > 1) {
            return Flag.ON;
         }
      }

      this.dispatch(105, Flag.ON, this);
      synchronized(this.lock) {
         this.setState(1);
         DownloadTask active;
         if ((active = this.current) != null) {
            active.pause();
            mustWait = wait && Thread.currentThread() != this.worker;
         }

         for(int i = 0; i < this.queue.size(); ++i) {
            DownloadTask task;
            (task = (DownloadTask)this.queue.elementAt(i)).pause();
         }
      }

      if (mustWait) {
         this.waitForIdle(null);
      }

      this.dispatch(106, Flag.ON, this);
      return Flag.ON;
   }

   /**
    * Proceeds once the count is no longer above 0. It fires 107, sets state 0 unless terminated,
    * resumes queued tasks and wakes the worker, then fires 108.
    */
   public final Flag resume() {
      synchronized(this.lock) {
         --this.pauseDepth;
         if (this.pauseDepth > 0) {
            return Flag.ON;
         }
      }

      this.dispatch(107, Flag.ON, this);
      synchronized(this.lock) {
         this.setState(0);
         if (this.queue.size() > 0) {
            for(int i = 0; i < this.queue.size(); ++i) {
               DownloadTask task;
               (task = (DownloadTask)this.queue.elementAt(i)).resume();
            }

            // Runs only when tasks are queued; with an empty queue, the next enqueue wakes the
            // worker.
            this.lock.notifyAll();
         }
      }

      this.dispatch(108, Flag.ON, this);
      return Flag.ON;
   }

   public final boolean isPaused() {
      synchronized(this.lock) {
         return this.pauseDepth > 0;
      }
   }

   public final boolean isTerminated() {
      return this.state == 2;
   }

   public final boolean hasPending() {
      synchronized(this.lock) {
         return this.current != null || this.queue.size() > 0;
      }
   }

   /**
    * Polls every 20 ms until no task is running or, when a task is given, until that task is no
    * longer the running one. An interrupt ends the wait early.
    */
   private void waitForIdle(DownloadTask task) {
      boolean idle = false;

      while(!idle) {
         synchronized(this.lock) {
            idle = this.current == null || task != null && this.current != task;
         }

         if (!idle) {
            try {
               Thread.sleep(20L);
            } catch (InterruptedException e) {
               idle = true;
            }
         }
      }

   }

   /**
    * State 2 is final: once terminated, no later call changes it.
    */
   private void setState(int newState) {
      if (this.state != newState) {
         if (this.state == 2) {
            return;
         }

         this.state = newState;
      }

   }

   /**
    * Worker loop; it ends when nextTask returns null after dispose.
    */
   public final void run() {
      boolean requeue = false;
      DownloadTask task;
      while((task = this.nextTask()) != null) {
         synchronized(this.lock) {
            this.current = task;
         }

         // Reset for each task, so a step that throws counts as finished and is not requeued.
         requeue = false;
         try {
            requeue = this.current.step();
         } catch (Exception e) {
         }

         // A requeued task goes to the front while paused, keeping its place, and otherwise to the
         // back so the other queued tasks get a turn first.
         if (this.state != 2 && requeue) {
            synchronized(this.lock) {
               if (this.state == 1) {
                  this.queue.insertElementAt(this.current, 0);
               } else {
                  this.queue.addElement(this.current);
               }

               this.current = null;
               continue;
            }
         }

         synchronized(this.lock) {
            this.current = null;
         }
      }

   }
}
