package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The root view; its child is the screen shown.
 */
public final class GameWorld extends GameView {

   /** In mode 0 a pause is handed to the world as the -7 key. */
   public static int mode = 0;

   public GameWorld(int x, int y, int width, int height) {
      // The world has type 0, kind 0 and diff 0.
      super(0, 0, x, y, width, height, 0);
   }

   public void paint(Graphics g, int x, int y, boolean focused) {
      g.setColor(0);
      // Black fills the world's own size from the given corner, before the children draw.
      g.fillRect(x, y, width, height);
   }
}
