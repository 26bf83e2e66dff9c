/*
 * Drives the menu lists through the real canvas, with key taps, pointer presses, drags and
 * releases, using the `Phone` harness that advances frames of fixed length. Each test starts from
 * the main menu, and `show` swaps the world's current child for a `MenuScreen` of a given list
 * type. Helpers walk the list's linked items to find an index or to spell out the item types, and
 * the assertions read selection, scroll offset, list type and painted triangles.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.iplay.wcp20103d.Phone;
import com.iplay.wcp20103d.WCP20103D;

/** The menu lists, driven by keys and touch through the canvas. */
public class ScrollLayoutTest {

   private static GameCanvas canvas;

   @BeforeClass
   public static void start() throws Exception {
      Phone.startStill();
      canvas = WCP20103D.canvas;
   }

   @Before
   public void mainMenu() {
      // The main menu is restored before each test, so a list left open by one test does not leak
      // into the next.
      Phone.mainMenu();
   }

   /** Puts the menus on the list, as if it had been opened. */
   private static ScrollLayout show(int listType) {
      GameView old = GameCanvas.gameWorld.child;
      // The old screen is detached and disposed before the new one is added, so only one menu
      // stays in the world.
      old.detach();
      old.dispose();
      GameCanvas.gameWorld.addChild(new MenuScreen(listType, GameCanvas.screenWidth, GameCanvas.screenHeight), false, true);
      // Two 40 ms frames let the new list lay itself out before it is returned.
      Phone.frames(2, 40);
      return Phone.list();
   }

   private static void press(int code) {
      canvas.tapKey(code);
      Phone.frames(2, 40);
   }

   private static ScrollItem item(ScrollLayout list, int index) {
      GameView item = list.firstItem;
      // The index must be present: past the last item `next` is null, and reading its index
      // throws.
      while (((ScrollItem) item).index != index) {
         item = item.next;
      }
      return (ScrollItem) item;
   }

   private static String types(ScrollLayout list) {
      StringBuffer types = new StringBuffer();
      for (GameView item = list.firstItem; item != null; item = item.next) {
         // Types are space-separated in list order, for example "1 3 41 5 36 6 7 8" for the main
         // menu.
         types.append(types.length() > 0 ? " " : "").append(item.type);
      }
      return types.toString();
   }

   @Test
   public void theMainMenuIsList0AndFireOpensTheListNamedByTheItem() {
      assertEquals("1 3 41 5 36 6 7 8", types(Phone.list()));
      // Three presses of key -2 move the selection from item 0 to item 3, whose type 5 names the
      // list that opens.
      for (int i = 0; i < 3; i++) {
         press(-2);
      }
      press(-5);
      assertEquals("18 19 22 20 21 23 24 25", types(Phone.list()));
      press(-7);
      assertEquals(0, Phone.list().type);
      // Locked slots of list 11 are left out.
      Profiler.player().level = 3;
      assertEquals(4, show(11).itemCount);
      WCP20103D.instance.setScreen(0);
      Phone.frames(2, 40);
      press(-5);
      assertEquals(13, GameCanvas.currentScreen);
   }

   @Test
   public void arrowsMoveTheSelectionWithWrapAroundAndSmoothListsTake333ms() {
      // With 8 items, key -1 wraps from index 0 to 7, and key -2 wraps back to 0.
      press(-1);
      assertEquals(7, Phone.list().selectedIndex);
      press(-2);
      assertEquals(0, Phone.list().selectedIndex);
      Cheats.unlockAll();
      ScrollLayout carousel = show(11);
      canvas.tapKey(-4);
      // After five 40 ms frames (200 ms) the move is unfinished. After four more (360 ms) it has
      // passed 333 ms and landed on 1.
      Phone.frames(5, 40);
      assertEquals(0, carousel.selectedIndex);
      Phone.frames(4, 40);
      assertEquals(1, carousel.selectedIndex);
   }

