/**
 * One car in the race: the player's or an opponent's. Positions, speeds and
 * headings are fixed-point integers.
 */
public final class Racer {
    public Vec2 position = new Vec2();
    public Vec2 velocity = new Vec2();           // movement applied each integration step

    public int speed;
    public int smoothHeading;  // smoothed heading, degrees << 8
    public int steerHeading;
    public int travelHeading;

    // Per-car stats set in init; grip, damping and drag are 0-255.
    public int grip;
    public int topSpeed;   // top speed
    public int damping;
    public int drag;
    public int steerOutput;

    public int hitProbe;  // probe that last hit a track edge
    public int[] probeSegments = new int[5];  // track segment of each probe
    public long[] probePoints = new long[5];  // probe positions, x in the high word, y in the low word
    public int damage;
    public int steerAngle;     // follows steerOutput
    public int steerSmooth;
    public int stuckTicks;    // ticks spent in the current segment
    public int recoverTimer;       // ticks left after a wall hit
    public int carType;
    public int probeLength;       // probe distance from the car's centre, also the collision radius
    public int probeAngle;       // probe angle
    public int boostLeft;      // boost time left; counts down while boosting
    public int boostTotal;
    public int boostCountdown;
    public int place;      // bit 0 and values above 1 move the start position
    public int resultTime;
    public boolean braking;
    public boolean finished;
    public boolean retired;
    public boolean brakeLight;

    public int progress;  // segments travelled this race
    public int lapNumber;
    public int currentSegment;
    public int[] lapTimes;  // race clock at each lap change
    public int color;
    public int totalTime;

    public int raceClock;  // race clock
    public int targetX, targetY;
    public AppTHQjuiced2 game;

    public Racer(AppTHQjuiced2 game) {
        this.game = game;
    }

    public final void init(long seed, int laps, int gridPosition, int gridSlot) {
        this.raceClock = 0;
        this.finished = false;
        this.resultTime = Integer.MAX_VALUE;
        this.place = gridPosition;

        this.carType = (int) seed & 0x3;
        this.steerSmooth = 0;
        this.probeLength = AppTHQjuiced2.getSpeedLimit(carType);
        this.probeAngle = AppTHQjuiced2.getShiftCount(carType);
        this.recoverTimer = 0;
        this.steerOutput = 0;
        this.steerAngle = 0;
        this.speed = 0;
        this.smoothHeading = toHeadingFixed(game.getLeftEdgeAngle(0));
        this.steerHeading = toHeadingFixed(game.getLeftEdgeAngle(0));
        this.travelHeading = toHeadingFixed(game.getLeftEdgeAngle(0));

        if (this == AppTHQjuiced2.playerCar) {
            this.grip = AppTHQjuiced2.offsetAByBits(seed);
            this.topSpeed = lerp(184320, 266240, AppTHQjuiced2.offsetBByBits(seed));
            this.damping = AppTHQjuiced2.offsetDByBits(seed);
            this.drag = AppTHQjuiced2.offsetCByBits(seed);
        } else {
            // Opponents' stats are scaled by their grid slot.
            this.grip = AppTHQjuiced2.offsetAByBits(seed) * (256 + (gridSlot - 2 - 1) * 15) >> 8;
            // Same factor as grip. Grid slot 3 gives 256 (unchanged), slot 5 gives 286 (about
            // +12%), and slot 1 gives 226. lerp then maps 0-256 onto 184320-266240, 320 per step.
            this.topSpeed = lerp(184320, 266240,
                    AppTHQjuiced2.offsetBByBits(seed) * (256 + (gridSlot - 2 - 1) * 15) >> 8);
            this.damping = AppTHQjuiced2.offsetDByBits(seed) * (256 + (gridSlot - 2 - 1) * 15) >> 8;
            this.drag = AppTHQjuiced2.offsetCByBits(seed) * (256 + (gridSlot - 2 - 1) * 15) >> 8;
        }

        // Start offset from the centre of the first segment, packed as x << 32 | y.
        long startOffset = 0L;
        if ((gridPosition & 1) != 0) {
            int bx = AppTHQjuiced2.scaledSin(getHeading() + 90, 11000L);
            int by = AppTHQjuiced2.scaledSin(getHeading() + 90 + 90, 11000L);
            // Masking y to 32 bits keeps its sign bits out of the x word.
            startOffset = (long) -bx << 32 | -by & 0xFFFFFFFFL;
        }
        if (gridPosition > 1) {
            int bx = AppTHQjuiced2.scaledSin(getHeading(), 20000L);
            int by = AppTHQjuiced2.scaledCos(getHeading(), 20000);
            // Unpacks both halves, adds the forward offset and repacks them.
            startOffset = (long) ((int) (startOffset >> 32) + bx) << 32 | (int) startOffset + by & 0xFFFFFFFFL;
        }

        // + binds before >>, so this is the midpoint: 1000 and 3000 give 2000.
        this.position.x = game.leftEdge[0][0] + game.layoutGrid[0][0] >> 1;
        this.position.y = game.leftEdge[0][1] + game.layoutGrid[0][1] >> 1;
        this.position.x += (int) (startOffset >> 32);
        this.position.y += (int) startOffset;

        this.currentSegment = 0;
        for (int i = 0; i < this.probeSegments.length; i++) {
            this.probeSegments[i] = 0;
        }
        this.lapTimes = new int[laps];
        this.lapNumber = 1;
        this.progress = 0;
        this.stuckTicks = 0;
        this.damage = 0;
        this.boostTotal = AppTHQjuiced2.decodeField(seed, 7) << 4;
        this.boostLeft = this.boostTotal;
        this.boostCountdown = 0;
        this.braking = false;
        this.brakeLight = true;
        this.retired = false;

        // Runs after the position is set and the probe segments are zeroed, so every probe walks
        // forward from segment 0.
        updateProbes();
    }

