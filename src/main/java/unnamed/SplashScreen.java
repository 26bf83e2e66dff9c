package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A box of text in the middle of its area, such as the pause box; the text wraps to the width.
 */
public final class SplashScreen extends GameView {

   private static final int MARGIN = 6;

   private char[] text = new char[0];
   /** Start and length of each wrapped line. */
   private int[] lineStart = new int[0];
   private int[] lineLength = new int[0];

   /** modal and timed are taken for the callers' sake; the box is drawn the same either way. */
   public SplashScreen(int type, int kind, int x, int y, int width, int height, int diff, boolean modal, boolean timed) {
      super(type, kind, x, y, width, height, diff);
   }

   /** Replaces the text; with layoutNow it is wrapped at once, otherwise by {@link #layout}. */
   public void setText(char[] chars, boolean layoutNow) {
      text = chars;
      if (layoutNow) {
         layout();
      }
   }

   /** Wraps the text at spaces into lines no wider than the box. */
   public void layout() {
      // Narrower than the box's own two margins. A width of 176 leaves 152 for text.
      int room = width - 4 * MARGIN;
      // Each line takes at least one character, so text.length + 1 entries always suffice.
      int[] starts = new int[text.length + 1];
      int[] lengths = new int[text.length + 1];
      int lines = 0;
      int start = 0;
      while (start < text.length) {
         int end = start;
         int fit = start;
         while (end < text.length) {
            // next ends the word after end, its leading space included.
            int next = end + 1;
            while (next < text.length && text[next] != ' ') {
               next++;
            }
            // A line always takes its first word, however wide, so an overlong word cannot stall
            // the loop.
            if (fit > start && TextUtil.font.charsWidth(text, start, next - start) > room) {
               break;
            }
            fit = end = next;
         }
         starts[lines] = start;
         lengths[lines++] = fit - start;
         start = fit;
         // Spaces at a break are dropped rather than starting the next line.
         while (start < text.length && text[start] == ' ') {
            start++;
         }
      }
      lineStart = new int[lines];
      lineLength = new int[lines];
      System.arraycopy(starts, 0, lineStart, 0, lines);
      System.arraycopy(lengths, 0, lineLength, 0, lines);
   }

   public void close() {
      detach();
      dispose();
   }

   public void paint(Graphics g, int x, int y, boolean focused) {
      int widest = 0;
      for (int i = 0; i < lineStart.length; i++) {
         widest = Math.max(widest, TextUtil.font.charsWidth(text, lineStart[i], lineLength[i]));
      }
      int boxWidth = widest + 2 * MARGIN;
      int boxHeight = lineStart.length * TextUtil.lineHeight + 2 * MARGIN;
      // Centred on the screen, not on the view's own width.
      int left = x + ((screenWidth - boxWidth) >> 1);
      int top = y + ((screenHeight - boxHeight) >> 1);
      g.setColor(0);
      g.fillRect(left, top, boxWidth, boxHeight);
      g.setColor(0xFFFFFF);
      g.drawRect(left, top, boxWidth, boxHeight);
      for (int i = 0; i < lineStart.length; i++) {
         // drawText draws from index 0, so each line is copied out on every paint.
         char[] line = new char[lineLength[i]];
         System.arraycopy(text, lineStart[i], line, 0, line.length);
         TextUtil.drawText(g, line, -1, x + (screenWidth >> 1), top + MARGIN + i * TextUtil.lineHeight,
               Graphics.TOP | Graphics.HCENTER, 0);
      }
   }
}
