package unnamed;

import com.iplay.wcp20103d.WCP20103D;

/**
 * The table view and the state of the match on it. Phases: 0 look, 1 aim, 2 the shot in play,
 * 6 the cue ball in hand.
 */
public final class RaceState extends RaceScene {

   private static final int SHOT_SCREEN = 42;
   private static final int TABLE_SCREEN = 13;

   public static int phase = 0;
   /** The top of shotPower. */
   static final int MAX_POWER = 1900;
   /** 0 to {@link #MAX_POWER}. */
   public static int shotPower = 950;
   /** The ball the preview's cue ball meets first; 0 for a cushion, -1 for none. */
   public static int aimTarget = -1;
   public static boolean aimValid = false;
   public static boolean aimDirty = false;
   public static boolean aimActive = false;
   public static boolean aimLocked = false;
   public static boolean cinematic = false;
   public static boolean skipping = false;
   public static boolean overlayShown = false;
   /** The shooter's group: 0 open, 16 balls 1-7, 17 balls 9-15 (20 and 21 in mode 1). */
   public static int ballGroup = 0;
   /** Whole time units of the shot so far, and whether the balls must be prepared for the next. */
   public static int tick = 0;
   public static boolean tickPending = false;

   /** The table as saved for the preview. */
   private static Car[] saved;
   /** The power the preview was built with. */
   private static int previewPower = -1;
   /** The text shown over the table, -1 for none. */
   private static int message = -1;

   public RaceState(int width, int height) {
      super(0, 0, width, height);
      initSizes();
      initAll();
      // The ghosts have one more slot than the balls, so the loop fills cars and saved only below
      // carCount.
      cars = new Car[Profiler.carCount];
      saved = new Car[Profiler.carCount];
      ghostCars = new Car[Profiler.carCount + 1];
      for (int i = 0; i < ghostCars.length; i++) {
         if (i < cars.length) {
            cars[i] = new Car();
            saved[i] = new Car();
         }
         ghostCars[i] = new Car();
      }
      // The spare ghost stays off the table.
      ghostCars[Profiler.carCount].flags = 4;
      cameraRig = new Car();
      cameraRig.radius = 1.8554688F;
      rack();
   }

   /** The cue ball on the head spot, the others in a triangle on the foot spot, the 8 in the middle. */
   private static void rack() {
      // The 8 sits at index 4, which is the middle of the third row.
      final int[] order = { 1, 9, 2, 10, 8, 3, 11, 4, 12, 5, 13, 6, 14, 15, 7 };
      // The step is one diameter and 0.01 more, so the racked balls do not start touching.
      float step = 2.0F * Car.RADIUS + 0.01F;
      // The cue ball sits at -spot and the apex of the triangle at +spot.
      float spot = carSizes[1] / 2.0F;
      cars[0].position.set(0.0F, -spot, Car.PLANE_Z);
      int k = 0;
      for (int row = 0; row < 5; row++) {
         for (int col = 0; col <= row; col++) {
            // Rows are step * sin 60 apart, so neighbours in touching rows are one step apart.
            // Example: row 2 has balls at -1, 0 and +1 step across.
            cars[order[k++]].position.set((col - row / 2.0F) * step, spot + row * step * 0.8660254F, Car.PLANE_Z);
         }
      }
      setHeading(0.0F);
   }

   public void setMode(int newPhase) {
      phase = newPhase;
      aimValid = false;
      // Entering aim marks the preview dirty, so onTick rebuilds it.
      aimDirty = newPhase == 1;
   }

   /** Keeps the table for the preview. */
   public static void saveState() {
      // saved holds carCount balls, so the spare ghost is never overwritten.
      for (int i = 0; i < saved.length; i++) {
         saved[i].set(cars[i]);
      }
   }

   /** Puts the saved table into the ghosts, from the preview's time 0. */
   public static void restoreState() {
      for (int i = 0; i < saved.length; i++) {
         ghostCars[i].set(saved[i]);
      }
      // The session and simTime are reset so the preview replays from time 0.
      Session.clear();
      simTime = 0.0F;
   }

   /** Saves the table as it is and puts it into the ghosts. */
   public static void syncGhosts() {
      // Order matters: restoreState copies from the saved table that saveState has just written.
      saveState();
      restoreState();
   }

   /** One time unit of the simulation; returns how many of the first n balls still move. */
   public static int simulateStep(Car[] cars, int n, boolean flag) {
      // The count of resolved contacts starts again on every step.
      Simulation.resolved = 0;
      simulateCars(cars, flag);
      int moving = 0;
      for (int i = 0; i < n; i++) {
         if (!cars[i].isStopped()) {
            moving++;
         }
      }
      return moving;
   }

   /** True when the ball lies within the cushions, clear of every other ball on the table. */
   public static boolean canPlace(Car car) {
      // The bounds are inclusive; a ball exactly on a cushion line may stay.
      if (Math.abs(car.position.x) > carSizes[0] || Math.abs(car.position.y) > carSizes[1]) {
         return false;
      }
      for (int i = 0; i < cars.length; i++) {
         Car other = cars[i];
         float dx = other.position.x - car.position.x, dy = other.position.y - car.position.y;
         float reach = other.radius + car.radius;
         // The ball itself and dropped balls (flag 4) are skipped. Touching exactly at the sum of
         // the radii is allowed.
         if (other != car && (other.flags & 4) == 0 && dx * dx + dy * dy < reach * reach) {
            return false;
         }
      }
      return true;
   }

   public static void showMessage(int id) {
      message = id;
   }

   /** On the shot screen the cue ball is struck, then the balls roll until all rest and the
       rules run; while aiming the preview follows the heading and the power. */
   public void onTick(int timeDelta) {
      if (GameCanvas.currentScreen == SHOT_SCREEN) {
         // On the first tick of the shot screen the phase is not yet 2, so the cue ball is struck
         // once only. Later ticks step the balls until stepRace reports rest.
         if (phase != 2) {
            setMode(2);
            simTime = 0.0F;
            tick = 0;
            tickPending = true;
            Session.start();
            // The strength comes from the shooter's level and shotPower.
            cars[0].launch(Profiler.profile(Profiler.current()).strength(shotPower), carAngle, Settings.spinX,
                  Settings.spinY, Settings.elevation);
         } else if (stepRace(timeDelta)) {
            // -1 applies the rules to the player who shot. The view then returns to the table
            // screen.
            Profiler.finish(cars, -1, false);
            WCP20103D.instance.setScreen(TABLE_SCREEN);
         }
      } else if (phase == 1 && (aimDirty || previewPower != shotPower)) {
         previewPower = shotPower;
         updateRace();
      }
      // The base tick runs on every path.
      super.onTick(timeDelta);
   }
}
