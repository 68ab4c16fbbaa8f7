/*
 * Immutable record holding a label, an attached object and two integers, kind and flags, all fixed
 * at construction.
 */
package unnamed;

public final class ItemInfo
{
    public final String label;
    public final Object data;
    public final int kind;

    public final int flags;

    public ItemInfo(final String label,
                    final Object data,
                    final int kind,
                    final int flags)
    {
        this.label = label;
        this.data = data;
        this.kind = kind;
        this.flags = flags;
    }
}
