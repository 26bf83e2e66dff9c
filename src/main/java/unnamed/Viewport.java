package unnamed;

import com.iplay.wcp20103d.WCP20103D;

/**
 * The table's cameras, in the ring 0, 1, 16, 18, 19, and the table's keys.
 */
public final class Viewport {

   private static final int KEY_CAMERA = 12;
   private static final int KEY_BACK = 13;
   private static final int KEY_FIRE = 14;
   private static final int KEY_DOWN = 16;
   private static final int KEY_LEFT = 17;
   private static final int KEY_UP = 18;
   private static final int KEY_RIGHT = 19;
   /** Degrees and power a key turns per count of its hold. */
   private static final float TURN_PER_HOLD = 0.1F;
   private static final int POWER_PER_HOLD = 2;
   /** Milliseconds the view takes to reach where its camera wants it. */
   private static final int FOLLOW_MS = 150;

   /** 0 behind the cue ball, 1 above the table, 16 over its foot, 18 high and 19 low behind. */
   private static final Camera[] cameras = {
      new Camera(0, true, 50.0F, 28.0F, 40.0F),
      new Camera(1, false, 1.0F, 190.0F, 0.0F),
      new Camera(16, false, 230.0F, 150.0F, 20.0F),
      new Camera(18, true, 100.0F, 90.0F, 30.0F),
      new Camera(19, true, 28.0F, 12.0F, 60.0F) };
   private static final Projection projection = new Projection();
   private static final Vec3 wantEye = new Vec3();
   private static final Vec3 wantTarget = new Vec3();
   /** False until the view first took its place. */
   private static boolean placed = false;
   private static boolean stopped = false;

   static {
      // Sets projection.camera before mode() or turn() can read it.
      reset();
   }

   public static Camera camera(int id) {
      for (int i = 0; i < cameras.length; i++) {
         if (cameras[i].id == id) {
            return cameras[i];
         }
      }
      return null;
   }

   /** The view of the current camera. */
   public static Projection projection() {
      return projection;
   }

   /** The current camera's id. */
   public static int mode() {
      return projection.camera.id;
   }

   public static void next() {
      turn(1);
   }

   public static void previous() {
      // Turning forward by length - 1 is one step back, without a negative remainder.
      turn(cameras.length - 1);
   }

   public static void reset() {
      show(cameras[0]);
   }

   private static void turn(int step) {
      int i = 0;
      // The current camera is always one of the ring, because only show sets it.
      while (cameras[i] != projection.camera) {
         i++;
      }
      show(cameras[(i + step) % cameras.length]);
   }

   private static void show(Camera camera) {
      stopped = false;
      projection.switchTo(camera, 0, 0, 1.0F, 0);
   }

   /** Moves the view towards where its camera wants it, following the cue ball. */
   public static void update(int ms) {
      if (stopped) {
         return;
      }
      projection.width = GameCanvas.screenWidth;
      projection.height = GameCanvas.screenHeight;
      projection.camera.aim(RaceScene.cars[0].position, wantEye, wantTarget);
      // The first update jumps into place. After that, 50 ms moves a third of the way and 150 ms
      // or more goes all the way.
      float share = !placed || ms >= FOLLOW_MS ? 1.0F : (float) ms / FOLLOW_MS;
      approach(projection.eye, wantEye, share);
      approach(projection.target, wantTarget, share);
      projection.orient();
      placed = true;
   }

   private static void approach(Vec3 from, Vec3 to, float share) {
      from.set(from.x + (to.x - from.x) * share, from.y + (to.y - from.y) * share, from.z + (to.z - from.z) * share);
   }

   /** Holds the view where it is until a camera is chosen again. */
   public static void stop() {
      stopped = true;
   }

   /**
    * The table's keys: left and right turn the aim, up and down change the power, fire aims and
    * then strikes, the left soft key changes camera, the right one goes back to the menus.
    */
   public static int handleKey(int key, int hold, boolean repeat) {
      // Aim and power change only in phases 0 and 1.
      boolean aiming = RaceState.phase == 0 || RaceState.phase == 1;
      switch (key) {
         case KEY_LEFT:
         case KEY_RIGHT:
            if (!aiming) {
               // An untaken key returns 0, so others may handle it.
               return 0;
            }
            // Left adds to the angle and right takes away: a hold of 5 turns 0.5 degrees.
            RaceScene.setHeading(RaceScene.carAngle + (key == KEY_LEFT ? hold : -hold) * TURN_PER_HOLD);
            return GameView.KEY_TAKEN;
         case KEY_UP:
         case KEY_DOWN:
            if (!aiming) {
               return 0;
            }
            // Kept within 0..MAX_POWER: a hold of 3 changes the power by 6.
            RaceState.shotPower = Math.max(0, Math.min(RaceState.MAX_POWER,
                  RaceState.shotPower + (key == KEY_UP ? hold : -hold) * POWER_PER_HOLD));
            return GameView.KEY_TAKEN;
         case KEY_FIRE:
            // Repeats are ignored, so holding fire does not go on to strike.
            if (repeat || !aiming) {
               return 0;
            }
            // Phase 0 switches the state to mode 1; phase 1 opens screen 42.
            if (RaceState.phase == 0) {
               ((RaceState) GameCanvas.gameWorld.child).setMode(1);
            } else {
               WCP20103D.instance.setScreen(42);
            }
            return GameView.KEY_TAKEN;
         case KEY_CAMERA:
            // Changes camera on the first press only, but repeats are taken too, so nothing else
            // sees them.
            if (!repeat) {
               next();
            }
            return GameView.KEY_TAKEN;
         case KEY_BACK:
            // A shot in play runs to its end first.
            if (repeat || GameCanvas.currentScreen == 42) {
               return 0;
            }
            WCP20103D.instance.setScreen(0);
            return GameView.KEY_TAKEN;
         default:
            return 0;
      }
   }
}
