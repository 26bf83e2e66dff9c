package unnamed;

/**
 * The MIDP 2.0 game canvas that {@link GameCanvas} builds on.
 */
public abstract class BaseCanvas extends javax.microedition.lcdui.game.GameCanvas {

   protected BaseCanvas(boolean suppressKeyEvents) {
      // As in MIDP, true keeps game-key presses out of keyPressed.
      super(suppressKeyEvents);
   }
}
