/*
 * Animates a point between copies of the given start and end points and reports positions to the
 * owner widget. onBegin sends the owner the tween and then the start point, step sends each new
 * integer position, and onFinish sends the end point and a true flag. Exceptions thrown by the
 * owner are swallowed at each call.
 */
package unnamed;

public final class PointTween extends Tween {
   private Point startPoint;
   public Point endPoint;
   public Point currentPoint;

   public PointTween(Widget2 owner, int type, Point start, Point end) {
      super(owner, type);
      this.startPoint = new Point(start);
      this.endPoint = new Point(end);
      this.currentPoint = new Point(start);
   }

   public final Object getStartValue() {
      return this.endPoint;
   }

   public final Object getEndValue() {
      return this.currentPoint;
   }

   public final boolean onBegin() {
      try {
         this.owner.onEvent(this);
      } catch (Exception e) {
      }

      try {
         this.owner.onEventData(this, this.startPoint);
      } catch (Exception e) {
      }

      return false;
   }

   public final void onFinish() {
      try {
         this.owner.onEventData(this, this.endPoint);
      } catch (Exception e) {
      }

      try {
         this.owner.onEventFlag(this, true);
      } catch (Exception e) {
      }

   }

   public final boolean step(double v) {
      double x1 = (double)this.startPoint.x;
      double y1 = (double)this.startPoint.y;
      double x2 = (double)this.endPoint.x;
      double y2 = (double)this.endPoint.y;
      double xmin = Math.min(x1, x2);
      double xmax = Math.max(x1, x2);
      double ymin = Math.min(y1, y2);
      double ymax = Math.max(y1, y2);
      double dx = x2 - x1;
      double dy = y2 - y1;
      double scale = applyEasing(v);
      // Interpolated position, clamped to the segment between start and end
      int newX = (int)Math.max(xmin, Math.min(x1 + dx * scale, xmax));
      int newY = (int)Math.max(ymin, Math.min(y1 + dy * scale, ymax));
      // The owner is told only when the truncated position changes, so small steps produce no
      // callback.
      if (newX != this.currentPoint.x || newY != this.currentPoint.y) {
         this.currentPoint.x = newX;
         this.currentPoint.y = newY;

         try {
            this.owner.onEventData(this, this.currentPoint);
         } catch (Exception e) {
         }
      }

      return false;
   }
}
