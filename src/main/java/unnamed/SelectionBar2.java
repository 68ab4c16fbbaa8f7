package unnamed;

public final class SelectionBar2 extends ArrowButton {
   public SelectionBar2() {
      super(null, 2);
      this.setPadding(Widget2.getDefaultStyle().createOverlay(-14));
      this.setInputIgnored(true);
   }

   public final int getSelectedIndex() {
      return this.getStateFor(this.orDefault(this.items, -11));
   }

   // The text colour of the bar is the one getSelectedIndex reads from its colour table.
   public final int getStateCode(WidgetFactory factory) {
      return this.getSelectedIndex();
   }
}
