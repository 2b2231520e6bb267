import java.io.DataInputStream;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQjuiced2 extends MIDlet
    implements PlayerListener, CommandListener, Runnable {
    public static int tickPeriod = 140;
    public static GameCanvas gameCanvas;
    public static Graphics screenGraphics;
    public static int viewWidth;
    public static int viewHeight;
    public static final int[] threadStates = new int[3];
    public static final int[] textOffsets = new int[191];
    public static int[] cachedValues;
    public static final byte[] resourceData;
    public static int cursorX;
    public static int cursorY;
    private static boolean allSoundDisabled;
    private static boolean musicDisabled;
    private static boolean soundDisabled;
    private static boolean menuAllSoundDisabled;
    private static boolean menuMusicDisabled;
    private static boolean menuSoundDisabled;
    public static byte[][] imageHolderChunkData;
    public static byte[][] outfitHeaders;
    public static byte[][] palettes;
    public static byte[] imageFlags;
    public static byte[][] fontData;
    public static byte[][] fontStyles;
    public static Font[] systemFonts;
    public static int[][] dbTables;
    public static int[] dbColumnCounts;
    public TickTask tickTask;
    private Command cmd1;
    public Command okCommand;
    private static String pendingText;
    private static short[] lookupTable;
    public static int state37Selection;
    public static int listSelection;
    public static int state40Selection;
    public static Thread[] workers;
    public static Image[] splashImages;
    public static int loadStep;
    private static long lastTick;
    public static int pendingTicks;
    public static volatile int runState;
    private static boolean pauseLocked;
    private static long[] timestamps;
    public static int[] stateSelections;
    public static final GameClock clock;
    public static int currentState;
    private static int[] softActions;
    public static int[] menuItems;
    private static int menuItemCount;
    public static int startTime;
    public static int progressValue;
    private static boolean fullRepaint;
    private static boolean forceRepaint;
    public static boolean featureEnabled;
    public static boolean extraFeatureEnabled;
    private static boolean changingState;
    private static int[] stateHistory;
    public static boolean inputBlocked;
    public static int[] eventQueue;
    public static int[] eventTimes;
    public static int[] eventStates;
    public int[] localBuffer;
    public int frameIndex;
    public static int scrollOffset;
    public static boolean textVisible;
    public boolean showText;
    public static int textFieldOffset;
    public static int textFieldWidth;
    private static byte[] packedBytes;
    private static int[][] packedTable;
    private static byte[] chunkHeader;
    private static byte[] chunkBody;
    private static byte[] chunkExtra;
    private static byte[] chunkIndex;
    private static byte[] chunkFlags;
    private static byte[] chunkTail;
    private static Image[] cachedImages;

    // Builds a palette PNG (IHDR, PLTE, tRNS, stored-deflate IDAT, IEND) into out and returns its length.
    public static final int packZlibPng(byte[] out, byte[] pixels, int width,
                                        int height, byte[] palette, int transform) {
        // Transform values 1 and 3 swap the written width and height. The pixels are copied
        // unchanged, so they must already be laid out as rowCount rows of rowWidth bytes.
        boolean swapped = (transform & 3) == 1 || (transform & 3) == 3;
        int rowWidth = swapped ? height : width;
        int rowCount = swapped ? width : height;
        // PNG signature followed by the IHDR length
        int pos = writeInt(out, writeInt(out, writeInt(out, 0, -1991225785), 218765834), 13);
        // Each chunk CRC is taken from chunkStart over the type and data, leaving out the 4-byte
        // length field in front of it.
        int chunkStart = pos;
        pos = writeInt(out, pos, 1229472850);
        pos = writeInt(out, pos, rowWidth);
        pos = writeInt(out, pos, rowCount);
        // bit depth 8, indexed colour, default compression and filter
        pos = writeInt(out, pos, 134414336);
        // The interlace byte completes the 13-byte IHDR body.
        out[pos++] = 0;
        // The PLTE length is the raw palette size, so the palette must be packed as 3 bytes per
        // colour.
        pos = writeInt(out, writeInt(out, pos, (int) crc32(out, chunkStart, pos - chunkStart)), palette.length);
        chunkStart = pos;
        pos = writeInt(out, pos, 1347179589);
        for (int k = 0; k < palette.length; k++)
            out[pos++] = palette[k];
        pos = writeInt(out, writeInt(out, pos, (int) crc32(out, chunkStart, pos - chunkStart)), 1);
        chunkStart = pos;
        pos = writeInt(out, pos, 1951551059);
        // A single tRNS byte makes palette index 0 fully transparent and leaves the other entries
        // opaque.
        out[pos++] = 0;
        pos = writeInt(out, pos, (int) crc32(out, chunkStart, pos - chunkStart));
        byte[] rows = rowSource(pixels);
        // Each row is preceded by a filter byte of 0, so a 16x8 image gives 8 * (16 + 1) = 136
        // bytes. This must stay at or below 65535 because it is written as a single stored block.
        int dataLength = rowWidth * rowCount + rowCount;
        // The IDAT length is 11 bytes more than the row data: 2 for the zlib header, 5 for the
        // stored block header and 4 for the Adler-32 trailer.
        pos = writeInt(out, pos, 11 + dataLength);
        chunkStart = pos;
        pos = writeInt(out, pos, 1229209940);
        // zlib header and a single stored deflate block
        out[pos++] = 120;
        out[pos++] = -38;
        // Value 1 sets BFINAL with BTYPE 00, so this one uncompressed block is the whole stream.
        out[pos++] = 1;
        // LEN is little-endian, and NLEN in the next two bytes is its ones' complement, as deflate
        // requires for a stored block.
        out[pos++] = (byte) dataLength;
        out[pos++] = (byte) (dataLength >>> 8);
        out[pos++] = (byte) (dataLength ^ 0xff);
        out[pos++] = (byte) (dataLength >>> 8 ^ 0xff);
        int dataStart = pos;
        for (int row = 0; row < rowCount; row++) {
            out[pos++] = 0;
            System.arraycopy(rows, row * rowWidth, out, pos, rowWidth);
            pos += rowWidth;
        }
        // The Adler-32 covers the uncompressed bytes, including the filter bytes, and not the
        // block header before dataStart.
        pos = writeInt(out, pos, (int) adler32(out, dataStart, pos - dataStart));
        pos = writeInt(out, writeInt(out, pos, (int) crc32(out, chunkStart, pos - chunkStart)), 0);
        chunkStart = pos;
        pos = writeInt(out, pos, 1229278788);
        // The total written is 93 + palette.length + dataLength bytes, so out must be at least
        // that big. For example, a 16x8 image with a 48-byte palette gives 93 + 48 + 136 = 277.
        return writeInt(out, pos, (int) crc32(out, chunkStart, pos - chunkStart));
    }

    private static byte[] rowSource(byte[] pixels) {
        return pixels;
    }

    public static long crc32(byte[] bytes, int offset, int length) {
        int crc = -1;
        // The table is built once, on the first call, from the reflected CRC-32 polynomial that
        // PNG and zlib use.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int value = n;
                for (int bit = 7; bit >= 0; bit--) {
                    if ((value & 0x1) != 0)
                        value = 0xedb88320 ^ value >>> 1;
                    else
                        value = value >>> 1;
                }
                crcTable[n] = value;
            }
        }
        // An empty range returns 0.
        while (--length >= 0)
            crc = (crcTable[(crc ^ bytes[offset++]) & 0xff] ^
                   crc >>> 8);
        return ~crc & 0xffffffffL;
    }

    public static long adler32Update(boolean reset, byte[] bytes,
                                     int offset, int length) {
        // A reset starts the checksum at 1, with low 1 and high 0. Passing false continues from
        // the previous call's static sums, so an empty range after a reset returns 1.
        if (reset) {
            adlerSeed = 1;
            adlerLow = adlerSeed & 0xffff;
            adlerHigh = adlerSeed >>> 16;
        }
        while (length > 0) {
            // Sums are reduced modulo 65521 after every block of at most 5552 bytes, the same
            // block size zlib uses.
            int block = length < 5552 ? length : 5552;
            length -= block;
            while (--block >= 0) {
                adlerLow += bytes[offset++] & 0xff;
                adlerHigh += adlerLow;
            }
            adlerLow %= 65521;
            adlerHigh %= 65521;
        }
        return (adlerHigh << 16 | adlerLow) & 0xffffffffL;
    }

    public static long adler32(byte[] bytes, int offset, int length) {
        return adler32Update(true, bytes, offset, length);
    }

    public static void initCodeTable() {
        setCodeEntry(createCodeEntry(), 0, 3940864428802141L, 0, 0, 11);
        setCodeEntry(createCodeEntry(), 1, 7881793274773528L, 0, 0, -128);
        setCodeEntry(createCodeEntry(), 2, 3940864428802141L, 0, 1, 11);
        setCodeEntry(createCodeEntry(), 3, 3377940245512252L, 0, 0, 11);
        setCodeEntry(createCodeEntry(), 4, 3940864428802141L, 0, 0, 11);
    }

    public final String getStateText() {
        switch (getState()) {
        case 6:
            return getState6Text();
        case 14:
            return getState14Text();
        case 15:
            return getState15Text();
        case 16:
            return getState16Text();
        case 27:
            return getState27Text();
        case 39:
            return getState39Text();
        case 42:
            return getState42Text();
        default:
            return null;
        }
    }

    public static final int getSelection() {
        switch (getState()) {
        case 7:
            return listSelection;
        case 37:
            return state37Selection;
        case 40:
            return state40Selection;
        default:
            return getStateSelection();
        }
    }

    /**
     * Only states 7, 37 and 40 keep their own selection. Other states use stateSelections indexed
     * by the current state, and onSelectionChanged fires only on an actual change.
     */
    public static final void setSelection(int selection) {
        int previous = getSelection();
        switch (getState()) {
        case 7:
            listSelection = selection;
            break;
        case 37:
            state37Selection = selection;
            break;
        case 40:
            state40Selection = selection;
            break;
        default:
            setStateSelection(selection);
            break;
        }
        if (selection != previous)
            onSelectionChanged();
    }

    public static final int getItemCount() {
        switch (getState()) {
        case 7:
            return 7;
        case 37:
            return 4;
        case 40:
            return (instance.hasExtraEntry() ? 4 : 3);
        default:
            return getMenuItemCount();
        }
    }

    public static final int getEntryId(int index) {
        switch (getState()) {
        case 7:
            return instance.getListEntryId(index);
        default:
            return getMenuEntryId(index);
        }
    }

    public static final String getItemLabel(int index) {
        switch (getState()) {
        case 7:
            return instance.getListEntryLabel(index);
        case 37:
            return getState37Label(index);
        case 40:
            return getState40Label(index);
        default:
            return getMenuItemLabel(index);
        }
    }

    public final void runWorker(int task) {
        try {
            switch (task) {
            case 0: {
                Thread.sleep(500L);
                // Worker 1 runs monitorLoop.
                startWorker(1);
                loadResource("/fnt");
                int pos = 3;
                // The font count is a signed byte, and fontStyles must already hold styleCount
                // slots.
                byte fontCount = resourceData[pos++];
                fontData = new byte[fontCount][];
                for (int f = 0; f < fontCount; f++) {
                    int length =
                        ((resourceData[pos++] & 0xff) << 8
                         | resourceData[pos++] & 0xff);
                    fontData[f] = new byte[length];
                    System.arraycopy(resourceData, pos,
                                     fontData[f], 0, length);
                    pos += length;
                }
                byte styleCount = resourceData[pos++];
                for (int f = 0; f < styleCount; f++) {
                    int length =
                        ((resourceData[pos++] & 0xff) << 8
                         | resourceData[pos++] & 0xff);
                    fontStyles[f] = new byte[length];
                    System.arraycopy(resourceData, pos,
                                     fontStyles[f], 0, length);
                    pos += length;
                }
                for (int f = 0; f < 2; f++) {
                    if (fontStyles[f][0] == 0) {
                        byte style = fontStyles[f][1];
                        // The style byte packs the MIDP face (0x60), style (0x07) and size (0x18)
                        // bits. Only the first two styles can map to system fonts.
                        systemFonts[f] =
                            Font.getFont(style & 0x60,
                                         style & 0x7, style & 0x18);
                    }
                }
                DataInputStream stream =
                    new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
                stream.skipBytes(3);

                imageCount = stream.readUnsignedShort();
                outfitHeaders = new byte[imageCount][];
                imageFlags = new byte[imageCount];
                images = new Image[imageCount];
                for (int k = 0; k < imageCount; k++) {
                    // Bytes 2 to 4 come from the stream, while bytes 0, 1 and 5 are filled from
                    // the holder head below.
                    byte[] header = new byte[6];
                    readInto(stream, header, 2, 3);
                    outfitHeaders[k] = header;
                }
                int holderCount = stream.readUnsignedShort();
                for (int k = 0; k < holderCount; k++) {
                    byte[] head = new byte[9];
                    readInto(stream, head, 0, 9);

                    // A rect count above 127 reads as negative and cannot size the array.
                    byte rectCount = stream.readByte();
                    byte[] rects = new byte[rectCount << 2];
                    readInto(stream, rects, 0, rectCount << 2);

                    int entryCount = stream.readUnsignedShort();
                    byte[] entries = new byte[entryCount << 1];
                    readInto(stream, entries, 0, entryCount << 1);

                    // The chunk holds the 9-byte head, the rect count, 4 bytes per rect, a
                    // big-endian entry count and 2 bytes per entry. For example, 2 rects and 3
                    // entries give 10 + 8 + 2 + 6 = 26 bytes.
                    byte[] chunk = new byte[10 + (rectCount << 2) + 2 + (entryCount << 1)];
                    imageHolderChunkData[k] = chunk;
                    System.arraycopy(head, 0, chunk, 0, 9);

                    chunk[9] = rectCount;
                    System.arraycopy(rects, 0, chunk, 10, rectCount << 2);

                    chunk[10 + (rectCount << 2)] = (byte) (entryCount >> 8);
                    chunk[10 + (rectCount << 2) + 1] = (byte) entryCount;

                    System.arraycopy(entries, 0, chunk,
                                     10 + (rectCount << 2) + 2, entryCount << 1);

                    int memberCount = frameCount(k);
                    for (int m = 0; m < memberCount; m++) {
                        int index = frameIndexAt(k, m);

                        outfitHeaders[index][0] = head[0];
                        outfitHeaders[index][1] = head[1];
                        outfitHeaders[index][5] = head[8];
                    }
                }

                int paletteCount = stream.readUnsignedShort();
                palettes = new byte[paletteCount][];
                for (int k = 0; k < paletteCount; k++) {
                    // The count is in colours, with 3 bytes each, matching what packZlibPng writes
                    // as PLTE.
                    int size = stream.readUnsignedShort() * 3;
                    byte[] palette = new byte[size];
                    readInto(stream, palette, 0, size);
                    palettes[k] = palette;
                }

                stream.close();
                initCodeTable();
                loadResources();

                DataInputStream textStream =
                    new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer()
                            .append('/').append(getLanguageCode()).toString()));
                textStream.readUnsignedByte();
                textStream.readUnsignedByte();
                textStream.readUnsignedByte();
                int textCount = textStream.readUnsignedShort();
                // The offset tracks the absolute file position and starts after the 3 header bytes
                // and the 2-byte count. Each stored offset points at an entry's 2-byte length
                // field: the first id sits at 5 and its length at 7, and a length of 10 puts the
                // next record at 19.
                int offset = 5;
                for (int k = 0; k < textCount; k++) {
                    int id = textStream.readUnsignedShort();
                    offset += 2;
                    // Ids must be below 191, the size of textOffsets.
                    textOffsets[id] = offset;
                    int length = textStream.readUnsignedShort();
                    textStream.skipBytes(length);
                    offset += 2 + length;
                }
                textStream.close();
                // keep the splash up for at least three seconds
                for (int wait = 3000 - getElapsedSinceStart();
                        wait >= 100;
                        wait = 3000 - getElapsedSinceStart())
                    Thread.sleep(wait);
                // The action runs under lock, like the other state changes.
                synchronized (lock) {
                    dispatchAction(63);
                }
                break;
            }
            case 1:
                monitorLoop();
                break;
            default:
                break;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public final void run() {
        int index = -1;
        // A thread not registered in workers runs no task.
        synchronized (workers) {
            Thread thread = Thread.currentThread();
            for (int k = 0; k < 3; k++) {
                if (workers[k] == thread) {
                    index = k;
                    break;
                }
            }
            if (index == -1)
                return;
        }
        try {
            runWorker(index);
        } catch (Exception exception) {
        }
        // The slot is cleared only if this thread still owns it, so a newer thread spawned into
        // the same slot keeps its entry.
        synchronized (workers) {
            if (!isSuperseded(index))
                clearWorker(index);
        }

    }

    public static final boolean isSuperseded(int index) {
        synchronized (workers) {
            return workers[index] != Thread.currentThread();
        }
    }

    public static final void clearWorker(int index) {
        synchronized (workers) {
            workers[index] = null;
        }
    }

    public static final void startWorker(int index) {
        spawnWorker(index, 1);
    }

    public static final void spawnWorker(int index, int priority) {
        Thread thread = new Thread(instance);
        thread.setPriority(priority);
        // The slot is filled before start() so that run() can find its own index.
        synchronized (workers) {
            workers[index] = thread;
        }
        thread.start();
    }

    public void destroyApp(boolean unconditional) {
        shutdown();
    }

    public void startApp() {
        startup();
    }

    public static final void clearScreen() {
        setClip(screenGraphics, 0, 0, 128, 144);
        screenGraphics.setColor(16777215);
        fillRect(screenGraphics, 0, 0, 128, 144);
    }

    public void pauseApp() {
        synchronized (lock) {
            pauseGame();
        }
    }

    private static boolean canAutoPause() {
        return true;
    }

    // Pauses the game when the ticks stall for more than three seconds.
    public final void monitorLoop() {
        // The loop stops once slot 1 is cleared or handed to another thread.
        while (!isSuperseded(1)) {
            long now = System.currentTimeMillis();
            if (lastTick != 0L
                && now - lastTick > 3000L && canAutoPause()) {
                synchronized (lock) {
                    pauseGame();
                }
                lastTick = 0L;
            }
            lastTick = now;
            try {
                Thread.sleep(200L);
            } catch (Exception exception) {
            }
        }
    }

    public static final void addPendingTick() {
        synchronized (lock) {
            pendingTicks++;
        }
    }

    public static final void requestRedraw() {
        synchronized (lock) {
            gameCanvas.requestRepaint();
            markDirty(true);
        }
    }

    public static final void requestPause() {
        synchronized (lock) {
            pauseGame();
        }
    }

    public static final void paintAll(Graphics g, int x, int y) {
        synchronized (lock) {
            // The drawing order sets the layering: the scene first, then the pause bar, the menu
            // and the overlay on top.
            paintScene(g, x, y);
            if (isPaused())
                paintPauseBar(g);
            paintMenu(g, x, y);
            paintOverlay(g, x, y);
        }
    }

    private static final void paintPauseBar(Graphics g) {
        int barHeight = variantValue(44, 48);
        g.setColor(0x111111);
        fillRect(g, 0, 144 - barHeight, 128, barHeight);
        g.setColor(0xcccccc);
        drawLine(g, 1, 144 - barHeight + 2, 126, 144 - barHeight + 2);
        g.setFont(getDefaultFont());
        // Anchor 17 is HCENTER | TOP, centred on the 128-pixel width.
        g.drawString(getPauseText(), 64, 144 - barHeight + 6, 17);
    }

    public static final boolean isPaused() {
        if (runState == 2)
            return true;
        return false;
    }

    public static final void resumeGame() {
        // Keys are cleared before resuming, so presses made while paused do not act. This has no
        // effect unless runState is 2.
        clearPressedKeys();
        clearHeldKeys();
        if (runState == 2) {
            runState = 1;
            clock.resume();
            AppTHQjuiced2 app = instance;
            app.tickTask = new TickTask();
            // A new TickTask is needed on every resume, because a cancelled TimerTask cannot be
            // scheduled again.
            app.timer.schedule(app.tickTask, tickPeriod, tickPeriod);
            flushDeferred();
            markDirty(true);
            gameCanvas.requestRepaint();
        }
    }

    public static final void pauseGame() {
        // This does nothing while pauseLocked is set or when the game is not running (runState 1).
        if (pauseLocked)
            return;
        if (runState == 1) {
            runState = 2;
            clearPressedKeys();
            clearHeldKeys();
            deferSelect();
            markDirty(true);
            clock.pause();
            AppTHQjuiced2 app = instance;
            if (app.tickTask != null) {
                app.tickTask.cancel();
                app.tickTask = null;
            }
            instance.updateCommands();
            gameCanvas.requestRepaint();
        }
    }

    public final void shutdown() {
        synchronized (lock) {
            clock.stop();
            if (tickTask != null) {
                tickTask.cancel();
                tickTask = null;
            }
            // In state 1 the deferred work is kept, and only the clock and ticks are stopped.
            if (getState() == 1)
                return;
            clearDeferred();
        }
    }

    public final void startup() {
        synchronized (lock) {
            // Loading happens only on the first call. It moves runState from 0 to 2, and
            // resumeGame below then moves it to 1 and starts the ticks.
            if (runState == 0) {
                runState = 2;
                attach(this);
                timer = new Timer();
                loadResource("/db");
                int pos = 3;
                // Table and column counts are signed bytes, so they must not exceed 127.
                byte tableCount = resourceData[pos++];
                dbTables = new int[tableCount][];
                dbColumnCounts = new int[tableCount];
                for (int table = 0; table < tableCount; table++) {
                    byte columns = resourceData[pos++];
                    byte[] widths = new byte[columns];
                    for (int column = 0; column < columns; column++)
                        widths[column] = resourceData[pos++];
                    int rows = (resourceData[pos++] & 0xff) << 8
                               | resourceData[pos++] & 0xff;
                    // Values are stored row-major, so column c of row r is at r * columns + c.
                    int[] values = new int[rows * columns];
                    int out = 0;
                    for (int row = 0; row < rows; row++) {
                        for (int column = 0; column < columns; column++) {
                            // big-endian value, sign taken from the first byte
                            int value = 0;
                            for (int b = 0; b < widths[column]; b++) {
                                int shifted = value << 8;
                                int part = resourceData[pos++];
                                if (b > 0)
                                    part &= 0xff;
                                value = shifted | part;
                            }
                            values[out++] = value;
                        }
                    }
                    dbTables[table] = values;
                    dbColumnCounts[table] = columns;
                }
                gameCanvas.setCommandListener(this);
                // Type 4 is Command.OK.
                okCommand = new Command("  ", 4, 1);
                resumeGame();
                display.setCurrent(gameCanvas);
                splashImages = new Image[1];
                splashImages[0] = loadImage("/splash.png");
                initStateMasks();
            }
        }
    }

    public static final int getClockTime() {
        return clock.time;
    }

    public static final int getElapsedSinceStart() {
        return clampMax(getClockTime() - startTime, endTime - startTime);
    }

    public static final int getState() {
        return currentState;
    }

    public static final String getLeftSoftLabel() {
        int action = softActions[0];
        // The value -128 means no action. The left label falls back to slot 5 and the right label
        // to slot 3.
        if (action == -128)
            action = softActions[5];
        if (action == -128)
            return null;
        return getText(action);
    }

    public static final String getRightSoftLabel() {
        int action = softActions[1];
        if (action == -128)
            action = softActions[3];
        if (action == -128)
            return null;
        return getText(action);
    }

    public static final boolean triggerSoftAction(int slot) {
        // Unlike the labels, this has no fallback slot.
        int action = softActions[slot];
        if (action == -128)
            return false;
        dispatchAction(action);
        return true;
    }

    public static final int getMenuItemCount() {
        return menuItemCount;
    }

    public static final int getStateSelection() {
        return stateSelections[currentState];
    }

    public static final void setStateSelection(int selection) {
        stateSelections[currentState] = selection;
        markDirty(false);
    }

    public static final String getMenuItemLabel(int index) {
        return getText(menuItems[index]);
    }

    public static final int getMenuItem(int index) {
        // Indexes past the item count return -128. Negative indexes are not checked.
        if (menuItemCount <= index)
            return -128;
        return menuItems[index];
    }

    public static final void markDirty(boolean full) {
        dirty = true;
        // A pending full repaint is never downgraded by a partial request.
        fullRepaint = (fullRepaint || full);
    }

    public static final boolean needsRepaint() {
        // True when forced or while paused.
        if (!forceRepaint && !isPaused())
            return false;
        return true;
    }

    private static final void changeState(int state, boolean keepHistory) {
        int previous = currentState;
        // The previous state is recorded against the target state unless keepHistory is set.
        if (!keepHistory)
            stateHistory[state] = previous;
        changingState = true;
        // leaveState runs while currentState still holds the old state.
        leaveState();
        currentState = state;
        enterState();
        changingState = false;
        instance.updateCommands();
        // A full repaint is requested only when the state actually changes.
        markDirty(previous != state);
    }
}
