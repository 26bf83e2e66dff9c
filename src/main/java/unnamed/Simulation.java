package unnamed;

/**
 * Contacts on the table: when a ball meets another ball, the outline or a pocket, and what the
 * contact does. A detection round ({@link #begin}, the colliders, {@link Car#collide},
 * {@link #detect}) finds the earliest contact; {@link #resolve} carries it out.
 */
public final class Simulation {

   static final int BALL = 0;
   static final int CUSHION = 1;
   static final int POCKET = 2;
   /** Share of the speed across a cushion that a ball keeps. */
   private static final float CUSHION_BOUNCE = 0.8F;
   /** How far behind a cushion line a ball may sink through rounding and still meet it. */
   private static final float SLOP = 0.5F;
   /** Contacts closer than this in time are touching now. */
   private static final float TOUCH = 0.001F;
   /** How far ahead in time the real-time stepping looks. */
   private static final float LOOKAHEAD = 1000.0F;
   /** Contacts carried out at one instant at most. */
   private static final int MAX_AT_ONCE = 32;
   private static final Vec3 STILL = new Vec3();

   /** The outline: start, direction and inward unit normal of each segment. */
   private static float[] startX;
   private static float[] startY;
   private static float[] alongX;
   private static float[] alongY;
   private static float[] normalX;
   private static float[] normalY;
   private static Vec3[] pockets;
   /** A ball whose centre comes this close to a pocket's drops. */
   private static float pocketRadius;

   /** The detection round, and how many earliest contacts each collider keeps in it. */
   static int round = 0;
   static int keep = 1;
   /** The earliest contact of the round, after the time base. */
   private static float base;
   private static float eventAt;
   private static int eventKind = -1;
   private static int eventA;
   private static int eventB;
   /** Contacts carried out since the simulation step began. */
   static int resolved = 0;
   /** The real-time stepping's next contact, and whether it must be found again. */
   private static float next = Float.MAX_VALUE;
   private static boolean dirty = true;

   static void setTable(Vec3[] hull, Vec3[] ring, Vec3[] pocketPoints) {
      // The hull's points are joined in order: n+1 points give n segments, and the last point is
      // not joined back to the first.
      int n = hull.length - 1;
      startX = new float[n];
      startY = new float[n];
      alongX = new float[n];
      alongY = new float[n];
      normalX = new float[n];
      normalY = new float[n];
      float area = 0.0F;
      for (int i = 0; i < n; i++) {
         // Shoelace sum, twice the signed area. For the square (0,0),(1,0),(1,1),(0,1),(0,0) it is
         // +2: anticlockwise, side -1.
         area += hull[i].x * hull[i + 1].y - hull[i + 1].x * hull[i].y;
      }
      // Clockwise, the inside lies right of each segment; anticlockwise, left.
      float side = area < 0.0F ? 1.0F : -1.0F;
      for (int i = 0; i < n; i++) {
         startX[i] = hull[i].x;
         startY[i] = hull[i].y;
         alongX[i] = hull[i + 1].x - hull[i].x;
         alongY[i] = hull[i + 1].y - hull[i].y;
         float len = (float) Math.sqrt(alongX[i] * alongX[i] + alongY[i] * alongY[i]);
         // Consecutive points must differ, since len divides. Anticlockwise, a segment along (1,0)
         // gets the normal (0,1).
         normalX[i] = side * alongY[i] / len;
         normalY[i] = -side * alongX[i] / len;
      }
      pockets = pocketPoints;
      // The pocket radius is ring[0]'s distance from the origin in the table plane; its z is
      // ignored.
      pocketRadius = (float) Math.sqrt(ring[0].x * ring[0].x + ring[0].y * ring[0].y);
   }

   /** Starts a detection round over span time units. */
   public static void begin(float span, int keep) {
      round++;
      // Clamped to 1..Collider.MAX_KEEP, so a keep of 0 becomes 1.
      Simulation.keep = Math.max(1, Math.min(keep, Collider.MAX_KEEP));
      eventAt = Float.MAX_VALUE;
      eventKind = -1;
   }

