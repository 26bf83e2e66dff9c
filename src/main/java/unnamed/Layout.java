package unnamed;

/**
 * Screen-dependent layout sizes, set by the canvas when its size changes.
 */
public final class Layout {

   /** Height of one menu row in pixels. */
   public static int rowHeight;
}
