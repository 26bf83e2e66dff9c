/*
 * Holds the shared state of the race scene and drives it. initAll builds the outline geometry from
 * carSizes. Each frame, onTick runs the fade, boost and countdown timers, and stepRace moves the
 * cars through Simulation in sub-steps. The pointer handlers turn touches into picks, heading
 * changes and power values; a pick casts cameraRig from the camera eye through the unprojected
 * touch point against ghostCars. updateRace replays a launch on ghostCars to lay out the guide,
 * and loading runs as bit-flagged steps that countUnset marks and updateLoad performs one per
 * call. Nearly every field is static, so all instances and the static helpers share one copy.
 */
package unnamed;

import com.iplay.wcp20103d.WCP20103D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

public class RaceScene extends GameView {

	/**
	 * Live cars, indexed by car number. Loops run from Profiler.carCount - 1 down to 0, but
	 * checkFinished reads up to index 15.
	 */
	public static Car[] cars;
	/**
	 * Scratch copies used for trial runs by updateRace and the pointer picks. The pointer handlers
	 * loop indices 16 down to 0, so the array needs at least 17 entries.
	 */
	public static Car[] ghostCars;
	public static Simulation[] probes;
	public static Vec3 touchPoint;
	public static float startZ;
	public static Vec3 cameraPos;
	public static Vec3 hitPoint;
	public static float headingOffset;
	/**
	 * Probe car fired from the camera eye along the touch ray; its single collision picks the
	 * touched car.
	 */
	public static Car cameraRig;
	/**
	 * Simulation clock in simulation units. Its integer part is compared with RaceState.tick to
	 * detect whole-unit boundaries.
	 */
	public static float simTime;
	/**
	 * Heading in degrees, kept in (-180, 180] by setHeading. paint and updateRace turn it into the
	 * direction (sin, cos) in the x/y plane.
	 */
	public static float carAngle;
	public static float steerAccum;
	/**
	 * Nine dimensions filled by initSizes; the hull, pocket and touch-bounds code all read them.
	 */
	public static float[] carSizes;
	public static Vec3[] hullPoints;
	public static Vec3[] boundsPoints;
	public static Vec3[] ringPoints;
	public static Vec3[] edgeNormals;
	public static Vec3[] faceNormals;
	public static Vec3[] pockets;
	/**
	 * One slot per car number, so updateSensors needs Profiler.carCount to be 16 or less.
	 */
	public static boolean[] sensorActive;
	public static float[] sensorDistances;
	/**
	 * Bit i is set when car i is visible and has flag 4. It is cleared only when the car stops
	 * being visible or rises above the z limit.
	 */
	public static int sensorMask;
	public static Vec3 steerTarget;
	public static Vec3 tmpVecA;
	public static float speedFactor;
	public static Vec3 tmpVecB;
	public static Vec3 tmpVecC;
	public static Vec3 startPos;
	public static Vec3 startRot;
	public static int currentMode;
	public static float speedScale;
	public static boolean dragActive;
	public static boolean touchHeld;
	public static boolean touchSeen;
	public static Vec3 trackPosA;
	public static Vec3 trackPosB;
	public static Vec3 trackPosC;
	/**
	 * Countdown window in milliseconds. countdownNow runs from countdownStart to countdownEnd,
	 * driven by tickCountdown.
	 */
	public static int countdownStart;
	public static int countdownEnd;
	public static int countdownNow;
	/**
	 * Set by startCountdown only when all three probe points land outside the bounds box;
	 * tickCountdown clears it once those points leave the view.
	 */
	public static boolean onTrack;
	public static boolean running;
	/**
	 * Sweep angle advanced in onTick, kept between -90 and 90 degrees; spinDirection flips on each
	 * wrap.
	 */
	private static float wheelSpin;
	private static boolean spinDirection;
	public float turnSensitivity = 4.0F;
	public static int leftSteer;
	public static int rightSteer;
	public static boolean pauseActive;
	public static boolean fading;
	/**
	 * Multiplier applied to simulation and countdown time. tickFade ramps it between minTimeScale
	 * and 1, and skipping sets it to 10.
	 */
	public static float timeScale;
	public static float minTimeScale;
	/**
	 * Milliseconds into the current fade ramp; ramps last 500 ms.
	 */
	public static int fadeTimer;
	public static int frameCounter;
	/**
	 * Car picked by the last press, or -1 when the touch ray hit no car or more than one.
	 */
	public static int pickedCar;
	public static float lastAngle;
	/**
	 * boostTimer counts milliseconds in the range 0 to 500, and boostRatio is boostTimer / 500.
	 */
	public static boolean boostActive;
	public static float boostRatio;
	public static int boostTimer;
	public static int hudIndex;
	public static Image cameraIcon;

	/**
	 * Bit masks of load steps: pendingFlags marks steps still to run, doneFlags marks steps
	 * finished. Bits 1, 2, 4, 8, 16, 64, 128, 256 and 512 each map to one branch of updateLoad.
	 */
	private int pendingFlags;
	private int doneFlags;

	static {
		// Vectors start allocated so they can be filled in place later. The geometry arrays start
		// null until the init methods build them.
		cars = null;
		ghostCars = null;
		probes = null;
		touchPoint = new Vec3();
		startZ = 0.0f;
		cameraPos = new Vec3();
		hitPoint = new Vec3();
		headingOffset = 0.0f;
		cameraRig = null;
		simTime = 0.0f;
		carAngle = 0.0f;
		steerAccum = 0.0f;
		carSizes = null;
		hullPoints = null;
		boundsPoints = null;
		ringPoints = null;
		edgeNormals = null;
		faceNormals = null;
		pockets = null;
		sensorActive = new boolean[16];
		sensorDistances = new float[16];
		sensorMask = 0;
		steerTarget = new Vec3();
		tmpVecA = new Vec3();
		speedFactor = 0.0f;
		tmpVecB = new Vec3();
		tmpVecC = new Vec3();
		startPos = new Vec3();
		startRot = new Vec3();
		currentMode = -1;
		speedScale = 1.0F;
		dragActive = false;
		touchHeld = false;
		touchSeen = false;
		trackPosA = new Vec3();
		trackPosB = new Vec3();
		trackPosC = new Vec3();
		countdownNow = 0;
		onTrack = false;
		running = true;
		wheelSpin = 0.0f;
		spinDirection = true;
		leftSteer = 0;
		rightSteer = 0;
		pauseActive = false;
		fading = false;
		timeScale = 1.0F;
		minTimeScale = 0.1F;
		fadeTimer = 0;
		frameCounter = 0;
		pickedCar = -1;
		lastAngle = 0.0f;
		boostActive = false;
		boostRatio = 1.0F;
		boostTimer = 0;
		hudIndex = 0;
	}

	public RaceScene(int x, int y, int width, int height) {
		super(0, 10, x, y, width, height, 0);

		// Starts with no steps pending or done, so the first countUnset call marks every step it
		// knows.
		pendingFlags = 0;
		doneFlags = 0;
	}

	/**
	 * Advances the live cars by f simulation units in sub-steps. A sub-step never crosses a
	 * whole-unit boundary of simTime or the next event time reported by Simulation. Example:
	 * simTime 2.7 and f 0.5 give a first sub-step of 0.3 (if no event comes sooner), which reaches
	 * 3.0, raises tick, and settles eligible cars; a second sub-step covers the remaining 0.2. The
	 * return value ORs the flags from every car's advance call.
	 */
	private static final int advanceCars(float f) {
		int flags = 0;
		int i = (int)simTime;
		float f1 = simTime - i;
		int l = Profiler.carCount;
		for (float f3 = f; f3 > 0.0f;) {
			// A tick boundary from the previous sub-step, or from an earlier call, is handled
			// first: car 0 syncs, then every car prepares, before any more time passes.
			if (RaceState.tickPending) {
				cars[0].sync();
				for (int i1 = l - 1; i1 >= 0; i1--) {
					cars[i1].prepare(i1);
				}

				RaceState.tickPending = false;
			}
			float f4;
			// f1 is the fraction already spent in the current unit, so 1 - f1 is the room left
			// before the next whole number.
			if (f1 + f3 >= 1.0F) {
				f4 = 1.0F - f1;
			} else {
				f4 = f3;
			}
			if (Simulation.nextTime() - simTime <= f4) {
				f4 = Simulation.nextTime() - simTime;
			}
			for (int j = l - 1; j >= 0; j--) {
				flags |= cars[j].advance(f4);
			}

			Simulation.step(cars, simTime, f4);
			f1 += f4;
			simTime += f4;
			f3 -= f4;
			// Only a change in the integer part raises tick. f1 is then pulled back by one so it
			// again measures the fraction within the new unit.
			if ((int)simTime != RaceState.tick) {
				RaceState.tickPending = true;
				RaceState.tick++;
			}
			if (RaceState.tickPending) {
				for (int k = l - 1; k >= 0; k--) {
					// Cars with flag 4 are skipped; the others settle only when canSettle agrees.
					if ((cars[k].flags & 4) == 0 && cars[k].canSettle()) {
						cars[k].settle();
					}
				}

				f1--;
			}
		}

		return flags;
	}

