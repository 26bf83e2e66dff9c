package unnamed;

/**
 * Shot settings.
 */
public final class Settings {

   /** 0: the preview shows only what follows the first contact; otherwise the whole cue path. */
   public static int assist = 1;
   /**
    * All start at zero until changed.
    */
   public static int spinX = 0;
   public static int spinY = 0;
   public static int elevation = 0;
}