    /** Decides throttle, braking, boost and steering for this tick. */
    public final void update(int carIndex) {
        // Sideways wander of the driving line.
        int wander = 10 + -(game.gridSlot - 4) * 3;
        wander = AppTHQjuiced2.scaledSin((carIndex << 7) + (raceClock >> 5), wander);
        if (finished || recoverTimer > 0) {
            wander = 0;
            // recoverTimer counts down only here.
            recoverTimer--;
        } else if (progress < AppTHQjuiced2.playerCar.progress - 4) {
            // Cars more than four segments behind the player wander half as much.
            wander >>= 1;
        }

        // Probe 4 is the car's own position.
        int hitX = (int) (probePoints[4] >> 32) >> 12;
        int hitY = (int) probePoints[4] >> 12;
        int h = game.trackHeightAt(hitX, hitY, currentSegment, wander) >> 16;
        int h2 = h >= 0 ? h : -h;
        if (finished || retired) {
            // After the race: cruise at half the top speed.
            brakeLight = true;
            if (speed > topSpeed >> 1) {
                speed -= 600;
            } else {
                accelerate();
            }
        } else if (h2 > 25) {
            // On a large track height, brakes once above 230/256 (about 90%) of the top speed.
            if (speed > (topSpeed * 230 >> 8) && !braking) {
                brake();
            } else {
                accelerate();
            }
        } else {
            if (braking) releaseBrake();
            accelerate();
        }

        // Driving line from the current segment to the one three ahead.
        int q = currentSegment;
        int t = game.buffer[q] + wander;
        // t is in 128ths of the way from leftEdge to layoutGrid; 64 gives the midpoint. The >> 8
        // matches px and py.
        int ax = (game.leftEdge[q][0] + ((game.layoutGrid[q][0] - game.leftEdge[q][0]) * t >> 7)) >> 8;
        int ay = (game.leftEdge[q][1] + ((game.layoutGrid[q][1] - game.leftEdge[q][1]) * t >> 7)) >> 8;
        // Wraps the look-ahead past the last segment.
        q = (q + 3) % game.segmentCount;
        t = game.buffer[q] + wander;
        int bx = (game.leftEdge[q][0] + ((game.layoutGrid[q][0] - game.leftEdge[q][0]) * t >> 7)) >> 8;
        int by = (game.leftEdge[q][1] + ((game.layoutGrid[q][1] - game.leftEdge[q][1]) * t >> 7)) >> 8;

        int px = position.x >> 8, py = position.y >> 8;
        int hx = px + AppTHQjuiced2.scaledSin(getHeading() + 180, 300L);
        int hy = py + AppTHQjuiced2.scaledSin(getHeading() + 180 + 90, 300L);
        boolean off = sideOfLine(ax, ay, bx, by, px, py);
        int steerTarget = off ? -255 : 255;
        // Point ahead of the car on the other side of the line: steer back.
        if (off != sideOfLine(ax, ay, bx, by, hx, hy)) steerTarget = -steerTarget;

        if (!finished && !retired) {
            // Chance of a boost on some segments; always near the end of the race.
            if (game.buffer[currentSegment] % (game.position + 1) == 0
                    && (progress > game.position * game.segmentCount - 10
                        || (Stopwatch.random.nextInt() & ((boostCountdown <= 0 && progress >= 2) ? 0x3F : 0xF)) == 0)) {
                // triggerBoost does nothing once boostLeft has run out. The random part is 1 in
                // 64 with no boost running and progress of at least 2, otherwise 1 in 16.
                triggerBoost();
            }
            if (progress < 1) {
                // Gives 0 or -1: 255 >> 9 is 0 and -255 >> 9 is -1.
                steerSmooth = steerTarget >> 9;
            } else if (progress < 5) {
                // Moves 20/256, about 8%, toward the target each tick.
                steerSmooth += (steerTarget - steerSmooth) * 20 >> 8;
            } else if (progress - 10 > AppTHQjuiced2.playerCar.progress) {
                int s2 = AppTHQjuiced2.signum(steerSmooth), t3 = AppTHQjuiced2.signum(steerTarget);
                // More than 10 segments ahead of the player, a change of side drops steering to
                // ±1.
                if (s2 != t3) steerSmooth = t3;
                else steerSmooth += (steerTarget - steerSmooth) * 70 >> 8;
            } else {
                steerSmooth = steerTarget;
            }
        } else {
            steerSmooth += (steerTarget - steerSmooth) * 70 >> 8;
        }
        steer(steerSmooth);
    }

