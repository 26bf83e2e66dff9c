package unnamed;

/**
 * Something in the game with steps it has done and flags.
 */
public class Actor {

   /**
    * Done bits are only ever set; flags can also be cleared.
    */
   private int done;
   private int flags;

   public boolean isDone(int bit) {
      return (done & bit) != 0;
   }

   public void markDone(int bit) {
      done |= bit;
   }

   public boolean hasFlag(int bit) {
      return (flags & bit) != 0;
   }

   public void setFlag(int bit) {
      flags |= bit;
   }

   public void clearFlag(int bit) {
      flags &= ~bit;
   }
}
