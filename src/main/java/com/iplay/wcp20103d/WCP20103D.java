package com.iplay.wcp20103d;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameView;
import unnamed.MenuScreen;
import unnamed.RaceState;
import unnamed.TextUtil;

/**
 * The MIDlet: builds the canvas, opens the screens and runs the game loop.
 */
public class WCP20103D extends MIDlet implements Runnable {

   /** Frame length for about 25 frames a second. */
   private static final int FRAME_MS = 40;

   public static WCP20103D instance;
   public static GameCanvas canvas;
   /** 2 while running, 3 while paused. */
   public static int appState;
   public static boolean suppressPause;
   public static boolean initialized;
   /** Milliseconds to leave out of the next frame's delta. */
   public static long timeOffset;
   public static int frameCount;

   /** The table view, kept for the whole run so a match goes on after a visit to the menus. */
   private RaceState table;
   private volatile boolean running;

   public WCP20103D() {
      instance = this;
   }

   /** True when the MIDlet given is the running one on a MIDP-2 device. */
   public static boolean verify(WCP20103D midlet) {
      String profiles = System.getProperty("microedition.profiles");
      return midlet != null && midlet == instance && profiles != null && profiles.indexOf("MIDP-2") >= 0;
   }

   protected void startApp() {
      if (initialized) {
         // The canvas resumes, or waits under its pause box until that is dismissed.
         canvas.showNotify();
         return;
      }
      TextUtil.load();
      GameCanvas gameCanvas = new GameCanvas(false, this);
      // The canvas takes the whole screen and the soft keys itself.
      gameCanvas.setFullScreenMode(true);
      gameCanvas.initialize();
      initialized = true;
      appState = 2;
      setScreen(0);
      // The first tick reads the loading total before anything is drawn: the progress bar
      // divides by it.
      gameCanvas.tick(0);
      Display.getDisplay(this).setCurrent(gameCanvas);
      // Set before the thread starts, or its loop would end at once.
      running = true;
      new Thread(this).start();
   }

   /** The phone pauses the game (MicroEmulator: the window is iconified): the canvas pauses. */
   protected void pauseApp() {
      canvas.hideNotify();
   }

   protected void destroyApp(boolean unconditional) {
      // The loop sees this at its next check, and the thread ends after that frame.
      running = false;
   }

   public void run() {
      long last = System.currentTimeMillis();
      while (running) {
         long now = System.currentTimeMillis();
         // The offset is left out of this one delta only and then cleared, so time it covers never
         // reaches the game.
         int delta = (int) (now - last - timeOffset);
         timeOffset = 0;
         last = now;
         if (appState == 2) {
            canvas.tick(delta);
         }
         // Repainting goes on while paused; only the tick stops.
         canvas.repaintNow();
         frameCount++;
         // The frame's own work is taken out of the 40 ms. The sleep is at least 1 ms, even when a
         // frame overran.
         long rest = FRAME_MS - (System.currentTimeMillis() - now);
         try {
            Thread.sleep(rest > 1 ? rest : 1);
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   /**
    * Opens a screen: 0 the menus, 13 the table, 42 the shot on the table, 11 the table with the
    * outline drawn.
    */
   public void setScreen(int id) {
      GameCanvas.currentScreen = id;
      GameView view;
      if (id == 0) {
         view = new MenuScreen(0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      } else {
         // The table is made once, on the first screen that is not 0; ids 13, 42 and 11 all share
         // it.
         if (table == null) {
            table = new RaceState(GameCanvas.screenWidth, GameCanvas.screenHeight);
         }
         view = table;
      }
      GameView world = GameCanvas.gameWorld;
      GameView old = world.child;
      // Opening the screen already shown does nothing, so it is never added twice.
      if (old != view) {
         if (old != null) {
            old.detach();
            // The table is only unlinked so its state lives on; any other old screen is released.
            if (old != table) {
               old.dispose();
            }
         }
         world.addChild(view, false, true);
      }
   }
}
