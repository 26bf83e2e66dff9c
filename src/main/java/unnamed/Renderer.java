package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Node;

/**
 * A plain stand-in for the game's M3G renderer, which is not rebuilt: it loads nothing, and
 * {@link #render} draws the table flat through {@link Viewport#projection()}: rails, cloth,
 * cushion line, pockets, balls, the cue, the aim line and the preview path.
 */
public final class Renderer {

   private static final int RAIL = 0x5C3A1E;
   private static final int CLOTH = 0x0B6623;
   private static final int CUSHION = 0x7FD08A;
   private static final int CUE_STICK = 0xD2B48C;
   /** Ball colours: the cue ball, 1 to 7, then 8; 9 to 15 are striped in the colours of 1 to 7. */
   private static final int[] BALL = { 0xFFFFFF, 0xF2C500, 0x1F4FD1, 0xD11F1F, 0x6A1FD1, 0xF27A00, 0x0F8A3C,
      0x8A1F1F, 0x111111 };
   private static final float AIM_LENGTH = 60.0F;
   private static final float CUE_LENGTH = 70.0F;
   /** The power line: 10 units behind the ball, 15 more at full power (as the power drag has it). */
   private static final float CUE_GAP = 10.0F;
   /**
    * Example: at power 950 of 1900 the cue starts 10 + 15 * 950 / 1900 = 17.5 units behind the
    * ball.
    */
   private static final float CUE_PULL = 15.0F;

   /** The preview's ghost ball at the first contact; drawn while its rendering is enabled. */
   public static Node guideNode = new Node();
   public static boolean running = true;
   private static float progress = 0.0F;
   private static int detail = 0;
   private static int state = 0;
   private static int time = 0;

   /** The preview path: up to contactIndex the cue ball's way to its first contact. */
   private static final Vec3[] path = new Vec3[64];
   private static int pathLength = 0;
   private static int contactIndex = -1;
   private static boolean afterShown = false;
   private static boolean targetShown = false;
   private static boolean complete = false;
   private static final Vec3 targetFrom = new Vec3();
   private static final Vec3 targetDir = new Vec3();

   private static final Vec3[] polygon = new Vec3[8];
   private static final Vec3[] corners = new Vec3[3];
   private static final Vec3 p = new Vec3();
   private static final Vec3 q = new Vec3();
   private static final ScreenPoint a = new ScreenPoint();
   private static final ScreenPoint b = new ScreenPoint();
   private static final int[] order = new int[16];

   static {
      for (int i = 0; i < path.length; i++) {
         path[i] = new Vec3();
      }
      for (int i = 0; i < polygon.length; i++) {
         polygon[i] = new Vec3();
      }
      // corners[1] and corners[2] are never made here; render points them at hull entries.
      corners[0] = new Vec3();
   }

   // Nothing to load in the stand-in: each part of the scene is drawn from the table's numbers.
   public static void loadScene() {
   }

   public static void loadTable() {
   }

   public static void loadCue() {
   }

   public static void loadBalls() {
   }

   public static void loadPockets() {
   }

   public static void loadLights() {
   }

   public static void loadEffects() {
   }

   public static void loadOverlay() {
   }

   public static void setProgress(float value) {
      progress = value;
   }

   public static void setDetail(int level) {
      detail = level;
   }

   public static void tick(int ms) {
      time += ms;
   }

   public static void setState(int value) {
      state = value;
   }

   /** The stand-in has no placed camera sequence. */
   public static void placeCamera(Vec3 rotation, Vec3 position, boolean now) {
   }

   /** The stand-in has no spotlight. */
   public static void updateSpot() {
   }

   /** The stand-in shows no overlay. */
   public static void hideOverlay() {
   }

   public static void rotate(float angle, Vec3 axis, Node node) {
      node.postRotate(angle, axis.x, axis.y, axis.z);
   }

   //=========================================================================
   // The preview path.
   //=========================================================================

   public static void beginGuide() {
      pathLength = 0;
      contactIndex = -1;
      afterShown = targetShown = complete = false;
   }

   /** Adds a point of the cue ball's way. */
   public static void aim(Vec3 position, Vec3 direction, boolean now) {
      if (pathLength < path.length) {
         path[pathLength++].set(position);
      }
   }

   /** The cue ball's way to its first contact ends here. */
   public static void endGuide() {
      contactIndex = pathLength - 1;
   }

   /** Shows the cue ball's way after its first contact too. */
   public static void showGuide() {
      afterShown = true;
   }

