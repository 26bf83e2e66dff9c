package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the scroll arrows of the lists.
 */
public final class ArrowPainter {

   private static final int ARROW_SIZE = 6;
   /** Unit steps of the directions 1 left, 2 up, 3 right, 4 down. */
   private static final int[] STEP_X = { 0, -1, 0, 1, 0 };
   private static final int[] STEP_Y = { 0, 0, -1, 0, 1 };

   public static int getArrowSize() {
      return ARROW_SIZE;
   }

   /** A filled triangle centred on (x, y), pointing in the direction. */
   public static void drawArrow(Graphics g, int x, int y, int dir, int size, int colour) {
      // h is half the size. The tip is h along the direction, and the base corners are h back and
      // h to either side. Example: size 6, down: tip (x, y+3), corners (x-3, y-3) and (x+3, y-3).
      int h = size >> 1, dx = STEP_X[dir] * h, dy = STEP_Y[dir] * h;
      g.setColor(colour);
      g.fillTriangle(x + dx, y + dy, x - dx - dy, y - dy + dx, x - dx + dy, y - dy - dx);
   }
}
