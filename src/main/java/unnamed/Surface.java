/*
 * Drawing target for the user interface. It exposes a Graphics, its sizes, key-to-game-action
 * mapping and partial flushing, and is wired to an input queue and a window manager.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Surface {
    public void setScreen(InputEventQueue queue);

    public void setInputListener(WindowManager manager);

    public void show();

    public void hide();

    public Graphics getGraphics();

    public int getBufferedHeight();

    public int getWidth();

    public int getHeight();

    public int getGameAction(int keyCode);

    public void flushGraphics(int x, int y, int width, int height);
}
