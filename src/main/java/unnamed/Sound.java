package unnamed;

/**
 * Sound ids.
 */
public final class Sound {

   /** The first of the game's sound ids. */
   public static int base = 0;
}