   @Test
   public void listsWithoutSelectionScrollByPixelsWithArrowsWhereContentOverflows() {
      ScrollLayout list = show(27);
      assertFalse(list.isSelectable());
      // Before scrolling, one triangle is drawn; once the list has moved off its top, two are
      // drawn.
      assertEquals(1, Phone.paint().triangles);
      canvas.keyPressed(-2);
      Phone.frames(3, 40);
      canvas.keyReleased(-2);
      // Holding the key for three frames scrolls 2, then 4, then 6 pixels, 12 in total.
      assertEquals(2 + 4 + 6, list.scrollOffset);
      assertEquals(2, Phone.paint().triangles);
   }

   @Test
   public void aPressSelectsAndATapOnTheSelectedItemFires() {
      ScrollItem fourth = item(Phone.list(), 3);
      // The press only selects item 3. Releasing on the now selected item opens list 5.
      canvas.pointerPressed(fourth.screenX + 1, fourth.screenY + 1);
      Phone.frames(1, 40);
      assertEquals(3, Phone.list().selectedIndex);
      canvas.pointerReleased(fourth.screenX + 1, fourth.screenY + 1);
      Phone.frames(2, 40);
      assertEquals(5, Phone.list().type);
   }

   @Test
   public void aCarouselWrapsRoundItsCentreAndAFlungOneSlowsToAStop() {
      Cheats.unlockAll();
      ScrollLayout carousel = show(11);
      // Item 20 sits left of item 0, so the carousel wraps around its start.
      assertTrue(item(carousel, 20).x < item(carousel, 0).x);
      int x = carousel.screenX + carousel.screenWidth / 2, y = carousel.screenY + carousel.screenHeight / 2;
      canvas.pointerPressed(x, y);
      Phone.frames(1, 40);
      // A 40 px drag to the left and a release leave the carousel moving on its own; after 100
      // more frames it has stopped.
      canvas.pointerDragged(x - 40, y);
      Phone.frames(1, 40);
      canvas.pointerReleased(x - 40, y);
      Phone.frames(1, 40);
      int offset = carousel.scrollOffset;
      Phone.frames(2, 40);
      assertTrue(carousel.scrollOffset > offset);
      Phone.frames(100, 40);
      offset = carousel.scrollOffset;
      Phone.frames(5, 40);
      assertEquals(offset, carousel.scrollOffset);
      assertTrue(carousel.selectedIndex > 0);
   }

   @Test
   public void aThreeSlotCarouselWrapsAndATapBetweenItemsMidMoveSettlesOnTheNearest() {
      ScrollLayout carousel = show(36);
      Phone.frames(10, 40);
      assertTrue(item(carousel, 9).x < item(carousel, 0).x);
      canvas.tapKey(-4);
      Phone.frames(1, 40);
      // The gap after item 0, still nearest the centre.
      ScrollItem first = item(carousel, 0);
      // Two pixels past item 0's right edge, between items, while the carousel is still moving.
      int x = first.screenX + first.width + 2, y = first.screenY + 2;
      canvas.pointerPressed(x, y);
      Phone.frames(1, 40);
      canvas.pointerReleased(x, y);
      Phone.frames(10, 40);
      assertEquals(0, carousel.selectedIndex);
   }

   @Test
   public void aLongAutoScrollingListRunsToItsEndWaitsAndComesBack() {
      ScrollLayout list = ScrollLayout.create(38, 0, 0, 100, 60, 0);
      GameCanvas.gameWorld.child.addChild(list, false, false);
      Phone.frames(2, 40);
      // The duration of one full auto-scroll pass, in milliseconds.
      int end = list.autoScrollDuration;
      // 100 ms a pixel of overflow.
      int overflow = end / 100;
      assertTrue(overflow > 0);
      // With overflow 30, the duration is 3000 ms, so after 1500 ms the offset is about 15 and
      // after 3000 ms it is 30.
      Phone.frames(1, end / 2);
      assertEquals(overflow / 2, list.scrollOffset, 1);
      Phone.frames(1, end / 2);
      assertEquals(overflow, list.scrollOffset);
      // The offset holds at the end for at least 500 ms; after another 600 ms the return has
      // begun.
      Phone.frames(1, 500);
      assertEquals(overflow, list.scrollOffset);
      Phone.frames(1, 600);
      Phone.frames(1, end / 2);
      assertEquals(overflow / 2, list.scrollOffset, 1);
      // The way back takes the same duration and ends at offset 0.
      Phone.frames(1, end / 2);
      assertEquals(0, list.scrollOffset);
   }
}
