package unnamed;

import com.iplay.wcp20103d.WCP20103D;

/**
 * Makes a canvas the one the MIDlet drives.
 */
public final class CanvasRegistry {

   public static void register(GameCanvas canvas) {
      // The MIDlet's frame loop ticks and repaints the canvas set here.
      WCP20103D.canvas = canvas;
   }
}
