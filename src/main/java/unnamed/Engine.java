package unnamed;

/**
 * A stand-in for the game's sound engine, which is not rebuilt: it counts through its 17 loading
 * parts and plays nothing.
 */
public final class Engine {

   private static final int PARTS = 17;
   private static int loaded = 0;

   /** Loads the next part. */
   public static void load() {
      // The count is capped at PARTS, so extra calls leave it ready; isReady needs all 17 loads.
      if (loaded < PARTS) {
         loaded++;
      }
   }

   public static boolean isReady() {
      return loaded == PARTS;
   }

   /** Nothing plays, so nothing is paused. */
   public static void pause() {
   }
}