   public static void showTarget(Vec3 position, Vec3 direction) {
      targetFrom.set(position);
      targetDir.set(direction);
      targetDir.normalize();
      targetShown = true;
   }

   public static void finishGuide() {
      complete = true;
   }

   //=========================================================================
   // Drawing.
   //=========================================================================

   public static void render(Graphics g, float sin, float cos, boolean cinematic, boolean showTrack, boolean aimValid) {
      Vec3[] hull = RaceScene.hullPoints;
      // Painter's order: the rail goes first, then the cloth, cushions, pockets and balls over it.
      fill(g, RaceScene.boundsPoints, 4, RAIL);
      corners[0].set(0.0F, 0.0F, 0.0F);
      // The cloth is a fan of triangles from the centre over consecutive hull points. No triangle
      // joins the last point back to the first.
      for (int i = 0; i + 1 < hull.length; i++) {
         corners[1] = hull[i];
         corners[2] = hull[i + 1];
         fill(g, corners, 3, CLOTH);
      }
      g.setColor(CUSHION);
      for (int i = 0; i + 1 < hull.length; i++) {
         line(g, hull[i], hull[i + 1]);
      }
      for (int i = 0; i < RaceScene.pockets.length; i++) {
         p.set(RaceScene.pockets[i].x, RaceScene.pockets[i].y, 0.0F);
         // Pockets are drawn at z 0 in black, with radius carSizes[8].
         disc(g, p, RaceScene.carSizes[8], 0);
      }
      drawBalls(g);
      Car cue = RaceScene.cars[0];
      // The cue shows only while looking or aiming, and only with the cue ball on the table.
      if ((RaceState.phase == 0 || RaceState.phase == 1) && (cue.flags & 4) == 0) {
         float from = CUE_GAP + CUE_PULL * RaceState.shotPower / RaceState.MAX_POWER;
         // The heading puts sin on x and cos on y; the cue is drawn behind the ball.
         p.set(cue.position.x - sin * from, cue.position.y - cos * from, cue.position.z);
         q.set(p.x - sin * CUE_LENGTH, p.y - cos * CUE_LENGTH, p.z);
         g.setColor(CUE_STICK);
         line(g, p, q);
         // The straight aim line shows only while there is no valid preview.
         if (!aimValid) {
            q.set(cue.position.x + sin * AIM_LENGTH, cue.position.y + cos * AIM_LENGTH, cue.position.z);
            g.setColor(0xFFFFFF);
            line(g, cue.position, q);
         }
      }
      // The preview is drawn only once finishGuide has marked it complete.
      if (aimValid && complete) {
         drawGuide(g);
      }
      drawTurn(g);
   }

   private static void drawBalls(Graphics g) {
      Projection view = Viewport.projection();
      Car[] cars = RaceScene.cars;
      int count = 0;
      // Insertion sort by depth, farthest first. order has 16 slots, so there may be no more than
      // 16 balls.
      for (int i = 0; i < cars.length; i++) {
         if ((cars[i].flags & 4) == 0) {
            int at = count++;
            // Farthest first, so nearer balls cover them.
            while (at > 0 && view.depth(cars[order[at - 1]].position) < view.depth(cars[i].position)) {
               order[at] = order[at - 1];
               at--;
            }
            order[at] = i;
         }
      }
      for (int k = 0; k < count; k++) {
         int i = order[k];
         Car car = cars[i];
         // Balls 9 to 15 are white with an inner disc at 0.6 of the radius. Ball 9 takes the
         // colour of 1.
         disc(g, car.position, car.radius, i > 8 ? 0xFFFFFF : BALL[i]);
         if (i > 8) {
            disc(g, car.position, car.radius * 0.6F, BALL[i - 8]);
         }
      }
   }

   private static void drawGuide(Graphics g) {
      g.setColor(0xFFFFFF);
      // With no contact recorded, contactIndex is -1 and no segment is drawn unless afterShown.
      int last = afterShown ? pathLength - 1 : contactIndex;
      for (int i = 0; i < last; i++) {
         line(g, path[i], path[i + 1]);
      }
      // The ghost ring is drawn at the first contact only while the node renders and a contact
      // exists.
      if (guideNode.isRenderingEnabled() && contactIndex >= 0) {
         Viewport.projection().project(path[contactIndex], a, Car.RADIUS);
         g.drawArc(a.x - a.size, a.y - a.size, 2 * a.size, 2 * a.size, 0, 360);
      }
      if (targetShown) {
         q.set(targetFrom.x + targetDir.x * AIM_LENGTH, targetFrom.y + targetDir.y * AIM_LENGTH, targetFrom.z);
         g.setColor(0xF2C500);
         line(g, targetFrom, q);
      }
   }

