import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Serves three roles. Built with no arguments, it is this build's canvas: it paints the MIDlet and
 * passes keys and hiding on. Built with a MIDlet, it is the splash canvas that loads the check
 * strings and the splash image. Built with a game, it holds one car's driving state.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public AppTHQjuiced2 game;
	public int trackIndex;
	public int heading;
	public int speed;
	public int grip;
	public int maxSpeed;
	public int drag;
	public int gain;
	public int drift;
	public int pending;
	public int shift;
	public int[] frameTimes;
	public boolean raceFinished;
	public int lapCount;
	public int[] probeSegments;
	// Packed probe points around the car (x in the high 32 bits)
	public long[] probePoints;
	public int nodeIndex;
	public int sampleCount;
	public int progress;
	public int sector;
	public int probeLength;
	public int probeAngle;
	public int hitProbe;
	public int extraTime;
	public int penaltyTicks;

	public Vec2 position;

	public Vec2 velocity;
	public int momentum;
	public int angle;
	public int targetAngle;
	public int smoothAngle;
	public int turnRate;
	public int turnVelocity;
	public int steerValue;
	public boolean isBraking;
	public int boostCharge;
	public int brakeTicks;
	public int boostTicks;
	public boolean crashed;
	public boolean finished;


	// Check strings, decoded one per frame while the splash is shown
	static String[] strings = new String[20];


	// Encrypted resource blob: byte 0 is the format version, bytes 1-7 are hashed together with
	// the decoded key into a SHA-1 digest that seeds RC4 for the remaining bytes. The plaintext
	// holds a length, a -1 marker, the check strings and a splash image, followed by a SHA-1 MAC.
	private static byte[] data = {
		2, -2, -113, 46, -27, -17, 55, 63, 113, -41,
		-90, -36, 5, -3, 69, 124, -112, 39, -31, -127,
		-46, -72, -13, -102, -88, 32, -110, -5, 42, -25,
		102, -56, 113, -54, 77, -103, -12, 46, 80, 35,
		8, -82, 1, 61, 19, 119, 118, 61, 79, 77,
		-11, -13, 52, 117, 44, 92, 113, -31, 68, -70,
		-60, 4, 45, -34, -31, 55, 33, 5, 114, -102,
		-24, 2, 71, -69, -4, 67, 17, 86, -91, 116,
		-71, -17, 31, 74, 30, 1, 106, -71, -69, 80,
		-13, -93, 17, -39, 79, -26, -124, -25, 117, -23,
		-77, 68, -91, -63, 93, -32, -114, -28, 44, -47,
		125, 50, 81, 87, -31, -99, -6, -51, -85, -73,
		121, 76, -122, 89, 86, -111, -98, 121, 116, -71,
		126, 106, -46, -76, -46, -116, -21, 43, -73, 82,
		-29, 47, 63, 111, -59, 83, 23, -66, -39, -48,
		-128, 4, 4, -70, 12, 52, -56, -52, -88, -119,
		-5, 34, -125, -84, 112, 87, -69, 76, 104, -23,
		-51, -88, 5, -95, 98, 21, 84, -60, 48, -122,
		-38, -99, -45, 68, 41, 109, 111, 41, 112, 108,
		13, -57, -7, 50, 41, 49, 54, -26, 54, 28,
		-57, 99, 76, 26, 4, -38, 127, 16, -127, -12,
		48, 126, 124, -89, -121, -55, -2, 33, -100, 81,
		-112, 12, 14, 29, -52, 117, 29, 39, 45, 62,
		39, -80, 34, -2, -88, 76, 82, -14, 48, 97,
		-108, 46, 93, -66, 3, -46, -50, 107, -108, 68,
		93, 17, 54, -34, -106, 7, -107, -46, 65, 87,
		76, -12, 80, -122, 65, -107, -10, -126, -92, -27,
		-109, -64, 13, 97, -86, -26, 43, -109, 76, 94,
		-72, -9, -22, -112, -80, 123, -70, 22, -73, 70,
		106, 116, -64, -8, 22, 8, -121, -84, 78, -95,
		-115, -55, 119, 33, -77, 127, -68, -75, -77, -64,
		101, 69, -44, 69, -89, 9, 83, -89, 8, 121,
		-26, 60, 64, -1, -22, -112, 109, 5, 16, -28,
		21, -104, 54, 113, 103, -23, 78, -38, 97, 122,
		8, -23, 78, -39, -100, -1, -125, 117, 23, -50,
		107, -93, 0, 5, 15, -68, 78, -11, 27, -34,
		22, 27, 92, 89, 91, -94, -128, -72, -101, 41,
		51, 6, -10, -81, -117, 70, -49, 59, 55, -91,
		107, 8, -87, 20, -14, 6, -96, 95, 80, 49,
		-11, 84, 70, -24, 80, 85, 11, 48, -100, -111,
		123, -125, 73, -109, -100, 91, 41, -66, 67, -64,
		106, -128, 114, -90, 19, 78, -126, 119, -89, -57,
		33, 100, 29, 115, 75, 103, 97, -59, 121, 121,
		75, -88, -1, 124, 90, -21, -59, -120, 45, -48,
		-127, -93, -105, 91, 34, 78, -46, -23, 9, 54,
		127, -36, -83, 50, 84, -83, -32, 39, -33, 85,
		87, -19, 44, -95, 2, 111, 69, -97, 104, 75,
		109, -37, 61, -128, 66, 46, 13, 71, -10, 38,
		-66, 43, -122, 17, 1, 99, -110, -97, 71, -3,
		55, -72, -112, 79, -107, -100, 43, -76, 87, 76,
		-87, 31, 125, 91, -27, 38, 26, 59, 2, -6,
		58, -56, -124, 55, 37, 66, -29, 80, 125
	};

	private byte version = 2;
	// RC4 state
	private final byte[] S = new byte[256];
	private int i_local;
	private int j_local;
	// SHA-1 state
	private int H0;
	private int H1;
	private int H2;
	private int H3;
	private int H4;
	private long totalBits;
	private int bufferFill;
	private byte[] Mn;
	private int[] Wt;
	private static int runCount = 0;

	// Each guarded method only runs when its check string hashes to the expected value
	// offset by the splash time
	private static long boostCheck = -500986963;
	private static int steerCheck = -1757983097;
	private static int angleCheck = -1256792633;
	static int trackCheck = 19546;
	static long releaseCheck = 815846602;
	static int accelCheck = 19526;
	static long updateCheck = 19526;
	private static int brakeCheck = -531976851;
	private static long headingCheck = -282501177;
	private static long sideCheck = 285017570;
	static long mixCheck = 1319798952;

