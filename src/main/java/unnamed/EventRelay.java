/*
 * Collects each handled Attribute by appending it to the public AttributeList.
 */
package unnamed;

public final class EventRelay {
   public AttributeList handler = new AttributeList();

   public final void handle(Attribute item) {
      this.handler.add(item);
   }
}
