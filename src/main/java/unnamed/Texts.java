package unnamed;

/**
 * The game's text table, by id; {@link TextUtil#load} fills it.
 */
public final class Texts {

   /**
    * Null until TextUtil.load succeeds; one character array per line of the table.
    */
   public static char[][] labels;
}