	/**
	 * Order matters: initGeometry reads carSizes, and initHulls uses the pockets that
	 * initGeometry builds. carSizes must already be filled by initSizes.
	 */
	public static void initAll() {
		Profiler.reset();
		initGeometry();
		initHulls();
	}

	/**
	 * Reuses the array if one exists. Per initGeometry and initPoints: entry 2 insets the end-edge
	 * points, 3 drops point 8, 4 sets the y of the side points, 5 and 6 push the corner pockets
	 * out, 7 pushes the side pockets out, and 8 minus 3.7109375 is the ring radius.
	 */
	public static final void initSizes() {
		if (carSizes == null)
			carSizes = new float[9];
		carSizes[0] = 51.628906f;
		carSizes[1] = 105.98828f;
		carSizes[2] = 4.55f;
		carSizes[3] = 5.65f;
		carSizes[4] = 11.88f;
		carSizes[5] = 6.5f;
		carSizes[6] = 6.5f;
		carSizes[7] = 10.151f;
		carSizes[8] = 9.765625f;
	}

	/**
	 * initGeometry must run before this, because initPoints shifts the ring by the pockets it
	 * builds.
	 */
	public static final void initHulls() {
		if (hullPoints == null)
			hullPoints = new Vec3[43];
		initPoints();
	}

	/**
	 * Builds six mirrored pairs from carSizes[0] (half-width) and carSizes[1] (half-length), all
	 * at the same z. Index pairs 0/3, 1/4 and 2/5 are x-mirrors of each other. pockets[5] is
	 * assigned before [4], which does not affect the result.
	 */
	public static final void initGeometry() {
		edgeNormals = new Vec3[6];
		faceNormals = new Vec3[6];
		pockets = new Vec3[6];
		float f = carSizes[0];
		float f1 = carSizes[1];
		edgeNormals[0] = new Vec3(-f, -f1, -3.7109375f);
		edgeNormals[1] = new Vec3(-(f + carSizes[7]), 0.0F, -3.7109375f);
		edgeNormals[2] = new Vec3(-f, f1, -3.7109375f);
		edgeNormals[3] = new Vec3(f, -f1, -3.7109375f);
		edgeNormals[4] = new Vec3(f + carSizes[7], 0.0F, -3.7109375f);
		edgeNormals[5] = new Vec3(f, f1, -3.7109375f);
		pockets[0] = new Vec3(-(f + carSizes[5]), -(f1 + carSizes[6]), -3.7109375f);
		pockets[1] = new Vec3(-(f + carSizes[7]), 0.0F, -3.7109375f);
		pockets[2] = new Vec3(-(f + carSizes[5]), f1 + carSizes[6], -3.7109375f);
		pockets[3] = new Vec3(f + carSizes[5], -(f1 + carSizes[6]), -3.7109375f);
		pockets[5] = new Vec3(f + carSizes[5], f1 + carSizes[6], -3.7109375f);
		pockets[4] = new Vec3(f + carSizes[7], 0.0F, -3.7109375f);
		// The diagonal entries have equal components, so normalizing makes them unit length at 45
		// degrees. The axis entries are already unit length.
		faceNormals[0] = new Vec3(0.70703125F, 0.70703125F, 0.0F);
		faceNormals[0].normalize();
		faceNormals[1] = new Vec3(1.0F, 0.0F, 0.0F);
		faceNormals[1].normalize();
		faceNormals[2] = new Vec3(0.70703125F, -0.70703125F, 0.0F);
		faceNormals[2].normalize();
		faceNormals[3] = new Vec3(-0.70703125F, 0.70703125F, 0.0F);
		faceNormals[3].normalize();
		faceNormals[4] = new Vec3(-1.0F, 0.0F, 0.0F);
		faceNormals[4].normalize();
		faceNormals[5] = new Vec3(-0.70703125F, -0.70703125F, 0.0F);
		faceNormals[5].normalize();
	}

	/**
	 * Builds an 8-segment ring of radius carSizes[8] - 3.7109375, then stitches arcs of it, each
	 * moved to one pocket, between straight edge points to form the 43-point hull
	 * outline. Every shiftRing must be paired with the matching unshiftRing before the next shift,
	 * because the ring is moved in place.
	 */
	private static final void initPoints() {
		// Angle j * 2π / 8 puts x = sin and y = cos. Point 0 lies at (0, r) and point 2 at about
		// (r, 0), where r is the radius. Point 8 copies point 0 to close the ring, and shiftRing
		// moves all nine points.
		int i = 8;
		ringPoints = new Vec3[i + 1];
		int j;
		for (j = 0; j < i; j++) {
			float f1 = j * 6.2831855F / (float)i;
			float f2 = (float)Math.sin(f1);
			float f3 = (float)Math.cos(f1);
			ringPoints[j] = new Vec3(f2 * (carSizes[8] - 3.7109375f), f3 * (carSizes[8] - 3.7109375f), 0.0F);
		}

		ringPoints[j] = new Vec3(ringPoints[0].x, ringPoints[0].y, ringPoints[0].z);
		shiftRing(ringPoints, 2);
		// The outline starts on the arc around pocket 2 and goes clockwise around the pockets 5,
		// 4, 3, 0, 1 and back to 2. Point 42 is built the same way as point 0, so the outline
		// closes on itself.
		hullPoints[0] = new Vec3(ringPoints[1].x, ringPoints[1].y, 0.0F);
		unshiftRing(ringPoints, 2);
		hullPoints[1] = new Vec3(-carSizes[0] + carSizes[2], carSizes[1], 0.0F);
		hullPoints[2] = new Vec3(carSizes[0] - carSizes[2], carSizes[1], 0.0F);
		shiftRing(ringPoints, 5);
		hullPoints[3] = new Vec3(ringPoints[7].x, ringPoints[7].y, 0.0F);
		hullPoints[4] = new Vec3(ringPoints[0].x, ringPoints[0].y, 0.0F);
		hullPoints[5] = new Vec3(ringPoints[1].x, ringPoints[1].y, 0.0F);
		hullPoints[6] = new Vec3(ringPoints[2].x, ringPoints[2].y, 0.0F);
		hullPoints[7] = new Vec3(ringPoints[3].x, ringPoints[3].y, 0.0F);
		hullPoints[8] = new Vec3(carSizes[0], hullPoints[1].y - carSizes[3], 0.0F);
		unshiftRing(ringPoints, 5);
		shiftRing(ringPoints, 4);
		hullPoints[9] = new Vec3(carSizes[0], carSizes[4], 0.0F);
		hullPoints[10] = new Vec3(ringPoints[0].x, ringPoints[0].y, 0.0F);
		hullPoints[11] = new Vec3(ringPoints[1].x, ringPoints[1].y, 0.0F);
		hullPoints[12] = new Vec3(ringPoints[2].x, ringPoints[2].y, 0.0F);
		hullPoints[13] = new Vec3(ringPoints[3].x, ringPoints[3].y, 0.0F);
		hullPoints[14] = new Vec3(ringPoints[4].x, ringPoints[4].y, 0.0F);
		hullPoints[15] = new Vec3(carSizes[0], -carSizes[4], 0.0F);
		unshiftRing(ringPoints, 4);
		shiftRing(ringPoints, 3);
		// Points 16, 22, 23, 29, 30, 36 and 37 reuse earlier points with one coordinate negated,
		// so the outline stays symmetric about both axes.
		hullPoints[16] = new Vec3(hullPoints[8].x, -hullPoints[8].y, 0.0F);
		hullPoints[17] = new Vec3(ringPoints[1].x, ringPoints[1].y, 0.0F);
		hullPoints[18] = new Vec3(ringPoints[2].x, ringPoints[2].y, 0.0F);
		hullPoints[19] = new Vec3(ringPoints[3].x, ringPoints[3].y, 0.0F);
		hullPoints[20] = new Vec3(ringPoints[4].x, ringPoints[4].y, 0.0F);
		hullPoints[21] = new Vec3(ringPoints[5].x, ringPoints[5].y, 0.0F);
		hullPoints[22] = new Vec3(hullPoints[2].x, -hullPoints[2].y, 0.0F);
		unshiftRing(ringPoints, 3);
		// Every ring point is moved by pockets[0] here, one at a time, the same way as for
		// the other indices.
		shiftRing(ringPoints, 0);
		hullPoints[23] = new Vec3(-hullPoints[22].x, hullPoints[22].y, 0.0F);
		hullPoints[24] = new Vec3(ringPoints[3].x, ringPoints[3].y, 0.0F);
		hullPoints[25] = new Vec3(ringPoints[4].x, ringPoints[4].y, 0.0F);
		hullPoints[26] = new Vec3(ringPoints[5].x, ringPoints[5].y, 0.0F);
		hullPoints[27] = new Vec3(ringPoints[6].x, ringPoints[6].y, 0.0F);
		hullPoints[28] = new Vec3(ringPoints[7].x, ringPoints[7].y, 0.0F);
		hullPoints[29] = new Vec3(-hullPoints[16].x, hullPoints[16].y, 0.0F);
		unshiftRing(ringPoints, 0);
		shiftRing(ringPoints, 1);
		hullPoints[30] = new Vec3(-hullPoints[15].x, hullPoints[15].y, 0.0F);
		hullPoints[31] = new Vec3(ringPoints[4].x, ringPoints[4].y, 0.0F);
		hullPoints[32] = new Vec3(ringPoints[5].x, ringPoints[5].y, 0.0F);
		hullPoints[33] = new Vec3(ringPoints[6].x, ringPoints[6].y, 0.0F);
		hullPoints[34] = new Vec3(ringPoints[7].x, ringPoints[7].y, 0.0F);
		hullPoints[35] = new Vec3(ringPoints[8].x, ringPoints[8].y, 0.0F);
		hullPoints[36] = new Vec3(-hullPoints[9].x, hullPoints[9].y, 0.0F);
		unshiftRing(ringPoints, 1);
		shiftRing(ringPoints, 2);
		hullPoints[37] = new Vec3(-hullPoints[8].x, hullPoints[8].y, 0.0F);
		hullPoints[38] = new Vec3(ringPoints[5].x, ringPoints[5].y, 0.0F);
		hullPoints[39] = new Vec3(ringPoints[6].x, ringPoints[6].y, 0.0F);
		hullPoints[40] = new Vec3(ringPoints[7].x, ringPoints[7].y, 0.0F);
		hullPoints[41] = new Vec3(ringPoints[0].x, ringPoints[0].y, 0.0F);
		hullPoints[42] = new Vec3(ringPoints[1].x, ringPoints[1].y, 0.0F);
		unshiftRing(ringPoints, 2);
		// The bounds rectangle repeats its first corner as a fifth point so it can be walked as a
		// closed polyline.
		float f4 = 53.484375F;
		float f5 = 107.84375F;
		boundsPoints = new Vec3[5];
		boundsPoints[0] = new Vec3(-f4, -f5, 0.0F);
		boundsPoints[1] = new Vec3(-f4, f5, 0.0F);
		boundsPoints[2] = new Vec3(f4, f5, 0.0F);
		boundsPoints[3] = new Vec3(f4, -f5, 0.0F);
		boundsPoints[4] = new Vec3(boundsPoints[0].x, boundsPoints[0].y, boundsPoints[0].z);
		Renderer.setDetail(8);
		// By this point every shift has been undone, so ringPoints is centred on the origin again
		// when it is handed to Car.
		Car.setGeometry(hullPoints, ringPoints, pockets);
		GameView.refresh();
	}

