package unnamed;

/**
 * A camera of the table: it follows the cue ball along the heading, or looks from a fixed place
 * over the table.
 */
public final class Camera {

   public final int id;
   private final boolean follows;
   /** How far behind, how high above and how far ahead of its centre the camera looks. */
   private final float back;
   private final float height;
   private final float ahead;
   private float angle;

   Camera(int id, boolean follows, float back, float height, float ahead) {
      this.id = id;
      this.follows = follows;
      this.back = back;
      this.height = height;
      this.ahead = ahead;
   }

   /** Turns the camera the share f of the way to the heading in degrees. */
   public void setAngle(float deg, float f) {
      // This moves the share f of the gap left: f 1 snaps, f 0 holds. Example: angle 0, deg 90, f
      // 0.25 gives 22.5.
      angle += (deg - angle) * f;
   }

   /** Where the camera wants its eye and what it wants to look at, the cue ball being at ball. */
   void aim(Vec3 ball, Vec3 eye, Vec3 target) {
      // 0.017453292 is pi/180. A fixed camera ignores the angle and is centred on the origin.
      float a = follows ? angle * 0.017453292F : 0.0F;
      float sin = (float) Math.sin(a), cos = (float) Math.cos(a);
      float x = follows ? ball.x : 0.0F, y = follows ? ball.y : 0.0F;
      // z grows downwards, so -height puts the eye above the cloth.
      eye.set(x - sin * back, y - cos * back, -height);
      target.set(x + sin * ahead, y + cos * ahead, 0.0F);
   }
}
