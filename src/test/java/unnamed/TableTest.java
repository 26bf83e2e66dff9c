/*
 * Plays one match on the loaded table through touch and keys, and checks the aim, power, camera,
 * shot and rules through the game's statics. The methods share one table, so `NAME_ASCENDING` runs
 * them in their numbered order, and each test continues from the state the one before left.
 * `start` opens the table once, and `looking` resets the keys and viewport before each test.
 * `touch` turns a start and end point into a press, two drag moves and a release, and `rollToRest`
 * waits for the rolling screen to give way.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.iplay.wcp20103d.Phone;
import com.iplay.wcp20103d.Phone.Recorder;
import com.iplay.wcp20103d.WCP20103D;

/** The table played by touch and keys, in the order a match goes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableTest {

   private static GameCanvas canvas;
   /**
    * Counts the frames spent loading; the first test expects more than 20.
    */
   private static int loadingFrames = 0;
   private static final ScreenPoint at = new ScreenPoint();

   /** Opens the table with the main menu's first item. */
   @BeforeClass
   public static void start() throws Exception {
      Phone.startStill();
      canvas = WCP20103D.canvas;
      canvas.tapKey(-5);
      // One frame runs before the first loading check, and each later frame is counted until
      // loading ends.
      for (Phone.frames(1, 40); GameCanvas.gameWorld.isLoading(); loadingFrames++) {
         Phone.frames(1, 40);
      }
   }

   @Before
   public void looking() {
      GameCanvas.resetKeys();
      ((RaceState) GameCanvas.gameWorld.child).setMode(0);
      Viewport.reset();
      Phone.frames(2, 40);
   }

   private static ScreenPoint cue() {
      // The one shared point is overwritten on each call, so a value read from `cue()` must be
      // used before calling it again.
      Viewport.projection().project(RaceScene.cars[0].position, at, 0);
      return at;
   }

   private static void touch(int x, int y, int toX, int toY) {
      canvas.pointerPressed(x, y);
      Phone.frames(1, 40);
      // Each drag comes in two moves.
      for (int step = 1; step <= 2 && (toX != x || toY != y); step++) {
         canvas.pointerDragged(x + (toX - x) * step / 2, y + (toY - y) * step / 2);
         Phone.frames(1, 40);
      }
      canvas.pointerReleased(toX, toY);
      Phone.frames(2, 40);
   }

   private static void press(int code) {
      canvas.tapKey(code);
      Phone.frames(2, 40);
   }

   private static void rollToRest() {
      // Frames run while screen 42 is up, at most 3000 of them or 120 simulated seconds; the table
      // screen 13 must then be back.
      for (int i = 0; i < 3000 && GameCanvas.currentScreen == 42; i++) {
         Phone.frames(1, 40);
      }
      assertEquals(13, GameCanvas.currentScreen);
   }

   @Test
   public void test1TheFirstMenuItemLoadsTheRackedTable() {
      assertEquals(13, GameCanvas.currentScreen);
      assertTrue(loadingFrames > 20 && Engine.isReady());
      Viewport.next();
      Recorder g = Phone.frames(2, 40);
      // 16 balls (the striped ones twice), 6 pockets, the player to shoot.
      assertEquals(16 + 7 + 6 + 1, g.discs);
      assertTrue(g.lines >= 42);
      assertTrue(g.triangles >= 42);
   }

   @Test
   public void test2LookingADragTurnsTheAimAndATapOnTheCueBallAims() {
      float heading = RaceScene.carAngle;
      // A drag away from the cue ball turns the aim.
      touch(40, 120, 60, 120);
      assertNotEquals(heading, RaceScene.carAngle, 0.5);
      // A tap on the cue ball enters phase 1, and the aim preview is shown.
      touch(cue().x, cue().y, cue().x, cue().y);
      assertEquals(1, RaceState.phase);
      assertTrue(RaceState.aimValid);
      assertTrue(Phone.paint().drew("Current Ball: 0"));
   }

   @Test
   public void test3AimingDragsSetPowerOrSteerAndTapsChangeCameraOrStrike() {
      press(-5);
      int x = cue().x, y = cue().y;
      // A drag of 20 px starting 40 px below the cue ball sets the power to 1900.
      touch(x, y + 40, x, y + 60);
      assertEquals(1900, RaceState.shotPower);
      float heading = RaceScene.carAngle;
      touch(20, 60, 40, 60);
      assertTrue(RaceScene.carAngle < heading);
      // A tap just right of centre on the bottom edge switches the camera to mode 1.
      touch(GameCanvas.screenWidth / 2 + 2, GameCanvas.screenHeight - 2, GameCanvas.screenWidth / 2 + 2,
            GameCanvas.screenHeight - 2);
      assertEquals(1, Viewport.mode());
      // From above, the aim turns towards the point dragged to.
      RaceScene.setHeading(30);
      Phone.frames(20, 40);
      touch(cue().x + 30, cue().y - 60, cue().x, cue().y - 60);
      assertEquals(0, RaceScene.carAngle, 3);
      // A tap on the cue ball strikes it and opens rolling screen 42.
      touch(cue().x, cue().y, cue().x, cue().y);
      assertEquals(42, GameCanvas.currentScreen);
      rollToRest();
   }

   @Test
   public void test4KeysTurnAndPowerTheAimChangeCameraStrikeAndLeave() {
      float heading = RaceScene.carAngle;
      canvas.keyPressed(-3);
      Phone.frames(3, 40);
      canvas.keyReleased(-3);
      // Holding key -3 for three frames turns the aim by 1.2 degrees, 0.4 a frame.
      assertEquals(heading + 1.2F, RaceScene.carAngle, 0.01);
      int power = RaceState.shotPower;
      canvas.keyPressed(-2);
      Phone.frames(3, 40);
      canvas.keyReleased(-2);
      // Holding key -2 for three frames lowers the power by 24, 8 a frame.
      assertEquals(power - 24, RaceState.shotPower);
      press(-6);
      assertEquals(1, Viewport.mode());
      // Key -7 leaves to screen 0, and key -5 returns to the same table, with the same cue ball
      // object in the same place.
      press(-7);
      assertEquals(0, GameCanvas.currentScreen);
      Car cue = RaceScene.cars[0];
      float cueY = cue.position.y;
      press(-5);
      assertEquals(13, GameCanvas.currentScreen);
      assertSame(cue, RaceScene.cars[0]);
      assertEquals(cueY, cue.position.y, 0);
      press(-5);
      assertEquals(1, RaceState.phase);
      press(-5);
      assertEquals(42, GameCanvas.currentScreen);
      rollToRest();
   }

   @Test
   public void test5AShotRollsTheBallsToRestThenTheRulesPassTheTurn() {
      int player = Profiler.current(), mask = Profiler.activeMask();
      // The aim turns to the nearest ball of the group, so this shot sets more than one ball
      // moving.
      RaceScene.pickNearestCar(0);
      RaceState.shotPower = 1500;
      press(-5);
      press(-5);
      Phone.frames(5, 40);
      int moving = 0;
      for (int i = 0; i < 16; i++) {
         moving += RaceScene.cars[i].moving;
      }
      assertTrue(moving > 1);
      rollToRest();
      assertTrue(Session.counter(0) > 0);
      for (int i = 0; i < 16; i++) {
         assertTrue(RaceScene.cars[i].isStopped());
      }
      // The turn passes exactly when the active mask is unchanged, that is when the shot pocketed
      // no ball.
      assertEquals(Profiler.activeMask() == mask, Profiler.current() != player);
   }

   @Test
   public void test6ACueBallInHandFollowsTheDragAndIsPlacedWhereItFits() {
      // A pocketed cue ball puts the game into phase 6, where the ball is placed by hand.
      RaceScene.cars[0].flags |= 4;
      Profiler.finish(RaceScene.cars, -1, false);
      assertEquals(6, RaceState.phase);
      // The camera follows the cue ball back to the head spot.
      Phone.frames(20, 40);
      float y = RaceScene.cars[0].position.y;
      // Dragging the cue ball 20 px up moves it more than 5 units along the table, and placing it
      // ends phase 6.
      touch(cue().x, cue().y, cue().x, cue().y - 20);
      assertTrue(RaceScene.cars[0].position.y > y + 5);
      assertEquals(0, RaceState.phase);
   }
}