// This build's canvas: attach() creates it; startup() sets its listener and shows it.
public GameCanvas()
{
}
public GameCanvas(AppTHQjuiced2 game)
{
	// Five slots, one per probe point built in updateProbePoints. Index 4 is the car's centre.
	probeSegments = new int[5];
	probePoints = new long[5];
	position = new Vec2();
	velocity = new Vec2();
	this.game = game;
}
public final void updateFrame(int phase) {
	// If the check string does not hash to the expected value, the car keeps its state unchanged
	// for this frame.
	if (mixCheck != hashString(strings[17]) - elapsedTime) return;
	// With gridSlot 4 the scale is 10. Each slot below 4 adds 3, so gridSlot 2 gives 16.
	int scale = 10 + -(game.gridSlot - 4) * 3;
	int force = AppTHQjuiced2.scaledSin((phase << 7) + (drift >> 5), scale);
	if (raceFinished || penaltyTicks > 0) {
		force = 0;
		penaltyTicks--;
	} else {
		// A car more than 4 nodes behind the player gets half the force.
		if (progress < AppTHQjuiced2.playerCar.progress - 4) force >>= 1;
	}

	AppTHQjuiced2 track = game;
	long side = probePoints[4];
	// The cast binds before the shift, so this takes the low 32 bits (z) and then scales them
	// down.
	int pz = (int) side >> 12;
	int nodeIdx = nodeIndex;
	// The high 32 bits of the packed point hold x
	int px = (int) (side >> 32) >> 12;

	// Wraps the last node back to 0, so segmentCount must be above zero.
	int next = (nodeIdx + 1) % track.segmentCount;
	int x = track.leftEdge[nodeIdx][0] >> 12;
	int y = track.leftEdge[nodeIdx][1] >> 12;
	int b = track.leftEdge[next][0] >> 12;
	int b2 = track.leftEdge[next][1] >> 12;
	int c = track.layoutGrid[next][0] >> 12;
	int c2 = track.layoutGrid[next][1] >> 12;
	int d = track.layoutGrid[nodeIdx][0] >> 12;
	int d2 = track.layoutGrid[nodeIdx][1] >> 12;

	// Determine which triangle of the nodeIndex segment the point lies in
	boolean firstTri = AppTHQjuiced2.sideOfLine(x, y, c, c2, px, pz) &&
		AppTHQjuiced2.sideOfLine(c, c2, b, b2, px, pz) &&
		AppTHQjuiced2.sideOfLine(b, b2, x, y, px, pz);

	int psi = -track.buffer[nodeIdx];
	int delta = track.buffer[next];
	int phi = 128 - delta;

	int offset = firstTri
		? AppTHQjuiced2.interpolateHeight(x, y, psi, b, b2, -track.buffer[next], c, c2, phi, px, pz)
		: AppTHQjuiced2.interpolateHeight(x, y, psi, c, c2, phi, d, d2, 128 - track.buffer[nodeIdx], px, pz);

	offset += force;
	// Keeps only the whole part of the offset. The tests below compare it against 25.
	offset >>= 16;

	int magnitude = Math.abs(offset);

	if (raceFinished || finished) {
		crashed = true;
		// Above half of maxSpeed the car sheds 600 momentum per frame instead of accelerating.
		if (momentum > (maxSpeed >> 1)) {
			momentum -= 600;
		} else {
			accelerate();
		}
	} else if (magnitude > 25) {
		// 230/256 is about 90% of maxSpeed.
		if (momentum > maxSpeed * 230 >> 8 && !isBraking) {
			applyBrake();
		} else {
			accelerate();
		}
	} else {
		if (isBraking) releaseBrake();
		accelerate();
	}

	// Point on the racing line at the current node
	int leftBlend = track.buffer[nodeIndex] + force;
	// A blend of 0 gives the left edge and 128 gives the right edge, so 64 is the midpoint. The
	// final >> 8 matches the position >> 8 scale used for carX and carY.
	int leftX = (track.leftEdge[nodeIndex][0] + ((track.layoutGrid[nodeIndex][0] - track.leftEdge[nodeIndex][0]) * leftBlend >> 7)) >> 8;
	int leftY = (track.leftEdge[nodeIndex][1] + ((track.layoutGrid[nodeIndex][1] - track.leftEdge[nodeIndex][1]) * leftBlend >> 7)) >> 8;

	// Point on the racing line three nodes ahead
	int rightIdx = (nodeIndex + 3) % track.segmentCount;
	int rightBlend = track.buffer[rightIdx] + force;
	int rightX = (track.leftEdge[rightIdx][0] + ((track.layoutGrid[rightIdx][0] - track.leftEdge[rightIdx][0]) * rightBlend >> 7)) >> 8;
	int rightY = (track.leftEdge[rightIdx][1] + ((track.layoutGrid[rightIdx][1] - track.leftEdge[rightIdx][1]) * rightBlend >> 7)) >> 8;

	// Get car position (convert from fixed point)
	int carX = position.x >> 8;
	int carY = position.y >> 8;

	// Probe point 300 units along the reversed heading
	int probeDist = 300;
	int probeX = carX + AppTHQjuiced2.scaledSin(currentHeading() + 180, probeDist);
	int probeY = carY + AppTHQjuiced2.scaledSin(currentHeading() + 180 + 90, probeDist);

	// Side of the racing line the car is on
	boolean leftOfTrackline = isClockwise(leftX, leftY, rightX, rightY, carX, carY);
	// Full steering lock, pointed back toward the racing line.
	int baseSteerAngle = leftOfTrackline ? -255 : 255;

	// Check whether the probe lies on the other side of the racing line than the car
	boolean probesOppositeSide = leftOfTrackline != isClockwise(leftX, leftY, rightX, rightY, probeX, probeY);
	int targetSteerAngle = baseSteerAngle;
	if (probesOppositeSide) {
		targetSteerAngle = -targetSteerAngle;
	}

	if (!raceFinished && !finished) {
		// On matching nodes, boost near the end of the race or at random
		if (track.buffer[nodeIndex] % (track.position + 1) == 0
				&& (progress > track.position * track.segmentCount - 10 || (Stopwatch.random.nextInt() & (boostTicks <= 0 && progress >= 2 ? 63 : 15)) == 0)) {
			triggerBoost();
		}

		if (progress < 1) {
			// 255 >> 9 is 0 and -255 >> 9 is -1, so the car barely steers on its first node.
			steerValue = targetSteerAngle >> 9;
		} else if (progress < 5) {
			// 20/256 is about an 8% blend per frame.
			steerValue = steerValue + ((((targetSteerAngle - steerValue) * 20) >> 8));
		} else if (progress - 10 > AppTHQjuiced2.playerCar.progress) {
			if (AppTHQjuiced2.signum(steerValue) != AppTHQjuiced2.signum(targetSteerAngle)) {
				// A car more than 10 nodes ahead of the player snaps to a minimal ±1 on a side
				// change instead of blending across zero.
				steerValue = AppTHQjuiced2.signum(targetSteerAngle);
			} else {
				// Smoothly interpolate toward target steering angle using exponential moving average
				// Formula: newSteer = oldSteer + ((target - oldSteer) * 70) >> 8 (roughly 27% blend)
				steerValue = steerValue + ((((targetSteerAngle - steerValue) * 70) >> 8));
			}
		} else {
			// Formula: newSteer = target
			steerValue = targetSteerAngle;
		}
	} else {
		// 70/256 is roughly a 27% blend per frame.
		steerValue = steerValue + ((((targetSteerAngle - steerValue) * 70) >> 8));
	}
	applySteering(steerValue);
}

