package unnamed;

/**
 * Shared references of the running application.
 */
public final class AppContext {

   /**
    * Static, so every class reaches the same canvas without passing it.
    */
   public static GameCanvas canvas;
}
