package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

public final class ContextBuilder implements ViewMarker {
   private MozartMidlet midlet;
   private Store store;

   public ContextBuilder(MozartMidlet midlet, Store store) {
      this.midlet = midlet;
      this.store = store;
   }

   /**
    * Each call returns a new builder. Components 0 and 12 come from the theme's midlet, not the
    * one passed in.
    */
   public final MarkupBuilder create() {
      MarkupBuilder builder;
      (builder = new MarkupBuilder()).midlet = this.midlet;
      builder.navigator = this.store;
      MozartMidlet current = UiTheme.getInstance().midlet;
      builder.themes = (DownloadManager2)ObjectCache.get(0);
      builder.widgetFactory = current.screenFactory;
      return builder;
   }

   /**
    * Nothing to release.
    */
   public final synchronized void dispose(boolean mainThread) {}
}
