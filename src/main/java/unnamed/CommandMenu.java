package unnamed;

import java.util.Vector;

/**
 * Distributes menu items over the three softkey slots using the "menu.yes.position" and
 * "menu.position" settings; each slot's items are put into an OptionMenu that is set on
 * the screen's softkey menu.
 *
 */
public final class CommandMenu extends ItemFilter implements CommandHandler {

    private byte menuPosition;

    private byte yesMenuPosition;

    private byte yesAltPosition;

    private byte menuAltPosition;

    private Vector topCommands;

    private Vector bottomCommands;

    private Vector middleCommands;

    private OptionMenu[] subMenus;

    // Slot menu that holds several items; its title is refreshed in onStart().
    private OptionMenu openMenu;

    private BaseMidlet uiFactory;

    public CommandMenu() {
        loadPositions();
        this.topCommands = new Vector();
        this.bottomCommands = new Vector();
        this.middleCommands = new Vector();
        this.uiFactory = BaseMidlet.getInstance();
        this.subMenus = new OptionMenu[3];
        loadPositions();
        initSubMenus();
    }

    public final Object getSortKey(MenuItem item) {
        return item.view;
    }

    public final void filter(Vector items, boolean[] flags) {
        // Reset each call so onStart retitles only a slot that has several items in the latest
        // layout. Slots are built 0, 2, 1, so when several qualify, the last one built is kept.
        openMenu = null;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            // Slot values come from config bytes; a value other than 0, 1 or 2 matches no case and
            // the item is dropped.
            switch (commandSlot(item, size, flags)) {
                case 0:
                    topCommands.addElement(item);
                    break;
                case 1:
                    middleCommands.addElement(item);
                    break;
                case 2:
                    bottomCommands.addElement(item);
                    break;
            }
        }
        OptionMenu topMenu = buildMenu(topCommands, 0);
        OptionMenu bottomMenu = buildMenu(bottomCommands, 2);
        OptionMenu middleMenu = buildMenu(middleCommands, 1);
        SoftKeyMenu menuBar = (SoftKeyMenu) this.uiFactory.getDisplayState();
        menuBar.setItem(topMenu, 0);
        menuBar.setItem(bottomMenu, 2);
        menuBar.setItem(middleMenu, 1);
        // The three lists are shared buffers emptied after each call, so filter must not be
        // re-entered while they hold items.
        topCommands.removeAllElements();
        bottomCommands.removeAllElements();
        middleCommands.removeAllElements();
    }

    public final int defaultMask() {
        return 8;
    }

    // Renders a bucket into the matching softkey OptionMenu slot for "position":
    // the slot menu is cleared, and an empty bucket returns null;
    // a single-item bucket fills the slot with that one item directly;
    // a multi-item bucket fills the slot with submenu-style items and sets the slot title
    // to the label of key -1.
    private OptionMenu buildMenu(Vector items, int slot) {
        OptionMenu slotMenu = subMenus[slot];
        int count = items.size();
        slotMenu.clearItems();
        if (count == 0) {
            return null;
        }
        if (count == 1) {
            MenuItem single = (MenuItem) items.elementAt(0);
            // view records the widget that stands for the item; getSortKey returns it.
            single.view = slotMenu;
            slotMenu.setTitleAt(single.getTitle(0), 0);
            slotMenu.setTicker(single.getItem(0));
            slotMenu.action = "com.altarel.mobile.ui.command";
            slotMenu.label = this;
            // The payload must be the MenuItem, because updateEnabled and handleCommand cast it
            // back.
            slotMenu.payload = single;
            slotMenu.setEnabled(single.enabled);
            return slotMenu;
        }
        slotMenu.setTitle(this.uiFactory.screenFactory.getKeyLabel(-1));
        openMenu = slotMenu;
        for (int i = 0; i < count; i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            MainScreen option = this.uiFactory.screenFactory.createAnimation();
            item.view = option;
            option.setTitleAt(item.getTitle(0), 0);
            option.setTitleAt(item.getTitle(256), 256);
            option.setSlotImage(item.getItem(0), 0);
            option.setSlotImage(item.getItem(256), 256);
            option.setAction("com.altarel.mobile.ui.command");
            option.setActionTarget(this);
            option.setTag(item);
            option.setEnabled(item.enabled);
            slotMenu.addItem(option);
        }
        return slotMenu;
    }

    private void initSubMenus() {
        WidgetFactory theme = this.uiFactory.screenFactory;
        for (int i = 0; i < subMenus.length; i++) {
            this.subMenus[i] = theme.createGauge();
        }
    }

    // Reads "menu.yes.position" and "menu.position" from config; each alternate position
    // is 1 when the loaded value is 0, else 0.
    private void loadPositions() {
        this.yesMenuPosition = (byte) AppConfig.getInstance().getInt("menu.yes.position", 0);
        this.menuPosition = (byte) AppConfig.getInstance().getInt("menu.position", 0);
        if (this.yesMenuPosition == 0) {
            this.yesAltPosition = 1;
        } else {
            this.yesAltPosition = 0;
        }
        if (this.menuPosition == 0) {
            this.menuAltPosition = 1;
        } else {
            this.menuAltPosition = 0;
        }
    }

    // Assigns each MenuItem to a softkey slot (0/1/2) by its type, the item count and flags:
    // type 6 always goes to slot 2; with more than two items, types 0/5 go to the alternate
    // menu position, types 1/3 to menu.position if flags[0] or flags[5] is set (else the
    // alternate) and the rest to menu.position; with two or fewer items, types 0/1/3/5 go to
    // the alternate yes position and the rest to menu.yes.position.
    private int commandSlot(MenuItem item, int menuSize, boolean[] flags) {
        byte type = item.type;
        if (type == 6) {
            return 2;
        }
        if (menuSize > 2) {
            switch (type) {
                case 0:
                case 5:
                    return this.menuAltPosition;
                case 1:
                case 3:
                    // When menuSize is above 2, flags needs at least one entry, and at least six
                    // when flags[0] is false, because flags[5] is then read.
                    if (flags[0] || flags[5]) {
                        return this.menuPosition;
                    }
                    return this.menuAltPosition;
                default:
                    return this.menuPosition;
            }
        }
        switch (type) {
            case 0:
            case 1:
            case 3:
            case 5:
                return this.yesAltPosition;
            default:
                return this.yesMenuPosition;
        }
    }

    public final boolean updateEnabled(String name, MenuItem2 item) {
        MenuItem meta = (MenuItem) item.getPayload();
        return this.uiFactory.dispatchCommand(meta.actionTarget, meta);
    }

    public final boolean handleCommand(String name, MenuItem2 item) {
        MenuItem meta = (MenuItem) item.getPayload();
        return this.uiFactory.dispatchAction(meta.action, meta.actionTarget, meta);
    }

    public final void onStart() {
        // Positions are re-read here; they affect only later filter calls, not slots already
        // built.
        loadPositions();
        if (this.openMenu != null) {
            this.openMenu.setTitle(BaseMidlet.getInstance().screenFactory.getKeyLabel(-1));
        }
    }
}
