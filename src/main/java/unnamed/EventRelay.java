package unnamed;

public final class EventRelay {
   public ItemList handler = new ItemList();

   public final void handle(Item2 item) {
      this.handler.add(item);
   }
}