final void updateProbePoints() {
	if (trackCheck != hashString(strings[6]) - elapsedTime) return;
	int currentHeading = currentHeading();
	int leftDist = probeLength;
	int leftAngle = probeAngle;

	// Probes 0 and 1 sit probeLength away at ±probeAngle from the reversed heading. Probes 2 and 3
	// are their mirror images, and probe 4 is the car's own position.
	int leftDx = AppTHQjuiced2.scaledSin(currentHeading + 180 - leftAngle, leftDist);
	int leftDy = AppTHQjuiced2.scaledSin(currentHeading + 180 - leftAngle + 90, leftDist);
	int rightDx = AppTHQjuiced2.scaledSin(currentHeading + 180 + leftAngle, leftDist);
	int rightDy = AppTHQjuiced2.scaledSin(currentHeading + 180 + leftAngle + 90, leftDist);

	probePoints[0] = pack(position.x + leftDx, position.y + leftDy);
	probePoints[1] = pack(position.x + rightDx, position.y + rightDy);
	probePoints[2] = pack(position.x - rightDx, position.y - rightDy);
	probePoints[3] = pack(position.x - leftDx, position.y - leftDy);
	probePoints[4] = pack(position.x, position.y);

	int successCount = 0;
	while (advanceProbe(0) > 0 && successCount++ < 6) continue;
	successCount = 0;
	while (advanceProbe(1) > 0 && successCount++ < 6) continue;
	successCount = 0;
	while (advanceProbe(2) > 0 && successCount++ < 6) continue;
	successCount = 0;
	while (advanceProbe(3) > 0 && successCount++ < 6) continue;
	successCount = 0;
	while (advanceProbe(4) > 0 && successCount++ < 6) continue;
}
public final int minFrameTime() {
	if (trackCheck != hashString(strings[6]) - elapsedTime) return 0;
	int minTime = 0x7FFFFFFF;
	// With fewer than two samples the loop does not run and 0x7FFFFFFF is returned.
	for (int i = 1; i < AppTHQjuiced2.min(sampleCount, frameTimes.length); i++) {
		int delta = frameTimes[i] - frameTimes[i - 1];
		if (delta < minTime) {
			minTime = delta;
		}
	}
	return minTime;
}
public final void applyBrake() {
	if (brakeCheck != hashString(strings[10]) - elapsedTime) return;
	// A small spin is dropped entirely; a spin of 1000 or more is kept.
	if (Math.abs(turnVelocity) < 1000) {
		turnVelocity = 0;
	}
	crashed = true;
	if (momentum > 0) {
		momentum -= lerp(5000, 7500, drag);
	} else {
		// Moving backwards, the car loses only half of the acceleration amount.
		momentum -= lerp(4000, 7000, grip) >> 1;
	}

	// Reverse momentum never goes below -61440 (15 * 4096).
	if (momentum < -((15 * 4096))) {
		momentum = -((15 * 4096));
	}
	isBraking = true;
}
public final void applySteering(int value) {
	if (steerCheck != hashString(strings[2]) - elapsedTime) return;
	if (isBraking && turnVelocity != 0 && AppTHQjuiced2.signum(turnVelocity) != AppTHQjuiced2.signum(value)) {
		releaseBrake();
	}

	// maxSpeed must be at least 4096, or the divisor is zero and this throws. At momentum ==
	// maxSpeed the subtracted term is about 2048, so turnRate ends at 4000 here. At a standstill
	// it ends at 6048.
	int turnRate = 2048 - (Math.abs(momentum) / (maxSpeed >> 12) >> 1);
	turnRate += 4000;
	if (value != 0) turnRate = (turnRate * value >> 8);
	// 2304/4096 is 0.5625. A value of 256 at a standstill gives 6048 * 0.5625 = 3402.
	turnRate = 2304 * turnRate >> 12;
	// Reversing inverts the steering direction.
	if (0 > momentum) turnRate = -turnRate;
	this.turnRate = turnRate;
}
public final void triggerBoost() {
	if (boostCheck != hashString(strings[1]) - elapsedTime) return;
	if (boostCharge > 0) {
		releaseBrake();
		// A boost needs boostCharge. updatePhysics counts the 8 ticks down and clears them as soon
		// as boostCharge is gone or the car brakes.
		boostTicks = 8;
	}
}
static int lerp(int from, int to, int t) {
	if (mixCheck != hashString(strings[17]) - elapsedTime) return 0;
	// t runs from 0 to 256. For example, lerp(4000, 7000, 128) = 5500.
	return from + ((to - from) * t >> 8);
}
public final void accelerate() {
	if (accelCheck != hashString(strings[8]) - elapsedTime) return;
	int top = maxSpeed;
	int accel = lerp(4000, 7000, grip);
	if (boostTicks > 0) {
		top <<= 1;
		accel += accel >> 1;
	}

	// Acceleration falls linearly to zero as |momentum| reaches top, and turns negative above it.
	// Example: accel 5500, top 40960, momentum 20480, alpha 255 gives 5500 * 5 / 10 * 255 >> 8 =
	// 2739.
	momentum += accel * (top - Math.abs(momentum) >> 12) / (top >> 12) * grip >> 8;
}
final void updatePhysics(int ticks) {
	if (updateCheck != hashString(strings[9]) - elapsedTime) return;
	grip = 255;
	// Drifting ends once momentum falls below a steer-dependent fraction of maxSpeed (190/256 down
	// to 140/256).
	if (momentum < maxSpeed * lerp(190, 140, drag) >> 8) isBraking = false;
	if (boostCharge <= 0 || raceFinished) boostTicks = 0;
	if (boostTicks > 0) boostTicks--;
	int angleDiff = Math.abs(targetAngle - smoothAngle);
	// Angles are kept in degrees × 256, so 17920 caps the slip angle at 70°. Drag grows with the
	// square of its sine.
	if (angleDiff > 17920) angleDiff = 17920;
	int sinVal = AppTHQjuiced2.sinTableLookup(angleDiff >> 8) >> 8;
	int speedFactor = sinVal * sinVal >> 8;
	turnVelocity += ((turnRate - turnVelocity) * lerp(100, 138, gain)) >> 8;
	targetAngle += turnVelocity;

	// The player's heading follows the target slightly faster than the other cars'.
	if ((Object) this == AppTHQjuiced2.playerCar) {
		smoothAngle += ((targetAngle - smoothAngle) * (isBraking ? lerp(22, 27, gain) : lerp(24, 32, gain))) >> 8;
	} else {
		smoothAngle += ((targetAngle - smoothAngle) * (isBraking ? lerp(20, 25, gain) : lerp(22, 30, gain))) >> 8;
	}

	targetAngle += ((smoothAngle - targetAngle) * (isBraking ? lerp(35, 22, gain) : lerp(50, 43, gain))) >> 8;
	int finalAngle = targetAngle + (((smoothAngle - targetAngle) * 30) >> 8);
	angle += ((finalAngle - angle) * 150) >> 8;
	int dragFactor = lerp(5000, 7500, drag);
	momentum -= (dragFactor * speedFactor) >> 9;

	if (isBraking) momentum -= 800;

	// Equals momentum / 16 with the sign kept. Momentum beyond 2^23 would overflow the << 8.
	int speedMultiplier = momentum << 8 >> 12;

	// Velocity along the smoothed angle
	velocity.x = AppTHQjuiced2.scaleByAngle((-smoothAngle >> 8) + 90, speedMultiplier);
	velocity.y = AppTHQjuiced2.scaleByAngle(-smoothAngle >> 8, speedMultiplier);
	position.x += velocity.x;
	position.y += velocity.y;
}
public final int currentHeading() {
	if (headingCheck != hashString(strings[11]) - elapsedTime) return 0;
	// Returns 0 to 359 degrees. Example: fromAngle(0) = 23040, and toAngle(23040) = (90 + 270) %
	// 360 = 0.
	return toAngle(angle);
}
static boolean isClockwise(int x1, int y1, int x2, int y2, int x3, int y3) {
	if (sideCheck != hashString(strings[15]) - elapsedTime) return false;
	int cross = (x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1);
	// Collinear points (a cross product of 0) count as clockwise.
	return cross <= 0;
}
public final void releaseBrake() {
	if (releaseCheck != hashString(strings[7]) - elapsedTime) return;
	isBraking = false;
}
final boolean checkSegment(int index) {
	if (steerCheck != hashString(strings[2]) - elapsedTime) return false;
	AppTHQjuiced2 track = game;
	long side = probePoints[index];
	// The low 32 bits hold z.
	int z = (int) side;
	// The high 32 bits of the packed point hold x
	int x = (int) (side >> 32);

	int checkpointNodeIndex = probeSegments[index];
	int nextNodeIndex = (checkpointNodeIndex + 1) % track.segmentCount;
	boolean hit;

	// Edge and probe coordinates must all be shifted by the same 3 bits so the side test stays
	// consistent.
	if (AppTHQjuiced2.sideOfLine(track.leftEdge[checkpointNodeIndex][0] >> 3, track.leftEdge[checkpointNodeIndex][1] >> 3, track.leftEdge[nextNodeIndex][0] >> 3, track.leftEdge[nextNodeIndex][1] >> 3, x >> 3, z >> 3)) {
		AppTHQjuiced2.edgeNormal = track.getLeftEdgeAngle(checkpointNodeIndex) + 90;
		AppTHQjuiced2.hitLeftEdge = true;
		hit = true;
	} else if (AppTHQjuiced2.sideOfLine(track.layoutGrid[nextNodeIndex][0] >> 3, track.layoutGrid[nextNodeIndex][1] >> 3, track.layoutGrid[checkpointNodeIndex][0] >> 3, track.layoutGrid[checkpointNodeIndex][1] >> 3, x >> 3, z >> 3)) {
		// The right wall takes its angle from bits 9 to 17 of segmentFlags. The left wall uses
		// getLeftEdgeAngle.
		AppTHQjuiced2.edgeNormal = ((track.segmentFlags[checkpointNodeIndex] >> 9) & 511) - 90;
		AppTHQjuiced2.hitLeftEdge = false;
		hit = true;
	} else {
		hit = false;
	}

	if (hit) {
		hitProbe = index;
	}

	return hit;
}
private int advanceProbe(int trackPointIndex) {
	if (updateCheck != hashString(strings[9]) - elapsedTime) return 0;
	long point = probePoints[trackPointIndex];
	int x = (int) (point >> 32);
	int z = (int) point;
	AppTHQjuiced2 track = game;
	int current = probeSegments[trackPointIndex];
	int next = (current + 1) % track.segmentCount;
	if (AppTHQjuiced2.sideOfLine(track.leftEdge[next][0] >> 3, track.leftEdge[next][1] >> 3, track.layoutGrid[next][0] >> 3, track.layoutGrid[next][1] >> 3, x >> 3, z >> 3)) {
		// Left unwrapped so progress changes by exactly ±1 at the wrap. It is wrapped only after
		// progress is updated.
		next = current + 1;
	} else if (AppTHQjuiced2.sideOfLine(track.leftEdge[current][0] >> 3, track.leftEdge[current][1] >> 3, x >> 3, z >> 3, track.layoutGrid[current][0] >> 3, track.layoutGrid[current][1] >> 3)) {
		next = current - 1;
	} else {
		next = current;
	}
	if (next != probeSegments[trackPointIndex]) {
		if (trackPointIndex == 4) {
			progress += (next - probeSegments[trackPointIndex]);
			// Only the centre probe changes progress. Stepping back from node 0 gives -1 and skips
			// the heading reset.
			if (((next - probeSegments[trackPointIndex]) < 0) && next >= 0) {
				angle = fromAngle(track.getLeftEdgeAngle(next));
				targetAngle = fromAngle(track.getLeftEdgeAngle(next));
				smoothAngle = fromAngle(track.getLeftEdgeAngle(next));
			}
		}
		if (next < 0) {
			next += track.segmentCount;
		}
		next %= track.segmentCount;
		probeSegments[trackPointIndex] = next;
		return 1;
	}
	return 0;
}
public static int toAngle(int value) {
	if (updateCheck != hashString(strings[9]) - elapsedTime) return 0;
	int angle = (value >> 8) + 270;
	angle %= 360;
	if (angle < 0) {
		angle += 360;
	}
	return angle;
}
static int fromAngle(int deg) {
	if (angleCheck != hashString(strings[4]) - elapsedTime) return 0;
	// The inverse of toAngle for 0 to 359 degrees. Results stay in 0 to 92160.
	int angle = deg - 270;
	angle %= 360;
	if (angle < 0) {
		angle += 360;
	}
	return angle << 8;
}

