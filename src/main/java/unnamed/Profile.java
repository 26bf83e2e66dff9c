package unnamed;

/**
 * A player of the match.
 */
public final class Profile {

   /** 0 to {@link Profiler#MAX_LEVEL}. */
   public int level;

   /** The shot strength for a power of 0 to 1900; each level adds a percent. */
   public int strength(int power) {
      // Example: power 950 at level 20 gives 950 * 120 / 100 = 1140.
      return power * (100 + level) / 100;
   }
}
