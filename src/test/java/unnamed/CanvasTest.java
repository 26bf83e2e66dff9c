/*
 * Tests drive the game's canvas inside the emulator while running each frame themselves. The class
 * starts the MIDlet and ends its game loop once, then every test reopens the main menu, because
 * the canvas, its screen and the GameCanvas fields are static and shared by all tests. Each test
 * feeds keys, pointer events, visibility or size changes into the canvas, then advances with
 * Phone.frames or Phone.paint. It then checks the recorded drawing and the static fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.iplay.wcp20103d.Phone;
import com.iplay.wcp20103d.Phone.Recorder;
import com.iplay.wcp20103d.WCP20103D;

/** The canvas's jobs, with the game in the emulator and the frames run by the test. */
public class CanvasTest {

   /**
    * The canvas of the single running MIDlet, used by every test.
    */
   private static GameCanvas canvas;

   @BeforeClass
   public static void start() throws Exception {
      // With the loop ended, ticks and paints happen only where a test calls them, so frame counts
      // in assertions are exact.
      Phone.startStill();
      canvas = WCP20103D.canvas;
   }

   @Before
   public void mainMenu() {
      // Brings back the main menu with its list loaded and keys cleared, since a test may leave
      // another screen or held keys behind.
      Phone.mainMenu();
   }

   /**
    * Presses and releases each character in turn, so no key is still held when the next one is
    * typed.
    */
   private static void type(String keys) {
      for (int i = 0; i < keys.length(); i++) {
         canvas.keyPressed(keys.charAt(i));
         canvas.keyReleased(keys.charAt(i));
      }
   }

   @Test
   public void loadingReadsItsTotalOnceAndStepsOnlyAfterTheBarIsDrawn() {
      WCP20103D.instance.setScreen(13);
      // A repaint still queued from the menus would draw the bar between the two ticks.
      canvas.serviceRepaints();
      // Two ticks with no paint between them: waitTicks stays 0 below, because loading steps only
      // after the bar has been drawn.
      canvas.tick(40);
      canvas.tick(40);
      // The table's 6 drawing parts, 17 sound parts and a last step, and the view's own.
      assertEquals(25, GameCanvas.maxWaitTicks);
      assertEquals(0, GameCanvas.waitTicks);
      assertTrue(GameCanvas.gameWorld.isLoading());
      int frames = 0;
      while (GameCanvas.gameWorld.isLoading()) {
         Phone.frames(1, 40);
         frames++;
      }
      // Loading ends after 24 painted frames with waitTicks at 22, while maxWaitTicks keeps the 25
      // read at the start.
      assertEquals(24, frames);
      assertEquals(22, GameCanvas.waitTicks);
      assertEquals(25, GameCanvas.maxWaitTicks);
      assertTrue(GameCanvas.gameWorld.child.hasState(GameView.LOADED));
   }

   @Test
   public void keysReachTheShownListAsFirstPressThenRepeats() {
      canvas.keyPressed(-2);
      Phone.frames(3, 40);
      // The hold grows by 2 a 40 ms frame; repeats do not move the list.
      assertEquals(4, GameCanvas.prevKeyStates[16]);
      // Three frames of holding moved the selection by one step only.
      assertEquals(1, Phone.list().selectedIndex);
      canvas.keyReleased(-2);
      Phone.frames(1, 40);
      // A press and release in one call moves once more, to index 2.
      canvas.tapKey(-2);
      Phone.frames(2, 40);
      assertEquals(2, Phone.list().selectedIndex);
      // Key 240, bit 20, is let go like the others.
      canvas.tapKey(240);
      Phone.frames(1, 40);
      assertFalse(GameCanvas.isKeyHeld(20));
   }

   @Test
   public void pointerEventsReachTheViewUnderThePointAndTheCrosshairFollows() {
      Flags.showPointer = true;
      ScrollItem third = (ScrollItem) Phone.list().firstItem.next.next;
      // Two pixels inside the item's top-left corner, so the point falls on that item.
      int x = third.screenX + 2, y = third.screenY + 2;
      canvas.pointerPressed(x, y);
      Recorder g = Phone.frames(1, 40);
      assertEquals(2, Phone.list().selectedIndex);
      // The first line drawn is the crosshair's vertical line, white, at the pointer's x.
      int[] vertical = (int[]) g.lineXs.elementAt(0);
      assertEquals(0xFFFFFF, vertical[0]);
      assertEquals(x, vertical[1]);
      canvas.pointerDragged(x, y - 30);
      Phone.frames(1, 40);
      // Dragging 30 pixels up scrolls the list by 30.
      assertEquals(30, Phone.list().scrollOffset);
      canvas.pointerReleased(x, y - 30);
      Phone.frames(1, 40);
      assertFalse(GameCanvas.pointerDown);
      // Flags is static; left on, the crosshair would be drawn in later tests.
      Flags.showPointer = false;
   }

