package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class NavigationController extends BaseLinkHandler {
   /**
    * Parallel arrays: handlers[i] serves handlerUrls[i], so both must change together.
    */
   private String[] handlerUrls = new String[0];
   private ActionHandler[] handlers = new ActionHandler[0];
   /**
    * Startup URLs waiting to run, with the one in progress at the head; null when empty.
    */
   private Vector pendingEvents;
   private MIDlet eventMidlet;

   public boolean hideStoreEntries;

   public NavigationController(ViewManager viewManager, MIDlet midlet) {
      super(viewManager);
      this.eventMidlet = midlet;
   }

   /**
    * Grows both arrays by one and appends; nothing rejects a duplicate URL.
    */
   public final void registerHandler(String url, ActionHandler handler) {
      int count = this.handlerUrls.length;
      String[] newUrls = new String[count + 1];
      ActionHandler[] newHandlers = new ActionHandler[count + 1];
      if (count > 0) {
         System.arraycopy(this.handlerUrls, 0, newUrls, 0, count);
         System.arraycopy(this.handlers, 0, newHandlers, 0, count);
      }

      this.handlerUrls = newUrls;
      this.handlers = newHandlers;
      this.handlerUrls[count] = url;
      this.handlers[count] = handler;
   }

   public final void handleUrl(String url, Object data, ScreenTransition transition) {
      (new StringBuffer()).append("Root URL: ").append(url).toString();
      if ("back".equals(url)) {
         viewManager.goBack(false);
      } else if ("exit".equals(url)) {
         viewManager.exit();
      } else if ("event://appStartup".equals(url)) {
         this.dispatchNextEvent();
      } else if ("startupActionDone".equals(url)) {
         this.completeStartupAction();
      } else if ("beginStartupActions".equals(url)) {
         this.dispatchNextEvent();
      } else if (url.startsWith("event://")) {
         if (transition != null) {
            throw new IllegalArgumentException("Unexpected transition parameter. Lifecycle events should not have a transition object");
         }

         this.broadcastEvent(url, data, this.handlers);
      } else {
         if (!dispatchUrl(this.handlerUrls, this.handlers, url, data, transition)) {
            if (url.startsWith("prelisten://")) {
               CacheEntry entry = ((CacheEntry)data).getChild(0);
               String kind = url.substring(12, 17);
               String idText = url.substring(url.lastIndexOf(61) + 1);
               int id = Integer.parseInt(idText);
               if ("track".equals(kind)) {
                  ((Integer)entry.getValue(40)).intValue();
               }

               PlaybackManager.getInstance().prelisten((CacheEntry)data, id);
               return;
            }

            // A URL without ':' counts as media, so only scheme-bearing URLs that isMediaUrl
            // rejects load as pages.
            if (!Theme.isMediaUrl(url)) {
               transition.loadFromName(url);
               return;
            }

            // Of the media URLs, only channel URLs are acted on; the others fall through.
            if (url.startsWith("rhap://channel?")) {
               PlaybackManager.getInstance().playChannel(url, (String)data);
            }
         }

      }
   }

   /**
    * Works in stages: view items, a history reset on the homepage, defaults when group 10 is
    * empty, a home or back item, then the active flags.
    */
   public final void populateMenu(String url, Screen screen, Region menu, boolean clear) {
      if (clear) {
         menu.clear();
      }

      boolean viewOwnsMenu = false;
      PlayerView view;
      Vector viewItems;
      // View items count only if the view exists, doesn't replace the menu and returns a list;
      // viewOwnsMenu also suppresses the home/back item.
      if (screen instanceof Screen && (view = screen.getView()) != null && !(viewOwnsMenu = view.replacesMenu()) && (viewItems = view.getMenuItems()) != null) {
         menu.clearGroup(14);
         menu.clearGroup(2);

         MenuItem item;
         for(int i = 0; i < viewItems.size(); ++i) {
            if ((item = (MenuItem)viewItems.elementAt(i)) != null) {
               menu.addItem(item);
            }
         }
      }

      AppConfig config = AppConfig.getInstance();
      boolean isHomepage = false;
      if (url != null && (isHomepage = url.equals(config.getString("homepage.url")))) {
         viewManager.clearHistory();
      }

      boolean menuEmpty;
      if (menu.getGroupSize(10) == 0) {
         menuEmpty = true;
      } else {
         menuEmpty = false;
      }

      // Defaults need an empty group 10; store mode (default true) adds two entries after the
      // first two, otherwise four are added.
      if (!this.hideStoreEntries && menuEmpty) {
         menu.addItem(Localizer.getMenuItem(3));
         boolean storeMode = config.getBoolean("mode.store", true);
         menu.addItem(Localizer.getMenuItem(4));
         if (storeMode) {
            menu.addItem(Localizer.getMenuItem(6));
            menu.addItem(Localizer.getMenuItem(9));
         } else {
            menu.addItem(Localizer.getMenuItem(5));
            menu.addItem(Localizer.getMenuItem(6));
            menu.addItem(Localizer.getMenuItem(9));
            menu.addItem(Localizer.getMenuItem(0));
         }
      }

      if (!viewOwnsMenu) {
         // Item 7 is added only off the homepage, with group 14 empty and some history.
         if (isHomepage) {
            menu.clearGroup(14);
            menu.addItem(Localizer.getMenuItem(1));
         } else if (menu.getGroupSize(14) == 0 && viewManager.getHistorySize() > 0) {
            menu.addItem(Localizer.getMenuItem(7));
         }
      }

      for(int i = 0; i < menu.getGroupSize(10); ++i) {
         MenuItem groupItem;
         (groupItem = menu.getItem(10, i)).active = groupItem.url.equals(url);
      }

      MenuItem playerItem;
      boolean active;
      // Item 0 is active on the current track's page, and otherwise whenever the player status
      // isn't 1.
      if (Theme.isCurrentTrackPage()) {
         playerItem = Localizer.getMenuItem(0);
         active = true;
      } else {
         playerItem = Localizer.getMenuItem(0);
         active = PlayerState.getInstance().getStatus() != 1;
      }

      playerItem.active = active;
      PageTracker.setCurrentUrl(url);
   }

   public final void enqueueEvent(String url) {
      this.insertEvent(url, -1);
   }

   // A negative index appends the event to the queue.
   private void insertEvent(String url, int index) {
      if (this.pendingEvents == null) {
         this.pendingEvents = new Vector();
      }

      if (index < 0) {
         this.pendingEvents.addElement(url);
      } else {
         this.pendingEvents.insertElementAt(url, index);
      }

   }

   /**
    * Removes the head, taken to be the finished event, then posts the next; with no queue nothing
    * is posted.
    */
   private void completeStartupAction() {
      if (this.pendingEvents != null) {
         this.pendingEvents.removeElementAt(0);
         // Once the last event has finished, the queue is dropped.
         if (this.pendingEvents.size() == 0) {
            this.pendingEvents = null;
         }
      }

      this.dispatchNextEvent();
   }

   /**
    * The head stays queued while it runs; only completeStartupAction removes it.
    */
   private void dispatchNextEvent() {
      if (this.pendingEvents != null && this.pendingEvents.size() > 0) {
         final String nextUrl = (String)this.pendingEvents.firstElement();
         Display.getDisplay(this.eventMidlet).callSerially(new Runnable() {
            private final String url;
            private final NavigationController owner;

            public final void run() {
               try {
                  // Queued URLs carry no data or transition; an AppException goes to the view
                  // manager's error display.
                  this.owner.handleUrl(this.url, null, null);
               } catch (AppException e) {
                  this.owner.viewManager.showError(e);
               }

            }

            {
                this.owner = NavigationController.this;
                this.url = nextUrl;
            }
         });
      }

   }
}
