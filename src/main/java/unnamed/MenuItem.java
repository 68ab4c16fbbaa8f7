package unnamed;

import javax.microedition.lcdui.Command;

/**
 * MenuItem is a {@link MenuItem2} that holds per-state titles and images
 * and can be turned into a {@link Command}.
 * 
 * @see Command
 */
public final class MenuItem implements MenuItem2 {

  private LabelList titles = new LabelList(1);
  private LabelList hints = new LabelList(1);
  private ImageGrid items = new ImageGrid(1);
  private ImageGrid subItems = new ImageGrid(1);
  public boolean enabled;
  /**
   * Type 7 is not mapped in toCommand(), so it yields Command.SCREEN.
   */
  public byte type = 7;
  public int priority;
  public String action;
  public CommandHandler actionTarget;
  public byte mask = (byte) 0x7F;
  public Object data;
  public EventListener view;

  // ===================================================== constructors
  public MenuItem() {
  }

  public MenuItem(String title, int _type, int _priority) {
    this();
    this.titles.setString(title, 0);
    this.type = (byte) _type;
    // The priority is narrowed to a short, e.g. 70000 becomes 4464.
    this.priority = (short) _priority;
  }

  public MenuItem(String title, int _type, int _priority, String _action,
      CommandHandler _actionTarget) {
    this(title, _type, _priority);
    this.action = _action;
    this.actionTarget = _actionTarget;
  }

  // ===================================================== copy
  
  public static MenuItem copy(MenuItem o) {
    MenuItem copy = new MenuItem();
    copy.titles.copyFrom(o.titles);
    copy.items.copyFrom(o.items);
    copy.hints.copyFrom(o.hints);
    copy.subItems.copyFrom(o.subItems);
    copy.enabled = o.enabled;
    copy.type = o.type;
    copy.priority = o.priority;
    copy.action = o.action;
    copy.actionTarget = o.actionTarget;
    return copy;
  }

  // ===================================================== accessors
  public final void setTitle(String titleString) {
    setTitleAt(titleString, 0);
  }

  public final String getTitle(int stateIndex) {
    return titles.getString(stateIndex, false);
  }
  
  private void setTitleAt(String titleString, int stateIndex) {
    titles.setString(titleString, stateIndex);
    // An attached view mirrors every title change.
    if (view != null) {
      view.setTitleAt(titleString, stateIndex);
    }
  }

  public final ImageHolder getItem(int stateIndex) {
    return items.getImage(stateIndex, false);
  }

  // ===================================================== field accessors

  public final String getAction() {
    return action;
  }

  public final void setEnabled(boolean b) {
    // The view is told only when the value actually changes.
    if (enabled != b) {
      this.enabled = b;
      if (view != null) {
        view.setEnabled(b);
      }
    }
  }

  public final Object getPayload() {
    return data;
  }

  public final int getIndex() {
    return 0;
  }
  
  public final void setType(int type) {
    this.type = (byte) type;
  }

  // ================================================ Command production

  public final Command toCommand() {
    // A disabled item produces no Command, so callers must handle null.
    if (!enabled) {
      return null;
    }
    int ct;
    // Types 0 to 6 map to specific command types; every other value becomes SCREEN.
    switch (type) {
    case 0:
      ct = Command.BACK;
      break;
    case 1:
      ct = Command.EXIT;
      break;
    case 2:
      ct = Command.HELP;
      break;
    case 3:
      ct = Command.STOP;
      break;
    case 4:
      ct = Command.OK;
      break;
    case 5:
      ct = Command.CANCEL;
      break;
    case 6:
      ct = Command.ITEM;
      break;
    default:
      ct = Command.SCREEN;
    }
    String command = titles.getString(0, true);
    Command stc = new Command(command, ct, priority);
    return stc;
  }

  public final void setMask(int mask) {
    this.mask = (byte) mask;
  }

  // ================================================ soft-key menu (MenuBase) side

  /**
   * The soft-key menu (MenuBase, CommandManager, Localization) builds items as
   * (label, name, kind): kind picks the menu column through MenuBase.mapGroup, and name with data
   * is what the menu stores in its navigator when the item is chosen.
   */
  public String label;
  public String name;
  public int kind;
  public MenuBase owner;
  /** Marks the item of the current page; such an item is drawn greyed and cannot be chosen. */
  public boolean active;
  private boolean visible = true;
  private boolean primary;
  private Command command;

  public MenuItem(String label, String name, int kind) {
    this.label = label;
    this.name = name;
    this.kind = kind;
  }

  public final void setLabel(String label) {
    this.label = label;
    this.command = null;
  }

  public final boolean isEnabled() {
    return active;
  }

  public final boolean isVisible() {
    return visible;
  }

  public final void setVisible(boolean visible) {
    this.visible = visible;
  }

  /** A primary item stays in the soft-key menu only and is never offered as a Command. */
  public final void setPrimary(boolean primary) {
    this.primary = primary;
  }

  public final Command getCommand() {
    if (command == null && label != null) {
      command = new Command(label, Command.SCREEN, priority);
    }
    return command;
  }

  public final Command getPrimaryCommand() {
    if (primary) {
      return null;
    }
    return getCommand();
  }

  public final void reset() {
    setLabel(null);
    name = null;
    data = null;
  }

  public final void copyFrom(MenuItem o) {
    setLabel(o.label);
    name = o.name;
    data = o.data;
  }
}