static int dotProduct(int x1, int y1, int x2, int y2) {
	if (mixCheck != hashString(strings[17]) - elapsedTime) return 0;
	long product1 = (long) x1 * x2;
	long product2 = (long) y1 * y2;
	// A fixed-point dot product with 12 fraction bits: (4096, 0) · (4096, 0) gives 4096.
	return (int) ((product1 + product2) >> 12);
}

// Packs a probe point as x in the high 32 bits and y in the low 32 bits.
static long pack(int x, int y) {
	return ((long) x << 32) | (y & 0xFFFFFFFFL);
}

// Initialize RC4 Key Schedule Algorithm
private void initRc4(byte[] keyInput) {

	for (int count = 0; count < 256; count++) {
		S[count] = (byte) count;
	}

	int j = 0;
	for (int i = 0; i < 256; i += 1) {
		// S and keyInput are signed bytes. Adding them signed differs from adding them unsigned
		// only by multiples of 256, which & 255 removes.
		j = (j + S[i] + keyInput[i % keyInput.length]) & 255;
		byte output = S[i];
		S[i] = S[j];
		S[j] = output;
	}

	i_local = 0;
	j_local = 0;

}

// Simple multiplicative string hash with XOR
static final int hashString(String s) {

	// Uses the platform default encoding. A null string throws here, outside the try. The loop
	// walks the bytes from last to first.
	byte[] bytes = s.getBytes();
	int vBits = 147;

	try {
		int length = bytes.length;
		while (length > 0) {
			vBits *= 147;
			vBits ^= bytes[--length];
		}
	} catch (Exception e) {
	}

	return vBits;
}