   static void offer(float t, int kind, int a, int b) {
      // Strictly earlier only: on a tie the contact offered first stays.
      if (t < eventAt) {
         eventAt = t;
         eventKind = kind;
         eventA = a;
         eventB = b;
      }
   }

   /**
    * When two spheres moving from p1 and p2 come within reach of each other, approaching, within
    * span; -1 if not.
    */
   static float meetTime(Vec3 p1, Vec3 v1, Vec3 p2, Vec3 v2, float reach, float span) {
      float px = p2.x - p1.x, py = p2.y - p1.y, pz = p2.z - p1.z;
      float vx = v2.x - v1.x, vy = v2.y - v1.y, vz = v2.z - v1.z;
      float pv = px * vx + py * vy + pz * vz;
      // Relative motion that is not closing never counts, even when the spheres already overlap.
      if (pv >= 0.0F) {
         return -1.0F;
      }
      float c = px * px + py * py + pz * pz - reach * reach;
      // Already within reach and closing: touching now.
      if (c <= 0.0F) {
         return 0.0F;
      }
      float vv = vx * vx + vy * vy + vz * vz;
      // Solves |p + v t| = reach. With p=(10,0,0), v=(-2,0,0) and reach 4: pv -20, c 84, vv 4,
      // disc 64, t=(20-8)/4=3.
      float disc = pv * pv - vv * c;
      if (disc < 0.0F) {
         return -1.0F;
      }
      float t = (-pv - (float) Math.sqrt(disc)) / vv;
      return t <= span ? t : -1.0F;
   }

   /** When the ball's centre reaches segment s of the outline, moving out, within span; -1 if not. */
   private static float cushionTime(Car car, int s, float span) {
      // Moving against the inward normal means moving out through the line.
      float vn = car.direction.x * normalX[s] + car.direction.y * normalY[s];
      if (vn >= 0.0F) {
         return -1.0F;
      }
      // Signed distance from the segment's line, positive inside.
      float inside = (car.position.x - startX[s]) * normalX[s] + (car.position.y - startY[s]) * normalY[s];
      // A ball up to SLOP behind the line still meets it, at time 0.
      if (inside < -SLOP) {
         return -1.0F;
      }
      // With inside 6 and vn -2, the ball reaches the line at t 3.
      float t = inside > 0.0F ? inside / -vn : 0.0F;
      if (t > span) {
         return -1.0F;
      }
      // Where along the segment the meeting falls, 0 at its start and 1 at its end. The small
      // tolerance keeps corners shared by two segments from slipping between them.
      float along = ((car.position.x + car.direction.x * t - startX[s]) * alongX[s]
            + (car.position.y + car.direction.y * t - startY[s]) * alongY[s])
            / (alongX[s] * alongX[s] + alongY[s] * alongY[s]);
      return along >= -0.0001F && along <= 1.0001F ? t : -1.0F;
   }

   /** Adds the outline and pocket contacts of the moving balls, from time t; true if a contact
       of the round falls within span. */
   public static boolean detect(Car[] cars, float t, float span) {
      base = t;
      for (int k = 0; k < cars.length; k++) {
         Car car = cars[k];
         // Balls with bit 2, 4 or 8 of flags set, or not moving, are skipped; a potted ball gets
         // bit 4 in resolve.
         if ((car.flags & 14) != 0 || car.moving == 0) {
            continue;
         }
         for (int s = 0; s < startX.length; s++) {
            float h = cushionTime(car, s, span);
            if (h >= 0.0F) {
               // Each outline or pocket contact goes both to the ball's collider and to the
               // round's earliest contact.
               car.collider.add(Collider.TABLE, h);
               offer(h, CUSHION, k, s);
            }
         }
         for (int p = 0; p < pockets.length; p++) {
            float h = meetTime(car.position, car.direction, pockets[p], STILL, pocketRadius, span);
            if (h >= 0.0F) {
               car.collider.add(Collider.TABLE, h);
               offer(h, POCKET, k, p);
            }
         }
      }
      // Ball contacts offered earlier in the round count too; eventAt is measured from t.
      return eventKind >= 0 && eventAt <= span;
   }

