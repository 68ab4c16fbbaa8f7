/*
 * Abstract GameCanvas base that only forwards the key-event suppression flag.
 */
package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameCanvasBase extends GameCanvas {
   public GameCanvasBase(boolean suppressKeyEvents) {
      super(suppressKeyEvents);
   }
}
