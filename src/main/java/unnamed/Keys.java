package unnamed;

/**
 * What the device offers for input.
 */
public final class Keys {

   public static final Keys device = new Keys();

   public boolean hasTouch() {
      // The canvas's value is read on each call, so any change shows here.
      return GameCanvas.pointerSupported;
   }
}