   /** Two discs in the top right corner, the filled one for the player to shoot. */
   private static void drawTurn(Graphics g) {
      int size = 10;
      for (int player = 0; player < 2; player++) {
         // Example: with a width of 240, player 0's disc is at x 212 and player 1's at 226.
         int x = GameCanvas.screenWidth - (2 - player) * (size + 4);
         g.setColor(0xFFFFFF);
         if (player == Profiler.current()) {
            g.fillArc(x, 4, size, size, 0, 360);
         } else {
            g.drawArc(x, 4, size, size, 0, 360);
         }
      }
   }

   /** A ring round the cue ball placed by hand: green where it may stay, red elsewhere; it blinks. */
   public static void renderPlacement(Graphics g) {
      // The ring blinks: hidden for 300 ms of every 600, by the time added up in tick.
      if ((time / 300) % 2 == 1) {
         return;
      }
      Car cue = RaceScene.cars[0];
      // The ring is 1.5 ball radii wide.
      Viewport.projection().project(cue.position, a, cue.radius * 1.5F);
      g.setColor(RaceState.canPlace(cue) ? 0x00FF00 : 0xFF0000);
      g.drawArc(a.x - a.size, a.y - a.size, 2 * a.size, 2 * a.size, 0, 360);
   }

   private static void disc(Graphics g, Vec3 centre, float radius, int colour) {
      Projection view = Viewport.projection();
      // A disc whose centre is nearer than NEAR is skipped whole.
      if (view.depth(centre) < Projection.NEAR) {
         return;
      }
      view.project(centre, a, radius);
      g.setColor(colour);
      g.fillArc(a.x - a.size, a.y - a.size, 2 * a.size, 2 * a.size, 0, 360);
   }

   /** A line, cut where it passes behind the eye. */
   private static void line(Graphics g, Vec3 from, Vec3 to) {
      Projection view = Viewport.projection();
      float df = view.depth(from) - Projection.NEAR, dt = view.depth(to) - Projection.NEAR;
      // Nothing is drawn when both ends are behind the near plane. Otherwise each end that is
      // behind is moved onto the plane.
      if (df < 0.0F && dt < 0.0F) {
         return;
      }
      cut(from, to, df, dt, polygon[0]);
      cut(to, from, dt, df, polygon[1]);
      view.project(polygon[0], a, 0.0F);
      view.project(polygon[1], b, 0.0F);
      g.drawLine(a.x, a.y, b.x, b.y);
   }

   /** out is v, or where the line to w crosses the near plane when v is behind it. */
   private static void cut(Vec3 v, Vec3 w, float dv, float dw, Vec3 out) {
      // Example: dv -1 and dw 3 give t = -1 / -4 = 0.25, a quarter of the way to w.
      float t = dv < 0.0F ? dv / (dv - dw) : 0.0F;
      out.set(v.x + (w.x - v.x) * t, v.y + (w.y - v.y) * t, v.z + (w.z - v.z) * t);
   }

   /** A filled polygon of the first n points, cut where it passes behind the eye. */
   private static void fill(Graphics g, Vec3[] points, int n, int colour) {
      Projection view = Viewport.projection();
      int m = 0;
      // The polygon is clipped against the near plane edge by edge. Each edge adds at most two
      // points, so the 8 slots fit n up to 4.
      for (int i = 0; i < n; i++) {
         Vec3 v = points[i], w = points[(i + 1) % n];
         float dv = view.depth(v) - Projection.NEAR, dw = view.depth(w) - Projection.NEAR;
         if (dv >= 0.0F) {
            polygon[m++].set(v);
         }
         if ((dv >= 0.0F) != (dw >= 0.0F)) {
            // The point behind the plane is passed first with its negative depth, as cut needs.
            cut(dv < 0.0F ? v : w, dv < 0.0F ? w : v, Math.min(dv, dw), Math.max(dv, dw), polygon[m++]);
         }
      }
      // Fewer than 3 points left means nothing of it is in front.
      if (m < 3) {
         return;
      }
      g.setColor(colour);
      view.project(polygon[0], a, 0.0F);
      int x0 = a.x, y0 = a.y;
      view.project(polygon[1], b, 0.0F);
      // The polygon is drawn as a fan from the first point, with b carrying the previous point.
      for (int i = 2; i < m; i++) {
         int x1 = b.x, y1 = b.y;
         view.project(polygon[i], b, 0.0F);
         g.fillTriangle(x0, y0, x1, y1, b.x, b.y);
      }
   }
}
