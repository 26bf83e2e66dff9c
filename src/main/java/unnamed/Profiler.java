package unnamed;

/**
 * The match: whose turn it is, the balls still on the table and the rules run after each shot.
 */
public final class Profiler {

   public static final int MAX_LEVEL = 20;
   /** Balls on the table, the cue ball first. */
   public static int carCount = 16;
   private static final int CUE = 0;
   private static final int BLACK = 8;
   /** The groups: balls 1-7 and balls 9-15; in mode 1 they are numbered 4 higher. */
   private static final int GROUP_LOW = 16;
   private static final int GROUP_HIGH = 17;
   private static final int MODE_SHIFT = 4;

   private static final Profiler instance = new Profiler();
   private static final Profile[] players = { new Profile(), new Profile() };
   /** Each player's group, 0 while the table is open. */
   private static final int[] groups = new int[2];
   private static int current = 0;
   private static int mode = 0;
   private static int activeMask = 0;
   private static int state = 0;

   public static Profiler getInstance() {
      return instance;
   }

   /** Memory held by sounds: the sound engine stand-in holds none. */
   public int getSoundMemory() {
      return 0;
   }

   /** A new match: every ball on the table, player 0 to shoot, the groups open. */
   public static void reset() {
      current = 0;
      // With 16 balls this is 0xFFFF. The count must stay below 31, or the int shift no longer
      // gives a mask of every ball.
      activeMask = (1 << carCount) - 1;
      state = 0;
      groups[0] = groups[1] = 0;
      RaceState.ballGroup = 0;
   }

   public static int current() {
      return current;
   }

   /** The player of this phone. */
   public static Profile player() {
      return players[0];
   }

   public static Profile profile(int player) {
      return players[player];
   }

   /** The player's skill out of 100. */
   public static int stat(int player) {
      // Example: level 7 gives 700 / 20 = 35; level 20 gives 100.
      return players[player].level * 100 / MAX_LEVEL;
   }

   /** Sets the match mode when m is 0 or more; returns the mode. */
   public static int mode(int m) {
      if (m >= 0) {
         mode = m;
      }
      return mode;
   }

   /** One bit per ball on the table. */
   public static int activeMask() {
      return activeMask;
   }

   /** 0 while playing, 1 once the match is over. */
   public static int state() {
      return state;
   }

   /** Keeps the cue ball placed by hand on the cloth, within the cushions. */
   public static void place(Car cue) {
      float halfWidth = RaceScene.carSizes[0], halfLength = RaceScene.carSizes[1];
      // Each axis is clamped to plus or minus its half size, and the ball is put back on the
      // plane.
      cue.position.set(Math.max(-halfWidth, Math.min(halfWidth, cue.position.x)),
            Math.max(-halfLength, Math.min(halfLength, cue.position.y)), Car.PLANE_Z);
   }

   /**
    * The rules after a shot of the player (-1: the one to shoot): dropped balls leave the table,
    * the first drop gives the shooter a group, the turn passes when the shooter dropped none (or
    * when passTurn), a dropped cue ball comes back in hand, and with no ball left the match is over.
    */
   public static void finish(Car[] cars, int player, boolean passTurn) {
      // -1 stands for the player whose turn it is.
      int shooter = player < 0 ? current : player;
      boolean dropped = false;
      // The loop starts at 1, so the cue ball is handled apart below. The activeMask test counts a
      // ball only the first time it is found dropped.
      for (int i = 1; i < carCount; i++) {
         if ((cars[i].flags & 4) != 0 && (activeMask & (1 << i)) != 0) {
            activeMask &= ~(1 << i);
            dropped = true;
            // The first drop other than the black decides the groups. The other player gets the
            // other group, since 16 + 17 - 16 = 17.
            if (groups[shooter] == 0 && i != BLACK) {
               groups[shooter] = i < BLACK ? GROUP_LOW : GROUP_HIGH;
               groups[1 - shooter] = GROUP_LOW + GROUP_HIGH - groups[shooter];
            }
         }
      }
      // The shooter keeps the turn only after dropping a ball without passTurn.
      current = dropped && !passTurn ? shooter : 1 - shooter;
      RaceState.phase = 0;
      if ((cars[CUE].flags & 4) != 0) {
         cars[CUE].flags &= ~4;
         // The dropped cue ball goes back on the head spot, where rack puts it, and phase 6 puts
         // it in hand.
         cars[CUE].position.set(0.0F, -RaceScene.carSizes[1] / 2.0F, Car.PLANE_Z);
         RaceState.phase = 6;
      }
      // The match ends when only the cue ball's bit is left.
      if ((activeMask & ~(1 << CUE)) == 0) {
         state = 1;
      }
      // In mode 1, group 16 reads 20 and 17 reads 21. An open table reads 0 in either mode.
      RaceState.ballGroup = groups[current] == 0 ? 0 : groups[current] + (mode == 1 ? MODE_SHIFT : 0);
      RaceState.aimValid = false;
      Session.end();
   }
}
