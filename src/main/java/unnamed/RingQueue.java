/*
 * Growable circular FIFO queue with synchronized access. Elements lie from head (inclusive) to
 * tail (exclusive) and wrap at the array end; head equal to tail means empty. take blocks until an
 * element arrives, and enqueue wakes any waiters.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class RingQueue {
  private Object[] buffer;
  private int tail;
  private int head;

  public RingQueue() {
    this(4);
  }

  public RingQueue(int capacity) {
    // Any insert that makes tail meet head would read as empty, so the array doubles at once. With
    // one spare slot, capacity elements fit before the first growth: capacity 4 gives length 5,
    // and the fifth insert doubles it.
    this.buffer = new Object[capacity + 1];
  }

  public final synchronized void enqueue(Object element) {
    this.buffer[this.tail] = element;
    if (++this.tail == this.buffer.length) this.tail = 0;
    
    if(this.tail == this.head) {
      Object array[] = new Object[2*this.buffer.length];
      // Copies the run from head to the end, then 0 to head, so order starts at index 0. For
      // example, length 5 with head 3 moves slots 3, 4, 0, 1, 2 to 0 through 4, and tail becomes
      // 5.
      System.arraycopy(this.buffer, this.head, array, 0, this.buffer.length - this.head);
      System.arraycopy(this.buffer, 0, array, this.buffer.length - this.head, this.head);
      this.head = 0;
      this.tail = this.buffer.length;
      this.buffer = array;
    }
    
    this.notifyAll();
  }

  private Object removeFirst() {
    Object element = this.buffer[this.head];
    // Nulls the slot so the queue keeps no reference to a removed element.
    this.buffer[this.head] = null;
    if(++this.head == this.buffer.length) this.head = 0;
    return element;
  }

  public final synchronized Object take() throws InterruptedException {
    while(this.isEmpty()) this.wait();
    return this.removeFirst();
  }

  public final synchronized Object remove() {
    if(this.isEmpty()) throw new NoSuchElementException();
    return this.removeFirst();
  }

  public final synchronized Object poll() {
    if(this.isEmpty()) return null;
    return this.removeFirst();
  }

  public final synchronized Object peek() {
    if(this.isEmpty()) return null;
    return this.buffer[this.head];
  }

  private int indexToSlot(int index) {
    // index counts from head and is checked against size, then wrapped: with length 8, head 6 and
    // index 3, the slot is 1.
    if (index < 0 || index >= size()) throw new IndexOutOfBoundsException();
    index += this.head;
    if(index >= this.buffer.length) index -= this.buffer.length;
    return index;
  }

  public final synchronized Object get(int index) {
    index = this.indexToSlot(index);
    return this.buffer[index];
  }

  public final synchronized Object removeAt(int index) {
    index = this.indexToSlot(index);
    Object element = this.buffer[index];
    
    // Shift the front part when the slot lies after head without wrapping and that side is shorter, else shift the back part.
    if (this.head <= index && (this.tail <= index && this.tail != 0 || 2*index < this.tail + this.head)) {
      // Front case: moves the elements from head to index-1 up one slot and frees the old head
      // slot.
      System.arraycopy(this.buffer, this.head, this.buffer, this.head + 1, index - this.head);
      this.buffer[this.head] = null;
      if(++this.head == this.buffer.length) this.head = 0;
    } else {
      // Back case: pulls tail back one slot, wrapping, and moves the elements after index down
      // one.
      if(--this.tail < 0) this.tail += this.buffer.length;
      System.arraycopy(this.buffer, index + 1, this.buffer, index, this.tail - index);
      this.buffer[this.tail] = null;
    }
    
    return element;
  }

  public final synchronized boolean isEmpty() {
    return this.tail == this.head;
  }

  public final synchronized int size() {
    int size = this.tail - this.head;
    // Wrapped case: with length 8, head 6 and tail 2, the size is -4 + 8 = 4.
    if (size < 0) size += this.buffer.length;
    return size;
  }

  public final synchronized void clear() {
    // Clears only the occupied slots, using two loops when the contents wrap. The array keeps its
    // size.
    if (this.head <= this.tail) {
      for (int i = this.head; i < this.tail; i++) this.buffer[i] = null;
    } else {
      for (int i = 0; i < this.tail; i++) this.buffer[i] = null;
      for (int i = this.head; i < this.buffer.length; i++) this.buffer[i] = null;
    }
    this.tail = 0;
    this.head = 0;
  }
}
