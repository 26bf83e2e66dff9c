/*
 * Checks the table's outline, rolling, contacts, cushions, pockets, aim preview, timers and shot
 * rules by driving static state on `RaceScene`, `RaceState`, `Profiler` and `Session` directly. A
 * fresh table is built before each test, and statics are reset so results do not depend on test
 * order. `clear` and `put` lay out the balls for each case. `settle` or `stepRace` then advances
 * time until the balls stop, and the test reads positions, velocities, counters and the turn
 * owner.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The table's physics and rules, on a table set up by each test. */
public class PhysicsTest {

   /**
    * Shorthand for the ball radius, used for the contact-distance checks.
    */
   private static final float R = Car.RADIUS;
   private RaceState table;

   @Before
   public void rackedTable() {
      // Screen sizes are set before `RaceState` is constructed, and the same values are passed to
      // it.
      GameCanvas.screenWidth = 176;
      GameCanvas.screenHeight = 220;
      table = new RaceState(176, 220);
      // These counters are static and survive between tests, so each test restarts simulated time,
      // the tick count and the phase from zero.
      RaceScene.simTime = 0;
      RaceState.tick = 0;
      RaceState.tickPending = true;
      RaceState.phase = 0;
      Settings.assist = 1;
      Profiler.mode(0);
      RaceScene.clearPause();
   }

   /** Takes the object balls off the table and puts the cue ball at (0, -50). */
   private static void clear() {
      // Flag 4 is the same bit a pocketed ball carries in the cushion test, so flagged balls take
      // no part in the simulation.
      for (int i = 1; i < 16; i++) {
         RaceScene.cars[i].flags = 4;
      }
      put(0, 0, -50);
   }

   private static Car put(int ball, float x, float y) {
      Car car = RaceScene.cars[ball];
      // Clearing the flags puts the ball back in play, and the zero direction leaves it at rest
      // wherever it is placed.
      car.flags = 0;
      car.position.set(x, y, Car.PLANE_Z);
      car.setDirection(0, 0, 0);
      return car;
   }

   private static void settle() {
      // `stepRace` returns true once everything is still. Stepping 100 ms at a time gives up after
      // 600 steps, a simulated minute.
      for (int ms = 0; !RaceScene.stepRace(100); ms += 100) {
         assertTrue("still rolling after a minute", ms < 60000);
      }
   }

   @Test
   public void initAllBuildsTheClosedOutlineAndThePocketsFromTheSizes() {
      Vec3[] hull = RaceScene.hullPoints;
      // The last of the 43 points repeats the first, closing the outline into 42 segments.
      assertEquals(43, hull.length);
      assertEquals(hull[0].x, hull[42].x, 1e-4);
      assertEquals(hull[0].y, hull[42].y, 1e-4);
      // 51.628906 and 105.98828 are the table's half-width and half-length; `place` later clamps a
      // cue ball to exactly these values.
      assertEquals(-51.628906F + 4.55F, hull[1].x, 1e-4);
      assertEquals(105.98828F, hull[1].y, 1e-4);
      assertEquals(51.628906F + 10.151F, RaceScene.pockets[4].x, 1e-4);
      assertEquals(-(105.98828F + 6.5F), RaceScene.pockets[3].y, 1e-4);
      Vec3 n = RaceScene.faceNormals[0];
      assertEquals(1.0, n.dot(n), 1e-5);
      // Points 0 and 4 of the bounds share a y value, so that edge is exactly level.
      assertEquals(RaceScene.boundsPoints[0].y, RaceScene.boundsPoints[4].y, 0);
   }

