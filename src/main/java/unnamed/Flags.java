package unnamed;

/**
 * Game-wide switches and menu choices.
 */
public final class Flags {

   /**
    * Every switch starts at these values on each launch; none is stored here.
    */
   public static boolean cheatsEnabled = false;
   /** Draws a crosshair where the pointer is. */
   public static boolean showPointer = false;
   /** Lets the shot start with the placed-camera sequence. */
   public static boolean guideEnabled = false;
   /** How the last race ended, for the renderer. */
   public static int outcome = 0;
   /** Item chosen in list 14. */
   public static int modeChoice = 0;
   /** Item chosen in lists 33, 35 and 36. */
   public static int optionChoice = 0;
   /** True when item 0 of list 41 was chosen. */
   public static boolean enabled = true;
}