    public final void accelerate() {
        int lim = topSpeed, thrust;
        // Boosting doubles the top speed and adds half the thrust.
        if (boostCountdown > 0) {
            lim <<= 1;
            thrust = lerp(4000, 7000, grip);
            thrust += thrust >> 1;
        } else {
            thrust = lerp(4000, 7000, grip);
        }
        // Thrust scales by the share of top speed still left, in 4096ths, then by grip/256. With
        // lim 266240, lim >> 12 is 65: at speed 0 the full thrust applies, at the limit none, and
        // above it the term turns negative. The limit must be at least 4096, or this divides by
        // zero.
        speed += thrust * (lim - Math.abs(speed) >> 12) / (lim >> 12) * grip >> 8;
    }

    public final void releaseBrake() { braking = false; }

    public final void brake() {
        // Steering angles under 1000 are zeroed when braking.
        if (Math.abs(steerAngle) < 1000) steerAngle = 0;
        brakeLight = true;
        if (speed > 0) {
            speed -= lerp(5000, 7500, drag);
        } else {
            speed -= lerp(4000, 7000, grip) >> 1;
        }
        // Reverse speed is capped at 0xF000 (61440).
        if (speed < -0xF000) speed = -0xF000;
        braking = true;
    }

    /** Turns a steering input (+-255) into steerOutput; less turn at higher speed. */
    public final void steer(int steerIn) {
        if (braking && steerAngle != 0
                && AppTHQjuiced2.signum(steerAngle) != AppTHQjuiced2.signum(steerIn)) {
            releaseBrake();
        }
        // At speed 0, range is 2048 + 4000 = 6048. At the top speed, |speed| / (limit >> 12) is
        // about 4096, so range falls to 4000.
        int range = 0x800 - ((Math.abs(speed) / (topSpeed >> 12)) >> 1);
        range += 4000;
        if (steerIn != 0) {
            range = (range * steerIn) >> 8;
        }
        // Scales by 9/16: 6048 at full input 255 gives 6024, then 3388.
        steerOutput = (range * 0x900 >> 12);
        if (0 > speed) {
            steerOutput = -steerOutput;                    // reversing turns the other way
        }
    }

