/*
 * Builds PageBuilder instances carrying the stored midlet and controller, plus component 0 and the
 * screen factory of the theme's midlet; dispose does nothing.
 */
package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

public final class ContextBuilder implements ViewMarker {
   private MozartMidlet midlet;
   private BrowserController store;

   public ContextBuilder(MozartMidlet midlet, BrowserController store) {
      this.midlet = midlet;
      this.store = store;
   }

   public final PageBuilder create() {
      PageBuilder builder;
      (builder = new PageBuilder()).midlet = this.midlet;
      builder.navigator = this.store;
      // Read fresh from UiTheme on every create call, separate from the stored midlet.
      MozartMidlet current = UiTheme.getInstance().midlet;
      builder.themes = (DownloadManager2)current.getComponent(0);
      builder.uiFactory = current.screenFactory;
      return builder;
   }

   public final synchronized void dispose(boolean mainThread) {}
}
