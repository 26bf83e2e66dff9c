package unnamed;

/**
 * A shot: the one being played ({@link #current}, null between shots) and the one to come
 * ({@link #pending}). The contacts of the simulation in progress are counted here.
 */
public final class Session extends Actor {

   private static Session current = null;
   private static Session pending = new Session();
   /** Counter 0: contacts between balls. */
   private static final int[] counters = new int[1];
   /**
    * Stays -1 until a contact involves ball 0, the cue ball.
    */
   private static int firstHit = -1;

   /** Simulated time of the shot. */
   private float time;

   public static Session current() {
      return current;
   }

   public static Session pending() {
      return pending;
   }

   public static void syncTime(float t) {
      if (current != null) {
         current.time = t;
      }
   }

   /** True once the match has ended. */
   public static boolean isOver() {
      return Profiler.state() != 0;
   }

   public static int counter(int i) {
      return counters[i];
   }

   /** The first ball the cue ball touched, or -1. */
   public static int firstHit() {
      return firstHit;
   }

   /** Forgets the contacts counted. */
   static void clear() {
      counters[0] = 0;
      firstHit = -1;
   }

   /** The pending shot is played. */
   static void start() {
      // The pending shot becomes current and a fresh one waits, so the counts of the last shot are
      // dropped.
      current = pending;
      pending = new Session();
      clear();
   }

   static void end() {
      current = null;
   }

   static void contact(int a, int b) {
      counters[0]++;
      // Only the cue ball's first contact sets it; later contacts of the same shot leave it as it
      // is.
      if (firstHit == -1 && (a == 0 || b == 0)) {
         firstHit = a == 0 ? b : a;
      }
   }
}