    public final void clearSteer() {
        steerOutput = 0;
    }

    public final void triggerBoost() {
        if (boostLeft > 0) {
            releaseBrake();
            // Lasts 8 integrate steps, fed by boostLeft.
            boostCountdown = 8;
        }
    }

    /** Re-derives the five probe points from the car's position and heading. */
    private void updateProbes() {
        int h = getHeading(),
            ax = AppTHQjuiced2.scaledSin(h + 180 - probeAngle, probeLength),
            ay = AppTHQjuiced2.scaledSin(h + 180 - probeAngle + 90, probeLength),
            bx = AppTHQjuiced2.scaledSin(h + 180 + probeAngle, probeLength),
            by = AppTHQjuiced2.scaledSin(h + 180 + probeAngle + 90, probeLength);
        probePoints[0] = ((long) (position.x + ax) << 32) | ((long) (position.y + ay) & 0xFFFFFFFFL);
        probePoints[1] = ((long) (position.x + bx) << 32) | ((long) (position.y + by) & 0xFFFFFFFFL);
        probePoints[2] = ((long) (position.x - bx) << 32) | ((long) (position.y - by) & 0xFFFFFFFFL);     // mirror of 1
        probePoints[3] = ((long) (position.x - ax) << 32) | ((long) (position.y - ay) & 0xFFFFFFFFL);     // mirror of 0
        probePoints[4] = ((long) position.x << 32) | ((long) position.y & 0xFFFFFFFFL);                   // the car itself
        // Move each probe to its segment, at most a few steps per tick.
        for (int probe = 0; probe < 5; probe++) {
            int tries = 0;
            // At most seven segment changes per probe per call, since tries stops the loop after
            // the sixth repeat. A probe still behind catches up on later calls.
            while (stepProbe(probe) > 0 && tries++ < 6) {
            }
        }
    }

