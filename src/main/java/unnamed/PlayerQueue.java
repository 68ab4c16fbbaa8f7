/*
 * Runs download tasks one at a time on a worker thread started by the constructor, taking them in
 * order from a queue guarded by one lock object. Callers enqueue, remove, reorder, pause and
 * resume tasks; the worker takes the first queued task whose state is 0 or 6, executes it, then
 * drops it or puts it back. MessageHandler listeners receive the numbered queue events with this
 * object as sender. ProgressListeners registered per task sourceId receive what is forwarded
 * through dispatchProgress and dispatchEvent. The queue state is 0 after resume, 1 after pause and
 * 2 after shutdown, which is final.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PlayerQueue implements ListEntry, Runnable
{
  /**
   * Event codes for MessageHandler listeners. PAUSE_PENDING and PAUSED_STATE bracket a pause, and
   * RESUME_PENDING and RESUMED_STATE bracket a resume.
   */
  private final static int NEW_ITEM = 100;

  private final static int STARTED = 101;

  private final static int FINISHED = 102;

  private final static int DISCARDED = 103;

  private final static int CLOSED = 104;

  private final static int PAUSE_PENDING = 105;

  private final static int PAUSED_STATE = 106;

  private final static int RESUME_PENDING = 107;

  private final static int RESUMED_STATE = 108;

  private final static int MOVE_DONE = 109;

  private final ListenerList listeners = new ListenerList();

  /**
   * The task the worker is executing, null between tasks. It is written under lock and is also
   * volatile, so run can read it outside the lock.
   */
  private volatile DownloadTask3 current = null;

  /**
   * Waiting tasks in order. removeAll swaps in a new Vector, so it is only touched under lock.
   */
  private Vector queue = new Vector();

  /**
   * Guards queue, current, pauseCount and handlers, and is the monitor the worker waits on in
   * takeNext.
   */
  private Object lock = new Object();

  /**
   * Nesting depth of pause calls; only the first pause, and the resume that leaves it not
   * positive, take effect.
   */
  private int pauseCount = 0;

  private Thread thread = new Thread(this, "DM");

  private volatile int state = 0;

  public PlayerQueue()
  {
    thread.start();
  }

  /**
   * Repeated calls return at once. Setting state 2 and notifying makes takeNext return null so run
   * ends, and join waits for that. The current task is cancelled and queued ones are dropped
   * without DISCARDED events.
   */
  public final void shutdown()
  {
    synchronized(lock)
    {
      if (state == 2)
      {
        return;
      }

      setState(2);

      if (current != null)
      {
        current.cancel();
      }

      queue.removeAllElements();
      lock.notifyAll();
    }

    try
    {
      thread.join();
    }
    catch(InterruptedException e)
    {
      e.printStackTrace();
    }
  }

  public final Switch addListener(MessageHandler l)
  {
    if (l == null)
    {
      return Switch.OFF;
    }

    listeners.add(l);
    return Switch.ON;
  }

  public final Switch removeListener(MessageHandler l)
  {
    if (l == null)
    {
      return Switch.OFF;
    }

    listeners.remove(l);
    return Switch.ON;
  }

  /**
   * Maps a Long sourceId to a Vector of ProgressListeners. removeHandler drops a Vector once it is
   * empty, so every entry holds at least one listener.
   */
  private Hashtable handlers = new Hashtable();

  public final Switch addHandler(long sourceId, ProgressListener listener)
  {
    synchronized(lock)
    {
      Long key = new Long(sourceId);
      Vector v = (Vector) handlers.get(key);

      if (v == null)
      {
        v = new Vector();
        handlers.put(key, v);
      }

      // Duplicates are kept: a listener added twice is called twice and needs two removals.
      v.addElement(listener);
    }

    return Switch.ON;
  }

  public final Switch removeHandler(long sourceId, ProgressListener listener)
  {
    synchronized(lock)
    {
      Long key = new Long(sourceId);
      Vector v = (Vector) handlers.get(key);

      if (v != null)
      {
        v.removeElement(listener);
        if (v.size() == 0)
        {
          handlers.remove(key);
        }
      }
    }

    return Switch.ON;
  }

  private void dispatch(int what, Switch switch_, Object arg)
  {
    listeners.dispatch(what, switch_, arg, this);
  }

  private void notifyPrepared(DownloadTask3 item)
  {
    dispatch(NEW_ITEM, Switch.ON, item);
  }

  private void notifyStarted(DownloadTask3 item)
  {
    dispatch(STARTED, Switch.ON, item);
  }

  private void notifyFinished(DownloadTask3 item, Switch success)
  {
    dispatch(FINISHED, success, item);
  }

  private void notifyClosed(DownloadTask3 item)
  {
    dispatch(CLOSED, Switch.ON, item);
  }

  private void notifyDiscarded(DownloadTask3 item)
  {
    dispatch(DISCARDED, Switch.ON, item);
  }

  /**
   * The listeners are copied under lock and called outside it, so a callback may add or remove
   * handlers. An exception from one listener is swallowed and the rest still run.
   */
  public final void dispatchProgress(DownloadTask3 item, long transferred, long total)
  {
    ProgressListener[] items = handlersFor(item.sourceId);

    for (int i = 0; i < items.length; i++)
    {
      try
      {
        items[i].onProgress(item, transferred, total);
      }
      catch(Exception e)
      {

      }
    }
  }

  public final void dispatchEvent(DownloadTask3 item, int stateNumber, int completion)
  {
    // Task state 1 maps to STARTED, 4 to CLOSED, 5 and 6 to FINISHED with ON and OFF, and 7 to
    // DISCARDED. Any other state reaches only the ProgressListeners below.
    switch(stateNumber)
    {
      case 4:
      {
        notifyClosed(item);
        break;
      }
      case 1:
      {
        notifyStarted(item);
        break;
      }
      case 5:
      {
        notifyFinished(item, Switch.ON);
        break;
      }
      case 6:
      {
        notifyFinished(item, Switch.OFF);
        break;
      }
      case 7:
      {
        notifyDiscarded(item);
        break;
      }
    }

    ProgressListener[] items = handlersFor(item.sourceId);

    for (int i = 0; i < items.length; i++)
    {
      try
      {
        items[i].onStateChanged(item, stateNumber);
      }
      catch(Exception e)
      {

      }
    }
  }

  private ProgressListener[] handlersFor(long key)
  {
    ProgressListener listeners[] = null;

    synchronized(lock)
    {
      Long k = new Long(key);
      Vector v = (Vector) handlers.get(k);

      if (v != null)
      {
        listeners = new ProgressListener[v.size()];
        v.copyInto(listeners);
      }
      else
      {
        listeners = new ProgressListener[0];
      }
    }

    return listeners;
  }

  public final Switch enqueue(DownloadTask3 item)
  {
    // Wires the task back to this queue before it can run.
    item.storage = this;
    item.listener = this;

    synchronized(lock)
    {
      queue.addElement(item);
    }

    // NEW_ITEM is sent outside the lock, before the worker is woken.
    notifyPrepared(item);

    synchronized(lock)
    {
      lock.notifyAll();
    }

    return Switch.ON;
  }

  /**
   * Returns ON whether or not the task was found.
   */
  public final Switch removeItem(DownloadTask3 item, boolean wait)
  {
    boolean removed = false;
    boolean awaitRemoval = false;

    synchronized(lock)
    {
      // The running task is only cancelled here; the worker clears current once execute returns,
      // and that is what waitUntilReady watches for. Waiting is skipped on the worker thread,
      // which would otherwise wait on itself.
      if (current == item)
      {
        current.cancel();
        awaitRemoval = wait && (Thread.currentThread() != thread);
      }
      else
      {
        for (int i = 0; i < queue.size(); i++)
        {
          DownloadTask3 queuedItem = (DownloadTask3) queue.elementAt(i);

          if (queuedItem == item)
          {
            item.cancel();
            item.storage = null;
            item.listener = null;
            queue.removeElementAt(i);
            removed = true;
            break;
          }
        }
      }
    }

    // DISCARDED is dispatched outside the lock.
    if (removed)
    {
      notifyDiscarded(item);
    }

    if (awaitRemoval)
    {
      waitUntilReady();
    }

    return Switch.ON;
  }

  public final Switch removeAll(boolean wait)
  {
    boolean awaitRemoval = false;
    Vector pending = null;

    synchronized(lock)
    {
      if (current != null)
      {
        current.cancel();
        awaitRemoval = wait && (Thread.currentThread() != thread);
      }

      // Swapping in a fresh Vector lets the old tasks be cancelled and announced outside the lock.
      pending = queue;
      queue = new Vector();
    }

    for (int i = 0; i < pending.size(); i++)
    {
      DownloadTask3 task = (DownloadTask3) pending.elementAt(i);
      task.cancel();
      task.storage = null;
      task.listener = null;
      notifyDiscarded(task);
    }

    if (awaitRemoval)
    {
      waitUntilReady();
    }

    return Switch.ON;
  }

  /**
   * Blocks until the state is 0 and some queued task has state 0 or 6, then removes and returns
   * the first such task; others stay queued. With queue [A in state 5, B in state 0] it returns B
   * and leaves A. While paused it only waits, and it returns null only after shutdown.
   */
  private DownloadTask3 takeNext()
  {
    synchronized(lock)
    {
      while(state != 2)
      {
        if (state == 0)
        {
          for (int i = 0, len = queue.size(); i < len; i++)
          {
            DownloadTask3 task = (DownloadTask3) queue.elementAt(i);
            int s = task.state;

            if (s == 0 || s == 6)
            {
              queue.removeElementAt(i);
              return task;
            }
          }
        }

        try
        {
          // Woken by enqueue, resume and shutdown; an interrupt just loops back to the checks.
          lock.wait();
        }
        catch(InterruptedException e)
        {

        }
      }

      return null;
    }
  }

  public final DownloadTask3 getCurrent()
  {
    Object ret = null;

    synchronized(lock)
    {
      ret = current;
    }

    return (DownloadTask3) ret;
  }

  /**
   * Returns a new Vector with the running task first, then the queued tasks in order.
   */
  public final Vector getItems()
  {
    Object v = null;

    synchronized(lock)
    {
      final Enumeration e = queue.elements();
      final DownloadTask3 current = this.current;
      v = new Vector(queue.size() + 1);

      if (current != null)
      {
        ((Vector) v).addElement(current);
      }

      while(e.hasMoreElements())
      {
        ((Vector) v).addElement(e.nextElement());
      }
    }

    return (Vector) v;
  }

  /**
   * Matches sourceId, checking the running task before the queue; findByKey does the same on
   * itemId.
   */
  public final DownloadTask3 findById(long id)
  {
    synchronized(lock)
    {
      DownloadTask3 task = current;
      if (task != null && task.sourceId == id)
      {
        return task;
      }

      for (Enumeration e = queue.elements(); e.hasMoreElements();)
      {
        task = (DownloadTask3) e.nextElement();

        if (task.sourceId == id)
        {
          return task;
        }
      }

      return null;
    }
  }

  public final DownloadTask3 findByKey(long key)
  {
    synchronized(lock)
    {
      DownloadTask3 task = current;

      if (task != null && task.itemId == key)
      {
        return task;
      }

      for (Enumeration e = queue.elements(); e.hasMoreElements();)
      {
        task = (DownloadTask3) e.nextElement();

        if (task.itemId == key)
        {
          return task;
        }
      }

      return null;
    }
  }

  /**
   * Nested calls only count: after pause, pause, resume the queue stays paused with count 1.
   */
  public final Switch pause(boolean wait)
  {
    boolean awaitPause = false;

    synchronized(lock)
    {
      pauseCount++;

      if (pauseCount > 1)
      {
        return Switch.ON;
      }
    }

    dispatch(PAUSE_PENDING, Switch.ON, this);

    synchronized(lock)
    {
      // State 1 stops takeNext from handing out tasks, and every task, running or queued, is told
      // to pause.
      setState(1);
      DownloadTask3 task = current;

      if (task != null)
      {
        task.pause();
        // Waiting only happens when a task was running and the caller is not the worker.
        awaitPause = wait && Thread.currentThread() != thread;
      }

      for (int i = 0, len = queue.size(); i < len; i++)
      {
        task = (DownloadTask3) queue.elementAt(i);
        task.pause();
      }
    }

    if (awaitPause)
    {
      waitUntilReady();
    }

    dispatch(PAUSED_STATE, Switch.ON, this);
    return Switch.ON;
  }

  /**
   * Acts only when the count is no longer positive. Queued tasks are reset, and the worker is
   * woken only if the queue is non-empty.
   */
  public final Switch resume()
  {
    synchronized(lock)
    {
      pauseCount--;

      if (pauseCount > 0)
      {
        return Switch.ON;
      }
    }

    dispatch(RESUME_PENDING, Switch.ON, this);

    synchronized(lock)
    {
      setState(0);

      if (queue.size() > 0)
      {
        for (int i = 0; i < queue.size(); i++)
        {
          DownloadTask3 task = (DownloadTask3) queue.elementAt(i);
          task.reset();
        }

        lock.notifyAll();
      }
    }

    dispatch(RESUMED_STATE, Switch.ON, this);

    return Switch.ON;
  }

  public final boolean isPaused()
  {
    synchronized(lock)
    {
      return pauseCount > 0;
    }
  }

  public final boolean isShutdown()
  {
    // Reads the volatile state without taking the lock.
    return state == 2;
  }

  public final boolean hasItems()
  {
    synchronized(lock)
    {
      if (current != null || queue.size() > 0)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Works only on queued tasks. A task that is not in the queue, such as the running one, or a
   * target that is not queued gives OFF; moving an item onto itself gives ON without MOVE_DONE. A
   * null target means the front for position 0 and the end for position 1, and other positions
   * give OFF.
   */
  public final Switch move(DownloadTask3 item, DownloadTask3 target, int position)
  {
    // position 0 places the item before the target, 1 after it
    switch(position)
    {
      case 0:
      case 1:
      {
        if (item == target)
        {
          return Switch.ON;
        }

        synchronized(lock)
        {
          int itemIndex = queue.indexOf(item);

          if (itemIndex == -1)
          {
            return Switch.OFF;
          }

          if (position == 0)
          {
            if (target != null)
            {
              int targetIndex = queue.indexOf(target);

              if (targetIndex == -1)
              {
                return Switch.OFF;
              }

              // Removing the item first shifts a later target down by one: in [A,B,C], moving A
              // before C turns index 2 into 1, giving [B,A,C].
              if (itemIndex < targetIndex)
              {
                targetIndex--;
              }

              queue.removeElementAt(itemIndex);
              queue.insertElementAt(item, targetIndex);
            }
            else
            {
              queue.removeElementAt(itemIndex);
              queue.insertElementAt(item, 0);
            }
          }
          else
          {
            if (target != null)
            {
              int targetIndex = queue.indexOf(target);

              if (targetIndex == -1)
              {
                return Switch.OFF;
              }

              // Same shift: moving A after C in [A,B,C] inserts at 1 + 1 = 2, giving [B,C,A].
              if (itemIndex < targetIndex)
              {
                targetIndex--;
              }

              queue.removeElementAt(itemIndex);
              queue.insertElementAt(item, targetIndex + 1);
            }
            else
            {
              queue.removeElementAt(itemIndex);
              queue.addElement(item);
            }
          }
        }

        dispatch(MOVE_DONE, Switch.ON, this);
        break;
      }
      default:
        return Switch.OFF;
    }

    return Switch.ON;
  }

  /**
   * Polls every 20 ms until current is null; an interrupt ends the wait early even if a task is
   * still running.
   */
  private void waitUntilReady()
  {
    boolean wait = false;

    while(!wait)
    {
      synchronized(lock)
      {
        wait = current == null;
      }

      if (!wait)
      {
        try
        {
          Thread.sleep(20);
        }
        catch (InterruptedException e)
        {
          wait = true;
        }
      }
    }
  }

  /**
   * State 2 is terminal: once shut down, no call can change it.
   */
  private void setState(int newState)
  {
    if (state == newState)
    {
      return;
    }

    if (state == 2)
    {
      return;
    }

    state = newState;
  }

  public final void run()
  {
    DownloadTask3 task = null;
    boolean res = false;

    // Loops until takeNext returns null after shutdown.
    while((task = takeNext()) != null)
    {
      synchronized(lock)
      {
        current = task;
      }

      try
      {
        res = current.execute();
      }
      catch(Exception e)
      {
        res = false;
      }

      // A task that returns false or throws, or any task after shutdown, is dropped. Clearing
      // current releases callers waiting in waitUntilReady.
      if (state == 2 || (!res))
      {
        synchronized(lock)
        {
          current = null;
        }
        continue;
      }

      // Unfinished task goes back into the queue, in front when paused
      synchronized(lock)
      {
        if (state == 1)
        {
          queue.insertElementAt(current, 0);
        }
        else
        {
          queue.addElement(current);
        }

        // Current is cleared only after requeueing, so waitUntilReady callers proceed once the
        // task is back in the queue.
        current = null;
      }
    }
  }
}
