/*
 * Mutable pair of int coordinates with value equality, a copy constructor and an "(x, y)" text
 * form.
 */
package unnamed;

public final class Point {
    public int x;
    public int y;

    public Point() {
        this.x = 0;
        this.y = 0;
    }

    public Point(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public Point(final Point point) {
        this.x = point.x;
        this.y = point.y;
    }

    public final String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append('(');
        sb.append(this.x);
        sb.append(", ");
        sb.append(this.y);
        sb.append(')');
        return sb.toString();
    }

    public final boolean equals(final Object o) {
        return o instanceof Point && this.sameAs((Point)o);
    }

    private boolean sameAs(final Point point) {
        return point.x == this.x && point.y == this.y;
    }

    /**
     * The XOR hash agrees with equals, but swapped points collide: (1, 2) and (2, 1) both hash to
     * 3.
     */
    public final int hashCode() {
        return this.x ^ this.y;
    }
}
