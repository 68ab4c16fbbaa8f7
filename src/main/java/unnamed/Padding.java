/*
 * Holds four padding values with value equality, a hash consistent with it, and a bracketed text
 * form.
 */
package unnamed;

/**
 * A simple container for padding values that has the ability to compare itself to
 * other Padding objects and convert itself into a string representation.
 */
public final class Padding {
    public int padTop = 0;
    public int padLeft = 0;
    public int padBottom = 0;
    public int padRight = 0;

    public Padding() { }

    public Padding(final int padding) {
        this.padTop = padding;
        this.padLeft = padding;
        this.padBottom = padding;
        this.padRight = padding;
    }

    public Padding(final int top, final int left, final int bottom, final int right) {
        this.padTop = top;
        this.padLeft = left;
        this.padBottom = bottom;
        this.padRight = right;
    }

    /**
     * The order is top, left, bottom, right, so new Padding(1, 2, 3, 4) prints as [1, 2, 3, 4].
     */
    public final String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append('[');
        buffer.append(this.padTop);
        buffer.append(", ");
        buffer.append(this.padLeft);
        buffer.append(", ");
        buffer.append(this.padBottom);
        buffer.append(", ");
        buffer.append(this.padRight);
        buffer.append(']');

        return buffer.toString();
    }

    /**
     * True only for another Padding whose four values all match; null and other types give false.
     */
    public final boolean equals(final Object object) {
        boolean result = false;

        if (object instanceof Padding) {
            result = matches((Padding)object);
        }

        return result;
    }

    private boolean matches(final Padding padding) {
        boolean result = false;

        if (padding.padTop == this.padTop 
            && padding.padLeft == this.padLeft
            && padding.padBottom == this.padBottom
            && padding.padRight == this.padRight) {

            result = true;
        }

        return result;
    }

    public final int hashCode() {
        // XOR binds tighter than OR, so this is (top ^ left) | (bottom ^ right). Equal paddings
        // always hash alike, and any uniform padding such as new Padding(5) hashes to 0.
        final int result = this.padTop ^ this.padLeft | this.padBottom ^ this.padRight;
        return result;
    }
}