    /** One tick: clock, movement, wall response and lap bookkeeping. */
    public final void step(int dt) {
        if (!finished && !retired) raceClock += 62;
        integrate(dt);

        // This runs after integrate has counted boostCountdown down, so the tick that brings it to
        // 0 does not drain boostLeft. One trigger of 8 costs 7.
        if (boostCountdown > 0) boostLeft--;

        updateProbes();
        // Counts ticks until probe 4 changes segment.
        stuckTicks++;

        if (currentSegment != probeSegments[4]) {
            currentSegment = probeSegments[4];
            stuckTicks = 0;
        }

        // A probe hit a track edge.
        if (hitsEdge(0) || hitsEdge(1) || hitsEdge(2) || hitsEdge(3)) {
            // Only the first of probes 0-3 to hit is recorded in hitProbe, because the
            // ORs stop there. Update drops the line wander while recoverTimer is above 0.
            recoverTimer = 32;
            // How head-on the car meets the edge.
            int nx = AppTHQjuiced2.scaledSin(AppTHQjuiced2.edgeNormal, 0x1000L);
            int ny = AppTHQjuiced2.scaledSin(AppTHQjuiced2.edgeNormal + 90, 0x1000L);
            int dot = (nx * AppTHQjuiced2.scaledSin(getHeading(), 0x1000L)
                     + ny * AppTHQjuiced2.scaledSin(getHeading() + 90, 0x1000L)) >> 12;
            // Undoes this tick's movement before pushing out.
            position.sub(velocity);

            if (this == AppTHQjuiced2.playerCar) AppTHQjuiced2.drawEdgeHitSpark();
            // Push the car away from the edge until the probe is clear.
            do {
                int px = AppTHQjuiced2.scaledSin(AppTHQjuiced2.edgeNormal, 1000L);
                int py = AppTHQjuiced2.scaledCos(AppTHQjuiced2.edgeNormal, 1000);
                position.x += px;
                position.y += py;
                long p = probePoints[hitProbe];
                // The hitting probe moves with the car, so hitsEdge sees its new position. The
                // other probes are not re-derived until the next updateProbes.
                probePoints[hitProbe] = (long) ((int) (p >> 32) + px) << 32 | (int) p + py & 0xFFFFFFFFL;
            } while (hitsEdge(hitProbe));

            if (dot > 0) {
                // g = dot * (1 - dot) in 4096ths, largest for glancing hits. At dot 2048, g is
                // 1024 and speed keeps (4096 - 1024 - 300) / 4096, about 68%.
                int g = Math.abs(dot * (0x1000 - dot) >> 12);
                steerAngle -= ((AppTHQjuiced2.hitLeftEdge ? g : -g) << 4) + 500;
                speed = speed * AppTHQjuiced2.max(0, 0x1000 - Math.abs(g) - 300) >> 12;
            } else {
                int g = Math.abs(dot * (0x1000 - dot) >> 12);
                steerAngle -= (AppTHQjuiced2.hitLeftEdge ? -g : g) >> 1;
                speed = speed * AppTHQjuiced2.max(0, 0x1000 - (Math.abs(g >> 1)) - 300) >> 12;
            }

            if (!finished && !retired) {
                // Speed as a share of the limit (0-256) times dot squared (0-4096), shifted by 7.
                // A head-on hit at top speed adds 256 * 4096 >> 7 = 8192.
                damage += Math.abs(speed) / (topSpeed >> 8)
                           * Math.abs(dot * dot >> 12) >> 7;
            }

            // Keeps steerAngle within ±10000.
            if (steerAngle > 10000) steerAngle = 10000;
            else if (steerAngle < -10000) steerAngle = -10000;

            // Moves the car again after it has been pushed clear.
            integrate(dt);
        }

        int newLap = progress / game.segmentCount + 1;
        if (newLap > lapNumber) {
            // lapTimes[0] stays 0 as the start time. An index past the array is not recorded.
            if (lapNumber < lapTimes.length) lapTimes[lapNumber] = raceClock;
            lapNumber = newLap;
            if (!retired && !finished) game.onCarProgress(this);
        }
        // With laps = 3 this happens when lapNumber reaches 3, that is when progress reaches 2 *
        // segmentCount.
        if (!retired && !finished && lapNumber == lapTimes.length) {
            resultTime = raceClock;
            finished = true;
            if (this == AppTHQjuiced2.playerCar) EffectPool.startFinish();
        }

    }

