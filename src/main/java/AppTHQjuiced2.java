import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQjuiced2 extends MIDlet implements PlayerListener, CommandListener, Runnable 
{
    public static final int SLOTS = 3;

    private static final int FLAG_ON = 1;

    private static final int FLAG_MARKED = 2;

    private static final int MODE_BASE = 0;

    public static int actionState;

    public static boolean isPaused = false;

    public static boolean exitPending = false;

    public static int frameDelay = 140;

    public static GameCanvas canvas2;

    public static Display display;

    public static AppTHQjuiced2 instance;
    public static final Object lock = new Object();

    public static Graphics graphics;

    public static int frameCounter2;

    public static int screenHeight;

    public static int originX;

    public static int frameCount2;

    // Clip stack: every pushed entry holds x, y, dx, dy, width and height.
    public static int[] midiLengths = new int[72];

    public static int stackTop;

    public static final int[] slotOffsets = new int[SLOTS];

    public static final Object[] pooledPlayers = new Object[SLOTS];

    public static final int[] scratchValues = new int[SLOTS];

    public static int lastKey = -1;
    private static final byte[] scratch = new byte[SLOTS];

    private static boolean enabled = true;

    private static boolean firstRun = true;
    private static int selectedIndex = -1;
    private static Object cacheLock;
    private static boolean dirty2;
    private static int mode2 = 1;
    private static int savedMode = 1;
    private static int resultFit = 1;
    private static int resultWrap = 2;
    private static int resultSkip = 3;

    public static final String[] names = new String[191];

    public static final int[] colorTable = new int[191];

    private static String report;

    public static final int[] angleTable = new int[91];

    public static int[] frameIndexMap;

    public static final byte[] byteTable;

    public static DataInputStream dataStream;

    public static int currentIndex;

    public static int drawIndex;

    public static int boardX;

    public static int boardY;

    public static int boardSize;

    private static boolean canRefresh;

    private static boolean canPaint;


    private static boolean checkDone;

    private static long lastTime;

    private static boolean pendingDraw;

    private static boolean dirty3;
    public static byte[][] imageHeaders;

    public static byte[][] imageInfo;

    public static byte[][] imageData;

    public static Image[] images;

    public static byte[] byteBuffer;
    public static int imageCount;

    public static boolean firstInBlock;

    public static int difficulty;
    public static int frameHeight2;

    private static byte[] frameBuffer;

    public static boolean frameReady;

    public static byte[][] dataChunks;

    public static byte[][] extraData;

    public static Font[] fonts;

    public static String charSet;

    public static int charSetIndex;
    
    private static int keyBuffer;
    private static long pressedKeys;

    private static long frameTime;
    private static long heldNegative;

    private static long lastTime2;

    private static long pauseTime;

    private static long resumeTime;

    public static int pendingSlot;

    public static int pendingHead;

    private static int lastMode;

    public static int[][] animFrames;

    public static int[] animFrameCounts;

    private static int[] checkpoints;

    public Timer timer;

    public Player2 canvas;

    private Command resumeCommand;
    private Command leftLabelCommand;
    private Command selectCommand;
    public Command backCommand;

    public static int frameCount3;

    private static String languageCode;

    public static int bestTime2;
    private static String cachedTitle;

    private static final TextPanel[] layers;

    private static short[] charWidths;

    private static int maxLineWidth;

    public static int[] crcTable;

    private static int adlerSeed;

    private static int adlerLow;

    private static int adlerHigh;
    public static int cursorY2;
    public static int layerIndex;
    public static int carX;
    public static Thread[] workerThreads;
    public static Image[] frameImages;
    public static int carY;
    public static int elapsedTicks;
    private static long lastTickTime;

    public static int activeCount;

    public static volatile int frameTick;

    private static boolean paused;

    private static long[] codeTable;
    public static int[] intBuffer;
    public static final Cache cache;

    public static int carSpeed;

    private static int pendingAction;
    private static int[] choiceSlots;

    public static int[] activeList;
    private static int activeCount2;
    public static int baseTime;

    public static int endTime;

    public static int frameCounter;

    public static boolean dirty;

    private static boolean hasPit;

    private static boolean forceActive2;

    public static TextPanel currentLayer;

    private static int choiceCount;

    private static int choiceIndex;

    public static boolean flagsChanged;

    public static boolean active;
    public static boolean initDone;

    private static boolean lowFuel;

    private static int lastChoice;

    private static int[] bufferIndexes;

    public boolean gameOver = false;

    public int mode = 1;

    public static int frameCount;

    public static int nextState;
    public static boolean flagReady;

    public static boolean debugMode;

    public static int[] bestLapTimes;

    public static int[] bestTimes;

    public static int[] sineTable;

    public int readPos;

    public int segmentCount;

    public byte[] segmentLengths;

    public int[][] leftEdge;

    public int[][] layoutGrid;

    public int[] segmentFlags;

    public int gear;

    public long[] carFlags = new long[4];

    public static Racer playerCar;
    public static Racer[] cars;

    public int penalty;
    public int raceMode;
    public int position;
    public int gridSlot;
    public int lapCount;
    public int lapTotal;
    public int bestLap;
    public int lastLap;
    public int raceTime;
    public Image carImage;
    public byte[] buffer;
    public int pitTarget;

    public static int boundLeft;
    public static int boundTop;
    public static int boundWidth;
    public static int boundHeight;
    public static int anchorX;
    public static int anchorY;
    public static int gameState;

    public static final int[] sectorStartsA;
    public static final int[] sectorStartsB;
    public static final int[] sectorStartsC;
    public static final int[] sectorStartsD;

    public static boolean hasBeenSeen;
    public static int imageWidth;
    public static int imageHeight;
    public static int currentOffset;

    public static int[] sectorLimits;

    public int scoreA = 0;
    public int scoreB = 0;
    public int menuItem = 0;
    public int carStepA = 0;
    public int carStepB = 0;
    public int scoreC = 0;
    public int scoreD = 0;

    public StringBuffer textBuffer = new StringBuffer();

    public int gearState;
    public boolean visible;
    public int offsetY;

    public int[] carKinds;


    public int[] tileIndexes;

    public static char[] charBuffer;

    public static int flickA;
    public static int flickB;
    public static int flickC;

    public static int projX;
    public static int projY;
    public static int projScale;
    public static int randomSeed;
    private static int boundRight;
    private static int boundBottom;
    private static byte[] rawPixels;
    private static int[] levelTable;
    private static Image[][] frames;
    private static int[][] glyphTable;
    private static Image mainImage;
    private static int prevIndex;
    private static byte[] inputBuffer;
    private static byte[] dataI;
    private static byte[] dataJ;
    private static byte[] alphaBytes;
    private static int sourceOffset;
    private static int rowPadding;
    public static int drawOffsetX;
    public static int drawOffsetY;
    public static Image[][] imageTables;
    public static Image backdrop;
    public static int[][] frameOffsets;
    public static int markerMode;
    public static final byte[][][] carFrames;
    private static Image[] frameImageArray;
    private static Image[] frameImageBackup;
    private static int frameWidth;
    private static int frameHeight;
    private static byte[] dataBytes;
    private static byte[] frameData2;
    private static byte[] dataK;
    private static int frameMode;
    private static byte[] dataO;
    private static Image[] activeFrames;
    private static boolean[] maskFlags;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuSpacing;
    public static int flagA;
    public static int menuScroll;
    public static final int[][] colorTable2;
    public static int countA;
    public static int countB;
    public static int countC;
    public static int countD;
    public static int countE;
    private static byte[] dataP;
    private static int[] rowCounts;
    public static int[] visitOrder;
    private static int[] timeTable;
    private static int pendingBase;
    private static int scrollTop;
    private static int scrollBottom;
    public int listStart;
    public int listEnd;

    public static boolean finished;
    private static int pendingFlags;

    public static int flags;
    public boolean needsRefresh;

    static 
    {
        // Sine values in 16.16 fixed point, one entry per degree from 1 to 90.
        long acc = 0L;
        long amp = 16777216L;
        long coefA = 2555L;
        long coefB = 292802L;
        for (int index = 0; index < 90; index++) {
            long prev = amp;
            amp -= (coefA * amp >> 24) + (coefB * acc >> 24);
            acc += (coefB * prev >> 24) - (coefA * acc >> 24);
            angleTable[index + 1] = (int) (acc >> 8);
        }
        frameIndexMap = new int[2];
        byteTable = new byte[10000];
        pendingDraw = false;
        imageHeaders = new byte[16][];
        extraData = new byte[2][];
        fonts = new Font[2];
        charSetIndex = -1;
        keyBuffer = -1;
        layers = new TextPanel[5];
        charWidths = new short[20];
        workerThreads = new Thread[3];
        frameTick = 0;
        codeTable = new long[43];
        intBuffer = new int[43];
        cache = new Cache(null);
        carSpeed = 0;
        pendingAction = -1;
        choiceSlots = new int[6];
        activeList = new int[16];
        endTime = Integer.MAX_VALUE;
        lowFuel = false;
        lastChoice = -128;
        bufferIndexes = new int[43];
        bestLapTimes = new int[12];
        bestTimes = new int[12];
        sineTable = new int[128];
        sineTable = new int[128];

        // Quarter sine wave in 16.16 fixed point, 512 steps per full turn.
        long acc2 = 0L;
        long amp2 = 16777216L;
        long coefA2 = 1263L;
        long coefB2 = 205882L;
        for (int index = 0; index < 128; index++) {
            long prev2 = amp2;
            sineTable[index] = (int) (acc2 >> 8);
            amp2 -= (coefA2 * amp2 >> 24) + (coefB2 * acc2 >> 24);
            acc2 += (coefB2 * prev2 >> 24) - (coefA2 * acc2 >> 24);
        }
        cars = new Racer[4];
        sectorStartsA = new int[] { 8, 45, 77, 120 };
        sectorStartsB = new int[] { 3, 43, 70, 123 };
        sectorStartsC = new int[] { 10, 36, 82, 115 };
        sectorStartsD = new int[] { 5, 40, 75, 111 };
        currentOffset = 0;
        sectorLimits = new int[] { 0, 4, 12, 24 };
        charBuffer = new char[9];
        flickA = 3;
        flickB = 7;
        flickC = 3;
        rawPixels = null;
        levelTable = null;
        inputBuffer = null;
        dataI = null;
        dataJ = null;
        alphaBytes = null;
        sourceOffset = 0;
        carFrames = new byte[][][] {};
        menuX = 0;
        menuY = 0;
        menuWidth = 0;
        menuHeight = 0;
        menuSpacing = 2;
        flagA = 0;
        menuScroll = 0;
        colorTable2 = new int[][] {};
        int[] emptyValues = {};
        countA = 0;
        countB = 0;
        countC = 0;
        countD = 0;
        dataP = toBytes("");
        rowCounts = new int[4];
        visitOrder = new int[4];
        timeTable = new int[8];
        scrollTop = 0;
    }

    public AppTHQjuiced2()
    {
        new StringBuffer();
        carKinds = new int[4];
        timestamps = new long[4];
        tileIndexes = new int[4];
    }

    public static void processEvent(String name)
    {
        if(name.equals(""))
        {
            processPrimaryEvent();
            return;
        }

        if(name.equals("")) processSecondaryEvent();
    }

    public final int readTagged(String id, byte[] buf, int offset)
    {
        if(id.equals("")) return restoreState(buf, offset);
        if(id.equals("")) return readProgress(buf, offset);

        return 0;
    }

    public final int writeTagged(String id, byte[] buf, int offset)
    {
        if(id.equals("")) return saveState(buf, offset);
        if(id.equals("")) return writeProgress(buf, offset);

        return 0;
    }

    public final boolean isWide()
    {
        return(actionState == 16) | isMode32();
    }

    public static boolean isMode32()
    {
        return (actionState == 32);
    }

    public static final void attach(AppTHQjuiced2 quiced)
    {
        instance = quiced;
        display = Display.getDisplay(quiced);
        canvas2 = new GameCanvas();
    }

    public static final long currentRect()
    {
        int top = stackTop;

        if(top < 6) return packRect(0, 0, 128, 144);

        return packRect(midiLengths[top - 6], midiLengths[top - 5], midiLengths[top - 2], midiLengths[top - 1]);
    }

    public static final void setRect(long rect)
    {
        setRectAt(rect, 0, 0);
    }
    
    public static final void setRectAt(long rect, int startX, int startY)
    {
        int h = (int)rect & 0xffff;
        int w = (int)(rect >> 16) & 0xffff;
        int scrollY = ((int)(rect >> 32) & 0xffff) - frameCount2;
        int scrollX = ((int)(rect >> 48) & 0xffff) - originX;

        pushRect(scrollX + startX, scrollY + startY, w, h, scrollX, scrollY);
    }

    public static final void setViewport(int x, int y, int w, int h)
    {
        pushRect(x, y, w, h, x, y);
    }

    public static final void popState()
    {
        stackTop -= 2;

        int scrollY = midiLengths[--stackTop];
        int scrollX = midiLengths[--stackTop];
        int viewY = midiLengths[--stackTop];
        int viewX = midiLengths[--stackTop];

        // The previous entry's size becomes the current clip again.
        int height = screenHeight = midiLengths[stackTop - 1];
        int width = frameCounter2 = midiLengths[stackTop - 2];

        graphics.translate(-viewX, -viewY);

        setClipRect(graphics, 0, 0, width, height);
        originX -= scrollX;
        frameCount2 -= scrollY;
    }

    public static final void fillRect(int colour)
    {
        graphics.setColor(colour);
        fillRectangle(graphics, 0, 0, frameCounter2, screenHeight);
    }
    
    public static final int measureAligned(int font, String text, int flags)
    {
        if(text == null) return 0;

        int x = 0;
        int y = 0;

        if((flags & 8) != 0) x = frameCounter2;
        else if((flags & 1) != 0) x = frameCounter2 >> 1;

        if((flags & 0x20) != 0) y = screenHeight;
        else if((flags & 2) != 0) y = screenHeight >> 1;
        else if((flags & 0x40) != 0) y = getBaseline(font);

        return measureString(font, text, x, y, flags);
    }

    public static final long packRect(int x, int y, int w, int h)
    {
        return (long) x << 48 | (long) y << 32 | w << 16 | h;
    }

    public static final int unpackY(long rect)
    {
        return (int)(rect >> 16) & 0xffff;
    }
    public static final int unpackX(long rect)
    {
        return (int)rect & 0xffff;
    }

    public static void beginFrame(Graphics dst)
    {
        graphics = dst;
        stackTop    = 0;
        originX = 0;
        frameCount2  = 0;

        midiLengths[stackTop++] = 128;
        frameCounter2  = 128;
        midiLengths[stackTop++] =  144;
        screenHeight = 144;

        if(isPaused3())
        {
            graphics.setColor(1118481);
            fillRectangle(graphics, 0, 0, 128, 144);
        }
    }

    private static final void pushRect(int x, int y, int w, int h, int dx, int dy)
    {
        midiLengths[stackTop++] = x;
        midiLengths[stackTop++] = y;
        midiLengths[stackTop++] = dx;
        midiLengths[stackTop++] = dy;

        midiLengths[stackTop++] = w;
        frameCounter2 = w;

        midiLengths[stackTop++] = h;
        screenHeight = h;

        graphics.translate(x, y);
        clipRectSafe(graphics, 0, 0, w, h);

        originX += dx;
        frameCount2 += dy;
    }

    public static final void selectSlot(int index)
    {
        trySelect(index);
    }

    public static final void clearPending()
    {
        clearDeferred();
    }

    public static final int currentMode()
    {
        return (isEnabled2()) ? getMode() : MODE_BASE;
    }

    public static final void setModeFlag(int mode)
    {
        setEnabled(mode != MODE_BASE);
        setMode(mode);
    }

    public static boolean isSupported()
    {
        return false;
    }

    public static final void clearDeferred()
    {
        if(cacheLock != null)
        {
            stopPlayer(cacheLock);
            instance.removeListener(cacheLock);

            cacheLock = null;
        }

        lastKey = -1;
        selectedIndex = -1;
    }

    public static final void trySelect(int index)
    {
        if(getSlot(index) == null) return;

        if(isFlagged(index))
        {
            if(isSelected(index)) return;

            if((selectedIndex != -1)
                    && (pooledPlayers[index] == pooledPlayers[selectedIndex])
                    && (isSelected(selectedIndex)) && (isFlagged(selectedIndex)))
            {
                selectedIndex = index;
                return;
            }
        }

        clearDeferred();

        if(dirty2)
        {
            if(isMarked(index)) lastKey = index;

            return;
        }

        selectedIndex = index;

        if(!isActive(index)) return;

        cacheLock = instance.startSound(index);
    }

    public static final int getMode()
    {
        return mode2;
    }

    public static final void setMode(int mode)
    {
        if(mode2 == mode) return;

        mode2 = mode;
    }

    public static final boolean isFlagged(int flags)
    {
        if((scratch[flags] & FLAG_ON) == FLAG_ON) return true;

        return false;
    }

    public static final boolean isMarked(int flags)
    {
        if((scratch[flags] & FLAG_MARKED) != 0) return true;

        return false;
    }

    public static final void setEnabled(boolean value)
    {
        if(value == enabled) return;

        if(value && (currentMode() == MODE_BASE)) mode2 = 1;
        enabled = value;

        refreshSelection();
    }

    public static final void setOn(boolean enable)
    {
        if(enable == isOn()) return;

        enabled = enable;
        firstRun = enable;

        if(enable)
        {
            mode2 = savedMode;
        }
        else
        {
            if(mode2 != MODE_BASE) savedMode = mode2;
            mode2 = MODE_BASE;
        }

        refreshSelection();
    }

    public static final boolean isEnabled2()
    {
        if(!isOn()) return false;
        if(enabled) return true;

        return false;
    }

    public static final boolean isOn()
    {
        if(mode2 > MODE_BASE) return true;

        return false;
    }

    public static final void loadTable()
    {
        for(int i = 0; i < SLOTS; i++) scratchValues[i] = -2;

        try
        {
            InputStream in;
            if((in = instance.getClass().getResourceAsStream("")) == null) return;

            DataInputStream data = new DataInputStream(in);

            data.skipBytes(3);
            int count = data.readUnsignedByte();
            int offset = 4;

            for(int item = 0; item < count; item++)
            {
                ++offset;

                if(!data.readBoolean()) continue;

                boolean group = data.readBoolean();
                int mode = data.readUnsignedByte();
                scratch[item] = (byte)(mode | (group ? FLAG_MARKED : 0));

                byte link = data.readByte();
                offset += 3;

                slotOffsets[item] = offset;

                if(link == -1)
                {
                    int lenSlot = data.readUnsignedShort();
                    data.skipBytes(lenSlot);
                    offset += 2 + lenSlot;
                }
                else
                {
                    pooledPlayers[item] = pooledPlayers[link];
                }

                scratchValues[item] = link;
            }

            data.close();
        }
        catch(Exception ex)
        {
        }

        initialized = true;
    }

    public static final int countSlots()
    {
        int count = 1;

        for(int slot = 0; slot < SLOTS; slot++)
        {
            if(hasPending(slot))
            {
                for(int next = slot + 1; next < SLOTS; next++)
                {
                    if((scratchValues[next] == slot) && (pooledPlayers[next] != null))
                    {
                        pooledPlayers[slot] = pooledPlayers[next];
                        break;
                    }
                }

                if(pooledPlayers[slot] == null) ++count;
            }
            else
            {
                clearSlot(slot);

                for(int next = slot + 1; next < SLOTS; next++)
                {
                    if(scratchValues[next] == slot) clearSlot(next);
                }
            }
        }

        return count;
    }

    public static final void openStream()
    {
        if(dataStream == null)
        {
            dataStream = new DataInputStream(instance.getClass().getResourceAsStream(""));

            boardX = 0;
            drawIndex = 0;
        }
    }

    public static final boolean readChunk()
    {
        if(drawIndex < SLOTS)
        {
            try
            {
                if(hasPending(drawIndex) && (pooledPlayers[drawIndex] == null))
                {
                    dataStream.skipBytes(slotOffsets[drawIndex] - boardX);

                    int len = dataStream.readUnsignedShort();

                    pooledPlayers[drawIndex]  = createPlayer(dataStream, len);

                    boardX = slotOffsets[drawIndex] + 2 + len;

                    ++frameIndexMap[1];
                }

                ++drawIndex;
            }
            catch(Exception ex)
            {
            }
        }

        if(drawIndex == SLOTS)
        {
            closeStream();

            for(int slot = SLOTS - 1; slot >= 0; --slot)
            {
                if((getCellValue(7, slot, 0) & currentIndex) == 0)
                {
                    if(scratchValues[slot] == -1) clearSlot(slot);
                }
                else if(scratchValues[slot] >= 0) pooledPlayers[slot] = pooledPlayers[scratchValues[slot]];
            }

            ++frameIndexMap[1];
            return true;
        }

        return false;
    }

    public static final Object getSlot(int slot)
    {
        return pooledPlayers[slot];
    }

    public static final void clearSlot(int slot)
    {
        pooledPlayers[slot] = null;
    }

    public static final void deferSelect()
    {
        if(!initialized)
        {
            if(selectedIndex == -1)
            {
                dirty2 = true;
                return;
            }
        }

        int selected = selectedIndex;
        clearDeferred();

        if(selected != -1) lastKey = selected;
        dirty2 = true;
    }

    public static final void flushDeferred()
    {
        if(!initialized)
        {
            dirty2 = false;
            return;
        }

        if(!dirty2) deferSelect();

        checkActivePlayer();
        dirty2 = false;

        if(lastKey != -1) trySelect(lastKey);
        lastKey = -1;
    }

    public static final void refreshSelection()
    {
        if(selectedIndex == -1) return;

        if(isActive(selectedIndex))
        {
            if(isMarked(selectedIndex))
            {
                int selected = selectedIndex;
                clearDeferred();

                trySelect(selected);
            }
        }
        else if(cacheLock != null)
        {
            stopPlayer(cacheLock);
            instance.removeListener(cacheLock);

            cacheLock = null;
        }
    }

    private static boolean hasPending(int slot)
    {
        if(scratchValues[slot] == -1)
        {
            if((getCellValue(7, slot, 0) & currentIndex) != 0) return true;

            for(int next = slot + 1; next < SLOTS; next++)
            {
                if((scratchValues[next] == slot)
                        && ((getCellValue(7, next, 0) & currentIndex) != 0)) return true;
            }
        }

        return false;
    }

    private static void closeStream()
    {
        if(dataStream != null)
        {
            try
            {
                dataStream.close();
            }
            catch(Exception ex)
            {
            }

            dataStream = null;
        }
    }

    private static final boolean isSelected(int index)
    {
        if((selectedIndex == index) && (cacheLock != null))
        {
            if(isMarked(index)) return true;

            if(isRealized(cacheLock)) return true;
        }

        return false;
    }

    private static final boolean isActive(int slot)
    {
        if(!isOn()) return false;

        if(isFlagged(slot)) return enabled;

        return firstRun;
    }

    public static void loadResources()
    {
        loadTable();
    }
}
