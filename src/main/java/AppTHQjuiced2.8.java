import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQjuiced2 extends MIDlet implements PlayerListener, CommandListener, Runnable {
    public static int counter;
    public static int total;
    public static int selection = -1;
    public static int itemIndex;
    public static int itemCount;
    public static byte[][] resourceData;
    public static int timer;
    public static int delay;
    public static int step;
    public static int originY;
    public static int phase;
    public static volatile int pendingEvent;
    private static boolean busy;
    public static int rows;
    public static int columns;
    public static int state;
    public int progress;
    public int carIndex;
    public int racePosition;
    public int lapsTotal;
    public int lapsDone;
    public int countdown;
    public static int camHeading;
    public static int drawPhase;
    public static int cosAngle;
    public static int dirZ;
    public static final int[] textColors;
    public static final int[] fillColors;
    public static boolean hasCursor;
    public static int edgeAngle;
    public static int edgeNormal;
    public static char[] chars;
    public static Image[][] imageSets;
    public static Image overlayImage;

	/**
	 * Only the low two bits are used, so each table needs at least four entries.
	 */
	public static int offsetAByBits(long v) { return textColors[(int)(v & 3)]; }

	public static int offsetBByBits(long v) { return buttonColors[(int)(v & 3)]; }

	public static int offsetCByBits(long v) { return borderColors[(int)(v & 3)]; }

	public static int offsetDByBits(long v) { return fillColors[(int)(v & 3)]; }

	public static final int bitsForLevel(int level) {
		switch (level) {
			case 1: return 2;
			case 2: return 4;
			case 3: return 6;
			case 4: return 8;
			case 5: return 10;
			case 6: return 14;
			case 7: return 18;
			case 8: return 23;
			case 9: return 27;
			case 10: return 31;
			case 11: return 35;
			default: return 64;
		}
	}

	/**
	 * Values are one-hot: value v sets bit v-1 of the level's field. For level 5, value 3 sets bit
	 * 10 + 2 = 12.
	 */
	public static final long makeFieldMask(int level, int value) {
		// если значение 0 — маска = 0; иначе ставим бит (bitsForLevel+value-1)
		if (value == 0)
			return 0L;
		else
			return 1L << (bitsForLevel(level) + value - 1);
	}

	/**
	 * This inverts makeFieldMask. For level 5 with bit 12 set, bits is 0b100 and the result is 3.
	 * Only the lowest six field bits are searched.
	 */
	public static final int decodeField(long highScore, int level) {
		int bits = (int)((highScore & fieldMask(level)) >> bitsForLevel(level));
		// вернём номер младшего установленного бита + 1 (1..6), либо 0 если ничего
		for (int i = 0; i < 6; i++) {
			if ((bits & (1 << i)) != 0)
				return i + 1;
		}
		return 0;
	}

	public static final long fieldMask(int level) {
		// маска поля уровня, сдвинутая на его позицию; 0 для прочих уровней
		int mask6 = 0;
		switch (level) {
			case 1: mask6 = 3; break;   // 0b000011
			case 2: mask6 = 3; break;
			case 3: mask6 = 3; break;
			case 4: mask6 = 3; break;
			// 4-битные
			case 5: mask6 = 0xF; break;  // 0b001111
			case 6: mask6 = 0xF; break;
			case 7: mask6 = 0x1F; break; // 0b011111
			case 8: mask6 = 0xF; break;
			case 9: mask6 = 0xF; break;
			case 10: mask6 = 0xF; break;
			case 11: mask6 = 0xF; break;
			default: mask6 = 0; break;
		}
		// Fields lie back to back. Level 4 covers bits 8..9, level 5 covers 10..13, level 7 covers
		// 18..22, and level 8 starts at 23.
		return ((long)mask6) << (long)bitsForLevel(level);
	}

	public static final int getSpeedLimit(int i){
		switch (i){
			case 0:
				return 8192;
			case 1:
				return  9492;
			default:
				return 9592;
		}
	}

	public static final int getShiftCount(int i){
		switch (i){
			case 0:
				return 25;
			case 1:
				return 21;
			default:
				return 24;
		}
	}

	/**
	 * b must be 0..3, or it overlaps m.
	 */
	public static final int packIndex(int m, int b) {
		return (m << 2) | b;
	}

	public static final int unpackHigh(int packed) {
		return packed >> 2;
	}

	public static final int unpackLow(int packed) {
		return packed & 3;
	}

	/**
	 * The segment quad is a, b on leftEdge and c, d on layoutGrid. It is split along a-c into two
	 * triangles. Left-edge corners use -h and the other corners use 128 - h. Coordinates are
	 * shifted from 12-bit fixed point to whole units.
	 */
	public final int trackHeightAt(int ballX, int ballY, int segIndex, int baseHeight) {
		int next = (segIndex + 1) % segmentCount;
		int ax = leftEdge[segIndex][0] >> 12;
		int ay = leftEdge[segIndex][1] >> 12;
		int bx = leftEdge[next][0] >> 12;
		int by = leftEdge[next][1] >> 12;
		int cx = layoutGrid[next][0] >> 12;
		int cy = layoutGrid[next][1] >> 12;
		int dx = layoutGrid[segIndex][0] >> 12;
		int dy = layoutGrid[segIndex][1] >> 12;
		if (insideTriangle(ax, ay, cx, cy, bx, by, ballX, ballY)) {
			return baseHeight + interpolateHeight(ax, ay, -buffer[segIndex], bx, by, -buffer[next], cx, cy,
				128 - buffer[next], ballX, ballY);
		} else {
			return baseHeight + interpolateHeight(ax, ay, -buffer[segIndex], cx, cy,
				128 - buffer[next], dx, dy, 128 - buffer[segIndex], ballX, ballY);
		}
	}

	public final int getSideA(int index) {
		// Nine bits hold 0..359.
		return segmentFlags[index] & 511;
	}

	public final int getSideB(int index) {
		return segmentFlags[index] >> 9 & 511;
	}

	public final boolean checkEdgeHit(int ballX, int ballY, int baseIndex) {
		int index = baseIndex;
		int nextIndex = (index + 1) % segmentCount;
		// Coordinates are shifted down 3 bits to shrink the cross product terms.
		if (sideOfLine(leftEdge[index][0] >> 3, leftEdge[index][1] >> 3, leftEdge[nextIndex][0] >> 3, leftEdge[nextIndex][1] >> 3, ballX >> 3, ballY >> 3)) {
			edgeAngle = getSideA(index);
			edgeNormal = edgeAngle + 90;
			hasCursor = true;
			return true;
		}
		if (sideOfLine(layoutGrid[nextIndex][0] >> 3, layoutGrid[nextIndex][1] >> 3, layoutGrid[index][0] >> 3, layoutGrid[index][1] >> 3, ballX >> 3, ballY >> 3)) {
			edgeAngle = getSideB(index);
			edgeNormal = edgeAngle - 90;
			hasCursor = false;
			return true;
		}
		return false;
	}

	/**
	 * The index moves forward once the point crosses the next cross line and back once it is
	 * behind the current one. The result is not wrapped, so it can be segmentCount or -1.
	 */
	public final int updateSegment(int ballX, int ballY, int startIndex) {
		int baseIndex = startIndex;
		int nextIndex = (startIndex + 1) % segmentCount;
		if (sideOfLine(leftEdge[nextIndex][0] >> 3, leftEdge[nextIndex][1] >> 3, layoutGrid[nextIndex][0] >> 3,
			layoutGrid[nextIndex][1] >> 3, ballX >> 3, ballY >> 3)) {
			startIndex = baseIndex + 1;
		} else {
			if (sideOfLine(leftEdge[baseIndex][0] >> 3, leftEdge[baseIndex][1] >> 3, ballX >> 3, ballY >> 3,
				layoutGrid[baseIndex][0] >> 3, layoutGrid[baseIndex][1] >> 3)) {
				startIndex = baseIndex - 1;
			}
		}
		return startIndex;
	}

	public final static boolean isDemoMode() {
		return false;
	}

	public static final boolean canAdvance2() {
		if ((instance.raceMode == 0 && playerCar.mode == 0) || (instance.raceMode == 1 && (playerCar.accumulator < instance.bestTime)) || (instance.raceMode == 2 && !playerCar.retired))
			return true;
		return false;
	}

	public static final int sectorOf(int t) {
		// The scan runs from the last limit down and returns the highest i with t >=
		// sectorLimits[i], or 0 if t is below all of them. With limits {0,100,200,300}, t = 150
		// gives 1.
		int i = sectorLimits.length - 1;
		while (i >= 0) {
			if (t >= sectorLimits[i])
				return i;

			i--;
		}
		return 0;
	}

	public static boolean isStartPassed() {
		if (isMode32())
			return false;
		if (canAdvance2())
			return (sectorOf(currentTick - 1) != sectorOf(currentTick));
		return false;
	}

	public static final int currentSector() {
		return sectorOf(currentTick);
	}

	public static boolean isInLastSector() {
		if (isMode32())
			return false;
		if (canAdvance2())
			return ((sectorOf(currentTick - 1) != sectorOf(currentTick)) && (sectorOf(currentTick) == 3));
		return false;
	}

	public static boolean isRaceActive() {
		return canAdvance2();
	}

	public static boolean isEnabled4() {
		return true;
	}

	public static boolean isLocked() {
		return false;
	}

	public static boolean isHidden() {
		return false;
	}

    /**
     * Layout: mode, two flags stored inverted, frameCount, nextState, then 12 pairs of ints, 107
     * bytes in all. loadState must read in the same order.
     */
    public static final int saveState(byte b[], int j) {
        b[j++] = (byte) currentMode();
        b[j++] = (byte) (!debugMode ? 1 : 0);
        b[j++] = (byte) (!flagReady ? 1 : 0);
        j = writeIntLE(b, j, frameCount);
        j = writeIntLE(b, j, nextState);
        for (int k = 0; k < 12; k++) {
            j = writeIntLE(b, j, bestLapTimes[k]);
            j = writeIntLE(b, j, bestTimes[k]);
        }
        return j;
    }

    public static final int loadState(byte b[], int j) {
        instance.mode = b[j++];
        applyMode(instance.mode);
        debugMode = b[j++] == 0;
        flagReady = b[j++] == 0;
        frameCount = readInt(b, j);
        j += 4;
        nextState = readInt(b, j);
        j += 4;
        for (int k = 0; k < 12; k++) {
            bestLapTimes[k] = readInt(b, j);
            j += 4;
            bestTimes[k] = readInt(b, j);
            j += 4;
        }
        return j;
    }

    public static final void resetRace() {
        debugMode = true;
        flagReady = false;
        frameCount = 0;
        nextState = 1;
        for (int i = 0; i < 12; i++) {
            // 999999 ms is about 16 minutes 40 seconds.
            bestLapTimes[i] = 999999;
        }

        instance.scoreA = 0;
        instance.scoreB = 0;
        instance.menuItem = 0;
        instance.carStepA = 0;
        instance.scoreC = 0;
        instance.carStepB = 0;
        instance.scoreD = 0;
        // minutesToMillis(1, 2) is 62000. Slots i+4 and i+8 copy slot i.
        bestTimes[0] = minutesToMillis(1, 2);
        bestTimes[1] = minutesToMillis(1, 5);
        bestTimes[2] = minutesToMillis(1, 0);
        bestTimes[3] = minutesToMillis(1, 16);
        bestTimes[4] = bestTimes[8] = bestTimes[0];
        bestTimes[5] = bestTimes[9] = bestTimes[1];
        bestTimes[6] = bestTimes[10] = bestTimes[2];
        bestTimes[7] = bestTimes[11] = bestTimes[3];
    }

    /**
     * Little-endian (save data): 0x01020304 is written as 04 03 02 01.
     */
    public static final int writeIntLE(byte b[], int j, int k) {
        b[j++] = (byte) (k & 0xff);
        k >>= 8;
        b[j++] = (byte) (k & 0xff);
        k >>= 8;
        b[j++] = (byte) (k & 0xff);
        k >>= 8;
        b[j++] = (byte) (k & 0xff);
        return j;
    }

    public static int readInt(byte b[], int j) {
        // The increments change only the local j, so the caller must add 4 itself.
        return b[j++] & 0xff | (b[j++] & 0xff) << 8 | (b[j++] & 0xff) << 16 | (b[j++] & 0xff) << 24;
    }

    public static final int cosFixed(int i) {
        return sinFixed(i + 90);
    }

    public static final int sinFixed(int i) {
        // Degrees are mapped to 512 steps: 90 gives 127 and 360 gives 511. The quarter-wave table
        // is folded across four quadrants, so it needs 128 entries.
        i = i * 5825 >> 12 & 0x1ff;
        if (i < 128)
            return sineTable[i];
        if (i < 256)
            return sineTable[255 - i];
        if (i < 384) {
            return -sineTable[i - 256];
        } else {
            return -sineTable[511 - i];
        }
    }

    public static final int scaledSin(int i, long l) {
        i = i * 5825 >> 12 & 0x1ff;
        // The long multiply keeps the table value times l from overflowing int before the shift of
        // 16.
        if (i < 128)
            return (int) (sineTable[i] * l >> 16);
        if (i < 256)
            return (int) (sineTable[255 - i] * l >> 16);
        if (i < 384)
            return (int) (-sineTable[i - 256] * l >> 16);
        else
            return (int) (-sineTable[511 - i] * l >> 16);
    }

    public static final int scaledCos(int i, int j) {
        return scaledSin(i + 90, j);
    }

    /**
     * Takes a raw 512-step index, not degrees.
     */
    public static final int sinTableLookup(int i) {
        i &= 0x1ff;
        if (i < 128)
            return sineTable[i];
        if (i < 256)
            return sineTable[255 - i];
        if (i < 384)
            return -sineTable[i - 256];
        else
            return -sineTable[511 - i];
    }

    public static int writeProgress(byte b[], int j) {
        b[j++] = 1;
        j = writeIntLE(b, j, currentTick);
        j = progressWriteEnd(j);
        return j;
    }

    public static int readProgress(byte b[], int j) {
        // A first byte other than 1 restores the defaults instead of reading a tick.
        instance.visible = b[j++] == 1;
        if (instance.visible) {
            currentTick = readInt(b, j);
            j = progressReadEnd(j);
        } else {
            resetProgress();
        }
        return j;
    }

    public static final void resetProgress() {
        instance.visible = false;
        instance.tileIndexes[0] = 15575808;
        instance.tileIndexes[1] = 38125;
        instance.tileIndexes[2] = 12040119;
        instance.tileIndexes[3] = 9031167;
        currentTick = 0;
    }

    public static void initCars() {
        for (int i = 0; i < 4; i++)
            cars[i] = new Racer(instance);

        playerCar = cars[0];
    }

    /**
     * Runs at most one missing stage per call: a stage is built only when i is still 0, and every
     * missing stage adds one to i. The result counts the stages that were missing on entry, so 0
     * means the track is fully loaded. Geometry must be built before segmentFlags, which reads
     * segmentLengths and then drops it.
     */
    public final int loadTrack(int i) {
        if (leftEdge == null) {
            if (i == 0) {
                // The low two bits of mapX pick the track file. The bits above them pick the flip
                // mode: 0 none, 1 mirror X, 2 reverse the segment order.
                readResource(new StringBuffer().append("/track").append(unpackLow(mapX)).append(".trk").toString());
                readPos = 0;
                // File layout, read in this order: int controlCount, controlCount length bytes,
                // int segmentCount, the edge coordinates, then controlCount height bytes. Any
                // change to the reads must keep this order.
                int controlCount = readInt(byteTable, readPos);
                readPos += 4;
                segmentLengths = new byte[controlCount];
                for (int j = 0; j < controlCount; j++)
                    segmentLengths[j] = byteTable[readPos++];

                segmentCount = readInt(byteTable, readPos);
                readPos += 4;
                leftEdge = new int[segmentCount][2];
                layoutGrid = new int[segmentCount][2];
                int k;
                for (int axis = 0; axis < 2; axis++) {
                    // The first point of each axis is absolute and later points add deltas. Each
                    // value becomes 12-bit fixed point divided by 50, so a raw 100 gives (100 <<
                    // 12) / 50 = 8192. X and Y are read as separate passes, not as pairs.
                    leftEdge[0][axis] = readShort2() << 12;
                    leftEdge[0][axis] /= 50;
                    layoutGrid[0][axis] = readShort2() << 12;
                    layoutGrid[0][axis] /= 50;
                    for (int p = 1; p < segmentCount; p++) {
                        k = readShort2() << 12;
                        k /= 50;
                        leftEdge[p][axis] = leftEdge[p - 1][axis] + k;
                        k = readShort2() << 12;
                        k /= 50;
                        layoutGrid[p][axis] = layoutGrid[p - 1][axis] + k;
                    }

                }

                int flip = AppTHQjuiced2.unpackHigh(mapX);
                if (flip != 0) {
                    if (flip == 1) {
                        for (int p = 0; p < segmentCount; p++) {
                            leftEdge[p][0] = -leftEdge[p][0];
                            layoutGrid[p][0] = -layoutGrid[p][0];
                        }

                    } else
                        if (flip == 2) {
                            for (int p = 0; p < segmentCount >> 1; p++) {
                                int tmp = leftEdge[p][0];
                                leftEdge[p][0] = leftEdge[(segmentCount - p) - 1][0];
                                leftEdge[(segmentCount - p) - 1][0] = tmp;
                                tmp = leftEdge[p][1];
                                leftEdge[p][1] = leftEdge[(segmentCount - p) - 1][1];
                                leftEdge[(segmentCount - p) - 1][1] = tmp;
                                tmp = layoutGrid[p][0];
                                layoutGrid[p][0] = layoutGrid[(segmentCount - p) - 1][0];
                                layoutGrid[(segmentCount - p) - 1][0] = tmp;
                                tmp = layoutGrid[p][1];
                                layoutGrid[p][1] = layoutGrid[(segmentCount - p) - 1][1];
                                layoutGrid[(segmentCount - p) - 1][1] = tmp;
                            }

                        }
                    // After any flip, the two edges trade arrays so that leftEdge stays on the
                    // left side of the direction of travel.
                    int swap[][] = leftEdge;
                    leftEdge = layoutGrid;
                    layoutGrid = swap;
                }
                byte controlHeights[] = new byte[controlCount];
                for (int p = 0; p < controlCount; p++)
                    controlHeights[p] = byteTable[readPos++];

                buffer = new byte[segmentCount];
                int out = 0;
                for (int cp = 0; cp < controlCount; cp++) {
                    
                	int prev = cp - 1;
                    if (prev < 0)
                        prev = controlCount - 1;
                    
                    int next = (cp + 1) % controlCount;
                    int afterNext = (cp + 2) % controlCount;
                    // Each segment length must be 1..127, because 0 divides by zero and the byte
                    // is signed. The lengths must also sum to segmentCount, since out fills buffer
                    // exactly. With a length of 4, increment is 16384 and the first inner t is
                    // 16384 >> 8 = 64.
                    int increment = 0x10000 / segmentLengths[cp];
                    int t = increment;
                    buffer[out++] = controlHeights[cp];
                    for (int s = 1; s < segmentLengths[cp]; s++) {
                        // The spline sets the upper bits, but the low bit always comes from the
                        // control point's own height.
                        buffer[out++] = (byte) (splineSegment(controlHeights[prev], controlHeights[cp], controlHeights[next], controlHeights[afterNext], t >> 8) & 0xfe | controlHeights[cp] & 1);
                        t += increment;
                    }

                }

                if (flip == 2) {
                    for (int p = 0; p < buffer.length >> 1; p++) {
                        byte tmp = buffer[(buffer.length - 1) - p];
                        buffer[(buffer.length - 1) - p] = buffer[p];
                        buffer[p] = tmp;
                    }

                }
                if (flip != 0) {
                    // Heights are inverted whenever the track is flipped, so h becomes 127 - h.
                    for (int p = 0; p < buffer.length; p++)
                        buffer[p] = (byte) (127 - buffer[p]);

                }
            }
            i++;
        }
        if (segmentFlags == null) {
            if (i == 0) {
                // биты 0..8 — угол левого края, 9..17 — угол правого, с 18 — номер контрольной точки
                segmentFlags = new int[segmentCount];
                int control = 0;
                int nextStart = 0;
                for (int p = 0; p < segmentCount; p++) {
                    if (nextStart == p)
                        nextStart += segmentLengths[control++];
                    
                    int dx = leftEdge[p][0] - leftEdge[(p + 1) % segmentCount][0];
                    int dy = leftEdge[p][1] - leftEdge[(p + 1) % segmentCount][1];
                    long packed = (long) dx;
                    packed <<= 32;
                    // dy is masked so that its sign extension cannot overwrite dx in the high 32
                    // bits.
                    packed |= dy & 0xffffffffL;
                    segmentFlags[p] = headingToDegrees(packed);
                    dx = layoutGrid[p][0] - layoutGrid[(p + 1) % segmentCount][0];
                    dy = layoutGrid[p][1] - layoutGrid[(p + 1) % segmentCount][1];
                    packed = (long) dx;
                    packed <<= 32;
                    packed |= dy & 0xffffffffL;
                    segmentFlags[p] |= headingToDegrees(packed) << 9;
                    segmentFlags[p] |= control - 1 << 18;
                }

                segmentLengths = null;
            }
            i++;
        }
        return i;
    }

    // сплайн Катмулла-Рома между p1 и p2, параметр t в диапазоне 0..255
    public static int splineSegment(int p0, int p1, int p2, int p3, int t) {
        int m1 = p2 - p0 >> 1;
        int m2 = p3 - p1 >> 1;
        int t2 = t * t;
        int t3 = t2 * t >> 8;
        return p1 * ((t3 << 1) - 3 * t2 + 0x10000) + m1 * (t3 - (t2 << 1) + (t << 8)) + p2 * ((-t3 << 1) + 3 * t2)
                + m2 * (t3 - t2) >> 16;
    }

    /**
     * Drops every track stage so that loadTrack rebuilds them all. i is returned unchanged.
     */
    public final int unloadTrack(int i) {
        if (leftEdge != null) {
            leftEdge = null;
            layoutGrid = null;
        }
        if (segmentFlags != null)
            segmentFlags = null;
        if (buffer != null)
            buffer = null;
        if (hasImageCache())
            clearImageCache();
        if (hasFrames())
            clearFrames();
        return i;
    }

    /**
     * Same stage counting as loadTrack.
     */
    public final int ensureTrackImage(int i) {
        if (carImage == null) {
            if (i == 0)
                buildTrackImage();
            i++;
        }
        return i;
    }

    public final void buildTrackImage() {
        carImage = Image.createImage(86, 24);
        Graphics g = carImage.getGraphics();
        paintTiles(g, 0, 0, 86, 24);
        System.gc();
    }

    public static final void paintTiles(Graphics g, int x0, int y0, int x1, int y1) {
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++) {
                g.setColor(getDefaultA());
                drawLineSegment(g, x, y, x, y);
            }

    }

    public final int releaseTrackImage(int i) {
        if (carImage != null) {
            if (i == 0)
                carImage = null;
            i++;
        }
        return i;
    }

    public static int headingToDegrees(long l) {
        return (360 - angleOf(l) + 90) % 360;
    }

    public final short readShort2() {
        // Big-endian signed 16 bit, unlike readInt.
        return (short) (byteTable[readPos++] << 8 | byteTable[readPos++] & 0xff);
    }

    // true, если точка (px, py) лежит на прямой (x1, y1)-(x2, y2) или по одну определённую сторону от неё
    public static final boolean sideOfLine(int x1, int y1, int x2, int y2, int px, int py) {
        // This tests the sign of the cross product, so a point exactly on the line counts as
        // inside.
        if ((x2 - x1) * (py - y1) - (px - x1) * (y2 - y1) <= 0)
            return true;
        else
            return false;
    }

    public static boolean insideTriangle(int ax, int ay, int bx, int by, int cx, int cy, int px, int py) {
        if (sideOfLine(ax, ay, bx, by, px, py) && sideOfLine(bx, by, cx, cy, px, py) && sideOfLine(cx, cy, ax, ay, px, py))
            return true;
        return false;
    }

    /**
     * Vertices are sorted by y first. The height is then interpolated along the long and short
     * edges at py, and across between them. The result is in 16.16. Points above or below the
     * triangle are clamped to the end vertex heights.
     */
    public static int interpolateHeight(int x0, int y0, int h0, int x1, int y1, int h1, int x2, int y2, int h2, int px,
                                        int py) {
        if (y0 > y2) {
            int tx = x0;
            x0 = x2;
            x2 = tx;
            int ty = y0;
            y0 = y2;
            y2 = ty;
            int th = h0;
            h0 = h2;
            h2 = th;
        }
        if (y0 > y1) {
            int tx = x0;
            x0 = x1;
            x1 = tx;
            int ty = y0;
            y0 = y1;
            y1 = ty;
            int th = h0;
            h0 = h1;
            h1 = th;
        } else if (y1 > y2) {
            int tx = x1;
            x1 = x2;
            x2 = tx;
            int ty = y1;
            y1 = y2;
            y2 = ty;
            int th = h1;
            h1 = h2;
            h2 = th;
        }
        if (py <= y0) {
            return h0 << 16;
        }
        if (py >= y2) {
            return h2 << 16;
        }
        int hLong = (h0 << 16) + ((h2 - h0 << 16) / (y2 - y0)) * (py - y0);
        int xLong = (x0 << 16) + ((x2 - x0 << 16) / (y2 - y0)) * (py - y0) >> 16;
        int xShort = x0 << 16;
        int hShort = h0 << 16;
        if (y1 != y0) {
            hShort = (h0 << 16) + ((h1 - h0 << 16) / (y1 - y0)) * (py - y0);
            xShort = (x0 << 16) + ((x1 - x0 << 16) / (y1 - y0)) * (py - y0) >> 16;
        } else if (y2 != y1) {
            hShort = (h1 << 16) + ((h2 - h1 << 16) / (y2 - y1)) * (py - y1);
            xShort = (x1 << 16) + ((x2 - x1 << 16) / (y2 - y1)) * (py - y1) >> 16;
        }
        if (xShort < xLong) {
            int tx = xShort;
            xShort = xLong;
            xLong = tx;
            int th = hShort;
            hShort = hLong;
            hLong = th;
        }
        if (xShort - xLong == 0)
            return hLong;
        else
            return hLong + ((hShort - hLong) / (xShort - xLong)) * (px - xLong);
    }

    public static final int minutesToMillis(int i, int j) {
        return i * 1000 * 60 + j * 1000;
    }

    public static String getLabelA(int i) {
        return getName(113 + i);
    }

    public static String getLabelB(int i) {
        return getName(123 + i);
    }

    public static final String getLabelC(int i) {
        return getName(147 + i);
    }

    public static final String getHint(int i) {
        return getName(129 + i);
    }

    public static final String getTitle(int i) {
        return getName(132 + i);
    }

    public static void updateCamera() {
        drawPhase = gameState;
        // Eases about half the gap per call: a difference of 100 adds 100 * 130 >> 8 = 50.
        gameState += (playerCar.heading - gameState) * 130 >> 8;
        int i = Racer.wrapAngle(gameState);
        anchorX = playerCar.position.x + scaledSin(i, 62000L);
        anchorY = playerCar.position.y + scaledSin(i + 90, 62000L);
        camHeading = i;
        updateDirection();
    }

    public static final void updateDirection() {
        cosAngle = scaledSin(camHeading, 4096L);
        dirZ = scaledSin(camHeading + 90, 4096L);
    }
}