    /** One integration step: steering, headings, speed loss and movement. */
    private void integrate(int dt) {
        // Grip is set to 255 on every step, so accelerate uses full grip after the first
        // integration.
        grip = 255;
        // The braking flag clears below the limit times 190/256 (drag 0) down to 140/256 (drag
        // 255).
        if (speed < (topSpeed * lerp(190, 140, drag)) >> 8) {
            braking = false;
        }
        if (boostLeft <= 0 || finished) boostCountdown = 0;
        if (boostCountdown > 0) {
            boostCountdown--;
        }
        // Speed loss grows with the gap between the two headings.
        int dh = Math.abs(steerHeading - travelHeading);
        // 17920 is 70 << 8, so the gap is clamped at 70 degrees.
        if (dh > 17920) dh = 17920;
        int s = AppTHQjuiced2.sinTableLookup(dh >> 8) >> 8;
        int s2 = s * s >> 8;

        // steerAngle closes 100/256 to 138/256 of the gap to steerOutput per step.
        steerAngle += (steerOutput - steerAngle) * lerp(100, 138, damping) >> 8;
        steerHeading += steerAngle;
        if (this == AppTHQjuiced2.playerCar) {
            travelHeading += ((steerHeading - travelHeading)
                    * (braking ? lerp(24, 29, damping) : lerp(26, 34, damping))) >> 8;
        } else {
            travelHeading += ((steerHeading - travelHeading)
                    * (braking ? lerp(20, 25, damping) : lerp(22, 30, damping))) >> 8;
        }
        int slew = braking ? lerp(35, 22, damping) : lerp(50, 43, damping);

        // steerHeading leads, travelHeading follows and sets the direction of travel, and this pulls
        // steerHeading back toward travelHeading.
        steerHeading += ((travelHeading - steerHeading) * slew) >> 8;

        // Tracks a point 30/256 of the way from steerHeading to travelHeading, closing 150/256 of the gap
        // per step.
        smoothHeading += (((steerHeading + (((travelHeading - steerHeading) * 30) >> 8)) - smoothHeading) * 150) >> 8;

        speed -= ((lerp(5000, 7500, drag) * s2) >> 9);
        if (braking) speed -= 800;
        int v = (speed * dt) >> 12;

        velocity.set(AppTHQjuiced2.scaleByAngle((-travelHeading >> 8) + 90, v),
                     AppTHQjuiced2.scaleByAngle((-travelHeading >> 8), v));

        position.add(velocity);
    }

    /** Collision response between this car and {@code other} when they are within probeLength of each other. */
    public final void collide(Racer other) {
        int dx = position.x - other.position.x;
        int dy = position.y - other.position.y;
        // Compares squared distances, so no square root is needed.
        if (AppTHQjuiced2.mulFixed(dx, dx) + AppTHQjuiced2.mulFixed(dy, dy) > AppTHQjuiced2.mulFixed(probeLength, probeLength)) return;
        int h = getHeading();
        // Share speed in proportion to how parallel the cars are heading (headings in degrees << 8).
        int dot = dot(AppTHQjuiced2.sinFixed(travelHeading >> 8) >> 4,
                      AppTHQjuiced2.sinFixed((travelHeading >> 8) + 90) >> 4,
                      AppTHQjuiced2.sinFixed(other.travelHeading >> 8) >> 4,
                      AppTHQjuiced2.sinFixed((other.travelHeading >> 8) + 90) >> 4);
        dot = Math.abs(dot);
        int sp = speed;
        // Uses sp, the speed from before this change. With parallel cars (|dot| 4096) and speeds
        // 100 and 60, the cars swap to 60 and 100, then both lose 1/16.
        speed += (other.speed - speed) * dot >> 12;
        other.speed += (sp - other.speed) * dot >> 12;
        speed = speed * 240 >> 8;
        other.speed = other.speed * 240 >> 8;

        // Coordinates are divided by 8 to shrink the values that sideOfLine multiplies in int.
        boolean off = !sideOfLine(position.x >> 3, position.y >> 3,
                                  (position.x + (AppTHQjuiced2.sinFixed(h) >> 6)) >> 3,
                                  (position.y + (AppTHQjuiced2.cosFixed(h) >> 6)) >> 3,
                                  other.position.x >> 3, other.position.y >> 3);

        // Turn both cars apart, depending on which side the other car is.
        int ang = AppTHQjuiced2.headingToDegrees((long) (targetX - ((position.x + other.position.x) >> 1)) << 32
                                           | ((targetY - ((position.y + other.position.y) >> 1)) & 0xFFFFFFFFL))
                + (off ? 90 : -90);
        int fx = AppTHQjuiced2.sinFixed(ang) >> 4;
        int fy = AppTHQjuiced2.sinFixed(ang + 90) >> 4;
        int ax = AppTHQjuiced2.sinFixed(getHeading()) >> 4;
        int ay = AppTHQjuiced2.cosFixed(getHeading()) >> 4;
        int c = Math.abs(fx * ax + fy * ay >> 12);

        steerAngle -= (off ? c : -c);
        other.steerAngle -= (off ? -c : c);

        // Push the cars half a unit apart each.
        long nrm = normalize(other.position.x - position.x, other.position.y - position.y);
        int sx = (int) (nrm >> 32) >> 1, sy = (int) nrm >> 1;
        position.x -= sx;
        position.y -= sy;
        other.position.x += sx;
        other.position.y += sy;
    }

