package unnamed;

import java.util.Random;

/**
 * Maths that CLDC 1.1 lacks.
 */
public final class MathUtil {

   private static final Random random = new Random();

   /** A random value in [0, 1). */
   public static float random() {
      // Shares one Random for the whole run.
      return random.nextFloat();
   }

   /**
    * The angle in radians, in (-pi, pi], whose sine goes with x and cosine with y: the heading of
    * the direction (x, y).
    */
   public static double atan2(double x, double y) {
      double r = Math.sqrt(x * x + y * y);
      // r + y is 0 at the origin, which gives 0, and on the negative y axis, which gives pi.
      if (r + y == 0.0) {
         return r == 0.0 ? 0.0 : Math.PI;
      }
      // The half-angle identity keeps the argument of atan finite.
      return 2.0 * atan(x / (r + y));
   }

   private static double atan(double t) {
      if (t > 1.0 || t < -1.0) {
         // Past 1 this uses atan(t) = ±pi/2 - atan(1/t).
         return (t > 0.0 ? Math.PI : -Math.PI) / 2.0 - atan(1.0 / t);
      }
      // Halving the angle once more brings it under tan(pi / 8), where the series is short.
      double u = t / (1.0 + Math.sqrt(1.0 + t * t));
      double u2 = u * u;
      double sum = 0.0;
      // Horner form of u - u^3/3 + ... - u^15/15, worked from the last term inward. Example:
      // atan2(1, 0): u is about 0.4142, so the result is 2 * 2 * pi/8 = pi/2.
      for (int n = 15; n >= 1; n -= 2) {
         sum = 1.0 / n - u2 * sum;
      }
      return 2.0 * u * sum;
   }

   /**
    * Where the ray from origin along dir meets the plane through planePoint with planeNormal;
    * false, with out unchanged, when the ray runs parallel to it.
    */
   public static boolean intersect(Vec3 origin, Vec3 dir, Vec3 planeNormal, Vec3 planePoint, Vec3 out) {
      float along = dir.dot(planeNormal);
      if (along == 0.0F) {
         return false;
      }
      // t counts lengths of dir from origin to the plane; it is negative when the plane lies
      // behind.
      float t = ((planePoint.x - origin.x) * planeNormal.x + (planePoint.y - origin.y) * planeNormal.y
            + (planePoint.z - origin.z) * planeNormal.z) / along;
      out.set(origin.x + dir.x * t, origin.y + dir.y * t, origin.z + dir.z * t);
      return true;
   }
}