// Simple string decoder
// Each character: char = (char - 1) XOR counter
// where counter starts at 0 and increments for each character
private static String decodeString(String input) {
	char[] chars = new char[input.length()];
	input.getChars(0, input.length(), chars, 0);
	// Counter used as XOR key value
	int counter = 0;
	for (int i = 0; i < chars.length; ++i) {
		chars[i] = (char) (chars[i] - 1 ^ counter++);
	}
	return new String(chars);
}

// RC4 stream cipher; always reads from src offset 8 and writes from dst offset 0
private void crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
	int i = i_local;
	int j = j_local;
	for (int k = 0; k < len; k++) {
		// Update stream indices
		i = i + 1 & 255;
		j = (j + S[i]) & 255;
		// Swap S[i] and S[j]
		byte temp = S[i];
		S[i] = S[j];
		S[j] = temp;
		// XOR source with keystream
		dst[0 + k] = (byte) (src[8 + k] ^ S[S[i] + S[j] & 255]);
	}
	i_local = i;
	j_local = j;
}

// Initialize SHA-1 hash state
private final void resetHash() {
	H0 = 1732584193;
	H1 = -271733879;
	H2 = -1732584194;
	H3 = 271733878;
	H4 = 0;
	totalBits = 0L;
	bufferFill = 0;
	// Only this second assignment to H4 takes effect.
	H4 = -1009589776;
	Mn = new byte[64];
	Wt = new int[80];
}

