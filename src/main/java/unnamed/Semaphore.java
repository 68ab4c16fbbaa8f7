/*
 * Counting semaphore on the object's own monitor: acquire blocks until a permit is free,
 * tryAcquire never blocks, and release adds a permit and wakes all waiters.
 */
package unnamed;

public final class Semaphore {
    private int permits = 0;
    
    public Semaphore() {
    }
    
    public Semaphore(int initial) {
        this.permits = initial;
    }
    
    public final synchronized void acquire() throws InterruptedException {
        // The loop rechecks the count after each wake, because notifyAll wakes every waiter.
        while (this.permits <= 0) {
            wait();
        }
        this.permits--;
    }
    
    public final synchronized boolean tryAcquire() {
        if (this.permits > 0) {
            this.permits--;
            return true;
        }
        return false;
    }
    
    public final synchronized void release() {
        this.permits++;
        notifyAll();
    }
}
