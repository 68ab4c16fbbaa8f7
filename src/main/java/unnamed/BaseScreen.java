/*
 * Base for command-handling screens. Each instance binds to the shared BaseMidlet when
 * constructed, builds its model lazily through the overridable createModel, and posts events
 * through the midlet with itself as the source. The command, enable, message and hide hooks do
 * nothing or return false by default.
 */
package unnamed;

import java.util.Vector;

public class BaseScreen implements CommandHandler
{
    public BaseMidlet core;
    private Widget2 model;
    public Vector listeners;

    public BaseScreen() {
        core = BaseMidlet.getInstance();
    }

    public final Widget2 getModel() {
        // If createModel returns null, it is called again on each later call.
        if (model == null) {
            model = createModel();
        }
        return model;
    }

    public final WidgetFactory getUiFactory() {
        return core.screenFactory;
    }

    public final void postEvent(String msg, Object payload) {
        core.fireEvent(msg, payload, this);
    }

    public Widget2 createModel() {
        return null;
    }

    public boolean updateEnabled(String command, MenuItem2 menuItem2) {
        return false;
    }

    public boolean handleCommand(String cmdId, MenuItem2 menuItem2) {
        return false;
    }

    public void onMessage(String msg, Object payload, Object source) {
    }

    public void onHide() {
    }
}
