package unnamed;

/**
 * The earliest contacts found for one ball in a detection round, as many as
 * {@link Simulation#begin} keeps.
 */
public final class Collider {

   static final int MAX_KEEP = 5;
   /** Marks a contact with the outline or a pocket instead of a ball. */
   static final int TABLE = -1;

   /** Contacts kept, of every kind. */
   public int contacts;
   private final float[] times = new float[MAX_KEEP];
   private final int[] with = new int[MAX_KEEP];
   /** The detection round the contacts belong to. */
   private int round = -1;

   /** Starts the round for ball i. */
   public void update(int i, Car car, float span) {
      car.index = i;
      clear();
   }

   private void clear() {
      contacts = 0;
      round = Simulation.round;
   }

   /** Keeps a contact at time t with ball who, or with the table, if it is among the earliest. */
   void add(int who, float t) {
      // Contacts from an earlier round are dropped at the first add of a new one.
      if (round != Simulation.round) {
         clear();
      }
      int at = contacts;
      // The new contact goes after all those at the same or an earlier time, so ties keep arrival
      // order.
      while (at > 0 && times[at - 1] > t) {
         at--;
      }
      // When it is later than every kept contact and the list is full, it is not kept.
      if (at >= Simulation.keep) {
         return;
      }
      // Later contacts shift down one, and the last falls off once keep is reached. Example: keep
      // 3, times 1, 4, 6, add 2: 1, 2, 4.
      for (int k = Math.min(contacts, Simulation.keep - 1); k > at; k--) {
         times[k] = times[k - 1];
         with[k] = with[k - 1];
      }
      times[at] = t;
      with[at] = who;
      if (contacts < Simulation.keep) {
         contacts++;
      }
   }

   /** Balls among the contacts kept. */
   public int hitCount() {
      int hits = 0;
      // A stale round counts as no contacts.
      for (int k = 0; round == Simulation.round && k < contacts; k++) {
         if (with[k] != TABLE) {
            hits++;
         }
      }
      return hits;
   }

   /** The earliest ball among the contacts kept, or -1. */
   public int firstHit() {
      for (int k = 0; round == Simulation.round && k < contacts; k++) {
         if (with[k] != TABLE) {
            return with[k];
         }
      }
      return -1;
   }
}
