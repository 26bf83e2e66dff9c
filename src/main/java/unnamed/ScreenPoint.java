package unnamed;

/**
 * A projected point on the screen, with the projected size of a radius.
 */
public final class ScreenPoint {

   public int x;
   public int y;
   /**
    * The size is 0 when no radius was given or when the point lies behind the eye.
    */
   public int size;
}