// Write an integer as 4 big-endian bytes at offset
private static void writeInt(byte[] output, int offset, int value) {
	output[offset] = (byte) (value >> 24);
	output[offset + 1] = (byte) (value >>> 16);
	output[offset + 2] = (byte) (value >>> 8);
	output[offset + 3] = (byte) value;
}

// Process a 512-bit block with SHA-1
private void hashBlock(byte block[], int offset) {
	int w[] = Wt;
	for (int i = 0; i < 16; i += 1) {
		w[i] = block[offset] << 24 |
			(block[offset + 1] & 255) << 16 |
			(block[offset + 2] & 255) << 8 |
			block[offset + 3] & 255;
		offset += 4;
	}
	for (int i = 16; i < 80; i += 1) {
		int temp = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
		w[i] = temp << 1 | temp >>> 31;
	}
	int a = H0;
	int b = H1;
	int c = H2;
	int d = H3;
	int e = H4;
	int i;
	for (i = 0; i < 20; i += 1) {
		int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i] + 1518500249;
		e = d;
		d = c;
		c = b << 30 | b >>> 2;
		b = a;
		a = temp;
	}
	for (; i < 40; i += 1) {
		int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 1859775393;
		e = d;
		d = c;
		c = b << 30 | b >>> 2;
		b = a;
		a = temp;
	}
	for (; i < 60; i += 1) {
		int temp = (a << 5 | a >>> 27) + (b & c | (b & d) | (c & d)) + e + w[i] + -1894007588;
		e = d;
		d = c;
		c = b << 30 | b >>> 2;
		b = a;
		a = temp;
	}
	for (; i < 80; i += 1) {
		int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + -899497514;
		e = d;
		d = c;
		c = b << 30 | b >>> 2;
		b = a;
		a = temp;
	}
	H0 += a;
	H1 += b;
	H2 += c;
	H3 += d;
	H4 += e;
	totalBits += 512;
}