	/**
	 * Advances the given cars by exactly one simulation unit. Any detected collision splits the
	 * step: cars advance only up to the event time, the hit is resolved, and the loop repeats with
	 * the remaining time until none is left. The flag picks resolution 1 for Simulation.begin,
	 * otherwise 5.
	 */
	public static final void simulateCars(Car[] cars, boolean flag) {
		float f1 = 1.0F;
		for (int i = Profiler.carCount - 1; i >= 0; i--) {
			cars[i].prepare(i);
		}

		int resolution = flag ? 1 : 5;
		while (f1 > 0.0F) {
			float f2 = f1;
			Simulation.begin(f1, resolution);
			for (int k = Profiler.carCount - 1; k >= 0; k--) {
				cars[k].collider.update(k, cars[k], f1);
			}

			for (int l = Profiler.carCount - 1; l >= 0; l--) {
				cars[l].collide(cars, l, f1);
			}

			// The event time comes back as an absolute time, so subtracting simTime turns it into
			// the sub-step length.
			boolean hit = Simulation.detect(cars, simTime, f1);
			if (hit) {
				f2 = Simulation.eventTime() - simTime;
			}
			for (int j1 = Profiler.carCount - 1; j1 >= 0; j1--) {
				cars[j1].advance(f2);
			}

			f1 -= f2;
			simTime += f2;
			// Resolving after the advance means the contact is handled with the cars at the moment
			// of impact.
			if (hit) {
				Simulation.resolve(cars);
			}
		}
	}

	/**
	 * Converts a frame delta to simulation units: at timeScale 1 a delta of 50 gives 0.5, and
	 * skipping multiplies that by 10. Returns true when no car reported flags. A Throwable from
	 * the step leaves flags at 0, so that case also returns true.
	 */
	public static boolean stepRace(int timeDelta) {
		if (RaceState.skipping) {
			// clearPause also resets RaceState.skipping and sets timeScale to 1, so the value 10
			// must be set after it. Because the flag is cleared, this block runs once per skip
			// request.
			clearPause();
			timeScale = 10F;
			// Removes every matching effect one at a time, searching again after each removal
			// until none is found.
			for (Effect effect = Viewport.projection().findEffect(6, 1); effect != null; effect = Viewport
					.projection().findEffect(6, 1)) {
				effect.remove();
			}

		}
		int flags = 0;
		try {
			flags = advanceCars(timeScale * timeDelta / 100F);
			Session.syncTime(simTime);
		} catch (Throwable throwable) {
		}
		return flags == 0;
	}

	// Moves the points by the offset with the given index
	public static synchronized void shiftRing(Vec3[] points, int index) {
		if (index < 6 && index >= 0) {
			for (int i = 0; i < points.length; i++) {
				points[i].x += pockets[index].x;
				points[i].y += pockets[index].y;
			}
		}
	}

	// Moves the points back by the offset with the given index
	public static synchronized void unshiftRing(Vec3[] points, int index) {
		if (index < 6 && index >= 0) {
			for (int i = 0; i < points.length; i++) {
				points[i].x -= pockets[index].x;
				points[i].y -= pockets[index].y;
			}
		}
	}

	/**
	 * Per car: above z 11.1328125, or outside the view, it is marked inactive and its mask bit is
	 * cleared. Otherwise it is marked active, any pending roll is applied, and its depth is
	 * stored.
	 */
	public final void updateSensors(Car[] cars) {
		for (int i = 0; i < Profiler.carCount; i++) {
			Car car = cars[i];
			if (car.position.z >= 11.1328125F) {
				sensorActive[i] = false;
				sensorMask &= ~(1 << i);
			} else if (Viewport.projection().isVisible(car.position, 3.7109375f, screenWidth >> 1, screenHeight >> 1)) {
				if (car.moving != 0) {
					applyRoll(car);
				}
				sensorActive[i] = true;
				sensorDistances[i] = Viewport.projection().depth(car.position);
				if ((car.flags & 4) != 0) {
					sensorMask |= 1 << i;
				}
			} else {
				sensorActive[i] = false;
				sensorMask &= ~(1 << i);
			}
		}
	}

	/**
	 * Turns the accumulated roll vector into a rotation of the car's node. The angle is distance
	 * over radius, converted from radians to degrees; the axis (vy, -vx) lies in the plane,
	 * perpendicular to the motion. Example: a roll of (3.7109375, 0) gives 1 radian, about 57.3
	 * degrees, around (0, -1, 0). The roll is zeroed afterwards so each displacement is applied
	 * once.
	 */
	public static void applyRoll(Car car) {
		if (car.rollX == 0.0f && car.rollY == 0.0f)
			return;
		float vx = car.rollX;
		float vy = car.rollY;
		float speed = (float)Math.sqrt(vx * vx + vy * vy);
		float radius = 3.7109375f;
		float angle = (speed / radius) * 57.295776F;
		float perpX = vy;
		float perpY = -vx;
		tmpVecB.set(perpX, perpY, 0.0f);
		tmpVecB.normalize();
		Renderer.rotate(angle, tmpVecB, car.node);
		car.rollY = 0.0f;
		car.rollX = 0.0f;
	}

	/**
	 * Draws the 42 segments joining consecutive hull points in red. A segment is skipped unless
	 * both projected ends fall inside the screen rectangle.
	 */
	public final void drawTrack(Graphics g) {
		ScreenPoint v3 = new ScreenPoint();
		ScreenPoint v4 = new ScreenPoint();
		Vec3 v5 = new Vec3();
		Vec3 v6 = new Vec3();
		g.setColor(0xff0000);
		int j = 0;
		for (; j < hullPoints.length - 1; j++) {
			v5.set(hullPoints[j]);
			v6.set(hullPoints[j + 1]);
			Viewport.projection().project(v5, v3, -1.0F);
			Viewport.projection().project(v6, v4, -1.0F);
			if (v3.x >= 0 && v3.x <= screenWidth && v4.x >= 0 && v4.x <= screenWidth && v3.y >= 0
					&& v3.y <= screenHeight && v4.y >= 0 && v4.y <= screenHeight) {
				g.drawLine(v3.x, v3.y, v4.x, v4.y);
			}
		}

	}

	/**
	 * A single wrap works for inputs in (-540, 540]: 190 becomes -170 and -180 becomes 180.
	 * Cameras 0, 18 and 19 get the same angle, and an existing aim is marked dirty so it gets
	 * recomputed.
	 */
	public static final void setHeading(float angle) {
		carAngle = angle;
		if (carAngle > 180F) {
			carAngle -= 360F;
		} else if (carAngle <= -180F) {
			carAngle += 360F;
		}
		Viewport.camera(0).setAngle(carAngle, 1.0F);
		Viewport.camera(18).setAngle(carAngle, 1.0F);
		Viewport.camera(19).setAngle(carAngle, 1.0F);
		if (RaceState.aimValid) {
			RaceState.aimDirty = true;
		}
	}

