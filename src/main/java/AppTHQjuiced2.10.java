import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQjuiced2
extends MIDlet
implements PlayerListener,
CommandListener,
Runnable {
    public static boolean framesInitialized = false;
    public static int auxState;
    private static byte[] pixelCopy;
    private static byte[] headerBytes;
    private static byte[] frameHeader;
    private static byte[] framePixels;
    public static int blendAlpha;

    /**
     * Stores one image source for a build pass. The pixels are copied so buildImage can rewrite
     * rows without changing the caller's array. The four public fields are pointed at private
     * storage here and read back in clearSourceData, so images built between the two calls
     * persist. In between, carImages and frameOffsets share their arrays with frames and
     * glyphTable.
     */
    public static final void setSourceData(int width, int height, byte[] pixels, byte[] header, int offset, byte[] alpha) {
        AppTHQjuiced2.inputBuffer = pixels;
        AppTHQjuiced2.imageWidth = width;
        AppTHQjuiced2.pixelCopy = new byte[pixels.length];
        System.arraycopy(pixels, 0, AppTHQjuiced2.pixelCopy, 0, pixels.length);
        AppTHQjuiced2.imageHeight = height;
        AppTHQjuiced2.headerBytes = header;
        AppTHQjuiced2.sourceOffset = offset;
        AppTHQjuiced2.alphaBytes = alpha;
        AppTHQjuiced2.carImages = AppTHQjuiced2.frames;
        AppTHQjuiced2.frameOffsets = AppTHQjuiced2.glyphTable;
        AppTHQjuiced2.backdrop = AppTHQjuiced2.mainImage;
        AppTHQjuiced2.currentOffset = AppTHQjuiced2.prevIndex;
    }

    /**
     * Must follow every setSourceData. backdrop and currentOffset are saved into the private
     * fields before the next pass points them at that storage again.
     */
    public static final void clearSourceData() {
        AppTHQjuiced2.pixelCopy = null;
        AppTHQjuiced2.headerBytes = null;
        AppTHQjuiced2.sourceOffset = 0;
        AppTHQjuiced2.alphaBytes = null;
        AppTHQjuiced2.inputBuffer = null;
        AppTHQjuiced2.prevIndex = AppTHQjuiced2.currentOffset;
        AppTHQjuiced2.mainImage = AppTHQjuiced2.backdrop;
    }

    /**
     * Allocates count - 1 rows of three slots; initPasses passes 2, giving one row.
     */
    public static final void initTiles(int count) {
        AppTHQjuiced2.frames = new Image[count - 1][3];
        AppTHQjuiced2.glyphTable = new int[count - 1][3];
    }

    /**
     * Only row 0 is read. The height is shifted left by 12 because drawImageCentered takes sizes
     * with 12 fractional bits.
     */
    public static final void drawTile(Graphics graphics, int slot, int frame, int x, int y, int direction) {
        Image image = AppTHQjuiced2.frames[0][frame];
        AppTHQjuiced2.drawImageCentered(graphics, x, y, AppTHQjuiced2.glyphTable[0][frame], image.getHeight() << 12, direction, image);
    }

    public static final Image buildImage(int targetWidth, int targetHeight, int colorIndex, int brightness) {
        // Source rows are rowLength bytes long and output rows imageWidth bytes. With rowLength 5
        // and rowPadding 2, the row abcde becomes edabcde.
        int rowLength = AppTHQjuiced2.imageWidth - AppTHQjuiced2.rowPadding;
        int rowStart = 0;
        for (int row = 0; row < AppTHQjuiced2.imageHeight; ++row) {
            int target = rowStart;
            int source = row * rowLength + rowLength;
            // the padding columns are filled with the row's last pixels in reverse order
            for (int column = 0; column < AppTHQjuiced2.rowPadding; ++column) {
                try {
                    AppTHQjuiced2.pixelCopy[target++] = AppTHQjuiced2.inputBuffer[--source];
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            System.arraycopy(AppTHQjuiced2.inputBuffer, row * rowLength, AppTHQjuiced2.pixelCopy, target, rowLength);
            rowStart += AppTHQjuiced2.imageWidth;
        }
        return AppTHQjuiced2.createImage(AppTHQjuiced2.headerBytes, AppTHQjuiced2.sourceOffset, AppTHQjuiced2.alphaBytes, colorIndex, brightness, AppTHQjuiced2.pixelCopy, AppTHQjuiced2.imageWidth, AppTHQjuiced2.imageHeight, targetWidth, targetHeight);
    }

    private static void drawImageCentered(Graphics graphics, int x, int y, int width, int height, int direction, Image image) {
        AppTHQjuiced2.drawScaledImage(graphics, x - (width >> 1 >> 12), y - (height >> 1 >> 12), width, height, image, direction);
    }

    /**
     * width and height carry 12 fractional bits. A direction below 1 is kept as is and selects
     * transform 2; a positive one is reduced by one to a zero-based frame index.
     */
    private static final void drawScaledImage(Graphics graphics, int x, int y, int width, int height, Image image, int direction) {
        int transform = 0;
        if (direction < 1) {
            transform = 2;
        } else {
            --direction;
        }
        int pixelHeight = height >> 12;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The image is treated as a strip of frames, each width wide. Shifting left by frameOffset
        // brings the chosen frame under a clip one frame wide. With direction 2 after the
        // decrement and width 16 << 12, the shift is 32 pixels.
        int frameOffset = direction * width >> 12;
        // The new clip is intersected with the current one. The old clip is put back afterwards so
        // later drawing is not cut off.
        int left = AppTHQjuiced2.clamp(x, clipX);
        int top = AppTHQjuiced2.clamp(y, clipY);
        AppTHQjuiced2.setClipRect(graphics, left, top, AppTHQjuiced2.min(x + (width >> 12), clipX + clipWidth) - left, AppTHQjuiced2.min(y + pixelHeight, clipY + clipHeight) - top);
        // Anchor 20 is TOP | LEFT.
        AppTHQjuiced2.drawImageTransformed(AppTHQjuiced2.graphics, image, x - frameOffset, y, 20, transform);
        AppTHQjuiced2.setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    public static final boolean hasFrames() {
        if (AppTHQjuiced2.frameImageArray != null) {
            return true;
        }
        return false;
    }

    public static final void clearFrames() {
        AppTHQjuiced2.frameImageArray = null;
        AppTHQjuiced2.frameImageBackup = null;
        AppTHQjuiced2.activeFrames = null;
    }

    public static final void allocateFrames() {
        AppTHQjuiced2.frameImageArray = new Image[3];
    }

    /**
     * frameMode receives the offset argument, which buildFrame passes on to createSprite.
     */
    public static final void setFrameData(int mode, int offset, byte[] header, byte[] alpha, int width, int height, byte[] pixels) {
        AppTHQjuiced2.frameWidth = width;
        AppTHQjuiced2.frameHeight = height;
        AppTHQjuiced2.framePixels = pixels;
        AppTHQjuiced2.dataBytes = new byte[pixels.length];
        AppTHQjuiced2.frameData2 = alpha;
        AppTHQjuiced2.frameMode = offset;
        AppTHQjuiced2.frameHeader = header;
        if (mode == 2) {
            AppTHQjuiced2.activeFrames = AppTHQjuiced2.frameImageArray;
        }
    }

    public static final void clearFrameData() {
        AppTHQjuiced2.dataBytes = null;
        AppTHQjuiced2.frameData2 = null;
        AppTHQjuiced2.frameHeader = null;
        AppTHQjuiced2.framePixels = null;
    }

    /**
     * The source pixels are copied afresh for each frame, so every size starts from the same data.
     * activeFrames must already point at an array, which setFrameData arranges only for mode 2.
     */
    public static final void buildFrame(int index, int width, int height) {
        System.arraycopy(AppTHQjuiced2.framePixels, 0, AppTHQjuiced2.dataBytes, 0, AppTHQjuiced2.dataBytes.length);
        AppTHQjuiced2.activeFrames[index] = AppTHQjuiced2.createSprite(AppTHQjuiced2.frameHeader, AppTHQjuiced2.frameMode, AppTHQjuiced2.frameData2, -1, -1, AppTHQjuiced2.dataBytes, AppTHQjuiced2.frameWidth, AppTHQjuiced2.frameHeight, width, height, false);
    }

    /**
     * activeFrames is reset to frameImageArray here, so allocateFrames must have run and
     * frameIndex must be 0 to 2.
     */
    public static final void drawFrame(Graphics graphics, int x, int y, int frameSet, int frameIndex, int direction, boolean flag) {
        AppTHQjuiced2.activeFrames = AppTHQjuiced2.frameImageArray;
        Image image = AppTHQjuiced2.activeFrames[frameIndex];
        boolean leftSide = AppTHQjuiced2.isLeftSide(direction);
        int side = AppTHQjuiced2.mapSide(direction);
        // Each entry holds two x, y offset pairs. The image is drawn at both, anchored at its
        // centre (anchor 3 is HCENTER | VCENTER).
        byte[] offsets = AppTHQjuiced2.carFrames[frameSet][side];
        int firstX = offsets[0];
        int firstY = offsets[1];
        int secondX = offsets[2];
        int secondY = offsets[3];
        // The full-size frame uses the offsets as given. Smaller frames scale them by width / 5
        // and height / 3 in 20-bit fixed point, so a 10-pixel-wide image turns an x offset of 3
        // into 6.
        if (frameIndex > 0) {
            int scaleX = (image.getWidth() << 20) / 5;
            int scaleY = (image.getHeight() << 20) / 3;
            firstX = firstX * scaleX >> 20;
            firstY = firstY * scaleY >> 20;
            secondX = secondX * scaleX >> 20;
            secondY = secondY * scaleY >> 20;
        }
        if (leftSide) {
            firstX = -firstX;
            secondX = -secondX;
        }
        graphics.drawImage(image, x + firstX, y + firstY, 3);
        graphics.drawImage(image, x + secondX, y + secondY, 3);
    }

    /**
     * maskFlags exists only after the first initPasses. Clearing framesInitialized makes the next
     * renderFrames reallocate its frame array.
     */
    public static final void resetState() {
        if (AppTHQjuiced2.maskFlags != null) {
            AppTHQjuiced2.setPassFlags(AppTHQjuiced2.maskFlags.length);
        }
        AppTHQjuiced2.clearInitFlag();
    }

    /**
     * A set flag marks a pass as done. Flags from min(count, 2) onward are set, then flag 0 is
     * forced set and flag 1 clear. With four flags the result is true, false, true, true for any
     * count. This also clears isPaused.
     */
    public static final void setPassFlags(int count) {
        boolean flag = false;
        int start = AppTHQjuiced2.min(count, 2);
        for (int i = 0; i < AppTHQjuiced2.maskFlags.length; ++i) {
            if (i == start) {
                flag = true;
            }
            AppTHQjuiced2.maskFlags[i] = flag;
        }
        AppTHQjuiced2.maskFlags[0] = true;
        AppTHQjuiced2.maskFlags[1] = false;
        AppTHQjuiced2.isPaused = false;
    }

    public static final void clearInitFlag() {
        AppTHQjuiced2.framesInitialized = false;
    }

    public static final boolean isLeftSide(int direction) {
        if (direction < 1) {
            return true;
        }
        return false;
    }

    /**
     * 0 maps to 1, -1 to 2, 1 to 0 and 2 to 1. The side itself is reported separately by
     * isLeftSide.
     */
    public static final int mapSide(int direction) {
        if (AppTHQjuiced2.isLeftSide(direction)) {
            return 1 - direction;
        }
        return direction - 1;
    }

    public final void loadCarImagesType0(int offset, byte[] header, byte[] alpha, int width, int height, byte[] pixels) {
        this.loadCarImages(0, offset, header, alpha, width, height, pixels);
    }

    public final void loadCarImagesType1(int offset, byte[] header, byte[] alpha, int width, int height, byte[] pixels) {
        this.loadCarImages(1, offset, header, alpha, width, height, pixels);
    }

    public final void loadCarImagesType2(int offset, byte[] header, byte[] alpha, int width, int height, byte[] pixels) {
        this.loadCarImages(2, offset, header, alpha, width, height, pixels);
    }

    public final void loadCarImagesType3(int offset, byte[] header, byte[] alpha, int width, int height, byte[] pixels) {
        this.loadCarImages(3, offset, header, alpha, width, height, pixels);
    }

    public static void loadEffectFrames(int offset, byte[] header, byte[] alpha, int width, int height, byte[] pixels) {
        AppTHQjuiced2.renderFrames(2, offset, header, alpha, width, height, pixels);
    }

    private void loadCarImages(int type, int offset, byte[] header, byte[] alpha, int width, int height, byte[] pixels) {
        if (!AppTHQjuiced2.isPaused) {
            AppTHQjuiced2.initPasses();
            // Set after initPasses, because setPassFlags clears isPaused.
            AppTHQjuiced2.isPaused = true;
        }
        if (AppTHQjuiced2.allPassesDone()) {
            return;
        }
        int pass;
        // findPass marks the pass it returns, so this loop ends after at most maskFlags.length
        // passes.
        while ((pass = AppTHQjuiced2.findPass(type)) >= 0) {
            AppTHQjuiced2.setSourceData(width, height, pixels, header, offset, alpha);
            if (pass == 0) {
                int colorIndex = playerCar.pingCount;
                backdrop = AppTHQjuiced2.buildImage(imageWidth, imageHeight, colorIndex, 256);
                currentOffset = imageWidth << 12 >> 1;
            } else if (pass > 0) {
                AppTHQjuiced2.buildLayer(pass);
            }
            AppTHQjuiced2.clearSourceData();
        }
    }

    private static final void renderFrames(int mode, int offset, byte[] header, byte[] alpha, int width, int height, byte[] pixels) {
        if (!framesInitialized) {
            AppTHQjuiced2.resetAll();
            // Set after resetAll, because resetAll clears the flag first.
            framesInitialized = true;
        }
        AppTHQjuiced2.setFrameData(mode, offset, header, alpha, width, height, pixels);
        // three frames, shrinking from full size down to 7/16 of it
        int minWidth = (width << 16) * 7 >> 4;
        int minHeight = (height << 16) * 7 >> 4;
        // With width 32, minWidth is 14 and the step is 9, so the frames are 32, 23 and 14 pixels
        // wide. Width times 7 << 16 must stay below 2^31, so width must be under 4682.
        int stepX = (width << 16) - minWidth >> 1;
        int stepY = (height << 16) - minHeight >> 1;
        int currentWidth = width << 16;
        int currentHeight = height << 16;
        int index = 0;
        do {
            AppTHQjuiced2.buildFrame(index, currentWidth >> 16, currentHeight >> 16);
            currentWidth -= stepX;
            currentHeight -= stepY;
        } while (++index < 3);
        AppTHQjuiced2.clearFrameData();
    }

    public static final boolean allPassesDone() {
        for (int i = 0; i < AppTHQjuiced2.maskFlags.length; ++i) {
            if (AppTHQjuiced2.maskFlags[i]) continue;
            return false;
        }
        return true;
    }

    /**
     * Needs setSourceData first, since carImages is frames under another name there. layer comes
     * from findPass and selects row layer - 1.
     */
    public static void buildLayer(int layer) {
        int width = AppTHQjuiced2.imageWidth;
        int height = AppTHQjuiced2.imageHeight;
        int minWidth = (width << 16) * 7 >> 4;
        int minHeight = (height << 16) * 7 >> 4;
        int stepX = (width << 16) - minWidth >> 1;
        int stepY = (height << 16) - minHeight >> 1;
        int currentWidth = width << 16;
        int currentHeight = height << 16;
        int colorIndex = cars[0].pingCount;
        // Brightness runs in 16.16 fixed point from 256 through 178 to 100 over the three sizes.
        int brightnessStep = 16777216 - 6553600 >> 1;
        int brightness = 16777216;
        int index = 0;
        do {
            int scaledWidth = currentWidth >> 16;
            int scaledHeight = currentHeight >> 16;
            int target = layer;
            int slot = index;
            carImages[target - 1][slot] = AppTHQjuiced2.buildImage(scaledWidth, scaledHeight, colorIndex, brightness >> 16);
            if (frameOffsets != null) {
                // Half the scaled width with 12 fractional bits, read back as a centring offset.
                frameOffsets[target - 1][slot] = scaledWidth << 12 >> 1;
            }
            currentWidth -= stepX;
            currentHeight -= stepY;
            brightness -= brightnessStep;
        } while (++index < 3);
    }

    public static final Image createImage(byte[] header, int offset, byte[] alpha, int colorIndex, int brightness, byte[] pixels, int width, int height, int targetWidth,
            int targetHeight) {
        return AppTHQjuiced2.createSprite(header, offset, alpha, colorIndex, brightness, pixels, width, height, targetWidth, targetHeight, false);
    }

    private static final void initPasses() {
        if (AppTHQjuiced2.maskFlags == null) {
            AppTHQjuiced2.maskFlags = new boolean[4];
        }
        AppTHQjuiced2.setPassFlags(AppTHQjuiced2.instance.carTotal);
        AppTHQjuiced2.initTiles(2);
    }

    private static final void resetAll() {
        AppTHQjuiced2.clearInitFlag();
        AppTHQjuiced2.allocateFrames();
    }

    /**
     * With one car, every pending pass is matched against carFlags[0]. Otherwise pass 0 uses
     * carFlags[0] and the rest use carFlags[1]. The flag is set before returning so the same pass
     * is not found again.
     */
    private static final int findPass(int type) {
        for (int i = 0; i < AppTHQjuiced2.maskFlags.length; ++i) {
            if (!AppTHQjuiced2.maskFlags[i]) {
                if (AppTHQjuiced2.instance.carTotal == 1) {
                    if (type == (int)(AppTHQjuiced2.instance.carFlags[0] & 3L)) {
                        AppTHQjuiced2.maskFlags[i] = true;
                        return i;
                    }
                } else if (i == 0 && type == (int)(AppTHQjuiced2.instance.carFlags[0] & 3L) || i != 0 && type == (int)(AppTHQjuiced2.instance.carFlags[1] & 3L)) {
                    AppTHQjuiced2.maskFlags[i] = true;
                    return i;
                }
            }
        }
        return -1;
    }

    public static final void setSeed(int seed) {
        AppTHQjuiced2.randomSeed = seed;
    }

    /**
     * The result lies in 0 to bound - 1, and bound must be positive. The sequence depends only on
     * the seed, so resetting the seed replays the same values.
     */
    public static final int nextRandom(int bound) {
        return ((++AppTHQjuiced2.randomSeed ^ 0xDEECE66D) * -554899859 + 11 & 0x7FFFFFFF) % bound;
    }

    /**
     * Nothing is drawn unless bit 0 is set. Style 3 needs the low four bits to be 3, with side and
     * markerMode being 1 and 0, or 0 and 1.
     */
    public static final void drawMarker(int flags, int side) {
        if ((flags & 1) == 0) {
            return;
        }
        int style = 2;
        if ((flags & 0xF) != 3) {
            style = 2;
        } else if (side == 1) {
            if (markerMode == 0) {
                style = 3;
            }
        } else if (side == 0 && markerMode == 1) {
            style = 3;
        }
        AppTHQjuiced2.drawTrack(side, flags, style);
    }

    public static final void drawTrack(int side, int segment, int style) {
        int fixedSide = 0;
        Graphics graphics = AppTHQjuiced2.graphics;
        if (style == 10) {
            side = 0;
            fixedSide = 1;
        }
        // The discarded call still advances randomSeed, which shifts what later nextRandom calls
        // return.
        if (fixedSide == 0) {
            AppTHQjuiced2.nextRandom(20);
        }
        int alpha;
        // A blendAlpha of 1024 leaves nothing to draw.
        if ((alpha = 1024 - blendAlpha) == 0) {
            return;
        }
        int index;
        // Java's % keeps the dividend's sign, so with segment 0 and 50 segments, -2 wraps to 48.
        // segmentCount must not be zero.
        if ((index = (segment - 2) % instance.segmentCount) < 0) {
            index += instance.segmentCount;
        }
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        int x3 = 0;
        int y3 = 0;
        int startX;
        int startY;
        int endX;
        int endY;
        if (side == 0) {
            startX = instance.layoutGrid[index][0];
            startY = instance.layoutGrid[index][1];
            endX = instance.leftEdge[index][0];
            endY = instance.leftEdge[index][1];
        } else {
            startX = instance.leftEdge[index][0];
            startY = instance.leftEdge[index][1];
            endX = instance.layoutGrid[index][0];
            endY = instance.layoutGrid[index][1];
        }
        // Shifting right by 5 before squaring keeps the sum of squares within int range.
        int deltaX = startX - endX >> 5;
        int deltaY = startY - endY >> 5;
        // Adding 1 keeps the divisor above zero when both ends coincide. The unit vector then has
        // a length of about 1024.
        int length = 1 + AppTHQjuiced2.isqrt(deltaX * deltaX + deltaY * deltaY);
        int unitX = (deltaX << 10) / length;
        int unitY = (deltaY << 10) / length;
        if (style == 10) {
            AppTHQjuiced2.moveTo(startX + unitX * 5, startY + unitY * 5, -20000);
            int nearX = AppTHQjuiced2.projX;
            AppTHQjuiced2.projectPoint(endX - unitX * 5, endY - unitY * 5, -20000, 0, 0, 1);
            int farX = AppTHQjuiced2.projX;
            AppTHQjuiced2.projectPoint(startX - (startX - endX >> 1), startY - (startY - endY >> 1), -10000, 0, 0, 1);
            int lowY = AppTHQjuiced2.projScale;
            AppTHQjuiced2.projectPoint(startX - (startX - endX >> 1), startY - (startY - endY >> 1), -20000, 0, 0, 1);
            int highY = AppTHQjuiced2.projScale;
            int spread;
            int scaledSpread;
            // projX has 4 fractional bits, so the strip is skipped once its projected width
            // reaches five screen widths.
            if (((scaledSpread = (spread = nearX - farX) >> 4) < 0 ? -scaledSpread : scaledSpread) < screenWidth * 5) {
                AppTHQjuiced2.drawCheckerStrip(graphics, nearX, lowY, farX, highY, alpha);
            }
        }
    }

    public static final void drawDot(Graphics graphics, int x, int y, int radius) {
        // The inset is about 0.7 of the radius, so radius 4 gives 2. Three rectangles form a rough
        // disc; a radius of 1 or less draws a square of side 2 * radius.
        int inset = radius * 180 >> 8;
        if (radius > 1) {
            AppTHQjuiced2.fillRectangle(graphics, x - inset, y - radius, inset << 1, radius << 1);
            AppTHQjuiced2.fillRectangle(graphics, x - radius, y - inset, radius - inset, inset << 1);
            AppTHQjuiced2.fillRectangle(graphics, x + inset, y - inset, radius - inset, inset << 1);
            return;
        }
        AppTHQjuiced2.fillRectangle(graphics, x, y, radius << 1, radius << 1);
    }

    /**
     * Inputs have 4 fractional bits; shifting left 12 and right 4 leaves 12. The strip spans 20
     * columns from x1 to x2, with two rows of half the height starting at y2.
     */
    public static final void drawCheckerStrip(Graphics graphics, int x1, int y1, int x2, int y2, int alpha) {
        int left = x1;
        int leftFixed = x1 << 12 >> 4;
        int top = y1;
        int topFixed = y1 << 12 >> 4;
        int right = x2;
        int rightFixed = x2 << 12 >> 4;
        int bottom = y2;
        int bottomFixed;
        int deltaY;
        int height = (deltaY = (bottomFixed = y2 << 12 >> 4) - topFixed) < 0 ? -deltaY : deltaY;
        int cellWidth = (rightFixed - leftFixed) / 20;
        int cellHeight = height >> 1;
        int parity = 0;
        int rowY = bottomFixed;
        // two rows of twenty alternating cells
        for (int row = 0; row < 2; row++) {
            // Parity flips once per row and once per cell. After 20 cells it returns to its start
            // value, so the row flip offsets each row by one cell.
            parity = 1 - parity;
            int cellX = leftFixed;
            for (int column = 0; column < 20; column++) {
                if ((parity = 1 - parity) == 0) {
                    // alpha >> 2 maps 0 to 1024 onto 0 to 256.
                    graphics.setColor(AppTHQjuiced2.blendRgb(2434341, 0xFFFFFF, alpha >> 2));
                } else {
                    graphics.setColor(2434341);
                }
                int savedX = cellX;
                int savedY = rowY;
                int savedWidth = cellWidth;
                int savedHeight = cellHeight;
                AppTHQjuiced2.fillRectangle(graphics, cellX >> 12, rowY >> 12, cellWidth >> 12, cellHeight >> 12);
                cellX += cellWidth;
            }
            rowY += cellHeight;
        }
    }

    /**
     * Projects the midpoints between layoutGrid and leftEdge for segments segment + 7 down to
     * segment - 2 and joins them in that order.
     */
    public static final void drawTrail(int segment) {
        int previousX = -1;
        int previousY = -1;
        Graphics graphics = AppTHQjuiced2.graphics;
        for (int step = 9; step >= 0; step--) {
            int index;
            if ((index = (segment + step - 2) % instance.segmentCount) < 0) {
                index += instance.segmentCount;
            }
            int pointX = instance.layoutGrid[index][0];
            int pointY = instance.layoutGrid[index][1];
            AppTHQjuiced2.projectPoint(pointX - (pointX - instance.leftEdge[index][0] >> 1), pointY - (pointY - instance.leftEdge[index][1] >> 1), 0, 0, 0, 2);
            int screenX = projX >> 4;
            int screenY = projY >> 4;
            int depth = AppTHQjuiced2.projScale;
            if (previousX != -1) {
                // Each piece is lengthened by a third at both ends so neighbouring pieces overlap.
                int extendX = (screenX - previousX) / 3;
                int extendY = (screenY - previousY) / 3;
                graphics.setColor(AppTHQjuiced2.blendRgb(AppTHQjuiced2.packRgb(255, 255, 255), colorTable2[markerMode][0], AppTHQjuiced2.min(255, (depth >> 3) + (step << 2) + 100)));
                // A skipped piece leaves previousX and previousY unchanged, so the next piece
                // starts from the last point kept.
                if (screenX - extendX < 0 && previousX + extendX > 128) {
                    continue;
                }
                // Thickness comes from screenHeight / 60 copies, each shifted one pixel further
                // left; a height of 320 gives 5.
                AppTHQjuiced2.drawRepeatedLine(graphics, screenX - extendX, screenY - extendY, previousX + extendX, previousY + extendY, screenHeight / 60, 0);
            }
            previousX = screenX;
            previousY = screenY;
        }
    }

    public static final void drawRepeatedLine(Graphics graphics, int x1, int y1, int x2, int y2, int count, int direction) {
        for (int i = 0; i < count; i++) {
            int shift = direction > 0 ? i : -i;
            AppTHQjuiced2.drawLine(graphics, x1 + shift, y1, x2 + shift, y2);
        }
    }

    /**
     * Runs only while the player's boostCountdown is positive, even when racer is another car. The
     * sparks sit one third of the way from point2 toward point0 and from point3 toward point1.
     */
    public static final void drawCurve(Racer racer) {
        int countdown;
        if ((countdown = playerCar.boostCountdown) > 0) {
            // each position keeps x in the high 32 bits and y in the low 32 bits
            long point2 = racer.checkpointPos[2];
            long point3 = racer.checkpointPos[3];
            long point0 = racer.checkpointPos[0];
            long point1 = racer.checkpointPos[1];
            long leftXFrom = point2;
            long leftXFromCopy = point2;
            long leftXTo = point0;
            int leftX = (int)(point2 >> 32) - ((int)(point2 >> 32) - (int)(point0 >> 32)) / 3;
            long leftYFrom = point2;
            long leftYFromCopy = point2;
            long leftYTo = point0;
            int leftY = (int)point2 - ((int)point2 - (int)point0) / 3;
            long rightXFrom = point3;
            long rightXFromCopy = point3;
            long rightXTo = point1;
            int rightX = (int)(point3 >> 32) - ((int)(point3 >> 32) - (int)(point1 >> 32)) / 3;
            long rightYFrom = point3;
            long rightYFromCopy = point3;
            long rightYTo = point1;
            int rightY = (int)point3 - ((int)point3 - (int)point1) / 3;
            AppTHQjuiced2.projectPoint(leftX, leftY, 0, -1100, -2000, 0);
            int leftScreenX = AppTHQjuiced2.projX;
            int leftScreenY = AppTHQjuiced2.projY;
            AppTHQjuiced2.projectPoint(rightX, rightY, 0, -1100, 1100, 0);
            int rightScreenX = AppTHQjuiced2.projX;
            int rightScreenY = AppTHQjuiced2.projY;
            // The spark size is half the vertical gap between the two projected points.
            int size = leftScreenY - rightScreenY;
            Effects.drawSpark(leftScreenX >> 4, (leftScreenY >> 4) + 37, 3, size >> 1);
            Effects.drawSpark(rightScreenX >> 4, (rightScreenY >> 4) + 37, 3, size >> 1);
        }
    }

    /**
     * Reseeding from effects.seed makes every draw place the same sparks. Each spark takes three
     * values, so reordering the nextRandom calls moves every later spark.
     */
    public static final void drawSparks(Effects effects) {
        Graphics graphics = AppTHQjuiced2.graphics;
        AppTHQjuiced2.setSeed(effects.seed);
        // getSpanY must not be zero; progress has 10 fractional bits.
        int progress = (effects.getSpanX() << 10) / effects.getSpanY();
        int count = effects.count;
        int originX;
        int baseX = (originX = effects.originX) << 12;
        int originY;
        int baseY = (originY = effects.originY) << 12;
        for (int i = 0; i < count; ++i) {
            int offsetX = (effects.spread + (-10 + AppTHQjuiced2.nextRandom(10))) * screenWidth;
            int offsetY = (10 + AppTHQjuiced2.nextRandom(20)) * screenWidth;
            int lifetime = 512 + AppTHQjuiced2.nextRandom(512);
            int driftX = offsetX * progress >> 7;
            int driftY = offsetY * progress >> 7;
            int sparkX = baseX + driftX + (offsetX << 1);
            int sparkY = baseY + driftY + (offsetY << 1);
            int age;
            // lifetime is 512 to 1023, and a spark disappears once progress reaches it.
            if (progress < lifetime && (age = (progress << 10) / lifetime) < 1024) {
                int size;
                // Size runs from 4 at age 0 down to 1 near the end; size 1 falls into default and
                // is hidden. Age 512 gives size 2.
                switch (size = (3 * (1024 - age) >> 10) + 1) {
                    case 2: {
                        graphics.setColor(230, 200, 5);
                        break;
                    }
                    case 3: {
                        graphics.setColor(255, 255, 255);
                        break;
                    }
                    case 4: {
                        graphics.setColor(240, 210, 10);
                        break;
                    }
                    default: {
                        size = 0;
                        break;
                    }
                }
                if (size > 0) {
                    int savedX = sparkX;
                    int savedY = sparkY;
                    AppTHQjuiced2.drawDot(graphics, sparkX >> 12, sparkY >> 12, size);
                }
            }
        }
    }

    /**
     * Positions relative to anchorX and anchorY are rotated by dirZ and cosAngle, which carry 8
     * fractional bits. projX and projY get 4 fractional bits and are centred horizontally, 32
     * pixels above the vertical centre. Modes other than 1 and 2 leave projScale as the previous
     * call set it.
     */
    public static final boolean projectPoint(int worldX, int worldY, int height, int elevation, int lateral, int mode) {
        boolean visible = true;
        int relativeX = worldX - anchorX >> 4;
        int relativeY = worldY - anchorY >> 4;
        int sideOffset = dirZ * relativeX - cosAngle * relativeY >> 8;
        int forward;
        int depth;
        // points behind or too close to the camera are pushed to a fixed depth
        if ((depth = -(forward = dirZ * relativeY + cosAngle * relativeX >> 8)) < 256) {
            // The fixed depth also keeps the divisors below away from zero.
            depth = 2560;
            visible = false;
        }
        int screenOffsetY = (10000 - elevation << 12) / depth;
        int screenOffsetX = (sideOffset + lateral << 12) / depth;
        int scale = depth >> 8;
        projX = -screenOffsetX + (screenWidth >> 1 << 4);
        projY = screenOffsetY + ((screenHeight >> 1) - 32 << 4);
        if (mode == 1) {
            projScale = height / scale + (screenHeight >> 1) - 32 << 4;
        } else if (mode == 2) {
            projScale = scale;
        }
        return visible;
    }
}
