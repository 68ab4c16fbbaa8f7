/*
 * Mutable integer rectangle with half-open bounds: x and y are inclusive, while getRight and
 * getBottom are exclusive. The clipping, inset and shrink operations change the instance in place
 * and clamp the size at zero rather than letting it go negative. equals and hashCode both use all
 * four fields.
 */
package unnamed;

public final class Rect
{
    public int x;
    public int y;
    public int width;
    public int height;
    
    public Rect()
    {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
    }
    
    public Rect(final int x, final int y, final int width, final int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    
    /**
     * Builds a square around the center; radius 5 at (10, 10) gives (5, 5, 10, 10).
     */
    public Rect(Point center, int radius) {
        x = center.x - radius;
        y = center.y - radius;
        width = 2 * radius;
        height = 2 * radius;
    }
    
    public Rect(final Rect rect) {
        x = rect.x;
        y = rect.y;
        width = rect.width;
        height = rect.height;
    }
    
    public final int getRight() {
        return x + width;
    }
    
    public final int getBottom() {
        return y + height;
    }
    
    public final Point getOrigin() {
        return new Point(x, y);
    }
    
    /**
     * Only a zero size counts; a negative width or height is not treated as empty.
     */
    public final boolean isEmpty() {
        return width == 0 || height == 0;
    }
    
    public final int getArea() {
        return width * height;
    }
    
    public final boolean contains(final Point p) {
        return containsPoint(p.x, p.y);
    }
    
    public final boolean containsPoint(final int px, final int py) {
        // Example: (0, 0, 10, 10) contains (9, 9) but not (10, 0).
        return px >= x && px < x + width && py >= y && py < y + height;
    }
    
    public final boolean intersects(final Rect r) {
        // Uses strict comparisons, so rectangles that only share an edge do not intersect.
        return r.x < x + width && r.x + r.width > x && r.y < y + height && r.y + r.height > y;
    }
    
    public final void intersectWith(final Rect other) {
        final int left = Math.max(x, other.x);
        final int top = Math.max(y, other.y);
        final int right = Math.min(x + width, other.x + other.width);
        final int bottom = Math.min(y + height, other.y + other.height);
        final int w = right - left;
        final int h = bottom - top;
        // The origin moves to the overlap corner even when there is no overlap. For example, (0,
        // 0, 10, 10) with (20, 20, 5, 5) becomes (20, 20, 0, 0), and with (5, 5, 10, 10) it
        // becomes (5, 5, 5, 5).
        x = left;
        y = top;
        if (w > 0 && h > 0) {
            width = w;
            height = h;
        }
        else {
            width = 0;
            height = 0;
        }
    }
    
    /**
     * Same as intersectWith, but takes the other rectangle as four separate values.
     */
    public final void intersectWithBounds(final int px, final int py, final int pw, final int ph) {
        final int left = Math.max(x, px);
        final int top = Math.max(y, py);
        final int right = Math.min(x + width, px + pw);
        final int bottom = Math.min(y + height, py + ph);
        final int w = right - left;
        final int h = bottom - top;
        x = left;
        y = top;
        if (w > 0 && h > 0) {
            width = w;
            height = h;
        }
        else {
            width = 0;
            height = 0;
        }
    }
    
    public final void applyInsets(final Padding padding) {
        x += padding.padLeft;
        y += padding.padTop;
        // x and y still move by the full padding even when the size clamps to zero.
        width = Math.max(width - padding.padLeft - padding.padRight, 0);
        height = Math.max(height - padding.padTop - padding.padBottom, 0);
    }
    
    public final void inset(final int padTop, final int padLeft, final int padBottom, final int padRight) {
        x += padLeft;
        y += padTop;
        width = Math.max(width - padLeft - padRight, 0);
        height = Math.max(height - padTop - padBottom, 0);
    }
    
    public final void shrink(final int dx, final int dy) {
        x += dx;
        y += dy;
        // Each delta is removed from both sides, so shrink(2, 3) on a 10 x 10 rectangle gives 6 x
        // 4.
        width = Math.max(width - 2 * dx, 0);
        height = Math.max(height - 2 * dy, 0);
    }
    
    public final void translate(final int dx, final int dy) {
        x += dx;
        y += dy;
    }
    
    /**
     * Formats as (x, y, width, height), for example (1, 2, 3, 4).
     */
    public final String toString() {
        final StringBuffer sb;
        (sb = new StringBuffer()).append('(');
        sb.append(x);
        sb.append(", ");
        sb.append(y);
        sb.append(", ");
        sb.append(width);
        sb.append(", ");
        sb.append(height);
        sb.append(')');
        return sb.toString();
    }
    
    public final boolean equals(final Object o) {
        if (o instanceof Rect) {
            return equalsRect((Rect)o);
        }
        return false;
    }
    
    private boolean equalsRect(final Rect rect) {
        return rect.x == x && rect.y == y && rect.width == width && rect.height == height;
    }
    
    public final int hashCode() {
        // Parsed as (x ^ y) | (width ^ height), so equal rectangles always get equal hashes.
        return x ^ y | width ^ height;
    }
}