	/**
	 * Only mode 1 sets up timing, and the method returns true in all cases. The guide path is
	 * tried only with the guide on, no skip, the session not over and no power drag. It places
	 * three points 105.98828 units opposite the heading from car 0: one on the line and two
	 * 25.814453 to either side. onTrack is set only when all three fall outside the 81.31641 by
	 * 135.67578 box.
	 */
	public static final boolean startCountdown(int mode) {
		onTrack = false;
		countdownStart = 0;
		currentMode = mode;

		if (mode == 1) {
			int countdownDuration = 2500;
			float angle = 0.0F;
			float placementAngle = 0.0F;
			float carX = 0.0F;
			float carY = 0.0F;
			if (Flags.guideEnabled && !RaceState.skipping && !Session.isOver() && !dragActive) {
				angle = carAngle;
				carX = cars[0].position.x;
				carY = cars[0].position.y;
				float sinA = (float)Math.sin(carAngle * 0.017453292F);
				float cosA = (float)Math.cos(carAngle * 0.017453292F);
				Vec3 vec3_4 = new Vec3(-sinA, -cosA, 0.0F);
				vec3_4.normalize();
				vec3_4.scale(105.98828F);
				trackPosA.x = carX + vec3_4.x;
				trackPosA.y = carY + vec3_4.y;
				trackPosA.z = 0.0F;
				trackPosB.x = -vec3_4.y;
				trackPosB.y = vec3_4.x;
				trackPosB.z = 0.0F;
				trackPosB.normalize();
				trackPosB.scale(25.814453F);
				trackPosB.add(trackPosA);
				trackPosC.x = vec3_4.y;
				trackPosC.y = -vec3_4.x;
				trackPosC.z = 0.0F;
				trackPosC.normalize();
				trackPosC.scale(25.814453F);
				trackPosC.add(trackPosA);
				if (outsideBounds(trackPosA, 81.31641F, 135.67578F)
						&& outsideBounds(trackPosB, 81.31641F, 135.67578F)
						&& outsideBounds(trackPosC, 81.31641F, 135.67578F)) {
					onTrack = true;
				}
				// Combined with the x rotation of -90, this turns the placed camera to match the
				// heading: 270 minus the heading angle.
				placementAngle = 360.0F - 90.0F - angle;
			}
			// The long window runs 753 to 14823 ms; otherwise the countdown runs 0 to 2500 ms.
			if (onTrack) {
				startPos.x = carX;
				startPos.y = carY;
				startPos.z = -5F;
				startRot.x = -90F;
				startRot.z = placementAngle;
				Renderer.placeCamera(startRot, startPos, true);
				countdownDuration = 14823;
				countdownStart = 753;
				countdownEnd = countdownDuration;
				countdownNow = countdownStart;
			} else {
				countdownStart = 0;
				countdownEnd = countdownDuration;
				countdownNow = countdownStart;
			}
		}
		return true;
	}

	/**
	 * Only stops input. While running is false, tickCountdown advances countdownNow at three times
	 * the delta.
	 */
	public static final void lockInput() {
		running = false;
	}

	public static final void unlockInput() {
		// Jumps the countdown to its end. Clearing currentMode stops tickCountdown from firing the
		// mode 1 completion again.
		countdownNow = countdownEnd;
		running = true;
		if (!onTrack) {
			RaceState.cinematic = false;
		}
		speedScale = 1.0F;
		currentMode = -1;
	}

	/**
	 * The mode 1 completion fires once: unlockInput resets currentMode to -1.
	 */
	public final void tickCountdown(int timeDelta) {

		if (!running) {
			countdownNow += (int)(3F * (float)timeDelta);
		}
		switch (currentMode) {
			default:
				break;
			case 1:
				if (!onTrack) {
					if (countdownNow > countdownEnd) {
						countdownNow = countdownEnd;
					}
					// The product is computed in float, so the ratio is fractional. At
					// countdownNow 0 the sine is 1, giving 0.5 * 1 + 0.5 = 1.0. From 2343 ms on,
					// the wave is stretched by 2.5 before the 0.5 is added back.
					speedScale = (float)Math.sin(1.5707964F + 8.378628F * countdownNow / countdownEnd) * 0.5F;
					if (countdownNow >= 2343) {
						speedScale *= 2.5F;
					}
					speedScale += 0.5F;
				}
				if (countdownNow >= countdownEnd) {
					Session.pending().setFlag(8192);
					unlockInput();
				}
				break;
		}
		// After the start offset, the track view is dropped when trackPosA is no longer visible
		// and either the start point is also out of view or input is already unlocked.
		if (onTrack && countdownNow > countdownStart) {
			boolean trackVisible = Viewport.projection().isVisible(trackPosA, 35.329426F, screenWidth >> 1, screenHeight >> 1);
			boolean startVisible = Viewport.projection().isVisible(startPos, 0.0F, screenWidth >> 1, screenHeight >> 1);
			if (!trackVisible && (!startVisible || running)) {
				onTrack = false;
			}

		}
	}

	/**
	 * A value below 1 starts a 500 ms ramp of timeScale down to scale; a value of 1 or more starts
	 * the ramp back toward 1. Ignored while skipping.
	 */
	public static final void setPause(float scale) {

		if (RaceState.skipping) {
			return;
		}
		if (scale < 1.0F) {
			fadeTimer = 500;
			pauseActive = true;
			fading = true;
			minTimeScale = scale;
		} else {
			fadeTimer = 0;
			pauseActive = false;
			fading = false;
		}
	}

	public static final void clearPause() {
		pauseActive = false;
		timeScale = 1.0F;
		RaceState.skipping = false;
	}

	/**
	 * Ramps timeScale linearly over 500 ms between minTimeScale and 1. Example with a minimum of
	 * 0.1: 250 ms into a downward ramp, fadeTimer is 250 and the scale is 0.1 + 250 * 0.9 / 500 =
	 * 0.55. While held at the minimum, fadeTimer cycles from 0 to 1000 ms.
	 */
	public static final void tickFade(int timeDelta) {

		frameCounter += timeDelta;
		if (pauseActive && timeScale > minTimeScale) {
			fadeTimer -= timeDelta;
			// Reaching the minimum clamps the scale and zeroes fadeTimer, so the later upward ramp
			// begins from the minimum.
			timeScale = minTimeScale + fadeTimer * (1.0F - minTimeScale) / 500F;
			if (timeScale <= minTimeScale) {
				timeScale = minTimeScale;
				fadeTimer = 0;
			}
		} else if (!pauseActive && timeScale < 1.0F) {
			// After setPause with a value of 1 or more, fadeTimer climbs from 0, so after 500 ms
			// the formula gives exactly 1, and the scale is clamped there.
			fadeTimer += timeDelta;
			timeScale = minTimeScale + fadeTimer * (1.0F - minTimeScale) / 500F;
			if (timeScale > 1.0F) {
				timeScale = 1.0F;
			}
		} else if (pauseActive && timeScale == minTimeScale) {
			fadeTimer += timeDelta;
			if (fadeTimer >= 1000) {
				fadeTimer = 0;
			}
		}

	}

	/**
	 * Places steerTarget at ghost car 0 plus a random offset of up to 3.7109375 * speedFactor in a
	 * random direction. A stat percent of 60 gives a factor of 0.4 and at most about 1.48 units;
	 * the factor never drops below 0.175. The result is clamped to the same limits that initSizes
	 * stores in carSizes[0] and [1].
	 */
	public static final void updateTrackPos() {
		steerTarget.set(ghostCars[0].position);
		speedFactor = 1.0F - (float)Easing.percent(Profiler.stat(Profiler.current()), 3) / 100F;
		if (speedFactor < 0.175F) {
			speedFactor = 0.175F;
		}
		float a5 = MathUtil.random() * 3.1415927F * 2.0F;
		float a6 = MathUtil.random();
		steerTarget.x += (float)Math.sin(a5) * 3.7109375F * speedFactor * a6;
		steerTarget.y += (float)Math.cos(a5) * 3.7109375F * speedFactor * a6;
		if (steerTarget.x < -51.628906F) {
			steerTarget.x = -51.628906F;
		} else if (steerTarget.x > 51.628906F) {
			steerTarget.x = 51.628906F;
		}
		if (steerTarget.y < -105.98828F) {
			steerTarget.y = -105.98828F;
		} else if (steerTarget.y > 105.98828F) {
			steerTarget.y = 105.98828F;
		}
		Renderer.updateSpot();
	}

	/**
	 * When inactive, boost turns on if any of cars 0 to 15 is not stopped; if all are stopped, the
	 * timer is zeroed. When active with time left, boost turns off. When active with the timer at
	 * 0, nothing changes. Returns the resulting state.
	 */
	public static final boolean checkFinished() {
		int i = 15;
		if (!boostActive || boostTimer > 0) {
			if (!boostActive) {
				for (; i >= 0; i--) {
					if (!cars[i].isStopped()) {
						boostActive = true;
						break;
					}
				}

				if (!boostActive) {
					boostTimer = 0;
				}
			} else {
				boostActive = false;
			}
		}
		return boostActive;
	}

	/**
	 * Strict comparisons: a point exactly on an edge, such as x = halfX, counts as inside and
	 * returns false.
	 */
	public static final boolean outsideBounds(Vec3 point, float halfX, float halfY) {
		if (point.x > halfX) {
			return true;
		}
		if (point.x < -halfX) {
			return true;
		}
		if (point.y > halfY) {
			return true;
		}
		return point.y < -halfY;
	}