   @Test
   public void aStruckBallRollsSlowsAndStopsOnWholeTicks() {
      clear();
      Car cue = RaceScene.cars[0];
      cue.launch(600, 0, 0, 0, 0);
      assertFalse(RaceScene.stepRace(250));
      // The 250 ms step shows as simTime 2.5 but only 2 whole ticks, so the tick counter ignores
      // the leftover 50 ms.
      assertEquals(2.5, RaceScene.simTime, 1e-4);
      assertEquals(2, RaceState.tick);
      float speed = cue.direction.y;
      assertTrue(speed > 0 && speed < 10);
      settle();
      assertTrue(cue.isStopped());
      // 10 units a tick, losing 0.5 a tick, rolls 100 units.
      assertEquals(50, cue.position.y, 0.5);
      assertEquals(0, cue.position.x, 1e-4);
   }

   @Test
   public void aFastBallMeetsTheNextBallWithinOneTickWithoutPassingIt() {
      clear();
      Car cue = RaceScene.cars[0];
      Car one = put(1, 0, -30);
      cue.launch(1800, 0, 0, 0, 0);
      RaceScene.stepRace(100);
      assertTrue(one.direction.y > 20);
      // Even at 1800 the two balls end the step at least two radii apart, within 0.05, so the cue
      // ball never tunnels into the ball it hits.
      assertTrue(one.position.y - cue.position.y >= 2 * R - 0.05F);
      assertTrue(cue.direction.y < 1);
   }

   @Test
   public void simulateCarsStopsAtEachContactAndKeepsMomentum() {
      clear();
      Car cue = RaceScene.cars[0];
      Car one = put(1, 3, 0);
      cue.position.set(0, -20, Car.PLANE_Z);
      cue.setDirection(5, 30, 0);
      cue.probe = one.probe = true;
      Session.clear();
      RaceScene.simTime = 0;
      // Only the two balls marked `probe` are simulated, and the run stops at their first contact,
      // which these starting positions put at simTime 1.
      RaceScene.simulateCars(RaceScene.cars, true);
      assertEquals(1, RaceScene.simTime, 1e-5);
      // Ball 1 starts at rest, so after the hit the summed velocities must still equal the cue's
      // (5, 30).
      assertEquals(5, cue.direction.x + one.direction.x, 1e-3);
      assertEquals(30, cue.direction.y + one.direction.y, 1e-3);
      // The kinetic energy is kept too: 5² + 30² = 25 + 900 = 925.
      assertEquals(925, cue.direction.dot(cue.direction) + one.direction.dot(one.direction), 0.1);
      assertEquals(1, Session.counter(0));
      assertEquals(1, Session.firstHit());
      Vec3 gap = new Vec3();
      one.positionAt(0).sub(cue.positionAt(0), gap);
      // `positionAt(0)` gives the positions at the contact moment, where the centres are exactly
      // two radii apart.
      assertEquals(2 * R, Math.sqrt(gap.dot(gap)), 1e-3);
   }

   @Test
   public void cushionsThrowBallsBackAndPocketsTakeThem() {
      clear();
      Car one = put(1, 0, 80);
      Car two = put(2, 40, 90);
      one.setDirection(0, 15, 0);
      // This velocity is one the test expects to carry ball 2 into a pocket.
      two.setDirection(18.1F * 0.8F, 22.5F * 0.8F, 0);
      float highest = 0;
      while (!RaceScene.stepRace(50)) {
         highest = Math.max(highest, one.position.y);
      }
      // Ball 1 is sampled every 50 ms and never crosses the cushion line at y = 105.98828.
      assertTrue(highest < 105.99F);
      // At the moment of the bounce, the position is on the cushion line to within 0.05.
      assertEquals(105.98828, one.positionAt(0).y, 0.05);
      assertTrue(one.position.y < 80);
      // A pocketed ball gets flag 4 and drops to `DROP_Z`.
      assertEquals(4, two.flags & 4);
      assertEquals(Car.DROP_Z, two.position.z, 0);
   }

