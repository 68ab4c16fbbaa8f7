/*
 * Callbacks for a property that is added or whose value changes.
 */
package unnamed;

public interface PropertyListener {
   void propertyAdded(String key, Object value);

   void propertyChanged(String key, Object value);
}