	/**
	 * Returns the index of the edgeNormals point best aligned with the direction vec32 as seen
	 * from vec31, or -1 if none qualifies. The alignment must be positive and above 1 - 60 / d²,
	 * where d is the planar distance. Example: at d = 10 the dot must exceed 0.4; below about 7.75
	 * any positive dot passes. Points whose d over the squared direction length reaches 15 are
	 * rejected. Every pooled vector obtained here is released before returning.
	 */
	public static final int nearestSensor(Vec3 vec31, Vec3 vec32) {
		Vec3 vec33 = Vec3.obtain();
		Vec3 vec34 = Vec3.obtain();
		vec33.set(vec32);
		vec34.set(vec31);
		float f = (float)Math.sqrt(vec33.x * vec33.x + vec33.y * vec33.y);
		vec33.normalize();
		int i = -1;
		float f1 = 0.0F;
		Vec3 vec35 = Vec3.obtain();
		for (int j = 0; j < 6; j++) {
			vec35.set(vec34);
			edgeNormals[j].sub(vec35, vec35);
			float f3 = (float)Math.sqrt(vec35.x * vec35.x + vec35.y * vec35.y);
			float f4 = 1.0F - 60F / (f3 * f3);
			float f5 = f3 / (f * f);
			vec35.normalize();
			float f6 = vec35.dot(vec33);
			if (f6 > f1 && f6 > f4 && f5 < 15F) {
				f1 = f6;
				i = j;
			}
		}

		Vec3.release(vec33);
		Vec3.release(vec34);
		Vec3.release(vec35);
		return i;
	}

	/**
	 * With i of 0 or less, chooses the closest car to car 0 among those with none of flags 2, 4 or
	 * 8 and with its bit set in Profiler.activeMask. Then the heading turns toward the chosen car.
	 * Group 16 limits the search to cars 1 to 7 and group 17 to cars 9 to 15; otherwise cars 1 to
	 * 15 are searched. In mode 1 the group number is first lowered by 4.
	 */
	public static final int pickNearestCar(int i) {
		int k = 0;
		Vec3 vec3 = Vec3.obtain();
		float minDist = Float.MAX_VALUE;
		int idx = 1;
		int end = 15;
		int best = 0;
		Vec3 vec31 = Vec3.obtain();
		Vec3 vec32 = Vec3.obtain();

		if (i <= 0) {
			int j = RaceState.ballGroup;
			if (Profiler.mode(-1) == 1) {
				j -= 4;
			}
			// Both positions are halved, which scales every distance equally and keeps the
			// ordering of the candidates and the angle between them.
			if (j == 16) {
				end = 7;
			} else if (j == 17) {
				idx = 9;
			}
			for (k = idx; k <= end; k++) {
				if ((cars[k].flags & 14) == 0 && (Profiler.activeMask() & 1 << k) != 0) {
					vec31.set(cars[0].position);
					vec31.x = vec31.x / 2.0F;
					vec31.y = vec31.y / 2.0F;
					vec32.set(cars[k].position);
					vec32.x = vec32.x / 2.0F;
					vec32.y = vec32.y / 2.0F;
					vec31.sub(vec32, vec3);
					float dist = (float)Math.sqrt(vec3.x * vec3.x + vec3.y * vec3.y);
					if (dist < minDist) {
						minDist = dist;
						best = k;
					}
				}
			}

			i = best;
			// No candidate matched, so best stayed 0; the pooled vectors are released and the
			// heading is left alone.
			if (i == 0) {
				Vec3.release(vec31);
				Vec3.release(vec32);
				Vec3.release(vec3);
				return 0;
			}
		}
		vec31.set(cars[0].position);
		vec31.x = vec31.x / 2.0F;
		vec31.y = vec31.y / 2.0F;
		vec32.set(cars[i].position);
		vec32.x = vec32.x / 2.0F;
		vec32.y = vec32.y / 2.0F;
		vec31.sub(vec32, vec3);
		vec32.sub(vec31, vec3);
		// atan2(x, y) in degrees matches the (sin, cos) convention of carAngle, so the heading
		// points along the offset between the two cars.
		setHeading((float)(MathUtil.atan2(vec3.x, vec3.y) * 57.295780181884766));
		Vec3.release(vec31);
		Vec3.release(vec32);
		Vec3.release(vec3);
		return k;
	}

	/**
	 * Rebuilds the aim guide by replaying the shot on ghostCars. Without a second car the aim is
	 * cleared. f3 is how far car 0 may travel after its first contact before the replay stops.
	 * Example: a level percent of 50 gives 17.209635 + 34.419273 * 0.5 ≈ 34.42.
	 */
	public static final void updateRace() {

		if (Profiler.carCount <= 1) {
			RaceState.aimDirty = false;
			RaceState.aimValid = false;
			return;
		}
		RaceState.aimLocked = false;
		RaceState.aimActive = true;
		float f1 = (float)Math.sin(carAngle * 0.017453292F);
		float f2 = (float)Math.cos(carAngle * 0.017453292F);
		float f3 = 17.209635F + 34.419273F * Easing.percent(Profiler.player().level, 1) * 0.01F;
		RaceState.saveState();
		// With assist 0, a straight probe runs first from car 0 along the heading for 100 time
		// units. Exactly one hit becomes the aim target; otherwise the target is -1.
		if (Settings.assist == 0) {
			RaceState.restoreState();
			ghostCars[0].setDirection(f1, f2, 0.0F);
			ghostCars[0].setPosition(cars[0].position);
			ghostCars[0].direction.scale(10F);
			ghostCars[0].probe = true;
			Simulation.begin(100F, 1);
			for (int k = Profiler.carCount - 1; k >= 0; k--) {
				ghostCars[k].resetState();
				ghostCars[k].collider.update(k, ghostCars[k], 100F);
			}

			ghostCars[0].collide(ghostCars, Profiler.carCount, 100F);
			Simulation.detect(ghostCars, 0.0F, 100F);
			int l1 = ghostCars[0].collider.hitCount();
			ghostCars[0].advance(Simulation.eventTime());
			if (ghostCars[0].collider.contacts > 0 && l1 == 1) {
				RaceState.aimTarget = ghostCars[0].collider.firstHit();
			} else {
				RaceState.aimTarget = -1;
			}
			ghostCars[0].probe = false;
			RaceState.syncGhosts();
		}
		RaceState.restoreState();
		// The real launch uses the profile strength for the current power, plus heading, spin and
		// elevation, then steps the replay until simulateStep returns 0.
		int i1 = Profiler.profile(Profiler.current()).strength(RaceState.shotPower);
		ghostCars[0].launch(i1, carAngle, Settings.spinX, Settings.spinY, Settings.elevation);
		int i2 = 0;
		int j2 = 0;
		Renderer.beginGuide();
		cameraPos.set(ghostCars[0].direction);
		cameraPos.normalize();
		setPos(ghostCars[0].position, null, true);
		while (RaceState.simulateStep(ghostCars, Profiler.carCount, true) != 0) {
			int pending = Simulation.pending();
			int i3 = Session.counter(0);
			if (pending == 0 && Settings.assist != 0) {
				setPos(ghostCars[0].position, ghostCars[0].direction, false);
				if ((ghostCars[0].flags & 4) == 0) {
					continue;
				}
			} else {
				// The first pending event records the distance travelled and the event counter,
				// and freezes every ghost except car 0 and the hit car by zeroing their direction
				// and setting flags 2, 4 and 8.
				if (pending != 0 && i2 == 0) {
					startZ = ghostCars[0].travelled;
					setPos(ghostCars[0].positionAt(0), null, true);
					Renderer.endGuide();
					cameraPos.set(ghostCars[0].direction);
					if (cameraPos.x != 0.0F || cameraPos.y != 0.0F) {
						cameraPos.normalize();
						setPos(ghostCars[0].positionAt(0), null, true);
					}
					int l2;
					RaceState.aimTarget = l2 = Session.firstHit();
					j2 = i3;
					for (int l = Profiler.carCount - 1; l >= 0; l--) {
						if (l != 0 && l != l2) {
							ghostCars[l].setDirection(0.0F, 0.0F, 0.0F);
							ghostCars[l].flags |= 0xe;
						}
					}

					i2 = 1;
					continue;
				}
				// After the first event, the replay continues only while car 0 lacks flag 4, is
				// still within f3 of the contact point and is still moving, and no further event
				// has been counted.
				if (pending != 0 && i3 <= j2) {
					if ((ghostCars[0].flags & 4) == 0 && !(startZ + f3 < ghostCars[0].travelled)
							&& !ghostCars[0].isStopped()) {
						setPos(ghostCars[0].position, ghostCars[0].direction, false);
						continue;
					}
				} else if (i3 <= j2) {
					continue;
				}
			}
			break;
		}
		// No contact at all hides the guide and turns the aim off; a contact shows it, and an
		// unknown target falls back to 0.
		if (i2 == 0) {
			setPos(ghostCars[0].position, null, true);
			Renderer.endGuide();
			RaceState.aimActive = false;
			RaceState.aimTarget = -1;
			Renderer.guideNode.setRenderingEnable(false);
		} else {
			Renderer.guideNode.setRenderingEnable(true);
			setPos(ghostCars[0].position, null, true);
			Renderer.showGuide();
			if (RaceState.aimTarget == -1) {
				RaceState.aimTarget = 0;
			}
		}
		if (RaceState.aimTarget > 0) {
			tmpVecB.x = f1;
			tmpVecB.y = f2;
			tmpVecB.z = 0.0F;
			tmpVecB.normalize();
			tmpVecC.set(ghostCars[RaceState.aimTarget].directionAt(0));
			tmpVecC.normalize();
			// The dot of two unit vectors scaled by 256: parallel gives 256, perpendicular gives
			// 0.
			Easing.alignment = (int)(tmpVecB.dot(tmpVecC) * 256F);
			Renderer.showTarget(ghostCars[RaceState.aimTarget].positionAt(0), ghostCars[RaceState.aimTarget].directionAt(0));
		}
		Renderer.finishGuide();
		RaceState.aimValid = true;
		RaceState.aimDirty = false;

	}