   @Test
   public void thePreviewFindsTheBallInLineOnGhostsAndLeavesTheTable() {
      clear();
      put(3, 0, 20);
      RaceState.shotPower = 950;
      RaceScene.setHeading(0);
      RaceScene.updateRace();
      assertTrue(RaceState.aimValid);
      assertEquals(3, RaceState.aimTarget);
      assertEquals(256, Easing.alignment, 2);
      assertTrue(Renderer.guideNode.isRenderingEnabled());
      // The preview runs on ghost copies, so the real ball 3 and the cue ball stay where they
      // were.
      assertEquals(20, RaceScene.cars[3].position.y, 0);
      assertTrue(RaceScene.cars[0].isStopped());

      Settings.assist = 0;
      // With assist off and the target reset to -1, `updateRace` still finds ball 3, so the target
      // is recomputed on every call.
      RaceState.aimTarget = -1;
      RaceScene.updateRace();
      assertEquals(3, RaceState.aimTarget);

      // Towards the side cushion the first contact is the cushion.
      Settings.assist = 1;
      RaceScene.setHeading(90);
      RaceScene.updateRace();
      assertEquals(0, RaceState.aimTarget);

      // With a count of 1 the preview is not valid. The count goes back to 16 at once because the
      // `@Before` setup does not reset it.
      Profiler.carCount = 1;
      RaceScene.updateRace();
      Profiler.carCount = 16;
      assertFalse(RaceState.aimValid);
   }

   @Test
   public void pickNearestCarTurnsToTheNearestBallOfTheGroup() {
      clear();
      // The cue ball is at the origin, ball 2 is 30 units up along +y (angle 0) and ball 10 is 20
      // units along +x (angle 90).
      put(0, 0, 0);
      put(2, 0, 30);
      put(10, 20, 0);
      RaceState.ballGroup = 0;
      // Group 0 turns the aim to the nearer ball 10 at 90 degrees, while group 16 skips it and
      // turns to ball 2 at 0 degrees.
      RaceScene.pickNearestCar(0);
      assertEquals(90, RaceScene.carAngle, 0.01);
      RaceState.ballGroup = 16;
      RaceScene.pickNearestCar(0);
      assertEquals(0, RaceScene.carAngle, 0.01);
      RaceState.ballGroup = 17;
      RaceScene.pickNearestCar(-1);
      assertEquals(90, RaceScene.carAngle, 0.01);
      Profiler.mode(1);
      RaceState.ballGroup = 20;
      RaceScene.pickNearestCar(0);
      assertEquals(0, RaceScene.carAngle, 0.01);
      // Headings are wrapped into the range above -180 and up to 180: 270 becomes -90, and -180
      // becomes 180.
      RaceScene.setHeading(270);
      assertEquals(-90, RaceScene.carAngle, 0);
      RaceScene.setHeading(-180);
      assertEquals(180, RaceScene.carAngle, 0);
   }

   @Test
   public void nearestSensorIsTheCornerAheadOrNone() {
      Vec3 from = new Vec3(40, 90, Car.PLANE_Z);
      // The mirrored start and direction give sensor 2 instead of 5. A zero direction points at
      // nothing and gives -1.
      assertEquals(5, RaceScene.nearestSensor(from, new Vec3(11.6F, 16, 0)));
      assertEquals(2, RaceScene.nearestSensor(new Vec3(-40, 90, 0), new Vec3(-11.6F, 16, 0)));
      assertEquals(-1, RaceScene.nearestSensor(from, new Vec3(0, 0, 0)));
   }

