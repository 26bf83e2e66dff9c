/*
 * Stand-in for the JSR 184 (M3G) scene node, which no registry serves: it only keeps whether it
 * is drawn and its orientation, for the flat renderer stand-in.
 */
package javax.microedition.m3g;

public class Node {

   private boolean renderingEnabled = true;
   private final Transform orientation = new Transform();

   public void setRenderingEnable(boolean enable) {
      renderingEnabled = enable;
   }

   public boolean isRenderingEnabled() {
      return renderingEnabled;
   }

   public void postRotate(float angle, float ax, float ay, float az) {
      orientation.postRotate(angle, ax, ay, az);
   }
}
