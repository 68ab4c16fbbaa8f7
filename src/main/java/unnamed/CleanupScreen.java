/*
 * Menu screen with two checkboxes in one exclusive group that share one command. Showing it checks
 * the box that matches the stored enable.cleanup.manager flag. A command from either box saves
 * whether the cleanup checkbox is the one selected.
 */
package unnamed;

public final class CleanupScreen extends BrowserMenuScreen {
   private StatefulButton cleanupCheckbox;
   private StatefulButton memoryCheckbox;

   public CleanupScreen(String title) {
      super(title);
      this.setActiveFlag(true);
   }

   public final void onLoad() {
      this.addGotoItem("rn1://localLib/memoryUsage");
      this.addPlaceholder();
      this.addResText(126);
      ExclusiveSelector selector = new ExclusiveSelector();
      this.memoryCheckbox = this.addRangeItem(-1, -1, 129, "com.altarel.mozart.auto.mem", this);
      selector.addItem(this.memoryCheckbox);
      this.cleanupCheckbox = this.addRangeItem(-1, -1, 127, "com.altarel.mozart.auto.mem", this);
      selector.addItem(this.cleanupCheckbox);
      this.addResText(130);
      this.addTextItem(128);
   }

   public final void onRefresh() {
      MenuItem backItem;
      (backItem = MenuItem.copy(((LocalLibraryPage)this.host).backItem)).setTitle(Localizer.getString(118));
      this.addFilter(backItem);
   }

   public final void onShow(boolean visible) {
      super.onShow(visible);
      // Runs only on becoming visible, so the checkboxes match the setting each time the screen is
      // shown; the flag defaults to false.
      if (visible) {
         boolean enabled;
         if (enabled = AppConfig.getInstance().getBoolean("enable.cleanup.manager", false)) {
            this.cleanupCheckbox.setState(1);
         } else {
            this.memoryCheckbox.setState(1);
         }
      }
   }

   public final boolean updateEnabled(String command, MenuItem2 item) {
      if ("com.altarel.mozart.auto.mem" == command) {
         item.setEnabled(true);
         return true;
      } else {
         return super.updateEnabled(command, item);
      }
   }

   public final boolean handleCommand(String command, MenuItem2 item) {
      if ("com.altarel.mozart.auto.mem" == command) {
         // Both checkboxes send this command, so the flag is true only when the cleanup checkbox
         // holds state 1.
         saveCleanupSetting(this.cleanupCheckbox.getState() == 1);
         return true;
      } else {
         return super.handleCommand(command, item);
      }
   }

   private static void saveCleanupSetting(boolean enabled) {
      AppConfig.getInstance().setBoolean("enable.cleanup.manager", enabled);
   }
}
