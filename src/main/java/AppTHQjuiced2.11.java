import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that keeps race and menu render state in statics. Projection results land in projX, projY
 * and projScale, and are shifted right by 4 to get pixels.
 */
public class AppTHQjuiced2 extends MIDlet implements PlayerListener, CommandListener, Runnable {
    public static GameCanvas canvas;
    public static int frameState;
    public static final int[] workVector = new int[3];
    private static boolean pendingFlag;
    public static final int[] lookupTable = new int[191];
    private static boolean loaded;
    private static boolean running;
    private static int[] edgeStyles;
    public static boolean menuActive;
    private static int[] segmentCache;
    public int[][] rightEdges;
    public int[][] leftEdges;
    public int racerCount;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int viewHeading;
    public static int playerHeading;
    public static int hudMode;
    public static int fadeLevel;
    public static int fadeStep;
    public static int fadeTarget;
    public static int fadeColor;
    private static int[] borderData;
    private static Image trackImage;
    public static int[][] sceneryTable;
    public static int skyShade;
    private static byte[] levelData;
    public static int levelScale;
    public static int skylineOffset;
    public static int fogLevel;
    public static int frontMidX;
    public static int frontMidY;
    public static int rearMidX;
    public static int rearMidY;
    public static int playerSpriteSlot;
    private static byte[] skylineShape;
    private static int[] spriteSlots;
    public static int[] spriteAnim;
    private static int[] drawOrder;
    private static int playerDepth;
    private static int frameToggle;

    /**
     * Projects a ground-level point with no offsets into projX, projY and projScale, and passes
     * projectPoint's boolean through.
     */
    public static final boolean moveTo(int gx, int gy, int gz) {
        return projectPoint(gx, gy, gz, 0, 0, 0);
    }

    public static final void focusOnPlayer() {
        // Positions pack x in the high 32 bits and y in the low 32. The int cast keeps the low
        // half, so x = 5, y = -3 round-trips.
        long point = playerCar.checkpointPos[playerCar.currentCheckpoint];
        moveTo((int) (point >> 32), (int) point, 0);
        WorldView.setView(projX >> 4, (projY >> 4) - 37, 5);
    }

    public static final void prepareRaceView() {
        viewHeading = playerCar.heading;
        playerHeading = playerCar.targetHeading();
        skylineOffset = 0;
        for (int i = 0; i < spriteAnim.length; i++) {
            spriteAnim[i] = 0;
        }
        levelScale = scaleForLevel(instance.difficulty);
        updateCamera();
        computeMids(playerCar);
        int rearX = rearMidX;
        int rearY = rearMidY;
        moveTo(rearX, rearY, 0);
        // playerDepth is the reference that scaleByDepth and the depth cutoff in drawCar measure
        // other cars against.
        playerDepth = depthOf(projX, rearX, rearY);
        refreshView();
        // Zero here means the next drawRaceFrame toggles to 1 and draws.
        frameToggle = 0;
    }

    public final void drawRaceFrame() {
        // Resetting before the toggle makes a full-redraw frame always draw, because 0 becomes 1
        // below.
        if (needsFullRedraw()) {
            frameToggle = 0;
        }
        // only every second frame is drawn
        frameToggle = ++frameToggle & 1;
        if (frameToggle == 0) {
            return;
        }
        if (needsFullRedraw()) {
            setClip(8388752L);
            fillScreen(1118481);
            resetClip();
        }
        setClip(158922178630L);
        updateCamera();
        drawScene();
        resetClip();
        graphics.setColor(1118481);
        drawHLine(graphics, 0, 107, 128);
        setClip(8388752L);
        drawHud();
        drawHudExtras();
        resetClip();
        WorldView.finishFrame();
    }

    public final void drawScene() {
        clearBackground();
        drawSkyline(skylineShape, viewHeading >> 8, playerHeading >> 8);
        collectVisibleCars(spriteSlots);
        drawTrack(spriteSlots);
    }

    private static void clearBackground() {
        fillScreen(2434341);
    }

