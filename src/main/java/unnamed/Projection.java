package unnamed;

/**
 * The perspective view of the table from a camera's eye. The screen's x runs along right, its y
 * against up; z grows downwards, so the table's up is -z.
 */
public final class Projection {

   /** Focal length in half screen heights. */
   private static final float FOCAL = 1.5F;
   /** Nothing nearer to the eye than this is drawn. */
   static final float NEAR = 1.0F;

   public final Vec3 eye = new Vec3();
   final Vec3 target = new Vec3();
   private final Vec3 forward = new Vec3(0.0F, 0.0F, 1.0F);
   private final Vec3 right = new Vec3(-1.0F, 0.0F, 0.0F);
   private final Vec3 up = new Vec3(0.0F, 1.0F, 0.0F);
   private final ScreenPoint scratch = new ScreenPoint();
   Camera camera;
   int width = 240;
   int height = 320;

   /** Faces the view from eye to target, level with the table. */
   void orient() {
      target.sub(eye, forward);
      forward.normalize();
      // Right is forward turned a quarter turn in the table's plane, so it stays level. The eye
      // must not be straight above or below the target, or right has no direction.
      right.set(-forward.y, forward.x, 0.0F);
      right.normalize();
      // Up is right crossed with forward.
      up.set(right.y * forward.z - right.z * forward.y, right.z * forward.x - right.x * forward.z,
            right.x * forward.y - right.y * forward.x);
   }

   private float focal() {
      // Example: a height of 320 gives 1.5 * 160 = 240 pixels per unit at depth 1.
      return FOCAL * (height >> 1);
   }

   /** The screen point of v and the projected size of radius (when above 0); a point behind the
       eye lands far off the screen. */
   public void project(Vec3 v, ScreenPoint out, float radius) {
      float dx = v.x - eye.x, dy = v.y - eye.y, dz = v.z - eye.z;
      float depth = dx * forward.x + dy * forward.y + dz * forward.z;
      // Half the near distance: points cut at the near plane stay in front through rounding.
      if (depth < NEAR / 2.0F) {
         out.x = out.y = -10000;
         out.size = 0;
         return;
      }
      // Offsets shrink with depth. Screen y is subtracted because it grows downwards.
      float f = focal() / depth;
      out.x = (width >> 1) + (int) (f * (dx * right.x + dy * right.y + dz * right.z));
      out.y = (height >> 1) - (int) (f * (dx * up.x + dy * up.y + dz * up.z));
      // The size is rounded to the nearest pixel.
      out.size = radius > 0.0F ? (int) (f * radius + 0.5F) : 0;
   }

   /** The unit direction from the eye through the pixel (x, y) of a w by h screen. */
   public void unproject(int x, int y, int w, int h, Vec3 out) {
      // This reverses project at depth 1, using the given h rather than the field height.
      float f = FOCAL * (h >> 1);
      float across = (x - (w >> 1)) / f, upward = ((h >> 1) - y) / f;
      out.set(forward.x + right.x * across + up.x * upward, forward.y + right.y * across + up.y * upward,
            forward.z + right.z * across + up.z * upward);
      out.normalize();
   }

   /** True when a sphere at v of radius r shows on a screen of half sizes cx and cy. */
   public boolean isVisible(Vec3 v, float r, int cx, int cy) {
      // A centre nearer than NEAR is hidden, whatever its radius.
      if (depth(v) < NEAR) {
         return false;
      }
      project(v, scratch, r);
      // A sphere still counts while its disc reaches past an edge by up to its projected size.
      return Math.abs(scratch.x - cx) <= cx + scratch.size && Math.abs(scratch.y - cy) <= cy + scratch.size;
   }

   /** Distance of v in front of the eye. */
   public float depth(Vec3 v) {
      return (v.x - eye.x) * forward.x + (v.y - eye.y) * forward.y + (v.z - eye.z) * forward.z;
   }

   /** Shows the camera; the stand-in cuts to it at once, whatever the timing asked. */
   public void switchTo(Camera camera, int delay, int duration, float speed, int mode) {
      this.camera = camera;
   }

   /** The effect of the type and id in view; the renderer stand-in starts none. */
   public Effect findEffect(int type, int id) {
      return null;
   }
}
