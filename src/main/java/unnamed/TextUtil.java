package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text table and text drawing.
 */
public final class TextUtil {

   /** The text table: one UTF-8 line per id; %0, %1 mark where arguments go. */
   private static final String TABLE = "/texts.txt";

   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static int lineHeight = font.getHeight();

   /** Reads the text table into {@link Texts#labels}. */
   public static void load() {
      try {
         InputStream in = TextUtil.class.getResourceAsStream(TABLE);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         // Read a byte at a time until read returns -1.
         for (int b; (b = in.read()) >= 0;) {
            bytes.write(b);
         }
         in.close();
         String all = new String(bytes.toByteArray(), "UTF-8");
         Vector lines = new Vector();
         int start = 0;
         // A line is kept only when a '\n' ends it, so the table must end with one. A '\r' before
         // it stays in the text.
         for (int end; (end = all.indexOf('\n', start)) >= 0; start = end + 1) {
            lines.addElement(all.substring(start, end).toCharArray());
         }
         char[][] labels = new char[lines.size()][];
         lines.copyInto(labels);
         Texts.labels = labels;
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public static boolean isAvailable() {
      return Texts.labels != null;
   }

   public static char[] getText(int id) {
      return Texts.labels[id];
   }

   /** The text with each %n replaced by the text whose id is args[n]. */
   public static char[] format(int id, int[] args) {
      char[] text = getText(id);
      StringBuffer out = new StringBuffer();
      for (int i = 0; i < text.length; i++) {
         // Only the single digit after '%' is read, so args 0 to 9; "%12" takes args[1], then a
         // plain "2". A '%' without a digit is copied as it is.
         if (text[i] == '%' && i + 1 < text.length && Character.isDigit(text[i + 1])) {
            out.append(getText(args[text[++i] - '0']));
         } else {
            out.append(text[i]);
         }
      }
      return out.toString().toCharArray();
   }

   /** Draws len characters (-1: all) in the colour style, white for 0. */
   public static void drawText(Graphics g, char[] chars, int len, int x, int y, int anchor, int style) {
      g.setFont(font);
      // 0 means white, so black cannot be asked for through style.
      g.setColor(style == 0 ? 0xFFFFFF : style);
      g.drawChars(chars, 0, len < 0 ? chars.length : len, x, y, anchor);
   }

   public static void beginFrame(Graphics g, int width, int height) {
      g.setClip(0, 0, width, height);
      g.setFont(font);
      // Refreshed each frame, so lineHeight follows the font.
      lineHeight = font.getHeight();
   }
}
