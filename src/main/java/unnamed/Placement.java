package unnamed;

/**
 * Progress of placing the cue ball by hand; stage 0 shows the placement marker.
 */
public final class Placement {

   /**
    * It is 0 at load, so the marker shows until the stage is moved on.
    */
   public static int stage = 0;
}