   /** The time of the earliest contact of the round. */
   public static float eventTime() {
      // eventAt is relative to the time base set by detect.
      return base + eventAt;
   }

   /** Carries out the earliest contact: balls swap their motion along the line between them,
       a cushion throws a ball back, a pocket takes it. */
   public static void resolve(Car[] cars) {
      // eventKind is cleared after each resolve, so a second call without a new round does
      // nothing.
      if (eventKind < 0) {
         return;
      }
      Car car = cars[eventA];
      Vec3 v = car.direction;
      if (eventKind == BALL) {
         Car other = cars[eventB];
         // A scratch vector from the pool, handed back before leaving.
         Vec3 n = Vec3.obtain();
         other.position.sub(car.position, n);
         n.normalize();
         // Equal masses exchange their speeds along n; the speed across n is kept. Car at (2,0,0)
         // hitting a still ball along n=(1,0,0): swap -2, so the car stops and the other takes
         // (2,0,0).
         float swap = other.direction.dot(n) - v.dot(n);
         car.setDirection(v.x + swap * n.x, v.y + swap * n.y, v.z + swap * n.z);
         Vec3 w = other.direction;
         other.setDirection(w.x - swap * n.x, w.y - swap * n.y, w.z - swap * n.z);
         Vec3.release(n);
         other.record();
         Session.contact(eventA, eventB);
      } else if (eventKind == CUSHION) {
         // Reflects the speed along the normal, scaled by CUSHION_BOUNCE: -5 into the cushion
         // becomes +4 out; z is kept.
         float vn = (1.0F + CUSHION_BOUNCE) * (v.x * normalX[eventB] + v.y * normalY[eventB]);
         car.setDirection(v.x - vn * normalX[eventB], v.y - vn * normalY[eventB], v.z);
      } else {
         // The potted ball sits at the pocket's centre, at rest. Bit 4 keeps detect from taking it
         // again.
         car.position.set(pockets[eventB].x, pockets[eventB].y, Car.DROP_Z);
         car.setDirection(0.0F, 0.0F, 0.0F);
         car.flags |= 4;
      }
      car.record();
      resolved++;
      eventKind = -1;
   }

   /** Contacts carried out since the simulation step began. */
   public static int pending() {
      return resolved;
   }

   /** The balls' motion changed: the next contact must be found again. */
   static void invalidate() {
      dirty = true;
   }

   /** The real-time stepping's next contact, later than the last step; Float.MAX_VALUE if none. */
   public static float nextTime() {
      if (dirty) {
         // Found again lazily, from the scene's balls and time.
         predict(RaceScene.cars, RaceScene.simTime);
      }
      return next;
   }

   /** After the balls moved from t for dt: carries out the contacts touching now, then looks
       for the next. */
   public static void step(Car[] cars, float t, float dt) {
      predict(cars, t + dt);
   }

   private static void predict(Car[] cars, float now) {
      // Carries out contacts touching now, at most MAX_AT_ONCE of them (atOnce 0 to 31), so balls
      // pressed together cannot loop forever.
      for (int atOnce = 0;; atOnce++) {
         begin(LOOKAHEAD, 1);
         // Every collider is refreshed before any pair is tested.
         for (int k = cars.length - 1; k >= 0; k--) {
            cars[k].collider.update(k, cars[k], LOOKAHEAD);
         }
         for (int k = cars.length - 1; k >= 0; k--) {
            cars[k].collide(cars, k, LOOKAHEAD);
         }
         // Stops when there is no contact, the next lies beyond TOUCH, or 32 have been carried
         // out; the contact found last stays unresolved as the next one.
         if (!detect(cars, now, LOOKAHEAD) || eventAt > TOUCH || atOnce == MAX_AT_ONCE) {
            break;
         }
         resolve(cars);
      }
      // An absolute time: now plus the offset from the round.
      next = eventKind >= 0 ? now + eventAt : Float.MAX_VALUE;
      dirty = false;
   }
}