   @Test
   public void theTimersFadeCountDownAndFinish() {
      RaceScene.setPause(0.1F);
      // 250 ms into the fade the time scale is 0.55, halfway from 0.1 to 1, and clearing the pause
      // restores 1 at once.
      RaceScene.tickFade(250);
      assertEquals(0.55, RaceScene.timeScale, 1e-4);
      RaceScene.clearPause();
      assertEquals(1, RaceScene.timeScale, 0);

      RaceScene.cars[0].setDirection(1, 0, 0);
      RaceScene.boostActive = false;
      assertTrue(RaceScene.checkFinished());
      RaceScene.boostTimer = 100;
      // Once the 100 ms boost timer has run out during a 150 ms tick, the turn passes to player 1.
      table.onTick(150);
      assertEquals(1, Profiler.current());

      assertTrue(RaceScene.startCountdown(1));
      assertEquals(2500, RaceScene.countdownEnd);
      RaceScene.lockInput();
      table.tickCountdown(1000);
      assertTrue(RaceScene.running);
      assertTrue(Session.pending().hasFlag(8192));

      Actor slot = new Actor();
      // Granting the finish marks slots 1 and 2 of the actor done and stops the race.
      RaceScene.grantFinish(slot);
      assertTrue(slot.isDone(1) && slot.isDone(2));
      assertFalse(RaceScene.running);
      RaceState.overlayShown = true;
      RaceScene.finishRace();
      assertFalse(RaceState.overlayShown || Renderer.running);
   }

   @Test
   public void rollingBallsTurnTheirNodesAndTheSpotStaysOnTheTable() {
      Viewport.reset();
      Viewport.update(1000);
      table.screenWidth = 176;
      table.screenHeight = 220;
      Car cue = RaceScene.cars[0];
      cue.launch(600, 0, 0, 0, 0);
      cue.advance(1);
      // `advance` stores the rolling amount, and `updateSensors` uses it up, so `rollY` is back to
      // 0 afterwards.
      assertTrue(cue.rollY > 0);
      table.updateSensors(RaceScene.cars);
      assertEquals(0, cue.rollY, 0);
      assertTrue(RaceScene.sensorActive[0]);
      // A ball lowered to `DROP_Z` no longer lights its sensor.
      RaceScene.cars[5].position.z = Car.DROP_Z;
      table.updateSensors(RaceScene.cars);
      assertFalse(RaceScene.sensorActive[5]);

      // The ghost starts just inside the corner. Over 20 updates the steer target never goes past
      // the table's half-sizes.
      RaceScene.ghostCars[0].position.set(51, 105.5F, Car.PLANE_Z);
      for (int i = 0; i < 20; i++) {
         RaceScene.updateTrackPos();
         assertTrue(RaceScene.steerTarget.x <= 51.628906F && RaceScene.steerTarget.y <= 105.98828F);
      }
   }

   @Test
   public void finishRunsTheRulesAfterAShot() {
      Car[] cars = RaceScene.cars;
      // Pocketing ball 3 removes it from the active mask and sets group 16, and the same player
      // keeps the turn.
      put(3, 0, 20).flags = 4;
      Profiler.finish(cars, -1, false);
      assertEquals(0, Profiler.activeMask() & (1 << 3));
      assertEquals(16, RaceState.ballGroup);
      assertEquals(0, Profiler.current());

      // A shot that pockets nothing passes the turn to player 1, with group 17.
      Profiler.finish(cars, -1, false);
      assertEquals(1, Profiler.current());
      assertEquals(17, RaceState.ballGroup);

      // A pocketed cue ball moves the game to phase 6, where the ball is taken out of the pocket
      // and placed by hand.
      cars[0].flags |= 4;
      Profiler.finish(cars, -1, false);
      assertEquals(6, RaceState.phase);
      assertEquals(0, cars[0].flags & 4);
      assertTrue(RaceState.canPlace(cars[0]));
      // A ball only one radius away overlaps the cue ball, so it cannot be placed there.
      put(4, cars[0].position.x + R, cars[0].position.y);
      assertFalse(RaceState.canPlace(cars[0]));
      // `place` clamps the point (80, -200) into the table bounds.
      cars[0].position.set(80, -200, 0);
      Profiler.place(cars[0]);
      assertEquals(51.628906, cars[0].position.x, 1e-4);
      assertEquals(-105.98828, cars[0].position.y, 1e-4);

      // Once every object ball is pocketed, the rules end the session.
      for (int i = 1; i < 16; i++) {
         cars[i].flags = 4;
      }
      Profiler.finish(cars, -1, false);
      assertEquals(1, Profiler.state());
      assertTrue(Session.isOver());
   }
}
