package unnamed;

import javax.microedition.m3g.Node;

/**
 * A ball on the table (the pick ray is one too). Velocities are in table units per time unit;
 * within one call of {@link #advance} a ball slows down evenly.
 */
public final class Car {

   /**
    * PLANE_Z is minus one radius, so with z growing downwards a ball centre there rests on the
    * cloth at z 0.
    */
   public static final float RADIUS = 3.7109375F;
   /** Height of the ball centres on the cloth; z grows downwards. */
   public static final float PLANE_Z = -3.7109375F;
   /** Height of a ball that dropped into a pocket. */
   public static final float DROP_Z = 11.1328125F;
   /** Speed lost to rolling friction per time unit. */
   private static final float FRICTION = 0.5F;
   /** Below this speed a ball stops at the next whole tick. */
   private static final float SETTLE_SPEED = 0.2F;
   /** Speed per unit of shot strength. */
   private static final float SPEED_PER_STRENGTH = 1.0F / 60.0F;
   /** Contacts remembered since the last reset. */
   private static final int HISTORY = 8;

   public final Vec3 position = new Vec3();
   /** Velocity per time unit. */
   public final Vec3 direction = new Vec3();
   /** 4: dropped; 2 and 8: held out of the preview. */
   public int flags;
   /** Non-zero while the ball moves. */
   public int moving;
   /** Distance rolled since the renderer last turned the ball. */
   public float rollX;
   public float rollY;
   public Node node = new Node();
   /** Distance travelled since the last reset. */
   public float travelled;
   public float radius = RADIUS;
   /** A probe moves in a straight line without friction. */
   public boolean probe;
   public final Collider collider = new Collider();
   /** Index in the array being simulated; -1 for a ball outside it. */
   int index = -1;
   private final Vec3[] contactPositions = new Vec3[HISTORY];
   private final Vec3[] contactDirections = new Vec3[HISTORY];
   private int contactCount;

   public Car() {
      for (int i = 0; i < HISTORY; i++) {
         contactPositions[i] = new Vec3();
         contactDirections[i] = new Vec3();
      }
   }

   /** The table: the outline the ball centres keep inside, the pocket ring and the pockets. */
   public static void setGeometry(Vec3[] hull, Vec3[] ring, Vec3[] pockets) {
      Simulation.setTable(hull, ring, pockets);
   }

   /** Copies another ball's place and motion; the contact history starts again. */
   public void set(Car other) {
      position.set(other.position);
      direction.set(other.direction);
      flags = other.flags;
      moving = other.moving;
      radius = other.radius;
      resetState();
   }

   public void setPosition(Vec3 v) {
      position.set(v);
   }

   public void setDirection(float x, float y, float z) {
      direction.set(x, y, z);
      // moving follows the velocity: any non-zero part makes the ball move, and all zero stops it.
      moving = x != 0.0F || y != 0.0F || z != 0.0F ? 1 : 0;
   }

   /** Strikes the ball with the strength along the heading in degrees. The spin and elevation
       settings give no effect: the game leaves them at 0. */
   public void launch(int strength, float angleDeg, int spinX, int spinY, int elevation) {
      float a = angleDeg * 0.017453292F;
      // Example: strength 60 gives speed 1 per time unit; heading 0 runs along +y, 90 along +x.
      float speed = strength * SPEED_PER_STRENGTH;
      setDirection((float) Math.sin(a) * speed, (float) Math.cos(a) * speed, 0.0F);
      // A new shot starts with no contacts and nothing travelled.
      resetState();
   }

   /** Moves the ball for dt time units; returns non-zero while it moves. */
   public int advance(float dt) {
      // A ball at rest, or a step of zero or less, changes nothing.
      if (moving == 0 || dt <= 0.0F) {
         return moving;
      }
      float speed = (float) Math.sqrt(direction.dot(direction));
      float distance = speed * dt;
      // This is even slowing: distance = v*dt - f*dt*dt/2. Example: speed 2, dt 1 gives speed 1.5
      // after 1.75 units.
      float slower = speed - FRICTION * dt;
      // A probe keeps its speed and goes the full speed * dt.
      if (!probe) {
         // A ball that would stop within dt rolls only v*v/(2f) and halts. Example: speed 0.5, dt
         // 2 rolls 0.25.
         if (slower <= 0.0F) {
            distance = speed * speed / (2.0F * FRICTION);
            slower = 0.0F;
         } else {
            distance -= FRICTION * dt * dt / 2.0F;
         }
      }
      // The step follows the velocity's direction, z included.
      float dx = direction.x / speed * distance;
      float dy = direction.y / speed * distance;
      float dz = direction.z / speed * distance;
      position.x += dx;
      position.y += dy;
      position.z += dz;
      // Only x and y count towards the roll.
      rollX += dx;
      rollY += dy;
      travelled += distance;
      if (!probe) {
         if (slower == 0.0F) {
            setDirection(0.0F, 0.0F, 0.0F);
         } else {
            // The direction stays the same and the speed drops to slower.
            direction.scale(slower / speed);
         }
      }
      return moving;
   }

   /** Takes the ball's place in the array for the coming tick. */
   public void prepare(int i) {
      index = i;
      Simulation.invalidate();
   }

   /** Puts a ball on the table back onto the cloth. */
   public void sync() {
      // A dropped ball (flag 4) keeps its height in the pocket.
      if ((flags & 4) == 0) {
         position.z = PLANE_Z;
      }
   }

   public boolean canSettle() {
      // Squared speeds spare a square root: below 0.2 means a dot product below 0.04.
      return moving != 0 && direction.dot(direction) < SETTLE_SPEED * SETTLE_SPEED;
   }

   public void settle() {
      setDirection(0.0F, 0.0F, 0.0F);
   }

   public boolean isStopped() {
      return moving == 0;
   }

   /** Forgets the contacts and the distance travelled. */
   public void resetState() {
      contactCount = 0;
      travelled = 0.0F;
   }

   /** Finds the contacts with the first count balls within span; both must be on the table. */
   public void collide(Car[] cars, int count, float span) {
      // 14 is flags 2, 4 and 8. A dropped or held-out ball finds no contacts, and none are found
      // with one.
      if ((flags & 14) != 0) {
         return;
      }
      for (int j = 0; j < count; j++) {
         Car other = cars[j];
         if (other == this || (other.flags & 14) != 0) {
            continue;
         }
         // A contact is where the centres come radius + other.radius apart. A negative time means
         // none within span.
         float t = Simulation.meetTime(position, direction, other.position, other.direction, radius + other.radius, span);
         if (t >= 0.0F) {
            // j is the other ball's place in cars; index is this ball's own slot.
            collider.add(j, t);
            Simulation.offer(t, Simulation.BALL, index, j);
         }
      }
   }

   /** Keeps the place and the new motion of a contact. */
   void record() {
      // Past HISTORY contacts the rest are dropped, and the accessors then give the present state.
      if (contactCount < HISTORY) {
         contactPositions[contactCount].set(position);
         contactDirections[contactCount++].set(direction);
      }
   }

   /** The position at the i-th contact; the present one when there was none. */
   public Vec3 positionAt(int i) {
      return i < contactCount ? contactPositions[i] : position;
   }

   /** The motion after the i-th contact; the present one when there was none. */
   public Vec3 directionAt(int i) {
      return i < contactCount ? contactDirections[i] : direction;
   }
}