    private boolean hitsEdge(int q) {
        if (game.checkEdgeHit((int) (probePoints[q] >> 32), (int) probePoints[q], probeSegments[q])) {
            this.hitProbe = q;
            return true;
        }
        return false;
    }

    /**
     * Moves probe {@code i} to the segment the track reports for its position;
     * returns 1 if the segment changed, else 0.
     */
    private int stepProbe(int i) {
        int px = (int) (probePoints[i] >> 32);
        int py = (int) probePoints[i];
        int n = game.updateSegment(px, py, probeSegments[i]);
        if (n == probeSegments[i]) return 0;
        if (i == 4) {
            // Progress uses the raw difference before wrapping, so crossing the start line forward
            // from segment segmentCount - 1 to segmentCount still counts +1.
            progress += n - probeSegments[i];
            // Headings snap only on a backward move that stays at or above 0. Backing over the
            // start line (n < 0) keeps the current headings.
            if (n - probeSegments[i] < 0 && n >= 0) {
                // Moved backwards: snap the headings to the segment's direction.
                smoothHeading = toHeadingFixed(game.getLeftEdgeAngle(n));
                steerHeading = toHeadingFixed(game.getLeftEdgeAngle(n));
                travelHeading = toHeadingFixed(game.getLeftEdgeAngle(n));
            }
        }
        if (n < 0) {
            n += game.segmentCount;
        }
        // Wraps a raw segment of -1 to segmentCount - 1, and segmentCount to 0.
        probeSegments[i] = n % game.segmentCount;
        return 1;
    }

    /** Shortest time between consecutive recorded laps. */
    public final int fastestLap() {
        int min = Integer.MAX_VALUE;
        // Returns Integer.MAX_VALUE when fewer than two times are recorded, for example while
        // lapNumber is 1.
        for (int i = 1; i < AppTHQjuiced2.clamp(lapNumber, 0, lapTimes.length); i++) {
            int d = lapTimes[i] - lapTimes[i - 1];
            if (d < min) min = d;
        }
        return min;
    }

    /** Fixed-point heading to degrees in 0..359. */
    public static int wrapAngle(int h) {
        // Example: 90 << 8 gives 90 + 270 = 360, which wraps to 0.
        h = (h >> 8) + 270;
        h %= 360;
        if (h < 0) {
            h += 360;
        }
        return h;
    }

    /** Inverse of {@link #wrapAngle}. */
    private static int toHeadingFixed(int a) {
        a = (a - 270) % 360;
        // Java's % keeps the sign, so -270 becomes 90 here.
        if (a < 0) a += 360;
        return a << 8;
    }

    /** Heading in degrees, from the smoothed heading. */
    public final int getHeading() {
        return wrapAngle(smoothHeading);
    }

    private static int lerp(int a, int b, int t) {
        // t is in 256ths: lerp(4000, 7000, 128) is 5500.
        return a + (((b - a) * t) >> 8);
    }
    private static int dot(int ax, int ay, int bx, int by) {
        // Long products avoid int overflow before the >> 12.
        return (int) ((long) ax * bx + (long) ay * by >> 12);
    }
    private static long normalize(int x, int y) {
        int l = AppTHQjuiced2.sqrtFixed(dot(x, y, x, y));
        // A zero vector comes back as (0, 0).
        if (l != 0) { x = AppTHQjuiced2.divFixed(x, l); y = AppTHQjuiced2.divFixed(y, l); }
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }
    private static boolean sideOfLine(int ax, int ay, int bx, int by, int px, int py) {
        // True when the cross product of (b - a) and (p - a) is not positive.
        return ((bx - ax) * (py - ay) - (px - ax) * (by - ay)) <= 0;
    }
}
