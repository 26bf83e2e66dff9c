package com.iplay.wcp20103d;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import unnamed.GameCanvas;
import unnamed.ScrollLayout;

/**
 * Test helper: the game started in MicroEmulator's headless phone inside the test's JVM, and a
 * Graphics that keeps what is drawn.
 */
public final class Phone {

   private static boolean started = false;

   /** Starts the MIDlet once and waits for its first frames. */
   public static synchronized void start() throws InterruptedException {
      if (!started) {
         // Started once per JVM. The MIDlet loads through the system class loader, so the tests
         // read the same static fields the game uses.
         Headless.main(new String[] { "--appclassloader", "system", WCP20103D.class.getName() });
         started = true;
      }
      // Every call waits until at least 3 frames have run.
      while (WCP20103D.frameCount < 3) {
         Thread.sleep(10);
      }
   }

   /** Starts the MIDlet and ends its game loop, so that the test runs the frames itself. */
   public static void startStill() throws InterruptedException {
      start();
      // Ends the loop and gives it time to stop, then marks the MIDlet running (state 2) again, as
      // the tests expect.
      WCP20103D.instance.destroyApp(true);
      Thread.sleep(200);
      WCP20103D.appState = 2;
   }

   /** Opens the main menu and loads its list. */
   public static void mainMenu() {
      GameCanvas.resetKeys();
      WCP20103D.instance.setScreen(0);
      frames(2, 40);
   }

   /** The list the menus show. */
   public static ScrollLayout list() {
      // The list is the world's grandchild.
      return (ScrollLayout) GameCanvas.gameWorld.child.child;
   }

   /** Runs frames of the given length, each ticked then painted, as the game loop does. */
   public static Recorder frames(int count, int ms) {
      Recorder g = null;
      for (int i = 0; i < count; i++) {
         WCP20103D.canvas.tick(ms);
         // Only the last frame's recording is returned; with count 0 it is null.
         g = paint();
      }
      return g;
   }

   public static Recorder paint() {
      Recorder g = new Recorder();
      WCP20103D.canvas.paint(g);
      return g;
   }

   /** A Graphics that keeps the texts, discs, triangles and lines drawn. */
   public static final class Recorder extends Graphics {

      public final Vector texts = new Vector();
      public int discs;
      public int triangles;
      public int lines;
      /** Colour of each line drawn, with its first point's x. */
      public final Vector lineXs = new Vector();
      private int colour;

      /**
       * Kept so that each line drawn records the colour it was drawn in.
       */
      public void setColor(int rgb) {
         colour = rgb;
      }

      public int getColor() {
         return colour;
      }

      // The base Graphics draws nothing: these take the calls that are not kept.
      public void setClip(int x, int y, int width, int height) {
      }

      public void setFont(Font font) {
      }

      public void fillRect(int x, int y, int width, int height) {
      }

      public void drawRect(int x, int y, int width, int height) {
      }

      public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
      }

      public void drawImage(Image img, int x, int y, int anchor) {
      }

      public int getClipX() {
         return 0;
      }

      public int getClipY() {
         return 0;
      }

      /**
       * The clip is always the whole screen.
       */
      public int getClipWidth() {
         return GameCanvas.screenWidth;
      }

      public int getClipHeight() {
         return GameCanvas.screenHeight;
      }

      public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
         texts.addElement(new String(data, offset, length));
      }

      public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
         discs++;
      }

      public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
         triangles++;
      }

      public void drawLine(int x1, int y1, int x2, int y2) {
         lines++;
         lineXs.addElement(new int[] { colour, x1 });
      }

      /**
       * Matches only the whole text of a single drawChars call.
       */
      public boolean drew(String text) {
         return texts.contains(text);
      }
   }
}
