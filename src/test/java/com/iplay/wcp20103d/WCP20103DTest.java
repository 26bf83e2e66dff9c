package com.iplay.wcp20103d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.GameView;
import unnamed.MenuScreen;

public class WCP20103DTest {

   @Test
   public void theMidletStartsInTheEmulatorRunsFramesOfTheMainMenuAndPauses() throws Exception {
      Phone.start();
      int first = WCP20103D.frameCount;
      GameView menu = GameCanvas.gameWorld.child;
      // Waits up to 500 times 10 ms for ten more frames and for the menu to finish loading.
      for (int i = 0; i < 500 && (WCP20103D.frameCount < first + 10 || menu.isLoading()); i++) {
         Thread.sleep(10);
      }
      assertTrue(WCP20103D.frameCount >= first + 10);
      // 2 is running and 3 paused, as the MIDlet's state reads.
      assertEquals(2, WCP20103D.appState);
      assertEquals(0, GameCanvas.currentScreen);
      assertTrue(menu instanceof MenuScreen);
      // Loading the list took ticks and a painted progress bar.
      assertTrue(menu.child.hasState(GameView.LOADED));
      assertTrue(Phone.paint().drew("41"));
      // The phone pausing the MIDlet pauses the canvas, whose box stays when it starts again.
      WCP20103D.instance.pauseApp();
      WCP20103D.instance.startApp();
      assertEquals(3, WCP20103D.appState);
      assertTrue(Phone.paint().drew("324"));
      // Key '5' takes the game out of the pause.
      WCP20103D.canvas.keyPressed('5');
      assertEquals(2, WCP20103D.appState);
   }
}
