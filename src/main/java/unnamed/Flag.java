package unnamed;

/**
 * Only the two fixed instances exist because the constructor is private.
 */
public final class Flag
{
    //
    // Public static data members.
    //
    public final static Flag ON = new Flag(1);
    public final static Flag OFF = new Flag(0);

    //
    // Private data members.
    //
    private int value = 0;

    //
    // Private instance constructor.
    //
    private Flag(final int value)
    {
        this.value = value;
    }

    //
    // Return whether this instance is on.
    //
    public final boolean isOn()
    {
        if (value == 1) {
            return true;
        }

        return false;
    }

    //
    // Return whether this instance is off.
    //
    public final boolean isOff()
    {
        // Any value other than 1 counts as off, so isOff is always the negation of isOn.
        if (value != 1) {
            return true;
        }

        return false;
    }
}
