package unnamed;

/**
 * A visual effect of the renderer. The renderer stand-in ({@link Renderer}) starts none.
 */
public final class Effect {

   /**
    * Empty: there is nothing to take off the screen.
    */
   public void remove() {
   }
}