private final byte[] finishHash() {
	byte output[] = new byte[20];
	int offset = 0;
	byte block[];
	if ((block = Mn) != null) {
		int filled = bufferFill;
		// The bit length is taken before the 0x80 padding byte is added.
		long totalSize = (long) (filled << 3) + totalBits;
		block[filled++] = -128;
		// Past byte 56 there is no room for the 8-byte length, so an extra block is hashed. For
		// example, 56 buffered bytes become 57 here.
		if (filled > 56) {
			while (filled < 64) {
				block[filled++] = 0;
			}
			hashBlock(block, 0);
			filled = 0;
		}
		while (filled < 56) {
			block[filled++] = 0;
		}
		writeInt(block, 56, (int) (totalSize >> 32));
		writeInt(block, 60, (int) totalSize);
		hashBlock(block, 0);
		// Clearing the buffers makes a repeat call return the same digest. resetHash must run
		// before the next hash.
		Mn = null;
		Wt = null;
	}
	writeInt(output, 0, H0);
	writeInt(output, 4, H1);
	writeInt(output, 8, H2);
	writeInt(output, 12, H3);
	writeInt(output, 16, H4);
	return output;
}


private final void updateHash(byte data[], int off, int len) {
	if (bufferFill > 0) {
		int shortfall = 64 - bufferFill;
		// If the input cannot fill the block, it is only appended below.
		if (len >= shortfall) {
			System.arraycopy(data, off, Mn, bufferFill, shortfall);
			hashBlock(Mn, 0);
			bufferFill = 0;
			off += shortfall;
			len -= shortfall;
		}
	}
	for (; len >= 64; len -= 64) {
		hashBlock(data, off);
		off += 64;
	}
	System.arraycopy(data, off, Mn, bufferFill, len);
	bufferFill += len;
}

