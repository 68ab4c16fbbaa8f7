package unnamed;

public final class SelectionBar2 extends ArrowButton {
   public SelectionBar2() {
      super(null, 2);
      this.setPadding(Widget2.getDefaultStyle().createOverlay(-14));
      this.setInputIgnored(true);
   }

   public final int getStateCode(WidgetFactory factory) {
      return this.getStateFor(this.orDefault(null, -11));
   }
}
