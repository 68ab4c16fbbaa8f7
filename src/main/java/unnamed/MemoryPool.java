/*
 * Hands out consecutive regions of one shared byte buffer to readers and writers, wrapping the
 * start offset around the buffer end. available holds the free bytes, which each new pipe and then
 * each queued pipe may claim through acceptCount. Pipes wait in creation order, and flushSlots
 * takes back their committed bytes, dropping head pipes whose write side has closed.
 */
package unnamed;

public final class MemoryPool {
   private byte[] buffer = null;
   private final RingQueue slots = new RingQueue();
   private int available = 0;
   private int offset = 0;

   /**
    * percent must be 1 to 100 and size must be positive; a second call throws. Example: with
    * 8,000,000 bytes free and percent 50, the fallback tries 4,000,000, then 2,000,000, and so on
    * until an allocation succeeds.
    */
   public final synchronized void allocate(int size, int percent) {
      if (percent > 0 && percent <= 100 && size > 0) {
         if (this.buffer != null) {
            throw new IllegalStateException();
         } else {
            System.gc();
            int allocated = size;

            try {
               this.buffer = new byte[allocated];
            } catch (OutOfMemoryError e) {
            }

            if (this.buffer == null) {
               // fall back to a share of free memory, halving until it fits
               allocated = (int)Math.min(2147483647L, Runtime.getRuntime().freeMemory() * (long)percent / 100L);

               do {
                  try {
                     this.buffer = new byte[allocated];
                  } catch (OutOfMemoryError e) {
                     allocated /= 2;
                  }
               } while(this.buffer == null);
            }

            this.available = allocated;
         }
      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Needs allocate first, since advance divides by the buffer length.
    */
   public final synchronized RingBuffer createReader(long length, boolean flag) {
      RingBuffer reader = new RingBuffer(this, this.buffer, this.offset, length, flag);
      this.advance(reader, length);
      return reader;
   }

   public final synchronized StreamHolder createWriter(long length, boolean flag) {
      StreamHolder writer = new StreamHolder(this, this.buffer, this.offset, length, flag);
      this.advance(writer, length);
      return writer;
   }

   private void advance(PipeBuffer pipe, long length) {
      if (length != 0L) {
         // Example: a buffer of 1000, offset 900 and length 250 give a new offset of 150.
         this.offset = (int)((length + (long)this.offset) % (long)this.buffer.length);
         if (this.available > 0) {
            this.available = pipe.acceptCount(this.available);
         }

         this.slots.enqueue(pipe);
      }
   }

   public final synchronized void flushSlots() {
      PipeBuffer head;
      while((head = (PipeBuffer)this.slots.peek()) != null) {
         synchronized(head) {
            this.available += head.committedCount;
            head.committedCount = 0;
            // A head still open for writing keeps its place and stops the reclaim.
            if (head.writeOpen) {
               break;
            }
         }

         this.slots.remove();
      }

      int size = this.slots.size();

      for(int i = 0; i < size && this.available != 0; ++i) {
         PipeBuffer pipe = (PipeBuffer)this.slots.get(i);
         this.available = pipe.acceptCount(this.available);
      }

   }
}
