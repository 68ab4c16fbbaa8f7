/*
 * Tracks a pointer gesture. addSample stores each position and its time in a 20-slot ring buffer,
 * moveBy and setTotal keep offsets against the latest sample, and the velocity getters compare
 * that sample with one about 100 ms older. markActive sets stopped and decides from totals and
 * deltas whether motion is mainly horizontal. After that, the getters return 0 on X when moving is
 * false and on Y when moving is true. reset clears the gesture but keeps the samples.
 */
package unnamed;

public final class MotionTracker {
   /**
    * Distance a delta must exceed for isFlicking.
    */
   private static int defaultThreshold = 10;
   public boolean pressed = false;
   public boolean stopped = true;
   public boolean moving = true;
   public SizeMeasurer target = null;
   public int startX;
   public int startY;
   private int deltaX;
   public int deltaY;
   public int totalX;
   public int totalY;
   public int spare;
   private int sampleIndex;
   /**
    * Ring buffers indexed by sampleIndex; once addSample or fillSamples runs, that slot holds the
    * newest sample.
    */
   private long[] sampleTimes = new long[20];
   private int[] sampleX = new int[20];
   private int[] sampleY = new int[20];
   public boolean dragged;
   public boolean released;

   private int getStartX() {
      return this.stopped && !this.moving?0:this.startX;
   }

   private int getStartY() {
      return this.stopped && this.moving?0:this.startY;
   }

   private int getDeltaX() {
      return this.stopped && !this.moving?0:this.deltaX;
   }

   /**
    * Returns deltaY, masked like the other Y values.
    */
   public final int getSpeedX() {
      return this.stopped && this.moving?0:this.deltaY;
   }

   public final int getTotalX() {
      return this.stopped && !this.moving?0:this.totalX;
   }

   public final int getTotalY() {
      return this.stopped && this.moving?0:this.totalY;
   }

   /**
    * Pixels per second from that older sample to startX, with elapsed being sample time minus now.
    * Example: a sample 120 ms back at x 40 with startX 100 gives (40-100)*1000/-120 = 500. It is 0
    * when the times match, as after fillSamples in the same millisecond.
    */
   public final int getVelocityX() {
      if(this.stopped && !this.moving) {
         return 0;
      } else {
         long now = System.currentTimeMillis();
         int index = this.findSample(now);
         long elapsed;
         if((elapsed = this.sampleTimes[index] - now) == 0L) {
            return 0;
         } else {
            return (int)((this.sampleX[index] - this.startX) * 1000 / elapsed);
         }
      }
   }

   // walks back through the ring buffer to the first sample older than 100 ms
   private int findSample(long now) {
      int index = this.sampleIndex;

      // At most 19 steps back; if nothing is older than 100 ms, it stops on the slot after
      // sampleIndex, the oldest.
      for(int i = 0; i < 19; ++i) {
         if(index == 0) {
            index = 19;
         } else {
            --index;
         }

         if(this.sampleTimes[index] < now - 100L) {
            break;
         }
      }

      return index;
   }

   public final int getVelocityY() {
      if(this.stopped && this.moving) {
         return 0;
      } else {
         long now = System.currentTimeMillis();
         int index = this.findSample(now);
         long elapsed;
         if((elapsed = this.sampleTimes[index] - now) == 0L) {
            return 0;
         } else {
            return (int)((this.sampleY[index] - this.startY) * 1000 / elapsed);
         }
      }
   }

   /**
    * False when vertical total outweighs horizontal, or vertical delta exceeds twice horizontal.
    * Example: totals (30, 10) with deltas (4, 9) give false, since 9 > 8.
    */
   private boolean isWithinThreshold() {
      if(Math.abs(this.totalY) > Math.abs(this.totalX)) {
         return false;
      } else if(Math.abs(this.deltaY) > Math.abs(this.deltaX) * 2) {
         return false;
      } else {
         return true;
      }
   }

   public final void reset() {
      this.stopped = false;
      this.pressed = false;
      this.startX = 0;
      this.startY = 0;
      this.deltaX = 0;
      this.deltaY = 0;
      this.totalX = 0;
      this.totalY = 0;
      this.target = null;
      this.dragged = false;
      this.released = false;
   }

   /**
    * Adds x and y to the masked deltas, then subtracts the masked latest sample position from
    * each.
    */
   public final void moveBy(int x, int y) {
      int previous;
      int movedX = (previous = this.getDeltaX()) + x;
      int originX = this.getStartX();
      this.deltaX = movedX - originX;
      previous = this.getSpeedX() + y;
      this.deltaY = previous - this.getStartY();
   }

   public final void setTotal(int x, int y) {
      int origin = this.getStartX();
      int total = x - origin;
      this.totalX = total;
      origin = this.getStartY();
      total = y - origin;
      this.totalY = total;
   }

   public final void addSample(int x, int y) {
      this.startX = x;
      this.startY = y;
      if(this.sampleIndex == 19) {
         this.sampleIndex = 0;
      } else {
         ++this.sampleIndex;
      }

      long now = System.currentTimeMillis();
      this.sampleTimes[this.sampleIndex] = now;
      this.sampleX[this.sampleIndex] = x;
      this.sampleY[this.sampleIndex] = y;
   }

   public final void fillSamples(int x, int y) {
      this.startX = x;
      this.startY = y;
      this.sampleIndex = 0;
      long now = System.currentTimeMillis();

      for(int i = 0; i < 20; ++i) {
         this.sampleTimes[i] = now;
         this.sampleX[i] = x;
         this.sampleY[i] = y;
      }

   }

   /**
    * True when either masked delta exceeds the threshold; with the default 10, a delta of -11
    * counts.
    */
   public final boolean isFlicking() {
      int threshold = getThreshold();
      return Math.abs(this.getDeltaX()) > threshold | Math.abs(this.getSpeedX()) > threshold;
   }

   public final void markActive() {
      this.stopped = true;
      this.moving = this.isWithinThreshold();
   }

   /**
    * -1 marks an absent value.
    */
   public static boolean isValid(int value) {
      return value != -1;
   }

   public static int getThreshold() {
      return defaultThreshold;
   }
}
