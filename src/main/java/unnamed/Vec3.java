package unnamed;

/**
 * A 3D vector of the table, with a pool of scratch vectors.
 */
public final class Vec3 {

   /** Every pooled vector; the first {@link #used} are handed out. */
   private static Vec3[] pool = new Vec3[16];
   private static int used = 0;

   public float x;
   public float y;
   public float z;

   public Vec3() {
   }

   public Vec3(float x, float y, float z) {
      set(x, y, z);
   }

   /**
    * A full pool doubles, 16 to 32; vectors already handed out stay where they are.
    */
   public static Vec3 obtain() {
      if (used == pool.length) {
         Vec3[] grown = new Vec3[used * 2];
         System.arraycopy(pool, 0, grown, 0, used);
         pool = grown;
      }
      if (pool[used] == null) {
         pool[used] = new Vec3();
      }
      Vec3 v = pool[used++];
      // Every vector handed out starts at zero.
      v.set(0.0F, 0.0F, 0.0F);
      return v;
   }

   public static void release(Vec3 v) {
      for (int i = used - 1; i >= 0; i--) {
         if (pool[i] == v) {
            // Swaps v with the last vector handed out, which changes the order of those still in
            // use. A vector not handed out is ignored.
            pool[i] = pool[--used];
            pool[used] = v;
            return;
         }
      }
   }

   public static void releaseAll() {
      // Hands every vector back at once, so any still held will be reused.
      used = 0;
   }

   public void set(float x, float y, float z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public void set(Vec3 v) {
      set(v.x, v.y, v.z);
   }

   /** Scales to unit length; a zero vector stays zero. */
   public void normalize() {
      float len = (float) Math.sqrt(x * x + y * y + z * z);
      if (len != 0.0F) {
         scale(1.0F / len);
      }
   }

   public void scale(float f) {
      x *= f;
      y *= f;
      z *= f;
   }

   public void add(Vec3 v) {
      x += v.x;
      y += v.y;
      z += v.z;
   }

   /** this -= v. */
   public void sub(Vec3 v) {
      x -= v.x;
      y -= v.y;
      z -= v.z;
   }

   /** out = this - v. */
   public void sub(Vec3 v, Vec3 out) {
      out.set(x - v.x, y - v.y, z - v.z);
   }

   public float dot(Vec3 v) {
      return x * v.x + y * v.y + z * v.z;
   }
}
