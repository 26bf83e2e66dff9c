package unnamed;

/**
 * The match being played.
 */
public final class GameState {

   /**
    * Final: the match object is never replaced, only its fields change.
    */
   public static final GameState current = new GameState();

   /** Players in the match. */
   public int count = 2;
}