    private static final void drawSkyline(byte[] shape, int heading, int targetHeading) {
        // unwrap the headings across the 0/360 boundary
        if (heading < 90 && targetHeading > 270) {
            heading += 360;
        } else if (heading > 270 && targetHeading < 90) {
            targetHeading += 360;
        }
        // Shift binds looser than minus, so this adds (heading - targetHeading) * 4. For example,
        // 5 against 355 unwraps to 365 - 355 = 10 and adds 40 instead of -1400.
        skylineOffset += heading - targetHeading << 2;
        drawSkylineStrip(shape, 1447446, screenWidth, screenHeight >> 1, skylineOffset);
    }

    private static final void drawSkylineStrip(byte[] shape, int color, int width, int horizon, int offset) {
        Graphics g = graphics;
        // The +36000 keeps the dividend positive for offsets down to -36000, since Java's % keeps
        // the dividend's sign. With width 128 and offset 0, 36000 % 255 = 45 and x = 128 * 211 >>
        // 8 = 105.
        int x = width * (256 - (offset + 36000) % 255) >> 8;
        int index = 0;
        // shape is read as 10 width/height byte pairs, so it needs at least 20 entries. Each entry
        // is a signed fraction of width over 256.
        for (int block = 0; block < 10; block++) {
            int blockWidth = width * shape[index++] >> 8;
            int blockHeight = width * shape[index++] >> 8;
            int top;
            // A block reaching above row 0 is cut to start at 0 and keeps its bottom edge.
            if ((top = horizon - blockHeight - 32) < 0) {
                blockHeight += top;
                top = 0;
            }
            if (x < width) {
                g.setColor(color);
            }
            fillBox(g, x, top, blockWidth, blockHeight);
            if (x + blockWidth > width) {
                g.setColor(color);
            }
            // wrapped copy so the strip scrolls seamlessly
            fillBox(g, x - width, top, blockWidth, blockHeight);
            x += blockWidth;
        }
    }

