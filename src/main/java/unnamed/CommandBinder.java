package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Filter for the "sk.blackberry" mode: the collected menu items become the Displayable's own
 * lcdui Commands instead of soft-key slots. A chosen Command dispatches its item's action.
 */
public final class CommandBinder extends ItemFilter implements CommandListener {
    private Displayable display;
    // Commands now on the display, and the MenuItem of each at the same index.
    private Vector commands = new Vector();
    private Vector items = new Vector();

    public CommandBinder(Displayable display) {
        this.display = display;
        display.setCommandListener(this);
    }

    public final void filter(Vector menuItems, boolean[] seen) {
        for (int i = 0; i < commands.size(); i++) {
            display.removeCommand((Command) commands.elementAt(i));
        }
        commands.removeAllElements();
        items.removeAllElements();
        BaseMidlet midlet = BaseMidlet.getInstance();
        for (int i = 0; i < menuItems.size(); i++) {
            MenuItem item = (MenuItem) menuItems.elementAt(i);
            // Commands are not refreshed later, so the enable state is asked for now. A disabled
            // item gives no Command.
            midlet.dispatchCommand(item.actionTarget, item);
            Command command = item.toCommand();
            if (command != null) {
                display.addCommand(command);
                commands.addElement(command);
                items.addElement(item);
            }
        }
    }

    /**
     * A key action for the text input that the key input mode (KeyHandler) serves.
     */
    public static void dispatchKey(int action, UiCommand command) {
        KeyHandler.getInstance().parent.handleAction(action, command);
    }

    /**
     * Text typed on a keyboard, for the text input that the key input mode serves.
     */
    public static void insertText(String text) {
        KeyHandler.getInstance().parent.insertText(text);
    }

    public final void commandAction(Command command, Displayable displayable) {
        int index = commands.indexOf(command);
        if (index == -1) {
            return;
        }
        final MenuItem item = (MenuItem) items.elementAt(index);
        // Runs on the UI queue, like every other input event.
        BaseMidlet.getInstance().callSerially(new Runnable() {
            public final void run() {
                BaseMidlet.getInstance().dispatchAction(item.action, item.actionTarget, item);
            }
        });
    }
}
