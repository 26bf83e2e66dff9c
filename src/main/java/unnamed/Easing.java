package unnamed;

/**
 * Percentages of game values, and the aim's alignment.
 */
public final class Easing {

   /** Cosine between the heading and the target ball's departure, times 256. */
   public static int alignment;

   /** The value as a percentage: kind 1 of a level out of 20, kind 3 of a stat out of 100. */
   public static int percent(int value, int kind) {
      // The division truncates, and every kind but 1 counts out of 100.
      return value * 100 / (kind == 1 ? Profiler.MAX_LEVEL : 100);
   }
}