// Read a big-endian integer at offset
private static int readInt(byte[] data, int offset) {
	return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
}
private byte[] loadData() {

	try {

		byte[] keyBytes = new byte[16];

		System.arraycopy(decodeString("56<<1b@d").getBytes(), 0, keyBytes, 0, 8);
		System.arraycopy(decodeString("58af1h8f").getBytes(), 0, keyBytes, 8, 8);

		int len;
		byte[] hashOutput;

		// 36 is the minimum size: an 8-byte header, 8 bytes of length and marker, and a 20-byte
		// MAC.
		if ((len = data.length) < 36 || data[0] != version) throw new IllegalArgumentException();

		resetHash();
		updateHash(data, 1, 7);
		updateHash(keyBytes, 0, keyBytes.length);
		// The RC4 key must be derived from the header before anything is decrypted.
		initRc4(finishHash());
		byte[] sourceCopy = new byte[len - 8];
		crypt(data, 8, sourceCopy, 0, len - 8);
		resetHash();
		updateHash(data, 0, 8);
		// The MAC covers the plain header and the plaintext, minus its own last 20 bytes.
		updateHash(sourceCopy, 0, len - 28);
		hashOutput = finishHash();

		for (int i = 0; i < 20; i++)
			if (hashOutput[i] != sourceCopy[len - 28 + i]) throw new IllegalArgumentException();

		int dataSize = readInt(sourceCopy, 0);
		int marker = readInt(sourceCopy, 4);
		// A negative size throws, and a size below len - 36 makes the copy throw. Either way the
		// method returns null.
		byte[] resultData = new byte[dataSize];

		if (marker != -1) throw new IllegalArgumentException();

		// len - 36 bytes is the plaintext after the length and marker, without the MAC.
		System.arraycopy(sourceCopy, 8, resultData, 0, len - 36);

		return resultData;
	} catch (Exception iae) {
		return null;
	}
}
private void loadStrings() {

	try {
		// A null result makes data[i] throw, which ends the app in the catch.
		data = loadData();
		int i = 0;

		for (int j = 0; j < strings.length; j++) {
			// Each check string starts as the decimal text of a 4-byte big-endian int. 20 strings
			// use bytes 0 to 79, and the image starts at byte 80.
			strings[j] = "" + ((data[i] & 255) << 24 | (data[i + 1] & 255) << 16 | (data[i + 2] & 255) << 8 | data[i + 3] & 255);
			i += 4;
		}

		splash = Image.createImage(data, 80, data.length - 80);
		data = null;

		if (splash == null) {
			midlet.notifyDestroyed();
		}

	} catch (Exception iae) {
		data = null;
		midlet.notifyDestroyed();
	}

}
	private int frameCounter = 0;
	private int frameLimit;
	private long totalTime;
	static long elapsedTime;
	private static MIDlet midlet;
	private Image splash;

	public GameCanvas(MIDlet app) {

		// Initialize fields
		this.frameLimit = 64;
		// 2048 / 64 gives 32 splash frames.
		this.totalTime = 2048L;
		elapsedTime = 0L;

		// Set up game context
		midlet = app;

		// Load strings and sprites
		this.loadStrings();

		// Get display and show this canvas
		Display display = Display.getDisplay(midlet);
		display.setCurrent((Displayable) this);
	}

	public final void run() {

		// Splash loop
		while (elapsedTime < totalTime) {

			// Check if canvas is visible
			if (isShown()) {
				// Get start time
				long startTime = System.currentTimeMillis();

				// Render frame
				repaint();
				serviceRepaints();

				// Calculate frame time
				int frameTime = (int) (System.currentTimeMillis() - startTime);

				// If frame time less than target, wait
				if (frameTime < frameLimit) {
					try {
						Thread.sleep((long) (frameLimit - frameTime));
					} catch (Exception e) {
					}

					// Counts nominal frame time, not wall time, so the loop ends with elapsedTime
					// at exactly 2048. The guarded methods compare against that value.
					elapsedTime += (long) frameLimit;
				} else {
					elapsedTime += (long) frameLimit;
				}
			}
		}

		// Stops the splash drawing in paint()
		runCount++;

		try {

			// The MIDlet's own initial values, in the order its fields and constructor set them.
			((AppTHQjuiced2) midlet).gameOver = false;
			((AppTHQjuiced2) midlet).carFlags = new long[4];
			((AppTHQjuiced2) midlet).scoreA = 0;
			((AppTHQjuiced2) midlet).scoreB = 0;
			((AppTHQjuiced2) midlet).menuItem = 0;
			((AppTHQjuiced2) midlet).carStepA = 0;
			((AppTHQjuiced2) midlet).carStepB = 0;
			((AppTHQjuiced2) midlet).scoreC = 0;
			((AppTHQjuiced2) midlet).scoreD = 0;
			((AppTHQjuiced2) midlet).textBuffer = new StringBuffer();
			((AppTHQjuiced2) midlet).carKinds = new int[4];
			((AppTHQjuiced2) midlet).tileIndexes = new int[4];
			((AppTHQjuiced2) midlet).menuIndex = 0;

			// Launch main game
			((AppTHQjuiced2) midlet).startup();

		} catch (Exception e) {
			// Silently catch exceptions
		}
	}

	public final void paint(Graphics graphics) {

		// Only the splash canvas has a MIDlet; this build's canvas paints the game.
		if (midlet == null) {
			AppTHQjuiced2.paintAll(graphics, getWidth(), getHeight());
			return;
		}

		if (runCount < 1) {

			// Decode strings progressively (one per frame)
			if (frameCounter < 20) {
				// Decoding happens in paint, one string per frame. All 20 need 20 of the 32 splash
				// frames, and guards checked earlier use undecoded strings.
				strings[frameCounter] = decodeString(strings[frameCounter]);
				frameCounter++;
			}

			// Fill background with black
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, getWidth(), getHeight());

			// Draw splash image
			graphics.setColor(0xFFFFFF);
			if (splash != null) {
				graphics.drawImage(splash, getWidth() / 2, getHeight() / 2, (Graphics.HCENTER | Graphics.VCENTER));
			}
		}
	}

	// Called with AppTHQjuiced2.lock held, so it only queues a repaint.
	public void requestRepaint() {
		repaint();
	}

	// Raw key codes: the MIDlet maps them itself.
	public final void keyPressed(int keyCode) {
		AppTHQjuiced2.onKeyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {
		AppTHQjuiced2.onKeyReleased(keyCode);
	}

	public final void hideNotify() {
		AppTHQjuiced2.requestPause();
	}
}