	/**
	 * Re-aims only when the direction differs from the stored camera direction by a dot below
	 * 0.995, about 5.7 degrees, or when forced. With a null direction the stored one is reused and
	 * the dot stays 1, so only force re-aims.
	 */
	public static final void setPos(Vec3 position, Vec3 direction, boolean force) {
		float dot = 1.0F;
		if (direction != null) {
			tmpVecB.set(direction);
			tmpVecB.normalize();
			dot = tmpVecB.dot(cameraPos);
		} else {
			tmpVecB.set(cameraPos);
		}
		if (dot < 0.995F || force) {
			cameraPos.set(tmpVecB);
			Renderer.aim(position, tmpVecB, force);
		}
	}

	public static void finishRace() {
		// A shown overlay is hidden once, and its flag is cleared so it is not hidden twice.
		if (RaceState.overlayShown) {
			Renderer.hideOverlay();
			RaceState.overlayShown = false;
		}
		timeScale = 1.0F;
		Viewport.stop();
		Renderer.setState(Flags.outcome);
		Renderer.running = false;
	}

	/**
	 * Done bit 1 on the actor makes this grant fire once; later calls do nothing.
	 */
	public static void grantSpeed(Actor slot) {
		if (!slot.isDone(1)) {
			slot.markDone(1);
			Renderer.setState(Sound.base + 1);
		}
	}

	public static void grantBoost(Actor slot) {
		if (!slot.isDone(1)) {
			slot.markDone(1);
		}
	}

	public static void grantShield(Actor slot) {
		if (!slot.isDone(1)) {
			slot.markDone(1);
		}
	}

	public static void grantRepair(Actor slot) {
		if (!slot.isDone(1)) {
			slot.markDone(1);
		}
	}

	public static void grantStart(Actor slot) {
		if (!slot.isDone(1)) {
			RaceState.showMessage(-1);
			slot.markDone(1);
		}
	}

	/**
	 * Bit 1 runs the countdown setup once. Bit 2 locks input once, and only while the actor lacks
	 * flag 512.
	 */
	public static void grantFinish(Actor slot) {
		if (!slot.isDone(1)) {
			slot.markDone(1);
			if (startCountdown(1)) {
				slot.clearFlag(8192);
			}
			dragActive = false;
			if (onTrack) {
				RaceState.cinematic = false;
			}
			slot.clearFlag(8192);
		}
		if (!slot.hasFlag(512) && !slot.isDone(2)) {
			slot.markDone(2);
			lockInput();
		}
	}

	public static void resetCamera() {
		Viewport.projection().switchTo(Viewport.camera(18), 0, 0, 1.0F, 0);
	}

	@Override
	public boolean isPaused() {
		return false;
	}

	/**
	 * Marks every load step not yet done as pending and returns a progress weight: 1 per missing
	 * step for bits 1, 4, 8, 16, 64 and 512, 17 for bit 256, plus 1. Example: nothing done gives 6
	 * + 17 + 1 = 24; everything done gives 1.
	 */
	public int countUnset() {
		int i = 0;

		if ((doneFlags & 1) == 0) {
			pendingFlags |= 1;
			i++;
		}
		if ((doneFlags & 4) == 0) {
			pendingFlags |= 4;
			i++;
		}
		if ((doneFlags & 8) == 0) {
			pendingFlags |= 8;
			i++;
		}
		if ((doneFlags & 16) == 0) {
			pendingFlags |= 16;
			i++;
		}
		if ((doneFlags & 64) == 0) {
			pendingFlags |= 64;
			i++;
		}
		if ((doneFlags & 512) == 0) {
			pendingFlags |= 512;
			i++;
		}
		if ((doneFlags & 256) == 0) {
			pendingFlags |= 256;
			i += 17;
		}
		i++;
		return i;
	}

	@Override
	public void onAttach() {
	}

	@Override
	public int handleKey(int key, int status, boolean processed) {
		return Viewport.handleKey(key, status, processed);
	}

	public int adjustTime(int time) {
		return time;
	}

	@Override
	public void onDetach() {
	}

	@Override
	public void onStart() {
		clearPause();
	}

	@Override
	public void release() {
	}

