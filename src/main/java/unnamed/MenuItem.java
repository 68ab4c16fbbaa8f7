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
}
