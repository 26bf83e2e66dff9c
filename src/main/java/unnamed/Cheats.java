package unnamed;

/**
 * Actions of the cheat codes.
 */
public final class Cheats {

   /** Raises the player to the top level, which unlocks every slot. */
   public static void unlockAll() {
      // This is the same MAX_LEVEL that Easing.percent counts as 100 percent.
      Profiler.player().level = Profiler.MAX_LEVEL;
   }
}
