/*
 * Stand-in for the JSR 184 (M3G) class of the same name, which no registry serves: only the
 * members the game calls, with the real 4x4 matrix maths.
 */
package javax.microedition.m3g;

public class Transform {

   /** Row-major 4x4 matrix, identity at first. */
   private final float[] m = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

   public Transform() {
   }

   /** Multiplies this matrix from the right by a rotation of angle degrees about (ax, ay, az). */
   public void postRotate(float angle, float ax, float ay, float az) {
      float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
      // A zero axis leaves the matrix unchanged here; M3G throws IllegalArgumentException for a
      // zero axis with nonzero angle.
      if (len == 0.0F) {
         return;
      }
      ax /= len;
      ay /= len;
      az /= len;
      double rad = Math.toRadians(angle);
      float c = (float) Math.cos(rad);
      float s = (float) Math.sin(rad);
      float t = 1.0F - c;
      float[] r = {
         c + ax * ax * t, ax * ay * t - az * s, ax * az * t + ay * s,
         ay * ax * t + az * s, c + ay * ay * t, ay * az * t - ax * s,
         az * ax * t - ay * s, az * ay * t + ax * s, c + az * az * t };
      for (int row = 0; row < 4; row++) {
         float a = m[row * 4], b = m[row * 4 + 1], d = m[row * 4 + 2];
         for (int col = 0; col < 3; col++) {
            m[row * 4 + col] = a * r[col] + b * r[3 + col] + d * r[6 + col];
         }
      }
   }

   /** Multiplies each 4-component vector in the array by this matrix, in place. */
   public void transform(float[] vectors) {
      for (int i = 0; i + 3 < vectors.length; i += 4) {
         float x = vectors[i], y = vectors[i + 1], z = vectors[i + 2], w = vectors[i + 3];
         for (int row = 0; row < 4; row++) {
            vectors[i + row] = m[row * 4] * x + m[row * 4 + 1] * y + m[row * 4 + 2] * z + m[row * 4 + 3] * w;
         }
      }
   }
}