    /**
     * Returns the first non-zero slot after from among the first 4, or -1. Pass -1 to start at
     * slot 0. A packed value of 0 counts as empty.
     */
    public static final int nextSlot(int[] slots, int from) {
        for (int i = from + 1; i < 4; i++) {
            if (slots[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills slots by car index with packed sprite positions of nearby projected cars, then orders
     * them by screen y. Only 4 slots are cleared and scanned.
     */
    public static final void collectVisibleCars(int[] slots) {
        for (int i = 0; i < 4; i++) {
            slots[i] = 0;
        }
        for (int i = 0; i < instance.racerCount; i++) {
            Racer car = cars[i];
            // The segment distance takes whichever of diff and diff + segmentCount is smaller in
            // magnitude. With 100 segments, a player at 98 and a car at 2 give 4 rather than -96.
            int diff = car.segment - playerCar.segment;
            int wrapped = diff + instance.segmentCount;
            int ahead;
            // Cars from one segment behind to six ahead are kept, and only if the projection
            // succeeds.
            if ((ahead = ((diff < 0 ? -diff : diff) < (wrapped < 0 ? -wrapped : wrapped) ? diff : wrapped) % (instance.segmentCount - 1)) >= -1 && ahead < 7
                    && projectPoint(car.position.x, car.position.y, 0, 0, 0, 2)) {
                // packed as screen x (14 bits), screen y (14 bits) and car index
                slots[i] = 0x3fff & projX >> 4 | (0x3fff & projY >> 4) << 14 | i << 28;
                // Saved before the sort moves entries away from their car index.
                if (car == playerCar) {
                    playerSpriteSlot = slots[i];
                }
            }
        }
        // sort the slots by screen y
        for (int i = slots.length - 1; i >= 0; i--) {
            for (int j = 1; j <= i; j++) {
                // Sorts by ascending y. Afterwards the car index must come from the top bits, not
                // from the slot position.
                if (slots[j - 1] << 4 >> 18 > slots[j] << 4 >> 18) {
                    int tmp = slots[j - 1];
                    slots[j - 1] = slots[j];
                    slots[j] = tmp;
                }
            }
        }
    }

    /**
     * Unpacks x from the high half and y from the low half. A zero-length vector is returned
     * unchanged.
     */
    public static final long normalizeVec(long vec) {
        int vx = (int) (vec >> 32);
        int vy = (int) vec;
        int norm;
        if ((norm = sqrtFixed(mulFixed(vx, vx) + mulFixed(vy, vy))) != 0) {
            vx = divFixed(vx, norm);
            vy = divFixed(vy, norm);
        }
        // y is masked so its sign bits don't overwrite x.
        return (long) vx << 32 | vy & 0xffffffffL;
    }

    /**
     * The weight is clamped to 0 or 1, so the result is 0, 1 or 2, and reversed selects the lower
     * side.
     */
    public static int signedStep(int value, boolean reversed) {
        int weight = min(max(0, getComplementIndex(value) * 3 >> 6), 1);
        return 1 + (reversed ? -weight : weight);
    }

    public static final void drawCar(Racer car, Racer viewer, int slot, int viewerSlot) {
        // Hidden cars are skipped except the viewer's own.
        if (car.hidden && car != viewer) {
            return;
        }
        int screenX = slot << 18 >> 18;
        int screenY = slot << 4 >> 18;
        int tilt = 0;
        boolean visible = true;
        int frame;
        if (car == viewer) {
            frame = 0;
            // Maps the clamped angle difference to 0..2. A difference of 0 gives 3072 >> 11 = 1,
            // 1024 or more gives 2, and below -1024 gives 0.
            tilt = max(0, min(4096, 2048 + (car.bodyAngle - car.heading) + 1024)) >> 11;
            drawCarBody(graphics, 0, 0, screenX, screenY, tilt);
        } else {
            int carIndex = slot >> 28;
            int viewerX = viewerSlot << 18 >> 18;
            int viewerY = viewerSlot << 4 >> 18;
            // The camera-to-viewer direction is normalized before the dot product below.
            long toViewer = normalizeVec((long) (viewer.position.x - cameraX) << 32 | viewer.position.y - cameraY & 0xffffffffL);
            int degrees = Racer.toDegrees(car.bodyAngle);
            int facing = dotVec((long) -scaledSin(degrees, 4096L) << 32 | -scaledSin(degrees + 90, 4096L) & 0xffffffffL, toViewer);
            // computeMids and moveTo overwrite shared statics, so each result is copied out before
            // the next call.
            computeMids(car);
            int frontX = frontMidX;
            int frontY = frontMidY;
            int rearX = rearMidX;
            int rearY = rearMidY;
            moveTo(frontX, frontY, 0);
            int frontProjX = projX;
            int frontProjY = projY;
            moveTo(rearX, rearY, 0);
            int rearProjX = projX;
            int rearProjY = projY;
            int depth = depthOf(rearProjX, rearX, rearY);
            // low 16 bits: animation counter, high 16 bits: current frame
            int counter = ((spriteAnim[carIndex] & 0xffff) + 1) % 1;
            spriteAnim[carIndex] = spriteAnim[carIndex] & ~0xffff | counter;
            frame = counter == 0 ? scaleByDepth(depth, 0, 2) : spriteAnim[carIndex] >> 16;
            spriteAnim[carIndex] = spriteAnim[carIndex] & 0xffff | frame << 16;
            // Cars more than 5 pixels of depth beyond the player's reference are not drawn at all.
            if (playerDepth - depth >= -5) {
                tilt = signedStep(facing, isLeftOf(viewerX, viewerY, rearProjX >> 4, rearProjY >> 4, frontProjX >> 4, frontProjY >> 4));
                drawCarBody(graphics, carIndex, frame, screenX, screenY, tilt);
            } else {
                visible = false;
            }
        }
        if (visible) {
            drawCarSprite(car, screenX, screenY, frame, tilt);
        }
    }

    /**
     * The front midpoint comes from checkpoints 0 and 1 and the rear from 2 and 3, so
     * checkpointPos needs 4 entries. Shift binds looser than minus: x values of 10 and 20 give 10
     * + (10 >> 1) = 15.
     */
    public static void computeMids(Racer car) {
        long first = car.checkpointPos[0];
        long second = car.checkpointPos[1];
        long third = car.checkpointPos[2];
        long fourth = car.checkpointPos[3];
        frontMidX = (int) (first >> 32) + ((int) (second >> 32) - (int) (first >> 32) >> 1);
        frontMidY = (int) first + ((int) second - (int) first >> 1);
        rearMidX = (int) (third >> 32) + ((int) (fourth >> 32) - (int) (third >> 32) >> 1);
        rearMidY = (int) third + ((int) fourth - (int) third >> 1);
    }

    /**
     * Projects a point 10000 units to the side, along the view heading + 90, and returns the x gap
     * in pixels. projX and projY are left holding that side point.
     */
    public static int depthOf(int projectedX, int worldX, int worldY) {
        moveTo(worldX + scaledSin(Racer.toDegrees(viewHeading) + 90, 10000L), worldY + scaledSin(Racer.toDegrees(viewHeading) + 90 + 90, 10000L), 0);
        return (projectedX >> 4) - (projX >> 4);
    }

    public static int scaleByDepth(int depth, int low, int high) {
        // Cars nearer than the reference count as distance 0. The result ramps over 30 pixels, so
        // distance 15 with a 0..2 range gives 1, and 30 or more gives high.
        int distance = max(playerDepth - depth, 0);
        return min(distance * (high - low) / 30 + low, high);
    }

    public static final void drawCarSprite(Racer car, int x, int y, int frame, int tilt) {
        drawRacerImage(graphics, x, y, car == playerCar ? car.sprite : cars[1].sprite, frame, tilt, car.hitFlash);
        // Cleared once drawn, so a flash shows for a single drawn frame.
        car.hitFlash = false;
    }

    /**
     * Draws ten segments, from two behind the player to seven ahead, far to near. Scenery, edges
     * and queued cars are interleaved so nearer items overdraw farther ones.
     */
    public static final void drawTrack(int[] slots) {
        Graphics g = graphics;
        int playerSegment = playerCar.segment;
        int prevLeftX = 0;
        int prevRightX = 0;
        int prevRightBase = 0;
        int prevLeftBase = 0;
        int carsPlaced = 0;
        prepareSegments(playerSegment);
        // draw from the farthest segment towards the camera
        for (int step = 9; step >= 0; step--) {
            int segment;
            // Java % can be negative, so the index is wrapped back into range.
            if ((segment = (playerSegment + step - 2) % instance.segmentCount) < 0) {
                segment += instance.segmentCount;
            }
            int[] left;
            projectPoint((left = instance.leftEdges[segment])[0], left[1], 0, 0, 0, 2);
            int leftX = projX >> 4;
            int leftY = projY >> 4;
            // projScale must be non-zero here or the division throws.
            int leftHeight = 7000 / AppTHQjuiced2.projScale - 32;
            int leftBase = leftHeight + (screenHeight >> 1);
            int farLeftX = prevLeftX;
            int farLeftBase = prevLeftBase;
            prevLeftX = leftX;
            prevLeftBase = leftBase;
            int[] right;
            projectPoint((right = instance.rightEdges[segment])[0], right[1], 0, 0, 0, 2);
            int rightX = projX >> 4;
            int rightY = projY >> 4;
            int scale = AppTHQjuiced2.projScale;
            int rightHeight = 7000 / scale - 32;
            int rightBase = rightHeight + (screenHeight >> 1);
            int farRightX = prevRightX;
            int farRightBase = prevRightBase;
            prevRightX = rightX;
            prevRightBase = rightBase;
            fogLevel = min(255, (scale >> 3) + (step << 2) + 70) << 2;
            int count = 0;
            // Step 9 only primes the previous-edge values. Drawing starts at step 8, when there is
            // a far edge to join.
            if (step != 9) {
                int rightDelta = farRightX - rightX;
                int leftDelta = farLeftX - leftX;
                // The side the far edge lies on decides whether scenery goes before or after the
                // edge lines. drawOrder gets exactly 2 entries per side plus one per car, at most
                // 8.
                if (rightDelta < 0) {
                    drawOrder[count++] = 1;
                    drawOrder[count++] = 2;
                }
                if (leftDelta > 0) {
                    drawOrder[count++] = 5;
                    drawOrder[count++] = 4;
                }
                // Drawn cars are cleared from slots, so once none remain, nextSlot gives -1 and
                // the scan stops for later steps.
                if (carsPlaced == 0) {
                    int slot;
                    carsPlaced = (slot = nextSlot(slots, -1)) < 0 ? 1 : 0;
                    for (; slot >= 0; slot = nextSlot(slots, slot)) {
                        int packed = slots[slot];
                        if (AppTHQjuiced2.cars[packed >> 28].segment == segment) {
                            // The type goes in the low 4 bits and the slot index above it.
                            drawOrder[count++] = 3 | slot << 4;
                        }
                    }
                }
                if (rightDelta >= 0) {
                    drawOrder[count++] = 2;
                    drawOrder[count++] = 1;
                }
                if (leftDelta <= 0) {
                    drawOrder[count++] = 4;
                    drawOrder[count++] = 5;
                }
                int nextSegment;
                if ((nextSegment = (playerSegment + step) % instance.segmentCount) < 0) {
                    nextSegment += instance.segmentCount;
                }
                for (int n = 0; n < count; n++) {
                    int entry = drawOrder[n];
                    switch (entry & 0xf) {
                        case 1:
                            // Shift binds looser than plus, so this is (segment + 1) * 2.
                            selectEdgeStyle(segment + 1 << 1);
                            drawScenery(nextSegment, 1);
                            break;
                        case 2:
                            g.setColor(blendColor(15658734, 2434341, min(255, (scale >> 3) + (step << 2) + 100)));
                            // Far edges whose ends lie on opposite sides beyond the 128-pixel
                            // width are skipped.
                            if ((rightX < 0 && farRightX > 128 || farRightX < 0 && rightX > 128) && step > 5) {
                                break;
                            }
                            drawEdge(rightX, rightBase, farRightX, farRightBase);
                            drawPost(rightX, rightY, rightBase);
                            break;
                        case 3:
                            {
                                int index = (entry & 0xff) >> 4;
                                int packed = slots[index];
                                drawCar(AppTHQjuiced2.cars[packed >> 28], playerCar, packed, playerSpriteSlot);
                                slots[index] = 0;
                                break;
                            }
                        case 4:
                            g.setColor(blendColor(15658734, 2434341, min(255, (scale >> 3) + (step << 2) + 100)));
                            if ((leftX < 0 && farLeftX > 128 || farLeftX < 0 && leftX > 128) && step > 5) {
                                break;
                            }
                            drawEdge(leftX, leftBase, farLeftX, farLeftBase);
                            drawPost(leftX, leftY, leftBase);
                            break;
                        case 5:
                            selectEdgeStyle(segment + 1);
                            drawScenery(nextSegment, 0);
                            break;
                        default:
                            break;
                    }
                }
                if (nextSegment == 3) {
                    drawBanner(0, nextSegment, 10);
                }
            }
        }
        drawPlayerOverlay(playerCar);
    }

    public static final void drawEdge(int x1, int y1, int x2, int y2) {
        drawSegment(graphics, x2, y2, x1, y1);
    }

    public static final void drawPost(int x, int top, int bottom) {
        drawVLine(graphics, x, top, bottom);
    }

    public static final void drawArrowRight() {
        Graphics g;
        (g = AppTHQjuiced2.graphics).setColor(15658734);
        // Fills a triangle with lines that shrink one pixel at each end per step, then outlines
        // it.
        int inset = 1;
        for (int x = 0; x < screenWidth - 1; x++) {
            drawSegment(g, x, inset, x, screenHeight - inset - 1);
            inset++;
        }
        g.setColor(1118481);
        drawSegment(g, 0, 0, screenWidth - 1, screenHeight - 1 >> 1);
        drawSegment(g, screenWidth - 1, screenHeight >> 1, 0, screenHeight - 1);
    }

    public static final void drawArrowLeft() {
        Graphics g;
        (g = AppTHQjuiced2.graphics).setColor(15658734);
        int inset = 1;
        for (int x = screenWidth - 1; x > 0; x--) {
            drawSegment(g, x, inset, x, screenHeight - inset - 1);
            inset++;
        }
        g.setColor(1118481);
        drawSegment(g, screenWidth - 1, 0, 0, screenHeight - 1 >> 1);
        drawSegment(g, 0, screenHeight >> 1, screenWidth - 1, screenHeight - 1);
    }

    public static final void drawArrowDown() {
        Graphics g;
        (g = AppTHQjuiced2.graphics).setColor(15658734);
        int inset = 1;
        for (int y = 0; y < screenHeight - 1; y++) {
            drawSegment(g, inset, y, screenWidth - inset - 1, y);
            inset++;
        }
        g.setColor(1118481);
        drawSegment(g, 0, 0, screenWidth - 1 >> 1, screenHeight - 1);
        drawSegment(g, screenWidth >> 1, screenHeight - 1, screenWidth - 1, 0);
    }

    public static final void drawArrowUp() {
        Graphics g;
        (g = AppTHQjuiced2.graphics).setColor(15658734);
        int inset = 1;
        for (int y = screenHeight - 1; y > 0; y--) {
            drawSegment(g, inset, y, screenWidth - inset - 1, y);
            inset++;
        }
        g.setColor(1118481);
        drawSegment(g, 0, screenHeight - 1, screenWidth - 1 >> 1, 0);
        drawSegment(g, screenWidth >> 1, 0, screenWidth - 1, screenHeight - 1);
    }

    public static final void drawNotchDown() {
        Graphics g;
        (g = AppTHQjuiced2.graphics).setColor(15658734);
        int row = 0;
        // Each row is 2 pixels shorter and starts 1 further in. Width 9 gives lengths 8, 6, 4, 2,
        // 0 over rows 0..4.
        for (int length = screenWidth - 1; length >= 0; length -= 2) {
            g.drawLine(row, row, row + length, row);
            row++;
        }
        g.setColor(1118481);
        drawSegment(g, 0, 1, screenWidth >> 1, screenHeight - 1);
        drawSegment(g, screenWidth - 1, 1, screenWidth >> 1, screenHeight - 1);
    }

    public static final void drawNotchUp() {
        Graphics g;
        (g = AppTHQjuiced2.graphics).setColor(15658734);
        int row = 0;
        for (int length = screenWidth - 1; length >= 0; length -= 2) {
            g.drawLine(row, screenHeight - row - 2, row + length, screenHeight - row - 2);
            row++;
        }
        g.setColor(1118481);
        drawSegment(g, 0, screenHeight - 1, screenWidth, screenHeight - 1);
    }

    public final void drawMenuBox(Graphics g, int x, int y, int width, int height, int filled) {
        // If the top 4 bits of the item flags equal 1, the first color is used; anything else gets
        // the second.
        drawBox((itemFlags(menuState()) & 0xf0000000) == 268435456 ? 15658734 : 16751052, g, x, y, width, height, filled);
    }

    public final void drawItemBox(Graphics g, int x, int y, int width, int height, int filled) {
        drawBox((itemFlags(menuState()) & 0xf0000000) == 268435456 ? 15658734 : 16751052, g, x, y, width, height, filled);
    }

    public final void drawLevelBars(Graphics g, int x, int y, int width, int height, int level) {
        drawBars(g, x, y, width, level);
    }

    public final void drawLevelMeter(Graphics g, int x, int y, int width, int height, int level) {
        drawBars(g, x, y, width, level);
    }

    private static void drawBars(Graphics g, int x, int y, int width, int level) {
        // Draws four bars right to left, lighting bar numbers up to level. Level 0 lights none,
        // and 4 or more lights all.
        int barWidth = width >> 2;
        int barX = x + 3 * barWidth;
        for (int bar = 4; bar > 0; bar--) {
            g.setColor(bar <= level ? 15658734 : 7829367);
            // Three one-pixel rows, each shifted one to the right as it rises, make a slanted bar.
            drawHLine(g, barX, y + 2, barX + barWidth - 2 - 0);
            drawHLine(g, barX + 1, y + 1, barX + barWidth - 1 - 0);
            drawHLine(g, barX + 2, y, barX + barWidth - 0);
            barX -= barWidth;
        }
    }

    /**
     * MIDP drawRect covers width + 1 by height + 1 pixels, hence the -1. The shadow is offset by 1
     * and drawn first so the box overlays it.
     */
    private static void drawBox(int color, Graphics g, int x, int y, int width, int height, int filled) {
        // shadow first, then the box in its own color
        g.setColor(1118481);
        g.drawRect(x + 1, y + 1, width - 1, height - 1);
        if (filled != 0) {
            fillBox(g, x + 2, y + 3, width - 4, height - 5);
        }
        g.setColor(color);
        g.drawRect(x, y, width - 1, height - 1);
        if (filled != 0) {
            fillBox(g, x + 2, y + 2, width - 4, height - 4);
        }
    }

    public static final boolean fullRedrawPending() {
        return needsFullRedraw();
    }

    public static final void drawMenu() {
        Menu menu;
        // With no menu, nothing is drawn.
        if ((menu = currentMenu()) == null) {
            return;
        }
        setClip(3940864428802141L);
        menu.paint(graphics);
        resetClip();
        // Each arrow gets its own clip and is drawn after the menu, so it sits on top.
        if (Menu.canScrollDown()) {
            setClip(32088735755993092L);
            drawArrowDown();
            resetClip();
        }
        if (Menu.canScrollUp()) {
            setClip(32088370683772932L);
            drawArrowUp();
            resetClip();
        }
    }

    public static final void drawBorder(int sides) {
        Graphics g;
        (g = AppTHQjuiced2.graphics).setColor(6710886);
        // Bit 1 draws the top edge with stepped corners, and bits 8 and 2 draw the two vertical
        // sides. Bit 4 only changes those sides, stepping their bottom ends instead of running to
        // the last row.
        if ((sides & 1) != 0) {
            setClip(1689030256492547L);
            drawHLine(g, 3, 0, screenWidth - 4);
            drawHLine(g, 1, 1, 2);
            drawHLine(g, 0, 2, 0);
            drawHLine(g, screenWidth - 3, 1, screenWidth - 2);
            drawHLine(g, screenWidth - 1, 2, screenWidth - 1);
            resetClip();
        }
        if ((sides & 8) != 0) {
            setClip(844613908889700L);
            drawVLine(g, 2, 0, 0);
            drawVLine(g, 1, 1, 2);
            if ((sides & 4) != 0) {
                drawVLine(g, 0, 3, screenHeight - 4);
                drawVLine(g, 1, screenHeight - 3, screenHeight - 2);
                drawVLine(g, 2, screenHeight - 1, screenHeight - 1);
            } else {
                drawVLine(g, 0, 3, screenHeight - 1);
            }
            resetClip();
        }
        if ((sides & 2) != 0) {
            setClip(34340136137457764L);
            drawVLine(g, 0, 0, 0);
            drawVLine(g, 1, 1, 2);
            if ((sides & 4) != 0) {
                drawVLine(g, 2, 3, screenHeight - 4);
                drawVLine(g, 1, screenHeight - 3, screenHeight - 2);
                drawVLine(g, 0, screenHeight - 1, screenHeight - 1);
            } else {
                drawVLine(g, 2, 3, screenHeight - 1);
            }
            resetClip();
        }
    }

    public static final void drawMenuScreen() {
        Menu menu = currentMenu();
        setClip(1689060321263710L);
        fillScreen(4079166);
        resetClip();
        // Full-screen menus are painted alone with no scroll arrows. The rest go through drawMenu.
        if (menu.fullScreen) {
            setClip(3940864428802141L);
            menu.paint(graphics);
            resetClip();
            return;
        }
        drawMenu();
    }
}
