/*
 * Callback pair told when a ContentNode is added or removed.
 */
package unnamed;

public interface RecordListener {
   void onItemAdded(ContentNode node);

   void onItemRemoved(ContentNode node);
}