   @Test
   public void hidingPausesOnBlackWithText324UntilKey5OrATap() {
      canvas.hideNotify();
      assertEquals(3, WCP20103D.appState);
      Recorder g = Phone.paint();
      assertTrue(g.drew("324"));
      assertFalse(g.drew("41"));
      canvas.keyPressed('5');
      assertEquals(2, WCP20103D.appState);
      canvas.showNotify();
      assertTrue(Phone.frames(1, 40).drew("41"));

      // In the menus the pause also goes back one list: open list 41, the third item.
      for (int key = 0; key < 3; key++) {
         canvas.tapKey(key < 2 ? -2 : -5);
         Phone.frames(2, 40);
      }
      assertEquals(41, Phone.list().type);
      canvas.hideNotify();
      canvas.showNotify();
      assertEquals(3, WCP20103D.appState);
      // A tap anywhere resumes, just as key 5 did above.
      canvas.pointerReleased(5, 5);
      assertEquals(2, WCP20103D.appState);
      Phone.frames(1, 40);
      assertEquals(0, Phone.list().type);
   }

   @Test
   public void rotationResizesTheWorldInPlaceAndLandscapePausesWithText80() {
      GameView world = GameCanvas.gameWorld, screen = world.child;
      // 220 by 176 is wider than high, which the game treats as landscape.
      canvas.sizeChanged(220, 176);
      assertSame(world, GameCanvas.gameWorld);
      assertSame(screen, world.child);
      assertEquals(220, screen.width);
      assertEquals(176, world.height);
      assertTrue(Phone.paint().drew("80"));
      canvas.keyPressed('5');
      // In landscape key 5 does not resume; only the tap that follows does.
      assertEquals(3, WCP20103D.appState);
      canvas.pointerReleased(5, 5);
      assertEquals(2, WCP20103D.appState);
      // Back to portrait, so later tests run at 176 by 220.
      canvas.sizeChanged(176, 220);
      assertFalse(GameCanvas.landscape);
   }

   @Test
   public void cheatCodesToggleTheOverlaysAndUnlockEverySlot() {
      // Turns cheats on; the codes typed after it are tested with cheats enabled.
      type("#83783776659");
      assertTrue(Flags.cheatsEnabled);
      int flags = GameCanvas.debugFlags;
      type("#7377");
      assertEquals(flags ^ 0x2, GameCanvas.debugFlags);
      assertTrue(Phone.paint().drew(Integer.toString(WCP20103D.frameCount)));
      type("#2006#7468");
      // 0x1012 is 0x2 from before combined with 0x1010, so the two later codes flip bits 0x1000
      // and 0x10 between them.
      assertEquals(flags ^ 0x1012, GameCanvas.debugFlags);
      // Typing the three codes again flips each bit back, returning debugFlags to its starting
      // value.
      type("#7377#2006#7468");
      assertFalse(ScrollItem.isAvailable(57, 11, 20));
      type("#1979");
      assertTrue(ScrollItem.isAvailable(57, 11, 20));
   }

   @Test
   public void sixCornerTapsOpenTheKeypadWhoseCellsTypeCodes() {
      int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
      for (int i = 0; i < 6; i++) {
         // Alternates the top-left and top-right corners, 10 pixels in from the edges.
         canvas.pointerPressed(i % 2 == 0 ? 10 : w - 10, 10);
      }
      assertEquals(6, canvas.gridState);
      assertTrue(Phone.paint().drew("X"));
      int flags = GameCanvas.debugFlags;
      int[] cells = { 9, 6, 2, 6, 6 };
      for (int i = 0; i < cells.length; i++) {
         int cellW = w / 3, cellH = h / 5;
         // The keypad is 3 columns of w/3 and four rows of h/5 at the bottom of the screen; cell c
         // sits in column c % 3, row c / 3. For example, cell 9 is column 0, row 3, the
         // bottom-left cell.
         canvas.pointerPressed(cells[i] % 3 * cellW + cellW / 2, h - cellH * 4 + cells[i] / 3 * cellH + cellH / 2);
      }
      // The right edge, past three whole cells of a 176 wide screen, is in the last column: cell 11.
      canvas.pointerPressed(w - 1, h - 1);
      assertEquals(flags ^ 0x2, GameCanvas.debugFlags);
      assertEquals(0, canvas.gridState);
   }

   @Test
   public void currentTextFormatsEachStageWithItsArguments() {
      GameCanvas.stage = 15;
      GameCanvas.variant = 2;
      assertEquals("207 26 210", new String(GameCanvas.currentText()));
      GameCanvas.stage = 14;
      GameCanvas.variant = 3;
      assertEquals("151 99", new String(GameCanvas.currentText()));
      GameCanvas.stage = 2;
      assertEquals("326", new String(GameCanvas.currentText()));
   }

   @Test
   public void destroyWorldDropsTheWorldAndInitializeBuildsANewOne() {
      GameWorld old = GameCanvas.gameWorld;
      ScrollLayout oldList = Phone.list();
      // Dropping the world also empties the old list's items.
      GameCanvas.destroyWorld();
      assertNull(GameCanvas.gameWorld);
      assertNull(oldList.firstItem);
      canvas.initialize();
      assertNotSame(old, GameCanvas.gameWorld);
      // The new world shows the menu again after a screen change and two frames.
      WCP20103D.instance.setScreen(0);
      Phone.frames(2, 40);
      assertTrue(Phone.paint().drew("41"));
   }
}