	/**
	 * Runs at most one pending step per call, in the order 1, 16, 2, 4, 8, 64, 128, 512, 256, and
	 * returns false while work remains. The engine step repeats on later calls until
	 * Engine.isReady. With nothing pending, progress is set to 1 and true is returned; a Throwable
	 * is printed and also returns true.
	 */
	@Override
	public boolean updateLoad() {
		try {

			if ((pendingFlags & 1) != 0) {
				Renderer.loadScene();
				try {
					// A failure to load the image is swallowed, so the step still counts as done.
					cameraIcon = Image.createImage("/camera.png");
				} catch (Throwable e) {
				}
				pendingFlags &= ~1;
				doneFlags |= 1;
				return false;
			} else if ((pendingFlags & 16) != 0) {
				Renderer.loadTable();
				pendingFlags &= ~16;
				doneFlags |= 16;
				return false;
			} else if ((pendingFlags & 2) != 0) {
				Renderer.loadCue();
				pendingFlags &= ~2;
				doneFlags |= 2;
				return false;
			} else if ((pendingFlags & 4) != 0) {
				Renderer.loadBalls();
				pendingFlags &= ~4;
				doneFlags |= 4;
				return false;
			} else if ((pendingFlags & 8) != 0) {
				Renderer.loadPockets();
				pendingFlags &= ~8;
				doneFlags |= 8;
				return false;
			} else if ((pendingFlags & 64) != 0) {
				Renderer.loadLights();
				pendingFlags &= ~64;
				doneFlags |= 64;
				return false;
			} else if ((pendingFlags & 128) != 0) {
				Renderer.loadEffects();
				pendingFlags &= ~128;
				doneFlags |= 128;
				return false;
			} else if ((pendingFlags & 512) != 0) {
				Renderer.loadOverlay();
				pendingFlags &= ~512;
				doneFlags |= 512;
				return false;
			} else if ((pendingFlags & 256) != 0) {
				Engine.load();
				if (!Engine.isReady()) {
					return false;
				}
				pendingFlags &= ~256;
				doneFlags |= 256;
			}

			Renderer.setProgress(1.0F);
			pendingFlags = 0;

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
		// Restarts loading only when the view has not finished loading.
		if (!hasState(LOADED)) {
			setState(LOADING, true);
			activate();
		}
	}

	@Override
	public void onFocusChanged(boolean hasFocus) {
	}

	/**
	 * Order matters: the fade updates timeScale before the viewport uses it, and the countdown
	 * gets the scaled delta while the renderer gets the raw delta.
	 */
	@Override
	public void onTick(int timeDelta) {

		tickFade(timeDelta);
		Viewport.update((int)(timeDelta * timeScale));
		// Advances 90 degrees per second. Past 90 it wraps by -180 and flips direction, so a 1000
		// ms delta from 0 gives 90 and the next step crosses the wrap.
		wheelSpin += (timeDelta / 1000F) * 180F * 0.5F;
		if (wheelSpin > 90F) {
			spinDirection = !spinDirection;
			wheelSpin -= 180F;
		}

		if (leftSteer != 0) {
			GameCanvas.idleCounters[3] = 0;
			steerAccum -= leftSteer;
		}
		if (rightSteer != 0) {
			GameCanvas.idleCounters[3] = 0;
		}
		steerAccum = 0.0F;

		// An active boost counts down, and at 0 hands the cars to Profiler.finish. An inactive one
		// refills to 500 over 500 ms; a refill that starts exactly at 0 first sets flag 8192 on
		// the current session.
		if (boostActive) {
			boostTimer -= timeDelta;
			if (boostTimer <= 0) {
				boostTimer = 0;
				Profiler.finish(cars, -1, false);
			}
			boostRatio = boostTimer / 500F;
		} else if (boostTimer < 500) {
			if (boostTimer == 0 && Session.current() != null) {
				Session.current().setFlag(8192);
			}
			boostTimer += timeDelta;
			if (boostTimer >= 500) {
				boostTimer = 500;
			}
			boostRatio = boostTimer / 500F;
		} else {
			boostRatio = 1.0F;
		}

		tickFade(timeDelta);
		tickCountdown((int)(timeDelta * timeScale));
		Renderer.tick(timeDelta);
		updateSensors(cars);

	}

	/**
	 * Ignored, returning false, when a top child exists and is not of type 8. Behaviour depends on
	 * RaceState.phase; the pointer position is recorded at the end for every phase that gets past
	 * the child check.
	 */
	public boolean onPointerDragged(int pointerX, int pointerY) {
		GameView item = child(-1);
		if (item != null && item.type != 8) {
			return false;
		}
		Projection proj = Viewport.projection();

		switch (RaceState.phase) {
			case 0:
			case 5:
				// Phases 0 and 5: rotates the heading by the change between the grab angle stored
				// on press and the current angle from car 0 to the ground point under the finger,
				// wrapped to (-180, 180].
				if (!touchHeld && touchSeen) {
					Vec3 p1 = Vec3.obtain();
					Vec3 p2 = Vec3.obtain();
					Vec3 p3 = Vec3.obtain();
					p2.set(0.0F, 0.0F, -1.0F);
					p3.set(0.0F, 0.0F, 0.0F);
					proj.unproject(pointerX, pointerY, screenWidth, screenHeight, touchPoint);
					MathUtil.intersect(proj.eye, touchPoint, p2, p3, p1);
					Vec3 v = Vec3.obtain();
					p1.sub(cars[0].position, v);
					float f = headingOffset - (float)MathUtil.atan2(v.x, v.y) * 57.29578F;
					if (f > 180F) {
						f -= 360F;
					} else if (f <= -180F) {
						f += 360F;
					}
					setHeading(carAngle + f);
					Vec3.release(v);
					Vec3.release(p1);
					Vec3.release(p2);
					Vec3.release(p3);
				}
				break;
			case 1:
				// Power drag: the touch ray meets the plane z = -7.421875 at eye + t * ray, with t
				// = n·(p - eye) / n·ray. The offset from car 0 is rotated into car space by 90 +
				// carAngle. Example: a local x of 17.5 gives 7.5 after the 10 unit offset, so
				// power is MAX_POWER / 2. Leaving the ±10 band across the axis, or falling behind
				// the offset, ends the drag.
				if (dragActive) {
					proj.unproject(pointerX, pointerY, screenWidth, screenHeight, touchPoint);
					touchPoint.scale(1000F);
					Vec3 p1 = Vec3.obtain();
					Vec3 p2 = Vec3.obtain();
					Vec3 p3 = Vec3.obtain();
					p1.set(0.0F, 0.0F, -1.0F);
					p2.set(0.0F, 0.0F, -7.421875F);
					p3.set(proj.eye);
					p2.sub(p3);
					float f = p1.dot(p2) / p1.dot(touchPoint);
					touchPoint.scale(f);
					p3.add(touchPoint);
					Vec3 v = Vec3.obtain();
					p3.sub(cars[0].position, v);
					Transform t = new Transform();
					t.postRotate(90F + carAngle, 0.0F, 0.0F, 1.0F);
					float f1[] = { v.x, v.y, 0.0F, 1.0F };
					t.transform(f1);
					f1[0] -= 10F;
					Vec3.release(v);
					if (f1[1] > -10F && f1[1] < 10F && f1[0] > 0.0F) {
						RaceState.shotPower = (int)((f1[0] * RaceState.MAX_POWER) / 15F);
						RaceState.aimActive = true;
						if (RaceState.shotPower > RaceState.MAX_POWER) {
							RaceState.shotPower = RaceState.MAX_POWER;
						}
					} else {
						dragActive = false;
					}
					Vec3.release(p1);
					Vec3.release(p2);
					Vec3.release(p3);
					break;
				}
				if (!touchHeld && touchSeen) {
					// In view mode 1 the heading points straight at the touch point on the plane z
					// = -3.7109375.
					if (Viewport.mode() == 1) {
						proj.unproject(pointerX, pointerY, screenWidth, screenHeight, touchPoint);
						touchPoint.scale(1000F);
						Vec3 p1 = Vec3.obtain();
						Vec3 p2 = Vec3.obtain();
						Vec3 p3 = Vec3.obtain();
						p1.set(0.0F, 0.0F, -1.0F);
						p2.set(0.0F, 0.0F, -3.7109375F);
						p3.set(proj.eye);
						p2.sub(p3);
						float f = p1.dot(p2) / p1.dot(touchPoint);
						touchPoint.scale(f);
						p3.add(touchPoint);
						Vec3 v = Vec3.obtain();
						p3.sub(cars[0].position, v);
						setHeading((float)((MathUtil.atan2(v.x, v.y) * 360D)
								/ 6.283185307179586D));
						Vec3.release(v);
						Vec3.release(p1);
						Vec3.release(p2);
						Vec3.release(p3);
						break;
					}
					// In view mode 0, steering follows the swipe angle around the bottom centre of
					// the screen. The turn is the squared angle change in degrees times
					// turnSensitivity, with the sign of the change. Example: 0.1 rad gives 0.01 *
					// 57.29578 * 4 ≈ 2.29 degrees.
					if (Viewport.mode() == 0) {

						int sign = 1;
						float angle = (float)MathUtil.atan2((screenWidth >> 1) - pointerX, screenHeight - pointerY);

						if (angle - lastAngle < 0.0F) {
							sign = -1;
						}
						steerAccum += (angle - lastAngle) * (angle - lastAngle)
								* 57.29578F * turnSensitivity;
						steerAccum *= sign;
						setHeading(carAngle + steerAccum);
						steerAccum = 0.0F;
						lastAngle = angle;
						RaceState.aimActive = true;
					}
				}
				break;

			case 6:
			case 8:
				// Moves a car only when the pick is car 0, or on screen 13 with a valid pick.
				if (pickedCar != 0 && (GameCanvas.currentScreen != 13 || pickedCar == -1)) {
					break;
				}
				proj.unproject(pointerX, pointerY, screenWidth, screenHeight, touchPoint);
				touchPoint.scale(1000F);
				Vec3 p1 = Vec3.obtain();
				Vec3 p2 = Vec3.obtain();
				Vec3 p3 = Vec3.obtain();
				p1.set(0.0F, 0.0F, -1.0F);
				p2.set(0.0F, 0.0F, -3.7109375F);
				p3.set(proj.eye);
				p2.sub(p3);
				float f = p1.dot(p2) / p1.dot(touchPoint);
				touchPoint.scale(f);
				p3.add(touchPoint);
				cars[pickedCar].setPosition(p3);
				if (RaceState.phase == 6) {
					Profiler.place(cars[0]);
				}
				Vec3.release(p1);
				Vec3.release(p2);
				Vec3.release(p3);
				break;
			default:
				break;
		}
		lastY = pointerY;
		lastX = pointerX;
		return true;

	}

	/**
	 * Ignored, returning false, when a top child exists and is not of type 8. Phases 0, 1, 6 and 8
	 * cast cameraRig through the touch and pick the car it hits alone. Only phases 0 and 5 reach
	 * the ground check after the switch.
	 */
	public boolean onPointerPressed(int pointerX, int pointerY) {

		GameView item = child(-1);
		if (item != null && item.type != 8) {
			return false;
		}
		Projection proj = Viewport.projection();
		proj.unproject(pointerX, pointerY, screenWidth, screenHeight, touchPoint);

		int k = 16;
		switch (RaceState.phase) {
			case 0: {
				RaceState.saveState();
				cameraRig.setDirection(touchPoint.x, touchPoint.y,
						touchPoint.z);
				cameraRig.setPosition(proj.eye);
				cameraRig.direction.scale(10F);
				RaceState.restoreState();
				Simulation.begin(100F, 1);
				// Resets all 17 ghost cars (indices 16 down to 0) so the probe collides with the
				// current positions, not with a stale replay.
				for (k = 16; k >= 0; k--) {
					ghostCars[k].resetState();
					ghostCars[k].collider.update(k, ghostCars[k], 100F);
				}

				cameraRig.collide(ghostCars, 16, 100F);
				Simulation.detect(ghostCars, 0.0F, 100F);
				if (cameraRig.collider.hitCount() == 1) {
					pickedCar = cameraRig.collider.firstHit();
					if (pickedCar == 0) {
						touchHeld = true;
					}
				} else {
					pickedCar = -1;
				}
				break;
			}
			case 1:
			case 8: {
				RaceState.saveState();
				cameraRig.setDirection(touchPoint.x, touchPoint.y,
						touchPoint.z);
				cameraRig.setPosition(proj.eye);
				cameraRig.direction.scale(10F);
				RaceState.restoreState();
				Simulation.begin(100F, 1);
				for (k = 16; k >= 0; k--) {
					ghostCars[k].resetState();
					ghostCars[k].collider.update(k, ghostCars[k], 100F);
				}

				cameraRig.collide(ghostCars, 16, 100F);
				Simulation.detect(ghostCars, 0.0F, 100F);
				if (cameraRig.collider.hitCount() == 1) {
					pickedCar = cameraRig.collider.firstHit();
					if (pickedCar == 0) {
						touchHeld = true;
					}
				} else {
					pickedCar = -1;
				}
				// The local startPos and cameraPos hide the static fields of the same names; those
				// fields are not changed here.
				Vec3 startPos = new Vec3(touchPoint.x, touchPoint.y, touchPoint.z);
				startPos.scale(1000.0F);
				Vec3 p1 = Vec3.obtain();
				Vec3 cameraPos = Vec3.obtain();
				Vec3 p3 = Vec3.obtain();
				p1.set(0.0F, 0.0F, -1.0F);
				cameraPos.set(0.0F, 0.0F, -3.7109375F);
				p3.set(proj.eye);
				cameraPos.sub(p3);
				float f6 = p1.dot(cameraPos) / p1.dot(startPos);
				startPos.scale(f6);
				p3.add(startPos);

				if (RaceState.phase == 1) {
					// The camera icon is drawn with its left edge at the screen centre and its
					// bottom at the screen bottom, and this region matches that area.
					if (pointerY > screenHeight - cameraIcon.getHeight() && pointerX > screenWidth >> 1
							&& pointerX < (screenWidth >> 1) + cameraIcon.getWidth()) {
						if (Viewport.mode() == 0 && Keys.device.hasTouch()) {
							Viewport.next();
						} else if (Viewport.mode() == 1) {
							Viewport.reset();
						}
						Vec3.release(p1);
						Vec3.release(cameraPos);
						Vec3.release(p3);
						return true;
					}
					Vec3 p4 = Vec3.obtain();
					p3.sub(cars[0].position, p4);
					Transform t = new Transform();
					t.postRotate(90F + carAngle, 0.0F, 0.0F, 1.0F);
					float f1[] = { p4.x, p4.y, 0.0F, 1.0F };
					t.transform(f1);
					Vec3.release(p4);
					f1[0] -= 10F;
					float v2 = 4.5F;
					if (Viewport.mode() == 1) {
						v2 *= 2.0F;
					}
					// A drag starts only inside a band ahead of car 0, ±4.5 units across (±9 in
					// view mode 1) and beyond the current power mark, 15 * shotPower / MAX_POWER
					// units. Elsewhere, the press starts a heading swipe instead.
					if (f1[1] > -v2 && f1[1] < v2 && f1[0] > (15F * RaceState.shotPower) / RaceState.MAX_POWER) {
						dragActive = true;
						touchHeld = true;
						RaceState.shotPower = (int)((f1[0] * RaceState.MAX_POWER) / 15F);
						RaceState.aimActive = true;
						if (RaceState.shotPower > RaceState.MAX_POWER) {
							RaceState.shotPower = RaceState.MAX_POWER;
						}
					} else {
						touchSeen = true;
						if (Viewport.mode() == 0) {
							lastAngle = (float)MathUtil.atan2((screenWidth >> 1) - pointerX, screenHeight - pointerY);
						}
					}
				}
				Vec3.release(p1);
				Vec3.release(cameraPos);
				Vec3.release(p3);
				return true;
			}
			case 5:
				break;
			case 6: {
				RaceState.aimTarget = -1;
				RaceState.syncGhosts();
				// The probe radius is raised for this pick only and set back afterwards to
				// 1.8554688.
				cameraRig.radius = 3.7109375F;
				cameraRig.setDirection(touchPoint.x, touchPoint.y, touchPoint.z);
				cameraRig.setPosition(proj.eye);
				cameraRig.direction.scale(10F);
				RaceState.restoreState();
				Simulation.begin(100F, 1);
				for (k = 16; k >= 0; k--) {
					ghostCars[k].resetState();
					ghostCars[k].collider.update(k, ghostCars[k], 100F);
				}

				cameraRig.collide(ghostCars, 16, 100F);
				Simulation.detect(ghostCars, 0.0F, 100F);
				if (cameraRig.collider.hitCount() == 1) {
					pickedCar = cameraRig.collider.firstHit();
					if (pickedCar == 0) {
						touchHeld = true;
					}
				} else {
					pickedCar = -1;
				}
				cameraRig.radius = 1.8554688F;
				return true;
			}
			default:
				return true;
		}

		// check the camera icon
		if (pointerY > screenHeight - cameraIcon.getHeight() && pointerX > screenWidth >> 1
				&& pointerX < (screenWidth >> 1) + cameraIcon.getWidth()) {
			if (Viewport.mode() == 18) {
				Viewport.next();
			} else if (Viewport.mode() == 1) {
				Viewport.previous();
			}
			return true;
		}

		// Only presses that hit the ground plane z = 0 inside the ±carSizes[0] by ±carSizes[1]
		// area count. The angle from car 0 to that point is kept for the rotation in
		// onPointerDragged.
		MathUtil.intersect(proj.eye, touchPoint, new Vec3(0.0F, 0.0F, -1.0F), new Vec3(0.0F, 0.0F, 0.0F), hitPoint);

		if (hitPoint.x < -carSizes[0] || hitPoint.x > carSizes[0] || hitPoint.y < -carSizes[1]
				|| hitPoint.y > carSizes[1]) {
			return false;
		} else {
			touchSeen = true;
		}

		hitPoint.sub(cars[0].position);
		headingOffset = (float)MathUtil.atan2(hitPoint.x, hitPoint.y)
				* 57.29578F;

		return true;
	}

	/**
	 * The hold and steer state is cleared before the child check, so a release always ends a
	 * touch.
	 */
	public boolean onPointerReleased(int pointerX, int pointerY) {
		leftSteer = 0;
		rightSteer = 0;
		touchHeld = false;
		touchSeen = false;
		GameView item = child(-1);
		if (item != null && item.type != 8) {
			return false;
		}
		Projection proj = Viewport.projection();
		int k = -1;
		switch (RaceState.phase) {
			case 0:
			case 1:
				if (pickedCar != -1) {
					proj.unproject(pointerX, pointerY, screenWidth, screenHeight, touchPoint);

					RaceState.saveState();
					cameraRig.setDirection(touchPoint.x, touchPoint.y,
							touchPoint.z);
					cameraRig.setPosition(proj.eye);
					cameraRig.direction.scale(10F);
					RaceState.restoreState();
					Simulation.begin(100F, 1);
					int i1 = 16;
					for (; i1 >= 0; i1--) {
						ghostCars[i1].resetState();
						ghostCars[i1].collider.update(i1, ghostCars[i1], 100F);
					}

					cameraRig.collide(ghostCars, 16, 100F);
					Simulation.detect(ghostCars, 0.0F, 100F);
					// A pick is confirmed only when the release ray hits the same car the press
					// did. Car 0 advances the mode, or the screen in phase 1; any other car that
					// is not yet the target becomes the aim through pickNearestCar.
					if (cameraRig.collider.hitCount() == 1) {
						k = cameraRig.collider.firstHit();
					}
					if (pickedCar == k) {
						if (pickedCar == 0) {
							if (RaceState.phase == 0) {
								((RaceState) this).setMode(1);
							} else {
								WCP20103D.instance.setScreen(42);
							}
						} else if (pickedCar != RaceState.aimTarget) {
							pickNearestCar(cameraRig.collider.firstHit());
						}
					} else {
						pickedCar = -1;
					}
				} else if (Viewport.mode() == 16) {
					Viewport.reset();
				}
				break;
			case 6:
				// Placement ends only when RaceState.canPlace accepts car 0's spot and car 0 was
				// the one picked.
				if (RaceState.canPlace(cars[0])) {
					if (pickedCar == 0) {
						((RaceState) this).setMode(0);
						close(4);
					}
				}
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Draws nothing while hidden or in state 1024 or LOADING. Phase 11 turns off aim, track and
	 * cinematic drawing for the frame without changing the stored flags.
	 */
	public void paint(Graphics g, int x, int y, boolean focused) {
		if (isShown() && !hasState(1024) && !hasState(LOADING)) {
			float f1 = (float)Math.sin(carAngle * 0.017453292F);
			float f2 = (float)Math.cos(carAngle * 0.017453292F);
			boolean cinematic = RaceState.cinematic;
			boolean showTrack = onTrack;
			boolean aimValid = RaceState.aimValid;
			if (RaceState.phase == 11) {
				aimValid = false;
				showTrack = false;
				cinematic = false;
			}
			Renderer.render(g, f1, f2, cinematic, showTrack, aimValid);
			if (RaceState.phase == 6 && Placement.stage == 0) {
				Renderer.renderPlacement(g);
			}
			if (RaceState.phase == 1 && Profiler.state() == 0
					&& (Viewport.mode() == 0 || Viewport.mode() == 1 || Viewport.mode() == 18)
					&& Keys.device.hasTouch()) {
				// Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, which puts the icon just right of
				// centre at the bottom edge.
				g.drawImage(cameraIcon, screenWidth >> 1, screenHeight, 36);
			}
			// Screen 11 shows the hull outline and the label and value of carSizes[hudIndex], so
			// hudIndex must stay within 0 to 8.
			if (GameCanvas.currentScreen == 11) {
				drawTrack(g);
				TextUtil.drawText(g, Texts.labels[hudIndex], -1, GameCanvas.centerX, GameCanvas.centerY, 33, 0);
				TextUtil.drawText(g, Float.toString(carSizes[hudIndex]).toCharArray(), -1, GameCanvas.centerX,
						GameCanvas.centerY, 17, 0);
			}
		}
	}

	/**
	 * Unlocks input, which also jumps the countdown to its end, then returns every pooled vector.
	 */
	public void cleanup() {
		unlockInput();
		Vec3.releaseAll();
	}

	public void onChildRemoved(GameView child) {
	}

	public void onChildAdded(GameView child) {
	}

	public final void paintOverlay(Graphics g) {
	}
}
