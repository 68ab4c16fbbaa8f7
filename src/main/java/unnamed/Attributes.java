/*
 * Contract for setting and clearing named properties, each paired with a value.
 */
package unnamed;

public interface Attributes
{
    void setProperty(final String name, final Object value);
    
    void clearProperty(final String name, final Object value);
}
