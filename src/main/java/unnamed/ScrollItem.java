package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One item of a {@link ScrollLayout}: the text of its entity type, highlighted when selected.
 * Its x and y are the anchor point given by its anchor.
 */
public final class ScrollItem extends GameView {

   /** Length of the slide-in animation. */
   private static final int SLIDE_MS = 200;
   /** The list whose slots unlock with the player's level. */
   private static final int LEVEL_LIST = 11;

   public int index;
   private final int anchor;
   private final boolean fitWidth;
   private final boolean fitHeight;
   private char[] text;
   private boolean selected;
   private int slideTime;

   public ScrollItem(int entityType, int index, int flags, int x, int y, int width, int height, int anchor) {
      super(entityType, 3, x, y, width, height, 0);
      this.index = index;
      this.anchor = anchor;
      // A width or height of 0 means update fits that side to the text or the row.
      fitWidth = width == 0;
      fitHeight = height == 0;
      // Waits for startAnimation to slide in.
      setFlag(512, true);
      update();
   }

   /** A fixed size for items of the entity type; 0 or less: the item's own size. */
   public static int getItemSize(int type) {
      return 0;
   }

   /** Slots of the level list past the player's level are locked; everything else is open. */
   public static boolean isAvailable(int entityType, int listType, int slot) {
      // Example: level 3 opens slots 0 to 3 of list 11.
      return listType != LEVEL_LIST || slot <= Profiler.player().level;
   }

   /** Reads the text again and sizes the item to it where no size was given. */
   public void update() {
      text = TextUtil.getText(type);
      if (fitWidth) {
         width = TextUtil.font.charsWidth(text, 0, text.length);
      }
      if (fitHeight) {
         height = Layout.rowHeight;
      }
   }

   public void setSelected(boolean on, int style) {
      selected = on;
      this.style = style;
   }

   /** Slides the item in after the delay in milliseconds. */
   public void startAnimation(int delay) {
      setFlag(512, true);
      // A negative time is the wait; paint clamps it at 0, so the item stays off to the right
      // until then.
      slideTime = -delay;
   }

   public void onTick(int timeDelta) {
      if (hasFlag(512)) {
         slideTime += timeDelta;
         if (slideTime >= SLIDE_MS) {
            setFlag(512, false);
         }
      }
   }

   public boolean contains(int pointerX, int pointerY) {
      // This uses the position from the last paint.
      return pointerX >= screenX && pointerX < screenX + width && pointerY >= screenY && pointerY < screenY + height;
   }

   public void paint(Graphics g, int x, int y, boolean focused) {
      // The anchor point is turned into the top left corner.
      screenX = x - ((anchor & Graphics.HCENTER) != 0 ? width >> 1 : (anchor & Graphics.RIGHT) != 0 ? width : 0);
      screenY = y - ((anchor & Graphics.VCENTER) != 0 ? height >> 1 : (anchor & Graphics.BOTTOM) != 0 ? height : 0);
      if (hasFlag(512)) {
         // The offset falls from the screen width to 0 over 200 ms. Example: at 100 ms on a 240
         // wide screen the item is 120 pixels right of its place.
         screenX += (SLIDE_MS - Math.max(slideTime, 0)) * GameCanvas.screenWidth / SLIDE_MS;
      }
      if (selected) {
         g.setColor(0x9B2A2A);
         g.fillRect(screenX, screenY, width, height);
      }
      // The text is centred in the item both ways.
      TextUtil.drawText(g, text, -1, screenX + (width >> 1), screenY + ((height - TextUtil.lineHeight) >> 1),
            Graphics.TOP | Graphics.HCENTER, 0);
   }
}
