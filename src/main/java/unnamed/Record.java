/*
 * A plain data holder with label, value and key strings plus type and flags numbers.
 */
package unnamed;

public final class Record {
    public String label;
    public String value;
    public String key;
    public int type;
    public int flags;
}
