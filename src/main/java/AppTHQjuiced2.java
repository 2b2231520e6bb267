/*
 * Runs a racing game as a MIDP MIDlet on a 128x144 screen, keeping almost all of its state in
 * static fields that the key, command, paint, timer and worker threads share under lock. startup
 * reads the /db cell tables, loads the saved records, shows the canvas and enters the first state.
 * A worker thread then loads fonts, image headers, palettes, the sound table and text offsets, and
 * later updateLoad and loadStep bring in images, sounds, texts and track data one step at a time.
 * Each key press becomes an action number that dispatchAction looks up for the current state in
 * table 4, gated by checkCondition and carried out by executeAction and runOpcode, which may call
 * changeState. Every frame, paint runs the state's per-frame action and paintScreen draws its
 * screen through a clip stack (pushRect and popClip), which includes the pseudo-3D race view built
 * by projectPoint and drawTrack.
 */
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
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class AppTHQjuiced2 extends MIDlet implements PlayerListener, CommandListener, Runnable 
{
    /**
     * Number of sound slots. It sizes slotOffsets, soundData, soundLinks and soundFlags, and
     * bounds every loop over sounds, so a table listing more entries than this would overrun those
     * arrays in loadTable.
     */
    public static final int SLOTS = 3;

    /**
     * Bit 0 of a slot's soundFlags, taken from the mode byte in loadTable. isActive lets such
     * slots follow enabled, and tryPlaySound lets two such slots that share data hand over without
     * restarting.
     */
    private static final int FLAG_ON = 1;

    /**
     * Bit set in soundFlags when the table marks a slot as looping. isLooping tests it,
     * createPlayer then gives the player an endless loop count, and suspendSound and refreshSound
     * use it to decide what to restart.
     */
    private static final int FLAG_LOOP = 2;

    /**
     * Sound mode that means off: isOn is true only for modes above it, and currentMode reports it
     * whenever sound is not on.
     */
    private static final int MODE_BASE = 0;

    /**
     * Game variant flag: opcode 9 sets 16, opcode 10 sets 32 and opcode 13 sets 1. isWide is true
     * for 16 and 32, and isMode32 makes resetRace pick a random race and keeps wins from counting.
     */
    public static int actionState;

    /**
     * Cleared by opcode 13 and by setPassFlags, and set by loadCarImages once the car image passes
     * have been started. Conditions 3 and 4 test it and its negation.
     */
    public static boolean passesStarted = false;

    public static boolean exitPending = false;

    /**
     * Milliseconds updateLoad may keep calling loadStep in one call when fillTimeSlice is set.
     * Without that flag only one step runs per call.
     */
    public static int loadTimeSlice = 140;

    /**
     * Canvas created by attach. Commands are attached to it and repaints are requested from it.
     */
    public static GameCanvas canvas;

    public static Display display;

    public static AppTHQjuiced2 instance;
    /**
     * Monitor that serialises key presses and releases, soft commands, painting, pausing, tick
     * counting and the worker's final dispatch, since they arrive on different threads.
     */
    public static final Object lock = new Object();

    /**
     * Graphics of the frame being painted. beginFrame sets it and paintScreen sets it back to null
     * at its end, so the helpers that draw through it only work inside paintScreen.
     */
    public static Graphics graphics;

    /**
     * Width of the top clip-stack entry, kept in step with screenWidth by pushRect and popClip.
     * fillRect and measureAligned measure against it.
     */
    public static int clipWidth;

    /**
     * Height of the top clip-stack entry, set by pushRect and restored by popClip.
     */
    public static int screenHeight;

    /**
     * Sum of the dx of all pushed entries. setRectAt subtracts it, so the x of a packed rect is
     * read as an absolute screen position even inside nested viewports.
     */
    public static int translateX;

    /**
     * Sum of the dy of all pushed entries, used by setRectAt like translateX.
     */
    public static int translateY;

    // Clip stack: every pushed entry holds x, y, dx, dy, width and height.
    public static int[] clipStack = new int[72];

    /**
     * Next free index in clipStack: 2 after beginFrame, then 6 more for each pushRect and 6 fewer
     * for each popClip.
     */
    public static int stackTop;

    /**
     * Byte offset of each owned slot's length field in the sound resource, as counted by
     * loadTable. readChunk skips forward to it.
     */
    public static final int[] slotOffsets = new int[SLOTS];

    /**
     * MIDI bytes per slot. A linked slot holds the same array reference as its owner, and an entry
     * is null while not loaded or after release.
     */
    public static final Object[] soundData = new Object[SLOTS];

    /**
     * Per slot: -2 until loadTable reads it, -1 when the slot owns its bytes, otherwise the index
     * of the slot whose bytes it shares.
     */
    public static final int[] soundLinks = new int[SLOTS];

    /**
     * Slot to start again when sound resumes, or -1. suspendSound stores the stopped slot here,
     * and tryPlaySound stores a looping slot asked for while suspended.
     */
    public static int pendingSound = -1;
    /**
     * Per slot, the mode byte from the table with FLAG_LOOP added when the loop flag is set.
     */
    private static final byte[] soundFlags = new byte[SLOTS];

    /**
     * Second switch besides soundMode. isSoundOn needs both, and isActive lets FLAG_ON slots play
     * only while it is set.
     */
    private static boolean enabled = true;

    /**
     * Set and cleared together with enabled by setOn. isActive lets slots without FLAG_ON play
     * only while it is set.
     */
    private static boolean firstRun = true;
    /**
     * Slot last accepted by tryPlaySound, or -1 after stopCurrentSound. It can stay set while no
     * player exists when isActive refused to start it.
     */
    private static int currentSound = -1;
    /**
     * Player started for currentSound, held as Object, or null when nothing is playing.
     */
    private static Object currentPlayer;
    /**
     * True between suspendSound and resumeSound. While it is set, tryPlaySound starts nothing and
     * only remembers looping slots in pendingSound.
     */
    private static boolean soundSuspended;
    /**
     * Current sound mode, 0 meaning off. saveState stores currentMode, and loadState restores it
     * through setModeFlag.
     */
    private static int soundMode = 1;
    /**
     * Last non-zero mode. setOn(false) stores it and setOn(true) restores it.
     */
    private static int savedMode = 1;
    private static int resultFit = 1;
    private static int resultWrap = 2;
    private static int resultSkip = 3;

    private static String report;

    /**
     * Sine of each whole degree in 16.16 fixed point, indices 0 to 90, filled by the static block.
     * byteAngleTable refers to the same array, and asinDegrees searches it.
     */
    public static final int[] angleTable = new int[91];

    /**
     * Load counters: [0] is the number of steps the current cycle expects and [1] the steps done.
     * showProgress draws [1] against [0] as a bar.
     */
    public static int[] loadProgress;

    /**
     * 10000-byte scratch buffer shared by readResource, record-store reads and writes and the PNG
     * encoder, so each use overwrites what the previous one left there.
     */
    public static final byte[] byteTable;

    /**
     * Open stream on the sound resource while readChunk works through the slots. closeStream
     * closes it and sets it to null.
     */
    public static DataInputStream dataStream;

    /**
     * Next slot readChunk looks at. It equals SLOTS once every slot has been visited.
     */
    public static int soundLoadSlot;

    /**
     * Bytes of the sound resource already consumed, so that the skip to the next slot offset is
     * relative to the current position.
     */
    public static int soundStreamPos;

    /**
     * Lowest image sequence index loaded whatever its mode bits. isSequenceNeeded accepts indices
     * from here to loadRangeEnd, and the -1, -1 range that isLoadDone passes accepts none.
     */
    public static int loadRangeStart;

    public static int boardSize;

    /**
     * Stage flag of the current load cycle for texts. loadStep works on the first stage whose flag
     * is false, in the order images, sounds, texts, track.
     */
    private static boolean textsLoaded;

    /**
     * Stage flag for images, set when updateLoad finds nothing missing or when loadStep reaches
     * the last image.
     */
    private static boolean imagesLoaded;


    private static boolean checkDone;

    private static long lastTime;

    private static boolean pendingDraw;

    /**
     * Stage flag for sounds, set from the result of readChunk.
     */
    private static boolean soundsLoaded;
    /**
     * One record per image sequence (16 slots). Bytes 0 to 8 are the header: 2 the anchor, 3 the
     * frame delay, 4 and 5 the draw offset, 6 and 7 the frame size, 8 a custom draw type. Byte 9
     * is the count of four-byte animation entries that follow from byte 10, and after them come a
     * two-byte frame count and two bytes per frame image index.
     */
    public static byte[][] imageHeaders;

    /**
     * Six bytes per image: [0..1] palette index, [2] transform, [3..4] block id, [5] colour
     * system. runWorker reads [2..4] from the file and copies the others from the sequence that
     * uses the image.
     */
    public static byte[][] imageInfo;

    /**
     * Palettes from /outfits, three bytes per colour, indexed by the palette index in imageInfo.
     */
    public static byte[][] imageData;

    /**
     * Decoded image per image index. It is null while not loaded, and updateLoad sets it back to
     * null when no needed sequence uses it.
     */
    public static Image[] images;

    /**
     * Per image, 1 when a needed sequence of the current load cycle uses it, else 0. It has
     * imageCount entries.
     */
    public static byte[] imageNeeded;
    public static int imageCount;

    public static boolean firstInBlock;

    /**
     * Passed to scaleForLevel by prepareRaceView to set levelScale.
     */
    public static int difficulty;
    public static int frameHeight2;

    private static byte[] frameBuffer;

    public static boolean frameReady;

    /**
     * Glyph index tables from /fnt, selected by byte 11 of a bitmap font's record. Entries 0 to
     * 338 map the characters '!' to U+0173 to frames of the main glyph sequence, and entries from
     * 339 on map them to frames of the second sequence.
     */
    public static byte[][] glyphMaps;

    /**
     * Font records from /fnt. Byte 0 is the type, and 1 means a bitmap font drawn from image
     * sequences. For other types, byte 1 chooses how metrics are found: 0 defers to the font in
     * byte 2, 1 uses fixed values, other values go through the dispatch methods by font index.
     */
    public static byte[][] fontData;

    /**
     * System fonts made in runWorker for records of type 0. drawSystemText, systemCharWidth and
     * systemTextWidth use fonts[1].
     */
    public static Font[] fonts;

    /**
     * Characters the font charSetIndex can draw, built by buildCharSet and shown by drawCharSet.
     * null hides the panel.
     */
    public static String charSet;

    /**
     * Font whose character set is shown, or -1 when the panel is hidden. buildCharSet moves it
     * through fonts 0 and 1.
     */
    public static int charSetIndex;
    
    /**
     * Digits typed after '*', four bits per digit, checked when '#' is pressed. -1 means no entry
     * is in progress, and further digits then just shift into it.
     */
    private static int keyBuffer;
    /**
     * Bit n is set while action n (from mapKeyToAction) is pressed. clearPressedKeys empties it.
     */
    private static long pressedKeys;

    /**
     * Bit n is set while raw key code n (0 to 63) is down.
     */
    private static long heldKeys;
    /**
     * Bit -n is set while negative raw key code n (-1 to -63) is down.
     */
    private static long heldNegative;

    /**
     * Releases of raw key codes 0 to 63 that came in before tickCount moved past the press.
     * clearReleasedKeys applies them after the next unpaused frame, so a short tap is still seen
     * for one frame.
     */
    private static long releasedHeldKeys;

    /**
     * Queued releases of negative key codes, handled like releasedHeldKeys.
     */
    private static long releasedNegativeKeys;

    private static long resumeTime;

    /**
     * Clock time of the last key press, read by getKeyDownTime.
     */
    public static int keyDownTime;

    /**
     * Clock time of the last key release. getKeyDownTime compares it with keyDownTime to tell
     * whether the key is still down.
     */
    public static int keyUpTime;

    /**
     * tickCount at the last key press. onKeyReleased compares it with tickCount to decide whether
     * to clear key bits at once or queue them.
     */
    private static int pressTick;

    /**
     * Tables read from /db by startup, each stored row-major with cellTableColumns[i] ints per
     * row. Their uses here: 0 per-state cells, 1 the slot of each action id, 2 and 3 the
     * conditional opcode groups, 4 the per-state action entries, 5 to 7 the mode bits of texts,
     * sequences and sounds, 8 car colours.
     */
    public static int[][] cellTables;

    /**
     * Number of columns of each table in cellTables.
     */
    public static int[] cellTableColumns;

    /**
     * Tangent of each whole degree from 0 to 45 in 16.16 fixed point (entry 45 is 65536), built on
     * the first atanDegrees call.
     */
    private static int[] tanTable;

    /**
     * Timer that runs the TickTask scheduled by resumeGame every tickPeriod milliseconds.
     */
    public Timer timer;

    /**
     * Command shown on the left soft key. refreshCommands removes the previous one before adding a
     * new one, and commandAction matches against it.
     */
    private Command leftSoftCommand;
    /**
     * Command shown on the right soft key, handled like leftSoftCommand.
     */
    private Command rightSoftCommand;
    /**
     * Resume command shown while paused. setLanguage sets it to null so that it is made again with
     * the new language's label.
     */
    private Command pausedResumeCommand;
    /**
     * Blank command created by startup. refreshCommands shows it when the state has no soft-key
     * labels, and commandAction ignores it.
     */
    public Command backCommand;

    /**
     * Number of entries in offeredLanguages.
     */
    public static int languageCount;

    /**
     * Code of the selected language. It also names the text resource, read as '/' + code.
     */
    private static String languageCode;

    // The chosen language, -1 until one is chosen.
    public static int selectedLanguage = -1;
    /**
     * Comma-separated codes of the languages the language screen offers, from the application
     * property or the five built-in ones.
     */
    private static String offeredLanguages;

    /**
     * Five text panels made by initLayers. Byte 1 of a state's cell 2 selects one of them.
     */
    private static final TextPanel[] layers;

    /**
     * 20 shorts that lineLengths also refers to, so the line lengths measureLines computes are
     * stored here.
     */
    private static short[] charWidths;

    private static int maxLineWidth;

    /**
     * CRC-32 lookup table, built on the first call of crc32.
     */
    public static int[] crcTable;

    /**
     * Start value of the Adler-32 checksum, set to 1 by a reset.
     */
    private static int adlerSeed;

    /**
     * Low Adler-32 sum, kept between adler32Update calls so that data can be summed in several
     * parts.
     */
    private static int adlerLow;

    /**
     * High Adler-32 sum, kept like adlerLow.
     */
    private static int adlerHigh;
    /**
     * Selection of list state 37, kept in its own field instead of stateSelections.
     */
    public static int cursorY2;
    /**
     * Selection of list state 7.
     */
    public static int layerIndex;
    /**
     * Selection of list state 40. mapIndex turns it into an entry number.
     */
    public static int carX;
    /**
     * Thread registered for each worker index. run looks itself up here to find its task, and
     * putting a newer thread in a slot supersedes the old one.
     */
    public static Thread[] workerThreads;
    /**
     * Splash images that paintScreen shows in state 1. Opcode 1 drops them.
     */
    public static Image[] splashImages;
    /**
     * Index of the splash image shown last.
     */
    public static int splashIndex;
    /**
     * Time since state entry at which the shown splash image was changed.
     */
    public static int splashTime;
    private static long lastTickTime;

    /**
     * Incremented by addPendingTick under lock. Key releases compare it with pressTick.
     */
    public static int tickCount;

    public static volatile int frameTick;

    private static boolean paused;

    /**
     * One bit mask per state (43 states). Bit i offers action id i, as set up by initStateMasks.
     */
    private static long[] stateSlotMasks;
    /**
     * Selected entry of the menu list of each state. It is kept when a state is left, so a list
     * keeps its position when it is entered again.
     */
    public static int[] stateSelections;
    /**
     * Stopwatch whose elapsed value is the game time. It is paused and resumed with the game and
     * reset on every state entry.
     */
    public static final Stopwatch clock;

    /**
     * Index of the running state, 0 to 42, which selects the row of the state tables.
     */
    public static int currentState;

    /**
     * Action that runPendingAction dispatches after the next paint or key press, or -1.
     */
    private static int pendingAction;
    /**
     * Six action slots: 0 and 5 feed the left soft key, 1 and 3 the right one, and -128 marks an
     * empty slot.
     */
    private static int[] slotActions;

    /**
     * Action ids offered as menu entries, in the order markActive added them.
     */
    public static int[] menuActions;
    /**
     * Number of valid entries at the front of menuActions.
     */
    private static int menuActionCount;
    /**
     * Clock time at which the current state was entered.
     */
    public static int baseTime;

    /**
     * Clock time at which paint starts dispatching action 61. Integer.MAX_VALUE means no timeout.
     */
    public static int endTime;

    /**
     * Clock time read by the last paint and paintScreen.
     */
    public static int paintTime;

    /**
     * Set by markDirty. paintScreen draws only when it is set, the state animates, or the game is
     * paused, and clears it when it draws.
     */
    public static boolean dirty;

    /**
     * Full-repaint request that paintScreen latches into fullRedraw for one paint.
     */
    private static boolean fullRepaintPending;

    private static boolean forceActive2;

    /**
     * Text panel of the current state when type 1 in its cell 2 asks for one, else null.
     */
    public static TextPanel currentLayer;

    /**
     * Number of entries of the current list state (type 2), or 0 when the state has no list.
     */
    private static int choiceCount;

    /**
     * Selected entry of the current list state. dispatchAction steps it with vertical input.
     */
    private static int choiceIndex;

    /**
     * Guards the action in the top byte of a state's cell 0, so that paint runs it once after
     * statePainted.
     */
    public static boolean flagsChanged;

    /**
     * Set when paint has started the state's worker channel. initState clears it.
     */
    public static boolean workerStarted;
    /**
     * Set at the end of paintScreen and cleared by initState, so the once-per-state work in paint
     * waits for the state's first drawn frame.
     */
    public static boolean statePainted;

    /**
     * True while changeState swaps states. flushState does nothing while it is set.
     */
    private static boolean changingState;

    /**
     * Page action of the panel that refreshState offered last, or -128.
     */
    private static int lastChoice;

    /**
     * For each state, the state it was entered from without keepHistory. Opcode -4 goes back to
     * it.
     */
    private static int[] previousStates;

    /**
     * Set once the result sound (sound 1 or 2) has started for the current race, so that opcodes
     * 5, 7 and 21 and onSoundModeChanged start it only once. The opcodes that stop the sound clear
     * it.
     */
    public boolean gameOver = false;

    /**
     * Sound mode chosen last. loadState reads it, and opcode 32 switches back to it, using 1 when
     * it is 0.
     */
    public int mode = 1;

    /**
     * Int stored in the records. resetRecords sets it to 0.
     */
    public static int frameCount;

    /**
     * Int stored in the records. resetRecords sets it to 1.
     */
    public static int nextState;
    /**
     * Set when state 28 is drawn. It is saved inverted and reset to false by resetRecords.
     */
    public static boolean flagReady;

    /**
     * Unit used for the speed display, toggled by opcode 27. It is saved inverted, and conditions
     * 8 and 9 test it.
     */
    public static boolean metricUnits;

    /**
     * Best lap per track position (12 = 3 layouts times 4 tracks). 999999 means no lap has been
     * recorded.
     */
    public static int[] bestLapTimes;

    /**
     * Target race time per track position, in milliseconds. resetRecords sets the defaults, and
     * faster results in mode 1 lower it.
     */
    public static int[] bestTimes;

    /**
     * Sine of a quarter turn in 16.16 fixed point, 128 steps to the quarter. sinFixed, scaledSin
     * and sinTableLookup mirror it over 512 steps.
     */
    public static int[] sineTable;

    /**
     * Read position in byteTable while loadTrack parses a track file.
     */
    public int readPos;

    /**
     * Number of track segments, which is the number of points on each edge.
     */
    public int segmentCount;

    /**
     * Number of segments between each control point and the next. It is only needed while
     * loadTrack builds heights and flags, and is set to null afterwards.
     */
    public byte[] segmentLengths;

    /**
     * Points of one track edge per segment, x and y in 20.12 fixed point. Flipped tracks exchange
     * it with layoutGrid.
     */
    public int[][] leftEdge;

    /**
     * Points of the other track edge per segment, in the same form as leftEdge.
     */
    public int[][] layoutGrid;

    public int[] segmentFlags;

    /**
     * Gear value, not read by the code shown here.
     */
    public int gear;

    /**
     * Per car: bits 0 and 1 hold the car model, and higher bits hold fields packed by
     * makeFieldMask. findPass compares the model bits with the type of the car images being built.
     */
    public long[] carFlags = new long[4];

    public static Racer playerCar;
    public static Racer[] cars;

    public int penalty;
    /**
     * Race mode, copied from optiRaceMode by initRace. Modes 1 and 3 race against bestTime, mode 2
     * removes the last car on each lap, mode 3 also ends the race at damage above 5000, and
     * condition 11 tests mode 4.
     */
    public int raceMode;
    /**
     * Set to lapCount by initRace. Cars are given it plus one at the start, and opcode 26 uses it
     * for the race distance.
     */
    public int position;
    /**
     * Grid value passed to every car at the start, (optiDifficulty - 2) * 2 when there are rivals.
     */
    public int gridSlot;
    /**
     * Laps of the current race, set by initRace.
     */
    public int lapCount;
    public int lapTotal;
    public int bestLap;
    public int lastLap;
    public int raceTime;
    /**
     * 86x24 image of grey noise built by buildTrackImage. ensureTrackImage counts it as the last
     * track stage.
     */
    public Image carImage;
    /**
     * Height of each track segment, built by loadTrack. Bit 0 of each value is copied from its
     * control point.
     */
    public byte[] buffer;
    public int pitTarget;

    public static int boundLeft;
    public static int boundTop;
    public static int boundWidth;
    public static int boundHeight;
    /**
     * Camera x, set by updateCamera. projectPoint measures world positions from it.
     */
    public static int anchorX;
    /**
     * Camera y, used like anchorX.
     */
    public static int anchorY;
    /**
     * Camera heading, moved towards the player's heading by 130/256 of the difference on each
     * updateCamera.
     */
    public static int easedHeading;

    /**
     * Parameter per car model, indexed by the low two bits of a carFlags value. offsetAByBits
     * reads it.
     */
    public static final int[] gripByModel;
    /**
     * Parameter per car model, read by offsetBByBits.
     */
    public static final int[] limitByModel;
    /**
     * Parameter per car model, read by offsetCByBits.
     */
    public static final int[] dragByModel;
    /**
     * Parameter per car model, read by offsetDByBits.
     */
    public static final int[] dampingByModel;

    public static boolean hasBeenSeen;
    /**
     * Width of the source image that setSourceData installs for building car images.
     */
    public static int imageWidth;
    /**
     * Height of the source image installed by setSourceData.
     */
    public static int imageHeight;
    public static int currentOffset;

    /**
     * Win counts at which each career class begins: class 1 from 4 wins, class 2 from 12, class 3
     * from 24.
     */
    public static int[] sectorLimits;

    /**
     * The low bit of the sum of scoreA to scoreD picks sound 1 or 2 as the result sound.
     * resetRecords clears them all.
     */
    public int scoreA = 0;
    public int scoreB = 0;
    public int menuItem = 0;
    public int carStepA = 0;
    public int carStepB = 0;
    public int scoreC = 0;
    public int scoreD = 0;

    /**
     * Briefing text built by resetRace and results text built by buildResultsText. raceText refers
     * to the same buffer.
     */
    public StringBuffer textBuffer = new StringBuffer();

    /**
     * Set to 1 by opcode 5, to 2 by opcodes 6 and 20, and to 0 by opcode 7. Condition 12 tests for
     * 1.
     */
    public int gearState;
    public boolean progressLoaded;
    public int offsetY;

    /**
     * Driver name (0 to 6) of each car. resetRace draws them anew so that no two opponents share a
     * name.
     */
    public int[] carKinds;


    /**
     * Colour of each car model. resetProgress sets the defaults, the progress record stores them,
     * and spawnCars gives the player's car the colour of its model.
     */
    public int[] tileIndexes;

    /**
     * Nine chars that formatTime fills from the right before cutting out the used part.
     */
    public static char[] charBuffer;

    public static int flickA;
    public static int flickB;
    public static int flickC;

    /**
     * Screen x from the last projectPoint, with 4 fractional bits.
     */
    public static int projX;
    /**
     * Screen y from the last projectPoint, with 4 fractional bits.
     */
    public static int projY;
    /**
     * Value left by projectPoint in modes 1 and 2: a screen height in mode 1 and a depth scale in
     * mode 2.
     */
    public static int projScale;
    /**
     * Seed of nextRandom. setSeed sets it, so that drawing code can repeat the same random
     * sequence.
     */
    public static int randomSeed;
    private static int boundRight;
    private static int boundBottom;
    /**
     * Pixels readPixel returns while cropBytes measures their bounds. It is null at all other
     * times.
     */
    private static byte[] rawPixels;
    private static int[] levelTable;
    /**
     * Car images, one row per opponent layer and three sizes per row, allocated by initTiles.
     * setSourceData exposes them as carImages.
     */
    private static Image[][] frames;
    /**
     * Half-widths in 20.12 fixed point matching frames. setSourceData exposes them as
     * frameOffsets.
     */
    private static int[][] glyphTable;
    /**
     * Player car image kept between builds. clearSourceData stores the current backdrop here and
     * setSourceData puts it back.
     */
    private static Image savedBackdrop;
    private static int savedBackdropOffset;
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
    /**
     * Per car model and side (straight or turned): x, y of the two lamps relative to the car's
     * centre, for the 5x3 base size.
     */
    public static final byte[][][] carLampOffsets;
    private static Image[] frameImageArray;
    private static Image[] frameImageBackup;
    private static int frameWidth;
    private static int frameHeight;
    private static byte[] dataBytes;
    private static byte[] frameAlpha;
    private static byte[] dataK;
    private static int frameMode;
    private static byte[] dataO;
    private static Image[] activeFrames;
    /**
     * Four pass-done flags for building car images. initPasses allocates them and setPassFlags
     * fills them.
     */
    private static boolean[] maskFlags;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuSpacing;
    public static int flagA;
    public static int menuScroll;
    /**
     * Trail colour per marker mode. drawTrail indexes it with markerMode.
     */
    public static final int[][] markerColors;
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

    /**
     * Loading flags set by opcodes 11, 14, 15, 24, 28, 33 and 35 before or after a load.
     */
    public static int flags;
    public boolean needsRefresh;

    static 
    {
        // Sine values in 16.16 fixed point, one entry per degree from 1 to 90.
        long acc = 0L;
        // amp and acc hold cosine and sine in 8.24 fixed point, starting at angle 0. Each pass
        // applies one small fixed rotation to the pair, so after n passes acc is the sine of n
        // degrees, and >> 8 turns 8.24 into 16.16.
        long amp = 16777216L;
        long coefA = 2555L;
        long coefB = 292802L;
        // Entry 0 stays 0, the sine of 0 degrees, and the loop fills entries 1 to 90.
        for (int index = 0; index < 90; index++) {
            long prev = amp;
            amp -= (coefA * amp >> 24) + (coefB * acc >> 24);
            acc += (coefB * prev >> 24) - (coefA * acc >> 24);
            angleTable[index + 1] = (int) (acc >> 8);
        }
        loadProgress = new int[2];
        byteTable = new byte[10000];
        pendingDraw = false;
        imageHeaders = new byte[16][];
        fontData = new byte[2][];
        fonts = new Font[2];
        charSetIndex = -1;
        keyBuffer = -1;
        layers = new TextPanel[5];
        charWidths = new short[20];
        // lineLengths and charWidths are the same array, so measureLines and drawWrappedText share
        // these 20 shorts.
        lineLengths = charWidths;
        workerThreads = new Thread[3];
        frameTick = 0;
        stateSlotMasks = new long[43];
        stateSelections = new int[43];
        // Game clock used by getClockTime.
        clock = new Stopwatch(null);
        currentState = 0;
        pendingAction = -1;
        slotActions = new int[6];
        menuActions = new int[16];
        // No state timeout until initState sets one.
        endTime = Integer.MAX_VALUE;
        changingState = false;
        // -128 means no page action has been offered.
        lastChoice = -128;
        previousStates = new int[43];
        bestLapTimes = new int[12];
        bestTimes = new int[12];
        sineTable = new int[128];

        // Quarter sine wave in 16.16 fixed point, 512 steps per full turn.
        long acc2 = 0L;
        long amp2 = 16777216L;
        long coefA2 = 1263L;
        long coefB2 = 205882L;
        // This loop stores before it steps, so sineTable[0] is 0 and entry i is the sine of i
        // steps.
        for (int index = 0; index < 128; index++) {
            long prev2 = amp2;
            sineTable[index] = (int) (acc2 >> 8);
            amp2 -= (coefA2 * amp2 >> 24) + (coefB2 * acc2 >> 24);
            acc2 += (coefB2 * prev2 >> 24) - (coefA2 * acc2 >> 24);
        }
        cars = new Racer[4];
        gripByModel = new int[] { 8, 45, 77, 120 };
        limitByModel = new int[] { 3, 43, 70, 123 };
        dragByModel = new int[] { 10, 36, 82, 115 };
        dampingByModel = new int[] { 5, 40, 75, 111 };
        currentOffset = 0;
        // Class limits used by careerClassOf.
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
        // Per car model, per side (0 straight, 1 turned): x, y of the two rear lamps from the car's centre.
        carLampOffsets = new byte[][][] { { { -4, 3, 4, 3 }, { -5, 3, 2, 3 } }, { { -4, 3, 4, 3 }, { -5, 3, 2, 3 } },
                { { -4, 3, 4, 3 }, { -5, 3, 2, 3 } }, { { -4, 3, 4, 3 }, { -5, 3, 2, 3 } } };
        // Race view buffers: four sprite slots and animations (one per car), eight draw-order entries
        // per segment, and ten skyline blocks as width/height pairs (fractions of the width over 256).
        spriteSlots = new int[4];
        spriteAnim = new int[4];
        drawOrder = new int[8];
        // Ten blocks of the skyline as width, height pairs in 256ths of the screen width.
        skylineShape = new byte[] { 30, 40, 20, 60, 25, 30, 30, 50, 20, 24, 26, 44, 24, 64, 28, 28, 25, 50, 28, 36 };
        menuX = 0;
        menuY = 0;
        menuWidth = 0;
        menuHeight = 0;
        menuSpacing = 2;
        flagA = 0;
        menuScroll = 0;
        // Only one colour set exists, so markerMode must be 0 wherever drawTrail reads it.
        markerColors = new int[][] { { 0xE0C040 } };
        countA = 0;
        countB = 0;
        countC = 0;
        countD = 0;
        dataP = toBytes("");
        rowCounts = new int[4];
        visitOrder = new int[4];
        timeTable = new int[8];
        scrollTop = 0;
        // Number of car models. resetRace picks a random model below this in mode 32.
        carModelCount = 4;
    }

    /**
     * Allocates the per-instance arrays. carKinds and tileIndexes have four entries, one per car
     * or car model.
     */
    public AppTHQjuiced2()
    {
        new StringBuffer();
        carKinds = new int[4];
        modelCarFlags = new long[4];
        tileIndexes = new int[4];
    }

    /**
     * Resets the data belonging to a record store that is missing, empty or unreadable. The store
     * name decides whether the records (resetRecords) or the progress (resetProgress) are reset.
     * readRecordStore calls it on every failure path.
     */
    public static void processEvent(String name)
    {
        if(name.equals(""))
        {
            resetRecords();
            return;
        }

        if(name.equals("")) resetProgress();
    }

    /**
     * Parses a record read from store id with the matching reader and returns the offset after the
     * data, or 0 when the id matches no reader.
     */
    public final int readTagged(String id, byte[] buf, int offset)
    {
        if(id.equals("")) return loadState(buf, offset);
        if(id.equals("")) return readProgress(buf, offset);

        return 0;
    }

    /**
     * Writes the data for store id into buf at offset and returns the offset after it, which
     * writeRecordStore uses as the record length. An id matching no writer returns 0, so an empty
     * record is written.
     */
    public final int writeTagged(String id, byte[] buf, int offset)
    {
        if(id.equals("")) return saveState(buf, offset);
        if(id.equals("")) return writeProgress(buf, offset);

        return 0;
    }

    /**
     * True in variants 16 and 32. List 40 then shows four entries instead of three, and mapIndex
     * stops skipping its first entry.
     */
    public final boolean isWide()
    {
        return(actionState == 16) | isMode32();
    }

    public static boolean isMode32()
    {
        return (actionState == 32);
    }

    /**
     * Must run before anything uses instance, display or canvas. startup calls it first.
     */
    public static final void attach(AppTHQjuiced2 midlet)
    {
        instance = midlet;
        display = Display.getDisplay(midlet);
        canvas = new GameCanvas();
    }

    /**
     * Packs the top clip-stack entry as x, y, width and height, where x and y are that entry's own
     * translation from its parent. With only the base on the stack it returns the full 128x144
     * screen.
     */
    public static final long currentRect()
    {
        int top = stackTop;

        if(top < 6) return packRect(0, 0, 128, 144);

        return packRect(clipStack[top - 6], clipStack[top - 5], clipStack[top - 2], clipStack[top - 1]);
    }

    public static final void setRect(long rect)
    {
        setRectAt(rect, 0, 0);
    }
    
    /**
     * Unpacks a rect (x in bits 48 to 63, y in 32 to 47, width in 16 to 31, height in 0 to 15) and
     * pushes it as a viewport. Its x and y are made relative by subtracting the current scroll,
     * and startX and startY shift only the drawing origin, not the recorded scroll. For example,
     * inside a viewport pushed at (10, 20), a rect at (16, 49) is pushed at (6, 29), which draws
     * at screen (16, 49).
     */
    public static final void setRectAt(long rect, int startX, int startY)
    {
        int h = (int)rect & 0xffff;
        int w = (int)(rect >> 16) & 0xffff;
        int scrollY = ((int)(rect >> 32) & 0xffff) - translateY;
        int scrollX = ((int)(rect >> 48) & 0xffff) - translateX;

        pushRect(scrollX + startX, scrollY + startY, w, h, scrollX, scrollY);
    }

    /**
     * Pushes a viewport at x, y relative to the current one. x and y also count as scroll, so a
     * packed rect set inside it still lands at its absolute screen position.
     */
    public static final void setViewport(int x, int y, int w, int h)
    {
        pushRect(x, y, w, h, x, y);
    }

    /**
     * Undoes the last pushRect. It reverses the translation and scroll and makes the parent's full
     * size the clip again. Each setRect, setRectAt or setViewport needs exactly one popClip,
     * otherwise stackTop and the graphics translation drift apart.
     */
    public static final void popClip()
    {
        // Skips the popped entry's width and height, since its x, y, dx and dy lie below them.
        stackTop -= 2;

        int scrollY = clipStack[--stackTop];
        int scrollX = clipStack[--stackTop];
        int viewY = clipStack[--stackTop];
        int viewX = clipStack[--stackTop];

        // The previous entry's size becomes the current clip again.
        int height = screenHeight = clipStack[stackTop - 1];
        // The entry below is now on top, and its width and height are the last two ints under
        // stackTop.
        int width = clipWidth = clipStack[stackTop - 2];
        screenWidth = width;

        // The translation is undone with the popped x and y. The scroll is undone with dx and dy,
        // which setRectAt may have set differently.
        graphics.translate(-viewX, -viewY);

        // The clip becomes the whole parent rectangle, not any narrower clip the parent may have
        // had.
        setScreenClip(graphics, 0, 0, width, height);
        translateX -= scrollX;
        translateY -= scrollY;
    }

    /**
     * Fills the whole current viewport, clipWidth by screenHeight from its origin, in one colour.
     */
    public static final void fillRect(int colour)
    {
        graphics.setColor(colour);
        fillRectangle(graphics, 0, 0, clipWidth, screenHeight);
    }
    
    /**
     * Draws text in the current viewport at a position chosen from flags and returns the width the
     * draw reports, since measureString draws through drawString on graphics. Flag 8 puts x at the
     * right edge and 1 at the centre; 0x20 puts y at the bottom, 2 at the middle and 0x40 at the
     * font's getTextWidth value. The flags are then passed on as the anchor. null text draws
     * nothing and returns 0.
     */
    public static final int measureAligned(int font, String text, int flags)
    {
        if(text == null) return 0;

        int x = 0;
        int y = 0;

        if((flags & 8) != 0) x = clipWidth;
        else if((flags & 1) != 0) x = clipWidth >> 1;

        if((flags & 0x20) != 0) y = screenHeight;
        else if((flags & 2) != 0) y = screenHeight >> 1;
        else if((flags & 0x40) != 0) y = getTextWidth(font);

        return measureString(font, text, x, y, flags);
    }

    /**
     * Packs x into bits 48 to 63, y into 32 to 47, width into 16 to 31 and height into 0 to 15,
     * the layout setRectAt and currentRect use. For example, packRect(10, 20, 100, 50) is 10 << 48
     * | 20 << 32 | 100 << 16 | 50.
     */
    public static final long packRect(int x, int y, int w, int h)
    {
        return (long) x << 48 | (long) y << 32 | w << 16 | h;
    }

    /**
     * Width field (bits 16 to 31) of a packed rect.
     */
    public static final int unpackWidth(long rect)
    {
        return (int)(rect >> 16) & 0xffff;
    }
    /**
     * Height field (bits 0 to 15) of a packed rect.
     */
    public static final int unpackHeight(long rect)
    {
        return (int)rect & 0xffff;
    }

    /**
     * Starts a frame on dst. It resets the scroll and the clip stack to a base entry holding the
     * 128x144 screen size, which popClip restores when the last viewport is popped. While paused
     * the screen is first cleared to the dark background.
     */
    public static void beginFrame(Graphics dst)
    {
        graphics = dst;
        stackTop    = 0;
        translateX = 0;
        translateY  = 0;

        clipStack[stackTop++] = 128;
        clipWidth  = 128;
        screenWidth = 128;
        clipStack[stackTop++] =  144;
        screenHeight = 144;

        if(isPaused())
        {
            graphics.setColor(1118481);
            fillRectangle(graphics, 0, 0, 128, 144);
        }
    }

    /**
     * Pushes an entry in the order x, y, dx, dy, w, h, which popClip reads back in reverse. The
     * clip is intersected with the clip already set, so a child viewport never draws outside its
     * parent.
     */
    private static final void pushRect(int x, int y, int w, int h, int dx, int dy)
    {
        clipStack[stackTop++] = x;
        clipStack[stackTop++] = y;
        clipStack[stackTop++] = dx;
        clipStack[stackTop++] = dy;

        clipStack[stackTop++] = w;
        clipWidth = w;
        screenWidth = w;

        clipStack[stackTop++] = h;
        screenHeight = h;

        // The translation comes first, so the clip below is in the new viewport's coordinates.
        graphics.translate(x, y);
        clipRectSafe(graphics, 0, 0, w, h);

        // dx and dy may differ from x and y, as setRectAt passes them; popClip subtracts the same
        // values.
        translateX += dx;
        translateY += dy;
    }

    public static final void playSound(int index)
    {
        tryPlaySound(index);
    }

    public static final void stopSound()
    {
        stopCurrentSound();
    }

    /**
     * The stored mode while sound is on, otherwise MODE_BASE. saveState stores this value.
     */
    public static final int currentMode()
    {
        return (isSoundOn()) ? getMode() : MODE_BASE;
    }

    /**
     * A non-zero mode switches sound on and 0 switches it off. setEnabled refreshes the sound
     * before the new mode is stored.
     */
    public static final void setModeFlag(int mode)
    {
        setEnabled(mode != MODE_BASE);
        setMode(mode);
    }

    /**
     * Returns false, so updateLoad never takes its early return.
     */
    public static boolean isSupported()
    {
        return false;
    }

    /**
     * Stops and frees the player, stops listening to it, and forgets both the current and the
     * pending slot, so resumeSound will not restart anything.
     */
    public static final void stopCurrentSound()
    {
        if(currentPlayer != null)
        {
            stopPlayer(currentPlayer);
            instance.removeListener(currentPlayer);

            currentPlayer = null;
        }

        pendingSound = -1;
        currentSound = -1;
    }

    /**
     * Starts the slot unless it has no data. A FLAG_ON slot that is already playing is left alone,
     * and one sharing data with the FLAG_ON slot now playing just takes over currentSound, so the
     * music continues. Otherwise the old sound stops. While suspended, only a looping slot is
     * remembered for resumeSound.
     */
    public static final void tryPlaySound(int index)
    {
        if(getSlot(index) == null) return;

        if(isFlagged(index))
        {
            // The same FLAG_ON slot asked for again keeps playing from where it is.
            if(isSoundPlaying(index)) return;

            if((currentSound != -1)
                    && (soundData[index] == soundData[currentSound])
                    && (isSoundPlaying(currentSound)) && (isFlagged(currentSound)))
            {
                currentSound = index;
                return;
            }
        }

        // Any other request replaces the current sound.
        stopCurrentSound();

        if(soundSuspended)
        {
            // A one-shot sound asked for while suspended is dropped; a looping one is started by
            // resumeSound.
            if(isLooping(index)) pendingSound = index;

            return;
        }

        // Stored even when isActive refuses it below, so that refreshSound can start it later if
        // it loops.
        currentSound = index;

        if(!isActive(index)) return;

        // startSound returns null when no player could be made, which leaves currentSound set with
        // no player.
        currentPlayer = instance.startSound(index);
    }

    public static final int getMode()
    {
        return soundMode;
    }

    public static final void setMode(int mode)
    {
        if(soundMode == mode) return;

        soundMode = mode;
    }

    public static final boolean isFlagged(int slot)
    {
        if((soundFlags[slot] & FLAG_ON) == FLAG_ON) return true;

        return false;
    }

    public static final boolean isLooping(int slot)
    {
        if((soundFlags[slot] & FLAG_LOOP) != 0) return true;

        return false;
    }

    /**
     * Re-evaluates the current sound when enabled changes. On enabling, currentMode still reports
     * MODE_BASE because enabled is false at that point, so soundMode is always set to 1 before the
     * refresh.
     */
    public static final void setEnabled(boolean value)
    {
        if(value == enabled) return;

        if(value && (currentMode() == MODE_BASE)) soundMode = 1;
        enabled = value;

        refreshSound();
    }

    /**
     * Turns sound on or off through the mode. Off stores a non-zero mode in savedMode and sets
     * MODE_BASE; on restores savedMode. Both set enabled and firstRun to the new value and refresh
     * the current sound.
     */
    public static final void setOn(boolean enable)
    {
        if(enable == isOn()) return;

        enabled = enable;
        firstRun = enable;

        if(enable)
        {
            soundMode = savedMode;
        }
        else
        {
            // A second off keeps the mode saved by the first one, since MODE_BASE is not stored
            // over it.
            if(soundMode != MODE_BASE) savedMode = soundMode;
            soundMode = MODE_BASE;
        }

        refreshSound();
    }

    /**
     * True only when the mode is above MODE_BASE and enabled is set.
     */
    public static final boolean isSoundOn()
    {
        if(!isOn()) return false;
        if(enabled) return true;

        return false;
    }

    public static final boolean isOn()
    {
        if(soundMode > MODE_BASE) return true;

        return false;
    }

    /**
     * Reads the sound table: per entry a presence flag, then for present entries a loop flag, a
     * mode byte and a link. Owned data is only skipped here, and its offset recorded for
     * readChunk. A linked slot copies its owner's current soundData reference. initialized is set
     * after a parse failure as well, but not when the resource cannot be opened.
     */
    public static final void loadTable()
    {
        // -2 marks slots the table does not describe. hasPending and countSlots treat them as
        // neither owners nor links.
        for(int i = 0; i < SLOTS; i++) soundLinks[i] = -2;

        try
        {
            InputStream in;
            if((in = instance.getClass().getResourceAsStream("")) == null) return;

            DataInputStream data = new DataInputStream(in);

            // Three header bytes are skipped, and the fourth byte is the entry count, which is why
            // offset starts at 4.
            data.skipBytes(3);
            int count = data.readUnsignedByte();
            int offset = 4;

            for(int item = 0; item < count; item++)
            {
                // Every entry has a presence byte, including absent ones, so this counts it before
                // the test.
                ++offset;

                if(!data.readBoolean()) continue;

                boolean looping = data.readBoolean();
                int mode = data.readUnsignedByte();
                soundFlags[item] = (byte)(mode | (looping ? FLAG_LOOP : 0));

                byte link = data.readByte();
                // The loop flag, mode and link bytes.
                offset += 3;

                slotOffsets[item] = offset;

                // Link -1 means the slot owns data: its two-byte length and bytes are skipped now
                // and read later by readChunk from slotOffsets.
                if(link == -1)
                {
                    int lenSlot = data.readUnsignedShort();
                    data.skipBytes(lenSlot);
                    offset += 2 + lenSlot;
                }
                else
                {
                    soundData[item] = soundData[link];
                }

                soundLinks[item] = link;
            }

            data.close();
        }
        catch(Exception ex)
        {
        }

        initialized = true;
    }

    /**
     * Returns 1 plus the number of needed owner slots that still have no data, releasing the data
     * of unneeded owners and of the slots linked to them. A needed owner first borrows data from a
     * later slot linked to it, so shared bytes are not read twice. The extra 1 stands for
     * readChunk's closing step, which also adds to loadProgress[1]; because of it, soundsLoaded is
     * false after every load restart and readChunk always runs to its end.
     */
    public static final int countSlots()
    {
        int count = 1;

        for(int slot = 0; slot < SLOTS; slot++)
        {
            if(hasPending(slot))
            {
                for(int next = slot + 1; next < SLOTS; next++)
                {
                    if((soundLinks[next] == slot) && (soundData[next] != null))
                    {
                        soundData[slot] = soundData[next];
                        break;
                    }
                }

                if(soundData[slot] == null) ++count;
            }
            else
            {
                // An owner not needed in this mode is released together with every slot linked to
                // it.
                clearSlot(slot);

                for(int next = slot + 1; next < SLOTS; next++)
                {
                    if(soundLinks[next] == slot) clearSlot(next);
                }
            }
        }

        return count;
    }

    /**
     * Opens the sound resource and starts from slot 0 if no stream is open; later calls keep using
     * the open stream.
     */
    public static final void openStream()
    {
        if(dataStream == null)
        {
            dataStream = new DataInputStream(instance.getClass().getResourceAsStream(""));

            soundStreamPos = 0;
            soundLoadSlot = 0;
        }
    }

    /**
     * Reads at most one slot per call: a needed owner without data is read at its offset. After
     * the last slot the stream is closed, owners not needed in this mode are released and needed
     * linked slots take their owner's data. Only then does it return true.
     */
    public static final boolean readChunk()
    {
        if(soundLoadSlot < SLOTS)
        {
            try
            {
                if(hasPending(soundLoadSlot) && (soundData[soundLoadSlot] == null))
                {
                    // The skip is relative to what was already read, so slot offsets must rise
                    // with the slot index, as loadTable writes them.
                    dataStream.skipBytes(slotOffsets[soundLoadSlot] - soundStreamPos);

                    int len = dataStream.readUnsignedShort();

                    soundData[soundLoadSlot]  = readBlock(dataStream, len);

                    // The position now lies after the two length bytes and the data.
                    soundStreamPos = slotOffsets[soundLoadSlot] + 2 + len;

                    // One progress step per slot read, matching the missing slots countSlots
                    // counted.
                    ++loadProgress[1];
                }

                ++soundLoadSlot;
            }
            catch(Exception ex)
            {
                // A slot that cannot be read is skipped, so loading goes on with the next one.
                ++soundLoadSlot;
            }
        }

        if(soundLoadSlot == SLOTS)
        {
            closeStream();

            for(int slot = SLOTS - 1; slot >= 0; --slot)
            {
                // Column 0 of table 7 holds each sound's mode bits.
                if((getCellValue(7, slot, 0) & GAME_MODE_VALUE2) == 0)
                {
                    if(soundLinks[slot] == -1) clearSlot(slot);
                }
                else if(soundLinks[slot] >= 0) soundData[slot] = soundData[soundLinks[slot]];
            }

            // The final step that countSlots counted with its starting 1.
            ++loadProgress[1];
            return true;
        }

        return false;
    }

    /**
     * Data of the slot, or null when it is not loaded.
     */
    public static final Object getSlot(int slot)
    {
        return soundData[slot];
    }

    /**
     * Releases the slot's data but leaves its link as it is.
     */
    public static final void clearSlot(int slot)
    {
        soundData[slot] = null;
    }

    /**
     * Stops the current sound and keeps it in pendingSound so resumeSound can start it again.
     * Before loadTable has run, with nothing selected, only the flag is set.
     */
    public static final void suspendSound()
    {
        if(!initialized)
        {
            if(currentSound == -1)
            {
                soundSuspended = true;
                return;
            }
        }

        int selected = currentSound;
        stopCurrentSound();

        // A slot is queued only when one was selected, so an earlier pendingSound stays otherwise.
        if(selected != -1) pendingSound = selected;
        soundSuspended = true;
    }

    /**
     * Before loadTable has run only the flag is cleared. Otherwise a call without a prior suspend
     * first suspends, which stops and queues the current sound; then the queued slot is started
     * again and pendingSound is cleared.
     */
    public static final void resumeSound()
    {
        if(!initialized)
        {
            soundSuspended = false;
            return;
        }

        if(!soundSuspended) suspendSound();

        // activeSlot is dropped unless it loops.
        checkActivePlayer();
        soundSuspended = false;

        if(pendingSound != -1) tryPlaySound(pendingSound);
        pendingSound = -1;
    }

    /**
     * Applies the on and off settings to the current sound. A looping slot that may play now is
     * restarted from its start. When the slot may not play, its player is stopped while
     * currentSound stays set, so a later refresh can start it again.
     */
    public static final void refreshSound()
    {
        if(currentSound == -1) return;

        if(isActive(currentSound))
        {
            if(isLooping(currentSound))
            {
                int selected = currentSound;
                stopCurrentSound();

                tryPlaySound(selected);
            }
        }
        else if(currentPlayer != null)
        {
            stopPlayer(currentPlayer);
            instance.removeListener(currentPlayer);

            currentPlayer = null;
        }
    }

    /**
     * True when the slot owns its data (link -1) and the slot itself, or a later slot linked to
     * it, has a bit of the current load mode in column 0 of table 7. Linked and undescribed slots
     * give false, because their owners decide.
     */
    private static boolean hasPending(int slot)
    {
        if(soundLinks[slot] == -1)
        {
            if((getCellValue(7, slot, 0) & GAME_MODE_VALUE2) != 0) return true;

            for(int next = slot + 1; next < SLOTS; next++)
            {
                if((soundLinks[next] == slot)
                        && ((getCellValue(7, next, 0) & GAME_MODE_VALUE2) != 0)) return true;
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

    /**
     * A looping current slot counts as playing while its player exists; any other slot only while
     * the player reports STARTED.
     */
    private static final boolean isSoundPlaying(int index)
    {
        if((currentSound == index) && (currentPlayer != null))
        {
            if(isLooping(index)) return true;

            if(isStarted(currentPlayer)) return true;
        }

        return false;
    }

    /**
     * Never while the mode is off. FLAG_ON slots then follow enabled, and other slots follow
     * firstRun.
     */
    private static final boolean isActive(int slot)
    {
        if(!isOn()) return false;

        if(isFlagged(slot)) return enabled;

        return firstRun;
    }

    /**
     * Reads the sound table. runWorker calls it during startup.
     */
    public static void loadResources()
    {
        loadTable();
    }


    public static final Object[] slots_MIDI = new Object[3];
    /**
     * Slot kept only while it loops, as checkActivePlayer checks.
     */
    public static int activeSlot = -1;
    private static final byte[] scratchBytes = new byte[3];
    private static Object soundHandle;
    private static boolean soundFlag;
    private static int ACT_WARN = 1;
    private static int ACT_OFF = 2;
    private static int ACT_IDLE = 3;
    /**
     * Localised text per key (191 keys). Entries are null until the name stage reads them, and
     * countMissing drops those the load mode does not need.
     */
    public static final String[] texts = new String[191];
    /**
     * Byte offset of each key's length field in the language resource, or 0 when the language has
     * no text for that key.
     */
    public static final int[] textOffsets = new int[191];
    /**
     * Result of buildReport that drawReport shows: a list of failing keys, or empty when all fit.
     * null hides it.
     */
    private static String checkedStrings;
    /**
     * Same array as angleTable, which scaleByAngle reads.
     */
    public static final int[] byteAngleTable = angleTable;
    /**
     * Stream shared by the image and name stages. Each stage closes it and sets it to null when
     * finished.
     */
    public static DataInputStream loadStream;
    /**
     * Mode mask of the current load cycle. A resource is loaded when its mode cell shares a bit
     * with it, so -1 matches every non-zero cell.
     */
    public static int GAME_MODE_VALUE2;
    /**
     * Progress index of the load stage in hand: an image index in the image stage, a text key in
     * the name stage.
     */
    public static int loadIndex;
    /**
     * Bytes of the language resource already consumed, so that skips to textOffsets are relative.
     */
    public static int textStreamPos;
    /**
     * Highest image sequence index loaded whatever its mode bits.
     */
    public static int loadRangeEnd;
    /**
     * Track stage flag, set when no track stage or track image is missing.
     */
    private static boolean trackBuilt;
    /**
     * Time of the first updateLoad call of a cycle. Completion is reported no sooner than a second
     * after it.
     */
    private static long loadStartTime;
    /**
     * True from the first updateLoad call of a cycle until that cycle reports completion.
     */
    private static boolean loadCycleStarted;
    /**
     * Set by restartLoad. The next updateLoad call recomputes what is needed even when the request
     * has not changed.
     */
    private static boolean reloadRequested;
    /**
     * True while the current block's pixel data has not been read from the stream yet, so that
     * loadStep must skip it on entering the next block.
     */
    public static boolean blockRefUnread;
    /**
     * Width of the current block's shared pixel data.
     */
    public static int refWidth;
    /**
     * Height of the current block's shared pixel data.
     */
    public static int refHeight;
    /**
     * Palette indices shared by all images of one block. Each image applies its own palette and
     * transform to them.
     */
    private static byte[] refPixels;
    /**
     * True while refPixels holds the current block's data; cleared when a new block begins.
     */
    public static boolean refFrameLoaded;
    public static byte[][] sceneryImageMetadata;
    public static byte[][] sceneryAnimGroups;
    public static Font[] slotFontCha;
    public static String slotStrCha;
    private static long updateAnim_lastMillis2;
    private static long textResetDelay2;
    private static long frameRate_lastMillis;
    private static long frameRate_nextDelay;
    public static int drawChar;
    public int loadedTrack;
    public static int updateAnim_count;

    /**
     * Reads exactly length bytes. On a short stream or any error it returns null, which leaves the
     * slot unloaded.
     */
    public static Object readBlock(DataInputStream dataStream, int length)
    {
        try
        {
            byte[] buffer = new byte[length];
            AppTHQjuiced2.readInto(dataStream, buffer, 0, length);
            return buffer;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Creates and starts a player for the slot. The player is returned even when starting failed,
     * and null when it could not be created.
     */
    public final Object startSound(int sound)
    {
        Player midi = this.createPlayer(sound);
        if (midi != null)
            try
            {
                midi.start();
            }
            catch (Exception ex)
            {
            }

        return midi;
    }

    /**
     * Stops and frees the player, ignoring any failure.
     */
    public static void stopPlayer(Object midiPlayer)
    {
        Player midi = (Player)midiPlayer;
        try
        {
            midi.stop();
            midi.deallocate();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Stops this MIDlet from receiving the player's events.
     */
    public final void removeListener(Object player)
    {
        Player midi = (Player)player;
        midi.removePlayerListener(this);
    }

    public static void checkActivePlayer()
    {
        // A slot stays active only while isLooping holds for it. Marked slots are also the ones
        // createPlayer sets to loop.
        if (AppTHQjuiced2.activeSlot != -1 && !isLooping(AppTHQjuiced2.activeSlot))
            AppTHQjuiced2.activeSlot = -1;
    }

    /**
     * True when the player is in the STARTED state.
     */
    public static boolean isStarted(Object midiPlayer)
    {
        return (((Player)midiPlayer).getState() == Player.STARTED);
    }

    /**
     * Player events: when the audio device becomes available again, or two seconds after it is
     * lost, the current sound is applied again. The sleep blocks the thread that delivers the
     * event.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if ("deviceAvailable".equals(event))
            AppTHQjuiced2.refreshSound();
        else if ("deviceUnavailable".equals(event))
        {
            try
            {
                Thread.sleep(2000L);
            }
            catch (Exception ex)
            {
            }
            AppTHQjuiced2.refreshSound();
        }
    }

    /**
     * Builds a MIDI player from the slot's bytes, sets its loop count from the slot's loop flag,
     * realises and prefetches it, listens to it and rewinds it. On a failure it returns the player
     * as far as it got, or null.
     */
    private final Player createPlayer(int idx)
    {
        Player p = null;
        try
        {
            byte[] b = (byte[])getSlot(idx);
            ByteArrayInputStream s = new ByteArrayInputStream(b);
            p = Manager.createPlayer(s, "audio/midi");
            s.close();
            AppTHQjuiced2.prepare(p, isLooping(idx));
            p.addPlayerListener(this);
            p.setMediaTime(0L);
        }
        catch (Exception ex)
        {
        }
        return p;
    }

    private static void prepare(Player player, boolean loop)
    {
        // -1 repeats without end and 1 plays once.
        player.setLoopCount(loop ? -1 : 1);
        try
        {
            player.realize();
            player.prefetch();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Text of the key, or null for a negative key or a text not loaded.
     */
    public static final String getName(int key)
    {
        if (key < 0)
            return null;

        return AppTHQjuiced2.texts[key];
    }

    /**
     * Label of an action id: action labels start at key 24.
     */
    public static final String getSecondaryName(int key)
    {
        return AppTHQjuiced2.texts[24 + key];
    }

    /**
     * Counts the keys the current mode needs (bits in column 0 of table 5) that have an offset in
     * this language but no loaded text. Texts of keys the mode does not need are dropped, which
     * frees them between load cycles.
     */
    public static final int countMissing()
    {
        int count = 0;

        for (int keyId = 0; keyId < 191; keyId++)
        {
            if ((getCellValue(5, keyId, 0) & GAME_MODE_VALUE2) != 0)
            {
                if (AppTHQjuiced2.texts[keyId] == null && AppTHQjuiced2.textOffsets[keyId] != 0)
                    count++;
            }
            else
                AppTHQjuiced2.texts[keyId] = null;
        }

        return count;
    }

    /**
     * Opens the language resource named by the code and moves loadIndex to the first key to read.
     * countMissing must have run before, since the key choice is based on the same mode bits and
     * offsets.
     */
    public static final void openResource()
    {
        if (AppTHQjuiced2.loadStream == null)
        {
            AppTHQjuiced2.loadStream = new DataInputStream(instance.getClass().getResourceAsStream('/' + AppTHQjuiced2.getLanguageCode()));
            AppTHQjuiced2.textStreamPos = 0;
            AppTHQjuiced2.loadIndex = -1;
            // loadIndex starts at -1 so that nextTextKey's first step reaches key 0.
            AppTHQjuiced2.nextTextKey();
        }
    }

    /**
     * Reads at most one missing text per call and skips entries that are already loaded. It
     * returns true once the last wanted key has been passed, after closing and releasing the
     * stream.
     */
    public static final boolean readNextName()
    {
        boolean reading = false;

        while (AppTHQjuiced2.loadIndex < 191 && !reading)
        {
            try
            {
                // textOffsets holds each entry's absolute byte offset and textStreamPos the
                // position already reached, so this skip is relative. Offsets must rise in key
                // order because the stream only moves forward.
                AppTHQjuiced2.loadStream.skipBytes(AppTHQjuiced2.textOffsets[AppTHQjuiced2.loadIndex] - AppTHQjuiced2.textStreamPos);
                int length = AppTHQjuiced2.loadStream.readUnsignedShort();

                // Texts still loaded are skipped without counting progress, so the loop goes on to
                // the next key.
                if (AppTHQjuiced2.texts[AppTHQjuiced2.loadIndex] == null)
                {
                    AppTHQjuiced2.texts[AppTHQjuiced2.loadIndex] = AppTHQjuiced2.loadStream.readUTF();
                    AppTHQjuiced2.loadProgress[1]++;
                    reading = true;
                }
                else
                    AppTHQjuiced2.loadStream.skipBytes(length);

                // Example: an entry at offset 100 with length = 12 spans bytes 100..113 and leaves
                // textStreamPos at 114. An entry at 130 then needs a skip of 16.
                AppTHQjuiced2.textStreamPos = AppTHQjuiced2.textOffsets[AppTHQjuiced2.loadIndex] + 2 + length;
                AppTHQjuiced2.nextTextKey();
            }
            catch (Exception ex)
            {
                // A name that cannot be read stays null, and the next key is tried.
                AppTHQjuiced2.nextTextKey();
            }
        }

        if (AppTHQjuiced2.loadIndex == 191)
        {
            try
            {
                AppTHQjuiced2.loadStream.close();
            }
            catch (Exception ex)
            {
            }

            AppTHQjuiced2.loadStream = null;
            return true; // Finished parsing strings
        }

        return false; // Strings remaining to parse
    }

    /**
     * Toggles the text-fit report. A second call clears it. Otherwise it loads the texts of every
     * mode (mask -1), measures each entry of /$check with fitsText, lists failing keys as
     * key:code, and finally restores the previous mode and reloads its texts. The loads run
     * synchronously on the calling thread.
     */
    public static final void buildReport()
    {
        if (AppTHQjuiced2.checkedStrings != null)
        {
            AppTHQjuiced2.checkedStrings = null;
            markDirty(true);
        }
        else
        {
            // The saved mask is put back after the check, so the current load cycle continues
            // afterwards.
            int e = AppTHQjuiced2.GAME_MODE_VALUE2;
            AppTHQjuiced2.GAME_MODE_VALUE2 = -1;
            // countMissing marks which keys readNextName must read; with mask -1 that is every key
            // with a non-zero mode cell and an offset.
            countMissing();
            AppTHQjuiced2.openResource();
            while (!AppTHQjuiced2.readNextName()) ;

            StringBuffer s = new StringBuffer();
            try
            {
                // Each entry: key, width, height, font, flags; the list ends with key -1
                DataInputStream d = new DataInputStream(instance.getClass().getResourceAsStream("/$check"));
                int key = d.readShort();
                while (key != -1)
                {
                    int offsetAdd = d.readUnsignedShort();
                    int offsetSubtract = d.readUnsignedShort();
                    int offsetOverride = d.readUnsignedByte();
                    boolean offsetUpdate = d.readBoolean();
                    boolean reverseLength = d.readBoolean();
                    String t = getName(key);
                    if (t != null)
                    {
                        // The fields read above are, in order, the width, height, font, a wrap
                        // flag and a single-line flag.
                        int result = AppTHQjuiced2.fitsText(t, offsetAdd, offsetSubtract, offsetOverride, offsetUpdate, reverseLength);
                        if (result != 0)
                        {
                            if (s.length() != 0)
                                s.append(", ");

                            s.append(key);
                            s.append(':');
                            s.append(result);
                        }
                    }
                    key = d.readShort();
                }
                d.close();
                // The garbage collection and short pause come after the check file is closed,
                // before the normal texts are reloaded.
                System.gc();
                try
                {
                    Thread.sleep(50L);
                }
                catch (Exception e2)
                {
                }
            }
            catch (Exception error_Check2)
            {
            }

            // Texts the restored mode does not need are dropped again, and its own texts are read
            // back.
            AppTHQjuiced2.GAME_MODE_VALUE2 = e;
            countMissing();
            AppTHQjuiced2.openResource();
            while (!AppTHQjuiced2.readNextName()) ;

            AppTHQjuiced2.checkedStrings = s.toString();
        }
    }

    /**
     * A red band over the top half lists the failing keys; a green band means every checked text
     * fits.
     */
    public static final void drawReport(Graphics g, int w, int h)
    {
        if (AppTHQjuiced2.checkedStrings != null)
        {
            if (AppTHQjuiced2.checkedStrings.length() > 0)
            {
                g.setColor(16711680);
                fillRectangle(g, 0, 0, w, h >> 1);
                g.setColor(15658734);
                g.drawString(AppTHQjuiced2.checkedStrings, 0, 0, 0);
            }
            else
            {
                g.setColor(65280);
                fillRectangle(g, 0, 0, w, h >> 1);
            }
        }
    }

    /**
     * Moves loadIndex to the next key that the current mode needs and the language provides. It
     * ends at 191 when none is left.
     */
    private static void nextTextKey()
    {
        AppTHQjuiced2.loadIndex++;

        while (AppTHQjuiced2.loadIndex < 191 && ((getCellValue(5, AppTHQjuiced2.loadIndex, 0) & GAME_MODE_VALUE2) == 0 || AppTHQjuiced2.textOffsets[AppTHQjuiced2.loadIndex] == 0))
            AppTHQjuiced2.loadIndex++;

    }

    /**
     * Checks whether text fits a box and returns 0 when it does. It returns ACT_OFF (2) when a
     * bitmap font lacks a glyph, ACT_IDLE (3) when a line break would fall inside a word, and
     * ACT_WARN (1) when the text is too high or too wide. noMarkUp checks the wrapped height,
     * markup the height of one line, and neither flag the width and height of a single unwrapped
     * line.
     */
    private static final int fitsText(String text, int width, int height, int indent, boolean noMarkUp, boolean markup)
    {
        if (getFontType(indent) == 1 && AppTHQjuiced2.hasUnknownChar(text, indent))
            return ACT_OFF;

        int n4 = getAscent(indent);

        if (noMarkUp)
        {
            if (AppTHQjuiced2.matchesWords(text, width, indent))
            {
                int max;
                if ((max = measureLines(width, height, text, indent, indent)) <= height)
                    return 0;
                else
                    return ACT_WARN;
            }
            else
                return ACT_IDLE;
        }
        else if (markup)
        {
            if (AppTHQjuiced2.matchesWords(text, width, indent))
            {
                if (n4 <= height)
                    return 0;
                else
                    return ACT_WARN;
            }
            else
                return ACT_IDLE;
        }
        else
        {
            // Bitmap fonts use the glyph field height, other fonts their line height.
            int n6 = (getFontType(indent) == 1 ? getFieldWidth(indent) : n4);
            int n7 = AppTHQjuiced2.measureObject(indent, text);
            if (n7 <= width && n6 <= height)
                return 0;
            else
                return ACT_WARN;
        }
    }

    /**
     * Splits text into lines no wider than indent pixels in font sourceLine (the parameter names
     * do not match their use). It returns false when a line ends right after a character that is
     * not a space, '-', '_' or '|', which means a word had to be cut. A line of length 0 ends the
     * check as fitting.
     */
    private static final boolean matchesWords(String text, int indent, int sourceLine)
    {
        int length = text.length();
        int i = 0;

        while (i < length)
        {
            int lineStart;
            if ((lineStart = measureLineLength(sourceLine, indent, text, i)) == 0)
                return true;

            i += lineStart;
            if (i < length)
            {
                char prevChar;
                // The break position follows the last character of the line, so that character
                // must be a break character.
                if (((prevChar = text.charAt(i - 1)) != ' ') && prevChar != '-' && prevChar != '_' && prevChar != '|')
                    return false;
            }
        }

        return true;
    }

    public static final int signum(int value)
    {
        if (value == 0)
            return 0;
        else if (value < 0)
            return -1;

        return 1;
    }

    /**
     * Larger of two ints.
     */
    public static final int max(int valueA, int valueB)
    {
        if (valueA > valueB)
            return valueA;

        return valueB;
    }

    /**
     * Smaller of two ints.
     */
    public static final int min(int a, int b)
    {
        if (a < b)
            return a;
        else
            return b;
    }

    /**
     * Limits value to lowBound..highBound; a value in range is returned as it is.
     */
    public static final int clamp(int value, int lowBound, int highBound)
    {
        if (value < lowBound)
            return lowBound;
        else if (value > highBound)
            return highBound;
        else
            return value;
    }

    // Integer square root, bit by bit
    public static final int isqrt(int value)
    {
        int a = 0;
        // Works from the highest even bit down, testing at each step whether the next result bit
        // fits. For example, isqrt(50) gives 7, and isqrt(49) gives 7 as well.
        for (int b = 0x10000000; b != 0; b >>= 2)
        {
            int c = a + b;
            a >>= 1;
            if (c <= value)
            {
                value -= c;
                a += b;
            }
        }

        return a;
    }

    // Scales length by the 16.16 table value for the angle (one quadrant stored)
    public static final int scaleByAngle(int angleDeg, int length)
    {
        // % keeps the sign of a negative angle, so such angles are moved into 0..359 below.
        int i = angleDeg % 360;
        long l = 0L;

        if (i < 0)
            i = 360 + i;

        // The quadrants mirror the 0 to 90 table: 120 degrees reads entry 60, 200 reads minus
        // entry 20 and 300 reads minus entry 60.
        switch (i / 90)
        {
            case 0:
                l = AppTHQjuiced2.byteAngleTable[i];
                break;
            case 1:
                l = AppTHQjuiced2.byteAngleTable[180 - i];
                break;
            case 2:
                l = -AppTHQjuiced2.byteAngleTable[i - 180];
                break;
            case 3:
                l = -AppTHQjuiced2.byteAngleTable[360 - i];
                break;
        }

        // The table is in 16.16, so >> 16 leaves the length in its own units: scaleByAngle(30,
        // 100) gives about 50.
        return (int)((l * length) >> 16);
    }

    /**
     * Random int from 0 to bound - 1, taken from the shared random generator; bound must be
     * positive.
     */
    public static final int randomBelow(int bound)
    {
        int rand = Stopwatch.random.nextInt();
        if (rand < 0)
            rand = -rand;

        return rand % bound;
    }

    /**
     * Keeps only the low 8 bits of each char.
     */
    public static final byte[] toBytes(String str)
    {
        byte[] b = new byte[str.length()];
        for (int i = 0; i < str.length(); i++)
            b[i] = (byte)((str.charAt(i)) & 0x000000FF);

        return b;
    }

    // Replaces the marker "{n}" whose number equals index with value
    public static final void replaceMarker(StringBuffer report, int index, String value)
    {
        for (int i = 0; i < report.length(); i++)
        {
            if (report.charAt(i) == '{')
            {
                int n = 0;
                int j = i + 1;
                // Up to three digits after '{' are read. The marker is replaced only when a '}'
                // follows them and their number equals index. For example, "{2}" with index 2 has
                // those three characters replaced.
                while (j < i + 4 && j < report.length())
                {
                    int digit = report.charAt(j) - '0';
                    if (digit < 0 || digit >= 10)
                    {
                        if (digit == ('}' - '0') && n == index)
                        {
                            report.delete(i, ++j);
                            report.insert(i, value);
                            // i moves to the last character inserted, so the inserted value is not
                            // scanned for markers.
                            i += value.length() - 1;
                        }
                        break;
                    }
                    else
                    {
                        n = n * 10 + digit;
                        j++;
                    }
                }
            }
        }
    }

    /**
     * Returns field index of a list split at delim, or null when the list has fewer fields. Empty
     * fields count too, so findTag("a,,b", 2, ',') gives "b". A negative index passes through
     * every field and also gives null.
     */
    public static final String findTag(String list, int index, char delim)
    {
        int strLen = list.length();
        int firstIndex = 0;
        do
        {
            if (firstIndex >= strLen)
                break;

            int lastIndex = list.indexOf(delim, firstIndex);
            if (lastIndex == -1)
                lastIndex = strLen;

            if (index != 0)
                --index;
            else
                return list.substring(firstIndex, lastIndex);

            firstIndex = lastIndex + 1;
        }
        while (true);

        return null;
    }

    /**
     * Counts the set bits of all 32 bit positions, the sign bit included.
     */
    public static final int bitCount(int value)
    {
        int bitCount = 0;
        for (int bitMask = 1; bitMask != 0; bitMask <<= 1)
            if ((value & bitMask) != 0)
                bitCount++;

        return bitCount;
    }

    /**
     * x part of direction bits (1 up, 2 right, 4 down, 8 left): right gives +1, left -1, both
     * together 0.
     */
    public static final int dirX(int value)
    {
        return ((((value & 2) == 0) ? 0 : 1) + (((value & 8) == 0) ? 0 : -1));
    }

    /**
     * y part of direction bits: down gives +1, up -1.
     */
    public static final int dirY(int value)
    {
        return ((((value & 4) == 0) ? 0 : 1) + (((value & 1) == 0) ? 0 : -1));
    }

    /**
     * Dot product of two vectors packed x high and y low, in 20.12 fixed point.
     */
    public static int dotFixed(long longA, long longB)
    {
        return AppTHQjuiced2.mulFixed((int)(longA >> 32), (int)(longB >> 32)) + AppTHQjuiced2.mulFixed((int)longA, (int)longB);
    }

    /**
     * Angle in whole degrees of a vector packed x high and y low: 0 along +x, 90 along +y.
     * atanDegrees only handles ratios up to 1, so in each octant the smaller component is divided
     * by the larger. The zero vector gives 270.
     */
    public static final int angleOf(long direction)
    {
        int dirX = (int)(direction >> 32);
        int dirY = (int)direction;

        if (dirX == 0)
        {
            if (dirY > 0)
                return 90;
            else
                return 270;
        }
        else if (dirY == 0)
        {
            if (dirX > 0)
                return 0;
            else
                return 180;
        }

        int absDirX = (dirX < 0 ? -dirX : dirX);
        int absDirY = (dirY < 0 ? -dirY : dirY);

        if (dirX > 0)
        {
            if (dirY > 0)
            {
                // In the first quadrant below 45 degrees the angle is atan(y / x) itself, and
                // above 45 it is 90 minus atan(x / y).
                if (absDirX > absDirY)
                    return AppTHQjuiced2.atanDegrees(AppTHQjuiced2.divFixed(absDirY, absDirX));
                else
                    return 90 - AppTHQjuiced2.atanDegrees(AppTHQjuiced2.divFixed(absDirX, absDirY));
            }

            // Assume dirY < 0
            if (absDirX > absDirY)
                return 360 - AppTHQjuiced2.atanDegrees(AppTHQjuiced2.divFixed(absDirY, absDirX));
            else
                return 270 + AppTHQjuiced2.atanDegrees(AppTHQjuiced2.divFixed(absDirX, absDirY));
        }

        // Assume dirX < 0
        if (dirY > 0)
        {
            if (absDirX > absDirY)
                return 180 - AppTHQjuiced2.atanDegrees(AppTHQjuiced2.divFixed(absDirY, absDirX));
            else
                return 90 + AppTHQjuiced2.atanDegrees(AppTHQjuiced2.divFixed(absDirX, absDirY));
        }

        // Assume dirY < 0
        if (absDirX > absDirY)
            return 180 + AppTHQjuiced2.atanDegrees(AppTHQjuiced2.divFixed(absDirY, absDirX));
        else
            return 270 - AppTHQjuiced2.atanDegrees(AppTHQjuiced2.divFixed(absDirX, absDirY));
    }

    /**
     * Polls the load cycle for modeMask with no extra sequence range and one load step per call.
     * It returns true once everything that mode needs is loaded and at least a second has passed
     * since the cycle began.
     */
    public static final boolean isLoadDone(int modeMask)
    {
        return updateLoad(modeMask, -1, -1, false, false);
    }

    /**
     * Mask of the current load cycle.
     */
    public static final int getLoadMode()
    {
        return AppTHQjuiced2.GAME_MODE_VALUE2;
    }

    /**
     * Makes the next updateLoad call recompute its needs even when the request is unchanged.
     */
    public static final void restartLoad()
    {
        AppTHQjuiced2.reloadRequested = true;
    }

    /**
     * Reads the resource into byteTable with a single read call and returns the number of bytes
     * read, or 0 when it cannot be opened. At most 10000 bytes fit.
     */
    public static final int readResource(String name)
    {
        int bytesRead = 0;
        try
        {
            DataInputStream dataStream = new DataInputStream(instance.getClass().getResourceAsStream(name));
            bytesRead = dataStream.read(AppTHQjuiced2.byteTable);
            dataStream.close();
        }
        catch (Exception ex)
        {
        }

        return bytesRead;
    }

    /**
     * Reads exactly blockSize bytes and returns blockSize. A short stream throws.
     */
    public static final int readInto(DataInputStream dataStream, byte[] buffer, int offset, int blockSize) throws Exception
    {
        dataStream.readFully(buffer, offset, blockSize);
        return blockSize;
    }

    /**
     * Runs one call of the load cycle for a mode mask and a range of image sequences. The first
     * call of a cycle counts the missing track parts. A changed request (or restartLoad) only
     * recomputes what is missing and returns false. When every stage is done it returns true, but
     * no sooner than a second after the cycle began. Otherwise it runs loadStep once, or
     * repeatedly for up to loadTimeSlice milliseconds when fillTimeSlice is set.
     */
    private static final boolean updateLoad(int modeMask, int rangeStart, int rangeEnd, boolean fillTimeSlice, boolean initialLoad)
    {
        if (AppTHQjuiced2.isSupported())
        {
            AppTHQjuiced2.loadProgress[0] = 1;
            AppTHQjuiced2.loadProgress[1] = 0;
            return false;
        }
        long now = System.currentTimeMillis();
        if (!AppTHQjuiced2.loadCycleStarted)
        {
            AppTHQjuiced2.loadStartTime = now;
            int missing;
            // Counting only: countMissingTrackParts builds nothing.
            AppTHQjuiced2.trackBuilt = ((missing = AppTHQjuiced2.instance.countMissingTrackParts()) == 0);
            if (!AppTHQjuiced2.trackBuilt)
            {
                AppTHQjuiced2.loadProgress[0] = missing;
                AppTHQjuiced2.loadProgress[1] = 0;
            }
            AppTHQjuiced2.loadCycleStarted = true;
        }
        // A restartLoad call, or any change of mode or range, restarts the cycle. This call only
        // recomputes what is needed and returns false, so completion takes at least one more call.
        if (AppTHQjuiced2.reloadRequested || modeMask != AppTHQjuiced2.GAME_MODE_VALUE2 || rangeStart != AppTHQjuiced2.loadRangeStart || rangeEnd != AppTHQjuiced2.loadRangeEnd)
        {
            AppTHQjuiced2.reloadRequested = false;
            AppTHQjuiced2.GAME_MODE_VALUE2 = modeMask;
            AppTHQjuiced2.loadRangeStart = rangeStart;
            AppTHQjuiced2.loadRangeEnd = rangeEnd;
            // With the track already complete, the progress counters restart here; otherwise they
            // keep the track count set above.
            if (AppTHQjuiced2.trackBuilt)
            {
                AppTHQjuiced2.loadProgress[0] = 0;
                AppTHQjuiced2.loadProgress[1] = 0;
            }
            int missing = 0;
            // imageNeeded holds one need flag per image and needs at least imageCount entries.
            // Images not used by a visible sequence are released below.
            for (int i = 0; i < AppTHQjuiced2.imageCount; i++)
                AppTHQjuiced2.imageNeeded[i] = 0;
            // Marks every image that a needed sequence uses as needed.
            for (int ii = 0; ii < 16; ii++)
            {
                if (isSequenceNeeded(ii))
                {
                    int f = frameCount(ii);
                    for (int iii = 0; iii < f; iii++)
                         AppTHQjuiced2.imageNeeded[frameIndexAt(ii, iii)] = 1;
                }
            }
            // Images no longer needed are released, and needed ones that are not loaded are
            // counted.
            for (int i = 0; i < AppTHQjuiced2.imageCount; i++)
            {
                if (AppTHQjuiced2.imageNeeded[i] == 0)
                     AppTHQjuiced2.images[i] = null;
                else if (AppTHQjuiced2.images[i] == null)
                    missing++;
            }
            // loadIndex is reused: the image stage walks it over images from 0, and openResource
            // resets it to -1 before the name stage uses it as a key index.
            AppTHQjuiced2.loadIndex = 0;
            AppTHQjuiced2.blockRefUnread = true;
            AppTHQjuiced2.imagesLoaded = (missing == 0);
            int missingSounds;
            // countSlots also releases sounds the new mode does not need.
            AppTHQjuiced2.soundsLoaded = ((missingSounds = countSlots()) == 0);
            int missingTexts;
            // countMissing also drops texts the new mode does not need.
            AppTHQjuiced2.textsLoaded = ((missingTexts = countMissing()) == 0);
            // The progress bar's total: missing images, sound steps and texts, added to the track
            // count.
            AppTHQjuiced2.loadProgress[0] += missing + missingSounds + missingTexts;
            if (initialLoad)
                System.gc();

            return false;
        }
        else if (AppTHQjuiced2.textsLoaded && AppTHQjuiced2.imagesLoaded && AppTHQjuiced2.soundsLoaded && AppTHQjuiced2.trackBuilt)
        {
            // Completion is reported no sooner than 1000 ms after the cycle's first call. Clearing
            // loadCycleStarted makes the next call start a new cycle.
            if (now - AppTHQjuiced2.loadStartTime < 1000L)
                return false;

            AppTHQjuiced2.loadCycleStarted = false;
            return true;
        }
        else
        {
            while (loadStep() && fillTimeSlice && System.currentTimeMillis() - now < AppTHQjuiced2.loadTimeSlice) ;

            return false;
        }
    }


    private static boolean loadStep()
    {
        try
        {
            // Stages run in a fixed order: images, readChunk, names, then buildTrackPart. False is
            // returned only when all four are done.
            if (!AppTHQjuiced2.imagesLoaded)
            {
                int decoded = 0;
                // At most one image is decoded per call, since max becomes 1. Images not flagged
                // in imageNeeded, or already loaded, only advance the index.
                while (AppTHQjuiced2.loadIndex < AppTHQjuiced2.imageCount && decoded == 0)
                {
                    // The image stream opens only once per image stage, and its first five bytes
                    // are skipped.
                    if (AppTHQjuiced2.loadStream == null)
                    {
                        // loadStream is shared by the image and name stages. Each stage closes
                        // and nulls it when finished, and loadStep runs one stage at a time, so
                        // the next stage can open its own resource.
                        AppTHQjuiced2.loadStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                        AppTHQjuiced2.loadStream.skipBytes(5);
                    }
                    // The images of a block lie together in the stream, so a change of block id
                    // means a new block starts here.
                    int blockId = AppTHQjuiced2.readBlockId(AppTHQjuiced2.loadIndex);
                    if (AppTHQjuiced2.loadIndex != 0 && blockId != AppTHQjuiced2.readBlockId(AppTHQjuiced2.loadIndex - 1))
                    {
                        AppTHQjuiced2.refFrameLoaded = false;
                        // blockRefUnread stays true while the previous block's reference data is
                        // still unread, so it is skipped here to keep the stream aligned with the
                        // block just entered. Once decodeImage reads that data, the flag is false
                        // and nothing is skipped.
                        if (AppTHQjuiced2.blockRefUnread)
                        {
                            AppTHQjuiced2.refWidth = AppTHQjuiced2.loadStream.readUnsignedShort();
                            AppTHQjuiced2.refHeight = AppTHQjuiced2.loadStream.readUnsignedShort();
                            AppTHQjuiced2.loadStream.skipBytes(AppTHQjuiced2.refWidth * AppTHQjuiced2.refHeight);
                        }
                        AppTHQjuiced2.blockRefUnread = true;
                    }
                    // True when an earlier image of this block was decoded since the block began,
                    // so refPixels already holds this block's reference and decodeImage must not
                    // read it again.
                    boolean haveRef = AppTHQjuiced2.isSameBlock(blockId, AppTHQjuiced2.loadIndex);
                    if (AppTHQjuiced2.imageNeeded[AppTHQjuiced2.loadIndex] == 1 && AppTHQjuiced2.images[AppTHQjuiced2.loadIndex] == null)
                    {
                        AppTHQjuiced2.blockRefUnread = false;
                        AppTHQjuiced2.images[AppTHQjuiced2.loadIndex] = loadImage(haveRef);
                        decoded = 1;
                    }
                    AppTHQjuiced2.loadIndex++;
                }
                boolean imagesDone;
                // The stage ends when the index has passed the last image, and its stream is
                // closed so the next stage can open its own.
                if (AppTHQjuiced2.loadIndex == AppTHQjuiced2.imageCount)
                {
                    AppTHQjuiced2.loadStream.close();
                    AppTHQjuiced2.loadStream = null;
                    imagesDone = true;
                }
                else
                    imagesDone = false;

                AppTHQjuiced2.imagesLoaded = imagesDone;
                return true;
            }
            else if (!AppTHQjuiced2.soundsLoaded)
            {
                // One slot of sound per call.
                AppTHQjuiced2.openStream();
                AppTHQjuiced2.soundsLoaded = AppTHQjuiced2.readChunk();
                return true;
            }
            else if (!AppTHQjuiced2.textsLoaded)
            {
                // One text per call.
                AppTHQjuiced2.openResource();
                AppTHQjuiced2.textsLoaded = AppTHQjuiced2.readNextName();
                return true;
            }
            else if (!AppTHQjuiced2.trackBuilt)
            {
                // One track stage per call.
                AppTHQjuiced2.trackBuilt = AppTHQjuiced2.instance.buildTrackPart();
                return true;
            }
            else
                return false;
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * Wraps any throwable for rethrowing: runtime exceptions are returned as they are, errors are
     * thrown directly, and checked exceptions become a runtime exception with their text. The
     * return type lets callers write throw rethrow(t).
     */
    public static final RuntimeException rethrow(Throwable thrown)
    {
        // CLDC exceptions carry no cause, so a checked one is passed on by its text.
        if (thrown instanceof RuntimeException)
            return (RuntimeException)thrown;
        if (thrown instanceof Error)
            throw (Error)thrown;

        return new RuntimeException(thrown.toString());
    }

    public final int countMissingTrackParts()
    {
        // Counts the missing track stages and track image; a start of 1 keeps them all from being built.
        return ensureTrackImage(loadTrack(1)) - 1;
    }

    public final boolean buildTrackPart()
    {
        // Builds one missing track stage or the track image per call; true once none is left.
        int missing = ensureTrackImage(loadTrack(0));
        // Only an actual build counts as a progress step.
        if (missing > 0)
            AppTHQjuiced2.loadProgress[1]++;

        // missing counted the part built now, so 1 means this call built the last one.
        return missing <= 1;
    }


    /**
     * Frame 0 of the sequence at x, y.
     */
    public static final void drawFrame(Graphics g, int sequence, int x, int y)
    {
        AppTHQjuiced2.drawImage(g, sequence, x, y, 0);
    }

    /**
     * Frame frame of the sequence at x, y, with the sequence's own anchor and offsets.
     */
    public static final void drawImage(Graphics g, int sequence, int x, int y, int frame)
    {
        AppTHQjuiced2.drawSprite(g, sequence, AppTHQjuiced2.imageHeaders[sequence], x, y, frame);
    }

    public static final void drawImageAligned(Graphics g, int sequence, int x, int y, int width, int height, int frame)
    {
        int anchor;
        // Flag 8 moves x by the full width, otherwise flag 1 moves it by half (width 40 gives
        // +20). Flags 0x20 and 2 do the same for y.
        if (((anchor = AppTHQjuiced2.imageHeaders[sequence][2]) & 8) > 0)
            x += width;
        else if ((anchor & 1) > 0)
            x += (width >> 1);

        if ((anchor & 0x20) > 0)
            y += height;
        else if ((anchor & 2) > 0)
            y += (height >> 1);

        AppTHQjuiced2.drawSprite(g, sequence, AppTHQjuiced2.imageHeaders[sequence], x, y, frame);
    }

    /**
     * Frame width of the sequence, from header byte 6.
     */
    public static final int getSequenceWidth(int sequenceIndex)
    {
        return AppTHQjuiced2.imageHeaders[sequenceIndex][6] & 0xff;
    }

    /**
     * Frame height of the sequence, from header byte 7.
     */
    public static final int getSequenceHeight(int sequenceIndex)
    {
        return AppTHQjuiced2.imageHeaders[sequenceIndex][7] & 0xff;
    }

    /**
     * Image used by frame frameIndex of the sequence, or null when it is not loaded.
     */
    public static final Image getImage(int sequenceIndex, int frameIndex)
    {
        int frame = frameIndexAt(sequenceIndex, frameIndex);
        return AppTHQjuiced2.images[frame];
    }

    /**
     * A sequence that has a header is needed when its mode cell (table 6) shares a bit with the
     * load mode, or when its index lies within the load range.
     */
    public static final boolean isSequenceNeeded(int sequenceIndex)
    {
        return (AppTHQjuiced2.imageHeaders[sequenceIndex] != null) && ((getCellValue(6, sequenceIndex, 0) & GAME_MODE_VALUE2) != 0 || (AppTHQjuiced2.loadRangeStart <= sequenceIndex && sequenceIndex <= AppTHQjuiced2.loadRangeEnd));
    }

    /**
     * True when the reference pixels are still held and, going back through consecutive images of
     * the same block, one of them is loaded. In that case the data the stream offers now belongs
     * to a later image, and decodeImage reuses refPixels instead of reading.
     */
    public static final boolean isSameBlock(int currentBlockId, int sequenceIndex)
    {
        if (AppTHQjuiced2.refFrameLoaded && sequenceIndex > 0 && currentBlockId == readBlockId(sequenceIndex - 1))
        {
            if (AppTHQjuiced2.images[sequenceIndex - 1] != null)
                return true;
            else
                return AppTHQjuiced2.isSameBlock(currentBlockId, sequenceIndex - 1);
        }
        return false;
    }

    /**
     * Block id of an image, big-endian from bytes 3 and 4 of its info.
     */
    public static final int readBlockId(int sequenceIndex)
    {
        byte[] info;
        return ((info = AppTHQjuiced2.imageInfo[sequenceIndex])[3] & 0xff) << 8 | (info[4] & 0xff);
    }

    /**
     * Frame count stored after the header and the four-byte entries. With 2 entries it sits at
     * bytes 18 and 19.
     */
    public static final int frameCount(int sequenceIndex)
    {
        int offset;
        byte[] header;
        offset = 10 + (((header = AppTHQjuiced2.imageHeaders[sequenceIndex])[9] & 0xff) << 2);
        return (header[offset] & 0xff) << 8 | (header[offset + 1] & 0xff);
    }

    /**
     * Image index of a frame. The frame list starts two bytes after the frame count, so frame 1 of
     * a record with 2 entries is at bytes 22 and 23.
     */
    public static final int frameIndexAt(int sequenceIndex, int frameIndex)
    {
        int offset;
        byte[] header;
        offset = 10 + (((header = AppTHQjuiced2.imageHeaders[sequenceIndex])[9] & 0xff) << 2) + 2 + (frameIndex << 1);
        return (((header[offset] & 0xff) << 8) | (header[offset + 1] & 0xff));
    }

    /**
     * Decodes the image at loadIndex and counts one progress step.
     */
    public static final Image loadImage(boolean haveRef) throws Exception
    {
        Image image = AppTHQjuiced2.decodeImage(haveRef);
        AppTHQjuiced2.loadProgress[1]++;
        return image;
    }

    /**
     * Decodes the image at loadIndex. When haveRef is false, the block's pixel data is read from
     * the stream first. Colour systems above 0 hand the pixels to a custom builder and return
     * null; otherwise the pixels, palette and transform are packed into a PNG in byteTable and
     * decoded.
     */
    private static final Image decodeImage(boolean haveRef) throws Exception
    {
        Image decodedImage = null;
        byte[] info;
        int paletteIndex = ((info = AppTHQjuiced2.imageInfo[AppTHQjuiced2.loadIndex])[0] & 0xff) << 8 | (info[1] & 0xff);
        int transform = info[2] & 0xff;
        // When haveRef is false the stream is positioned at this block's pixel data, since
        // loadStep skipped the data of blocks nothing was decoded from.
        if (!haveRef)
        {
            AppTHQjuiced2.refWidth = AppTHQjuiced2.loadStream.readUnsignedShort();
            AppTHQjuiced2.refHeight = AppTHQjuiced2.loadStream.readUnsignedShort();
            AppTHQjuiced2.refPixels = new byte[AppTHQjuiced2.refWidth * AppTHQjuiced2.refHeight];
            AppTHQjuiced2.refFrameLoaded = true;
            AppTHQjuiced2.readInto(AppTHQjuiced2.loadStream, AppTHQjuiced2.refPixels, 0, AppTHQjuiced2.refWidth * AppTHQjuiced2.refHeight);
        }
        byte[] palette = AppTHQjuiced2.imageData[paletteIndex];
        int colorSystem;
        // The custom builders keep their own results, so images[loadIndex] stays null for these
        // images.
        if ((colorSystem = info[5] & 0xff) > 0)
            AppTHQjuiced2.dispatchBytes(colorSystem, palette.length, palette, 0, null, AppTHQjuiced2.refWidth, AppTHQjuiced2.refHeight, AppTHQjuiced2.refPixels);
        else
        {
            int pngSize = AppTHQjuiced2.packZlibPng(AppTHQjuiced2.byteTable, AppTHQjuiced2.refPixels, AppTHQjuiced2.refWidth, AppTHQjuiced2.refHeight, palette, transform);
            decodedImage = AppTHQjuiced2.createImageFromBytes(AppTHQjuiced2.byteTable, pngSize);
        }
        return decodedImage;
    }































	private static long releasedPressedKeys;

















	public static boolean stateFlag;

	public static int posY;

	public static int posZ;


	private static byte[] tempBytes;

	private static byte[] cacheBytes;

	private static byte[] spareBytes;

	/**
	 * Draws one frame of a sequence. Custom types go to dispatchDraw. Otherwise an animation entry
	 * is chosen by frame / delay modulo the entry count, adding its offset and transform. A record
	 * with at most one frame image whose image is larger than the frame size is drawn as a sheet,
	 * one tile at a time; otherwise the tile number names the frame's own image.
	 */
	private static final void drawSprite(Graphics g, int sequence, byte[] d, int x, int y, int frame) {
		int drawX = x + d[4];
		int drawY = y + d[5];
		int frameWidth = d[6] & 0xff;
		int frameHeight = d[7] & 0xff;
		byte anchor = d[2];
		int frameCount = d[9] & 0xff;
		int customType = d[8] & 0xff;
		if (customType > 0) {
			dispatchDraw(customType, g, drawX, drawY, frameWidth, frameHeight, frame);
			return;
		}
		byte delay = d[3];
		int frameDelay;
		// the high bit scales the frame delay by ten
		if ((delay & 0x80) != 0) {
			frameDelay = (delay & 0x7f) * 10;
		} else {
			frameDelay = delay & 0x7f;
		}
		int tile = frame;
		byte transform = 0;
		if (frameCount > 0) {
			// Example: delay 5 with 4 entries and frame 12 picks entry 12 / 5 % 4 = 2, whose bytes
			// start at 10 + 2 * 4 = 18.
			int entry = 10 + (frame / frameDelay % frameCount << 2);
			transform = d[1 + entry];
			drawX += d[2 + entry];
			drawY += d[3 + entry];
			tile = d[0 + entry];
		}
		boolean tiled = true;
		Image image = null;
		// The record length shows whether it lists at most one frame image: 10 header bytes, the
		// entries, 2 count bytes and up to one 2-byte index.
		if (d.length <= 10 + (frameCount << 2) + 2 + 3) {
			image = getImage(sequence, 0);
			int width = image.getWidth();
			int height = image.getHeight();
			// It is no sheet when no frame size is set, or when the image fits the frame either
			// way round, since a transform may rotate it.
			if (frameWidth == 0 || frameHeight == 0 || width <= frameWidth && height <= frameHeight
					|| height <= frameWidth && width <= frameHeight) {
				tiled = false;
			}
		} else {
			tiled = false;
		}
		// A sheet tile is positioned here by the anchor, because drawTiledFrame always draws from
		// the top left.
		if (tiled) {
			if ((anchor & Graphics.RIGHT) > 0) {
				drawX -= frameWidth;
			} else if ((anchor & Graphics.HCENTER) > 0) {
				drawX -= frameWidth >> 1;
			}
			if ((anchor & Graphics.BOTTOM) > 0) {
				drawY -= frameHeight;
			} else if ((anchor & Graphics.VCENTER) > 0) {
				drawY -= frameHeight >> 1;
			}
			drawTiledFrame(g, drawX, drawY, frameWidth, frameHeight, image, tile, transform);
			return;
		}
		Image frameImage = getImage(sequence, tile);
		// Without a transform the image is drawn with the sequence's anchor directly.
		if (transform == 0) {
			g.drawImage(frameImage, drawX, drawY, anchor);
			return;
		}
		drawImageRegion(g, frameImage, drawX, drawY, anchor, transform);
	}

	/**
	 * System font for static text, used for the pause bar and the language list.
	 */
	public static final Font getDefaultFont() {
		return Font.getFont(Font.FONT_STATIC_TEXT, 0, 0);
	}

	/**
	 * Draws s at x, y on graphics with anchor n2 in font n, returning the drawn width.
	 */
	public static final int measureString(int n, String s, int x, int y, int n2) {
		return drawString(n, graphics, s, x, y, n2);
	}

	/**
	 * Draws chars offset to offset + length of a String or char[] in the given font and returns
	 * the drawn width. Bitmap fonts draw here; other fonts go to dispatchDraw, which draws only
	 * font 1 and returns 0 for the rest.
	 */
	public static final int drawObject(int index, Graphics g, Object obj, int offset, int length, int x, int y, int anchor) {
		byte fontType = fontData[index][0];
		if (fontType == 1) {
			return drawStyledText(index, g, obj, offset, length, x, y, anchor);
		}
		return instance.dispatchDraw(index, g, obj, offset, length, x, y, anchor);
	}

	public static final int drawString(int index, Graphics g, String s, int x, int y, int anchor) {
		return drawObject(index, g, s, 0, s.length(), x, y, anchor);
	}

	/**
	 * Advance of ch. Bitmap fonts use the glyph spacing, type-0 records ask the font in byte 2,
	 * type-1 records return byte 5, and others ask the dispatch by font index.
	 */
	public static final int getCharAdvance(int index, char ch) {
		byte fontType = fontData[index][0];
		if (fontType == 1) {
			return getGlyphSpacing(fontData[index], ch);
		}
		byte d[] = fontData[index];
		switch (d[1]) {
			case 0:
				return getCharAdvance(d[2], ch);
			case 1:
				return d[5];
			default:
				return instance.dispatchCharAdvance(index, ch);
		}
	}

	/**
	 * Extra x offset of ch. Only bitmap fonts and fonts deferring to one have it; all others
	 * return 0.
	 */
	public static final int getCharOffset(int index, char ch) {
		byte fontType = fontData[index][0];
		if (fontType == 1) {
			return getGlyphOffsetX(fontData[index], ch);
		}
		byte d[] = fontData[index];
		switch (d[1]) {
			case 0:
				return getCharOffset(d[2], ch);
			default:
				return 0;
		}
	}

	/**
	 * Width of a whole String or char[] in the font.
	 */
	public static final int measureObject(int index, Object obj) {
		if (obj instanceof String) {
			String s = (String) obj;
			return measureRange(index, s, 0, s.length());
		}
		char[] s = (char[]) obj;
		return measureRange(index, s, 0, s.length);
	}

	/**
	 * Width of a range. Bitmap fonts measure their glyphs, type-0 records defer to byte 2, type-1
	 * records use a fixed pitch, and others ask the dispatch.
	 */
	public static final int measureRange(int index, Object obj, int offset, int length) {
		byte fontType = fontData[index][0];
		if (fontType == 1) {
			return measureStyledRange(index, obj, offset, length);
		}
		byte d[] = fontData[index];
		switch (d[1]) {
			case 0:
				return measureRange(d[2], obj, offset, length);
			case 1:
				// Fixed pitch: byte 5 for the first char and byte 6 for each further one.
				return getLineOffset(index, length);
			default:
				return instance.dispatchMeasure(index, obj, offset, length);
		}
	}

	/**
	 * Font value that measureAligned uses as the y of baseline anchoring: for bitmap fonts the
	 * glyph height plus bytes 3 and 5, otherwise byte 4 or the value of the font it defers to.
	 */
	public static final int getTextWidth(int index) {
		byte fontType = fontData[index][0];
		if (fontType == 1) {
			return getPaddedWidth(index);
		}
		byte d[] = fontData[index];
		switch (d[1]) {
			case 0:
				return getTextWidth(d[2]);
			default:
				return d[4];
		}
	}

	/**
	 * Line height used to advance lines: for bitmap fonts the glyph height plus bytes 3 and 4,
	 * otherwise byte 3 or the value of the font it defers to.
	 */
	public static final int getAscent(int index) {
		byte fontType = fontData[index][0];
		if (fontType == 1) {
			return getFullWidth(index);
		}
		byte d[] = fontData[index];
		switch (d[1]) {
			case 0:
				return getAscent(d[2]);
			default:
				return d[3];
		}
	}

	/**
	 * Skips the markup characters '{', '}', '|' and '_', and reports true when any other char maps
	 * to the missing-glyph value -2.
	 */
	public static final boolean hasUnknownChar(String text, int fontIndex) {
		int len = text.length();
		for (int i = 0; i < len; ++i) {
			int index;
			char ch = text.charAt(i);
			if (ch == '{' || ch == '}' || ch == '|' || ch == '_') {
				continue;
			}
			index = getGlyphIndex(fontIndex, ch);
			if (index == -2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Type byte of a font record; 1 marks a bitmap font.
	 */
	public static final int getFontType(int index) {
		return fontData[index][0];
	}

	/**
	 * Draws with glyph images: each char is drawn as frame gIdx of the glyph sequence in byte 7,
	 * with an optional second layer from the sequence in byte 9 drawn rowSpacing lower. A missing
	 * glyph (-2) draws a red box, and -1 (space or out of range) draws nothing but still advances.
	 * Returns the width drawn.
	 */
	private static final int drawStyledText(int index, Graphics g, Object obj, int offset, int length, int x, int y, int anchor) {
		if (length == 0) {
			return 0;
		}
		byte d[] = fontData[index];
		boolean isString = obj instanceof String;
		// Byte 3 is the space above the glyphs.
		y += d[3];
		byte rowImage = d[7];
		byte altImage = d[9];
		boolean hasAltImage = d[8] != 0;
		int totalWidth = 0;
		totalWidth = getFullWidth(index);
		int rowWidth = 0;
		rowWidth = getSequenceWidth(rowImage);
		int rowSpacing = 0;
		rowSpacing = d[6];
		if ((anchor & Graphics.RIGHT) > 0) {
			x -= measureStyledRange(index, obj, offset, length);
		} else if ((anchor & Graphics.HCENTER) > 0) {
			x -= measureStyledRange(index, obj, offset, length) >> 1;
		}
		// Vertical anchors use the full line height, and baseline anchoring keeps byte 4 below the
		// baseline.
		if ((anchor & Graphics.BOTTOM) > 0) {
			y -= totalWidth;
		} else if ((anchor & Graphics.VCENTER) > 0) {
			y -= totalWidth >> 1;
		} else if ((anchor & Graphics.BASELINE) > 0) {
			y -= totalWidth - d[4];
		}
		int startX = x;
		int advance = 0;
		for (int i = offset; i < offset + length; ++i) {
			char ch;
			int xPos, gIdx;
			// the previous character's offset is applied before this one
			xPos = x + advance;
			ch = isString ? ((String) obj).charAt(i) : ((char[]) obj)[i];
			gIdx = getGlyphIndex(index, ch);
			advance = getGlyphOffsetX(d, ch);
			if (gIdx == -2) {
				g.setColor(0xff0000);
				fillRectangle(g, xPos, y, rowWidth, totalWidth);
			} else if (gIdx != -1) {
				int altIdx;
				drawImage(g, rowImage, xPos, y, gIdx);
				if (hasAltImage && (altIdx = getGlyphAltIndex(index, ch)) != -1) {
					drawImage(g, altImage, xPos, y + rowSpacing, altIdx);
				}
			}
			// The next x is this char's start plus its spacing; its offset is added at the start
			// of the next char.
			x = xPos + getGlyphSpacing(d, ch);
			// A trailing space still adds its offset, so the returned width includes it.
			if (gIdx == -1 && i == offset + length - 1) {
				x += advance;
			}
		}
		if (length == 0) {
			return 0;
		}
		return x - startX;
	}

	/**
	 * Chars '!' to U+0173 index the glyph map from 0; other chars give -1. A value of -2 in the
	 * map marks a glyph the font lacks.
	 */
	private static final int getGlyphIndex(int index, char ch) {
		if (ch < '!' || ch > '\u0173') {
			return -1;
		}
		byte mappings = fontData[index][11];
		byte map[] = glyphMaps[mappings];
		return map[ch - 33];
	}

	/**
	 * Glyph of the second layer, or -1 when there is none. The second half of the map starts at
	 * 339, the count of chars from '!' to U+0173 (371 - 33 + 1).
	 */
	private static final int getGlyphAltIndex(int index, char ch) {
		if (ch < '!' || ch > '\u0173') {
			return -1;
		}
		byte mappings = fontData[index][11];
		byte map[] = glyphMaps[mappings];
		return map[339 + ch - 33];
	}

	/**
	 * With byte 10 set, per-char widths start at byte 12 and are corrected by byte 1 and the glyph
	 * width; without it every char advances by the glyph width. Chars outside the glyph range
	 * advance 0 here.
	 */
	private static final int getGlyphSpacing(byte d[], char ch) {
		if (ch < '!' || ch > '\u0173') {
			return 0;
		}
		if (d[10] != 0) {
			return d[12 + ch - 33] - d[1] + getSequenceWidth(d[7]);
		}
		return getSequenceWidth(d[7]);
	}

	private static final int getGlyphOffsetX(byte d[], char ch) {
		if (ch < '!' || ch > '\u0173') {
			if (d[2] < 0) {
				return getSequenceWidth(d[7]);
			}
			return d[2];
		}
		return d[1] - getSequenceWidth(d[7]);
	}

	private static final int measureStyledRange(int index, Object obj, int offset, int length) {
		byte d[] = fontData[index];
		if (length == 0) {
			return 0;
		}
		int width = 0;
		char ch;
		String s = null;
		char[] chars = null;
		if (obj instanceof String) {
			s = (String) obj;
		} else {
			chars = (char[]) obj;
		}
		for (int i = length - 1; i >= 0; --i) {
			ch = (s != null) ? s.charAt(offset + i) : chars[offset + i];
			if (ch != '|') {
				if (ch == '}') {
					i -= 2;
				} else {
					width += getGlyphSpacing(d, ch);
					if (i < length - 1) {
						width += getGlyphOffsetX(d, ch);
					}
				}
			}
		}
		return width;
	}

	public static final int getFieldWidth(int index) {
		byte d[] = fontData[index];
		return getSequenceHeight(d[7]) - d[6];
	}

	private static final int getFullWidth(int index) {
		byte d[] = fontData[index];
		return getSequenceHeight(d[7]) + d[3] + d[4];
	}

	private static final int getPaddedWidth(int index) {
		byte d[] = fontData[index];
		return getSequenceHeight(d[7]) + d[3] + fontData[index][5];
	}

	private static final int getLineOffset(int index, int length) {
		byte d[] = fontData[index];
		if (length == 0) {
			return 0;
		}
		int vSpaceEnd = d[5];
		return vSpaceEnd + (length - 1) * d[6];
	}

	public static final void buildCharSet() {
		++charSetIndex;
		if (charSetIndex >= 2) {
			charSetIndex = -1;
			charSet = null;
			markDirty(true);
			return;
		}
		byte type = fontData[charSetIndex][0];
		if (type != 1) {
			buildCharSet();
			return;
		}
		if (getImage(fontData[charSetIndex][7], 0) == null || getImage(fontData[charSetIndex][9], 0) == null) {
			buildCharSet();
			return;
		}
		StringBuffer sb = new StringBuffer();
		char ch = '!';
		while (ch <= '\u0173') {
			int gIdx = getGlyphIndex(charSetIndex, ch);
			if (gIdx != -1 && gIdx != -2) {
				sb.append(ch);
			}
			++ch;
		}
		charSet = sb.toString();
	}

	public static final void drawCharSet(Graphics g, int w, int h) {
		if (charSet != null) {
			g.setColor(0x666666);
			fillRectangle(g, 0, 0, w, h);
			drawWrappedText(g, 0, 0, w, h, charSet, charSetIndex, charSetIndex, 6);
		}
	}

	public final int dispatchDraw(int n, Graphics g, Object obj, int n2, int n3, int n4, int n5, int n6) {
		switch (n) {
			case 1:
				return drawSystemText(g, obj, n2, n3, n4, n5, n6);
			default:
				return 0;
		}
	}

	public final int dispatchCharAdvance(int n, char c) {
		switch (n) {
			case 1:
				return systemCharWidth(c);
			default:
				return 0;
		}
	}

	public final int dispatchMeasure(int n, Object o, int n2, int n3) {
		switch (n) {
			case 1:
				return systemTextWidth(o, n2, n3);
			default:
				return 0;
		}
	}

	// Font 1 without a bitmap record is the MIDP system font fonts[1], placed like drawStyledText.
	public static final int drawSystemText(Graphics g, Object obj, int offset, int length, int x, int y, int anchor) {
		Font f = fonts[1];
		String s = obj instanceof String ? ((String) obj).substring(offset, offset + length) : new String((char[]) obj, offset, length);
		int w = f.stringWidth(s);
		if ((anchor & Graphics.RIGHT) > 0) {
			x -= w;
		} else if ((anchor & Graphics.HCENTER) > 0) {
			x -= w >> 1;
		}
		if ((anchor & Graphics.BOTTOM) > 0) {
			y -= f.getHeight();
		} else if ((anchor & Graphics.VCENTER) > 0) {
			y -= f.getHeight() >> 1;
		} else if ((anchor & Graphics.BASELINE) > 0) {
			y -= f.getBaselinePosition();
		}
		g.setFont(f);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		return w;
	}

	public static final int systemCharWidth(char c) {
		return fonts[1].charWidth(c);
	}

	public static final int systemTextWidth(Object obj, int offset, int length) {
		if (obj instanceof String) {
			return fonts[1].substringWidth((String) obj, offset, length);
		}
		return fonts[1].charsWidth((char[]) obj, offset, length);
	}

	public static final int getPressedDirection() {
		if (isPressedKey(1)) {
			return 1;
		}
		if (isPressedKey(6)) {
			return 4;
		}
		if (isPressedKey(2)) {
			return 8;
		}
		if (isPressedKey(5)) {
			return 2;
		}
		return 0;
	}

	public static final boolean isHeldKey(int key) {
		if (key >= 0) {
			if ((heldKeys & 1L << key) > 0L) {
				return true;
			}
		} else if ((heldNegative & 1L << -key) > 0L) {
			return true;
		}
		return false;
	}

	public static final boolean isPressedKey(int key) {
		if ((pressedKeys & 1L << key) > 0L) {
			return true;
		}
		return false;
	}

	public static final void clearPressedKeys() {
		pressedKeys = 0L;
	}

	public static final void clearHeldKeys() {
		heldKeys = 0L;
		heldNegative = 0L;
	}

	public static final void resetKeyTimes() {
		keyDownTime = 0;
		keyUpTime = 0;
	}

	public static final int getKeyDownTime(int seenPressTime, int repeatDelay) {
		int now = getClockTime();
		int head = keyDownTime;
		int tail = keyUpTime;
		// A press of slot n counts as negative if it was released after it was pressed, or if
		// fewer than repeatDelay have passed since the press.
		if (seenPressTime == head && (head < tail || (now - head) < repeatDelay)) {
			return -head;
		}
		return head;
	}

	public static final void clearReleasedKeys() {
		pressedKeys &= -1L ^ releasedPressedKeys;
		releasedPressedKeys = 0L;
		heldKeys &= -1L ^ releasedHeldKeys;
		releasedHeldKeys = 0L;
		heldNegative &= -1L ^ releasedNegativeKeys;
		releasedNegativeKeys = 0L;
	}

	public static final void onKeyPressed(int keyCode) {
		synchronized (lock) {
			pressTick = tickCount;
			if (keyCode == 0) {
				return;
			}
			keyDownTime = getClockTime();

			if (keyCode >= 0 && keyCode <= 63) {
				heldKeys |= 1L << keyCode;
				releasedHeldKeys &= -1L ^ 1L << keyCode;
			} else if (keyCode < 0 && keyCode >= -63) {
				heldNegative |= 1L << -keyCode;
				releasedNegativeKeys &= -1L ^ 1L << -keyCode;
			}
			if (isWaiting()) {
				return;
			}
			int action = mapKeyToAction(keyCode);

			if (action != 0) {
				pressedKeys |= 1L << action;
				releasedPressedKeys &= -1L ^ 1L << action;
			}
			handleKeyCode(keyCode);

			if (runPendingAction()) {
				return;
			}
			if (tryAdjust()) {
				return;
			}

			boolean dispatched = false;
			if (action != 0) {
				if (action == 8 && tryActivateSlot(5)) {
					dispatched = true;
				} else if (action == -8 && tryActivateSlot(4)) {
					dispatched = true;
				} else {
					dispatched = dispatchAction(-action);
				}
			}

			if (!dispatched) {
				dispatchAction(62);
			}
			return;
		}
	}

	public static final void onKeyReleased(int n) {
		synchronized (lock) {
			if (n == 0) {
				return;
			}
			keyUpTime = getClockTime();

			// If tickCount has moved on since the press, the bit is cleared now. Otherwise the
			// release is queued and clearReleasedKeys drops it later.
			if (tickCount > pressTick) {
				if (n >= 0 && n <= 63) {
					heldKeys &= -1L ^ 1L << n;
				} else if (n < 0 && n >= -63) {
					heldNegative &= -1L ^ 1L << -n;
				}
			} else {

				if (n >= 0 && n <= 63) {
					releasedHeldKeys |= 1L << n;
				} else if (n < 0 && n >= -63) {
					releasedNegativeKeys |= 1L << -n;
				}
			}
			n = mapKeyToAction(n);

			if (n != 0) {
				if (tickCount > pressTick) {
					pressedKeys &= -1L ^ 1L << n;
				} else {

					releasedPressedKeys |= 1L << n;
				}
			}
		}
	}

	public static final int stepIndex(int index, int count, boolean wrap, int step) {
		// The index moves by step and wraps when wrap is set, or else clamps to 0..count-1.
		// With wrapping, index 0, count 5 and step -1 give 4. A count of 0 yields -1. Keys are
		// cleared so one press moves one step.
		if (step != 0) {
			index += step;
			--count;
			if (index < 0) {
				index = wrap ? count : 0;
			}
			if (index > count) {
				index = wrap ? 0 : count;
			}
			clearPressedKeys();
			clearHeldKeys();
		}
		return index;
	}

	public static final int stepIndexFromInput(int index, int count, boolean wrap) {
		return stepIndex(index, count, wrap, dirY(getPressedDirection()));
	}

	public static final int mapKeyToAction(int keyCode) {
		if (keyCode == 0) {
			return 8;
		} else if (keyCode == -6) {
			return 0;
		} else if (keyCode == -7) {
			return 0;
		} else if (keyCode == 55) {
			return 9;
		} else if (keyCode == 57) {
			return 10;
		} else if (keyCode == 49) {
			return 11;
		} else if (keyCode == 51) {
			return 12;
		} else if (keyCode == -5) {
			return 8;
		} else if (keyCode == -1) {
			return 1;
		} else if (keyCode == -2) {
			return 6;
		} else if (keyCode == -3) {
			return 2;
		} else if (keyCode == -4) {
			return 5;
		} else {
			return 0;
		}
	}

	// digits typed between '*' and '#' are packed into a code, four bits each
	private static final void handleKeyCode(int n) {
		if (n == 42) {
			keyBuffer = 0;
		} else {
			if (n == 35) {
				if (keyBuffer == 0x1927 && getLanguageCode() != null) {
					buildReport();
				}
				if (keyBuffer == 0x872) {
					buildCharSet();
				}
				keyBuffer = -1;
				return;
			}
			if (n >= 48 && n <= 57) {
				keyBuffer <<= 4;
				keyBuffer |= n - 48;
			}
		}
	}

	// The section names are hidden, so processEvent can pick neither reset and the record holds no
	// sections: both resets run first (best laps, target times, settings, car colours), and a
	// record with sections would then overwrite them.
	public static final void loadGameData() {
		resetRecords();
		resetProgress();
		readRecordStore("juiced2gd");
	}

	public static final void readRecordStore(String name) {
		RecordStore rs = null;
		try {
			boolean exists = true;
			// create is false, so a missing store throws and leads to processEvent. Record 1 must fit
			// in byteTable.
			rs = RecordStore.openRecordStore(name, !exists);
			if (rs == null) {
				processEvent(name);
				return;
			}
			if (rs.getNumRecords() == 0) {
				processEvent(name);
				rs.closeRecordStore();
				return;
			}
			rs.getRecord(1, byteTable, 0);
			instance.readTagged(name, byteTable, 0);
			rs.closeRecordStore();
		} catch (Exception e) {
			processEvent(name);
			// A store opened before the failure is closed too.
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e2) {
				}
			}
		}
	}

	public static final void writeRecordStore(String name) {
		try {
			boolean exists = true;
			int offset = 0;
			int size = instance.writeTagged(name, byteTable, offset);

			RecordStore rs = RecordStore.openRecordStore(name, exists);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(byteTable, offset, size);
			} else {
				rs.setRecord(1, byteTable, offset, size);
			}

			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static final int writeInt(byte data[], int offset, int value) {
		data[offset++] = (byte) (value >> 24);
		data[offset++] = (byte) (value >> 16);
		data[offset++] = (byte) (value >> 8);
		data[offset++] = (byte) value;
		return offset;
	}

	public static final int getCellValue(int index, int row, int col) {
		// Frames are stored row-major, with cellTableColumns[index] cells per row.
		return cellTables[index][cellTableColumns[index] * row + col];
	}

	public static final int getRowCount(int index) {
		return cellTables[index].length / cellTableColumns[index];
	}

	public static final int mulFixed(int value, int factor) {
		return (int) (value * (long) factor >> 12);
	}

	public static final int divFixed(int value, int divisor) {
		return (int) (((long) value << 12) / divisor);
	}

	public static final int sqrtFixed(int value) {
		long val = (long) value << 12;
		long root = 0;
		long bit = 4398046511104L;

		while (bit != 0) {
			long trial = root + bit;
			root >>= 1;

			if (trial <= val) {
				val -= trial;
				root += bit;
			}
			bit >>= 2;
		}
		return (int) root;
	}

	public static final int asinDegrees(int input) {
		input <<= 4;
		int low = 0;
		int high = angleTable.length - 1;
		int center = low + high >> 1;
		int v;
		while (true) {
			v = angleTable[center] - input;
			if (v < 0) {
				v = -v;
			}
			if (v < 5) {
				break;
			}
			if (angleTable[center] > input) {
				high = center - 1;
			} else {
				low = center + 1;
			}
			center = low + high >> 1;
			if (low >= high) {
				break;
			}
		}
		return center;
	}

	public static final int acosDegrees(int n) {
		return 90 - asinDegrees(n);
	}

	public static final int atanDegrees(int ratio) {
		if (tanTable == null) {
			int checkpointsArray[] = new int[46];

			checkpointsArray[0] = 0;
			checkpointsArray[1] = 1144;
			checkpointsArray[2] = 2289;
			checkpointsArray[3] = 3435;
			checkpointsArray[4] = 4583;
			checkpointsArray[5] = 5734;
			checkpointsArray[6] = 6888;
			checkpointsArray[7] = 8047;
			checkpointsArray[8] = 9210;
			checkpointsArray[9] = 10380;
			checkpointsArray[10] = 11556;
			checkpointsArray[11] = 12739;
			checkpointsArray[12] = 13930;
			checkpointsArray[13] = 15130;
			checkpointsArray[14] = 16340;
			checkpointsArray[15] = 17560;
			checkpointsArray[16] = 18792;
			checkpointsArray[17] = 20036;
			checkpointsArray[18] = 21294;
			checkpointsArray[19] = 22566;
			checkpointsArray[20] = 23853;
			checkpointsArray[21] = 25157;
			checkpointsArray[22] = 26478;
			checkpointsArray[23] = 27818;
			checkpointsArray[24] = 29179;
			checkpointsArray[25] = 30560;
			checkpointsArray[26] = 31964;
			checkpointsArray[27] = 33392;
			checkpointsArray[28] = 34846;
			checkpointsArray[29] = 36327;
			checkpointsArray[30] = 37837;
			checkpointsArray[31] = 39378;
			checkpointsArray[32] = 40951;
			checkpointsArray[33] = 42560;
			checkpointsArray[34] = 44205;
			checkpointsArray[35] = 45889;
			checkpointsArray[36] = 47615;
			checkpointsArray[37] = 49385;
			checkpointsArray[38] = 51202;
			checkpointsArray[39] = 53070;
			checkpointsArray[40] = 54991;
			checkpointsArray[41] = 56970;
			checkpointsArray[42] = 59009;
			checkpointsArray[43] = 61113;
			checkpointsArray[44] = 63287;
			checkpointsArray[45] = 65536;
			tanTable = checkpointsArray;
		}
		ratio <<= 4;
		int low = 0;
		int high = tanTable.length - 1;
		int center = low + high >> 1;

		while (true) {
			int v = tanTable[center] - ratio;
			if (v < 0) {
				v = -v;
			}
			if (v < 572) {
				break;
			}
			if (tanTable[center] > ratio) {
				high = center - 1;
			} else {
				low = center + 1;
			}
			center = low + high >> 1;
			if (low >= high) {
				break;
			}
		}
		return center;
	}

	public static final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	public static final Image createImageFromBytes(byte[] data, int length) {
		return Image.createImage(data, 0, length);
	}

	public static final void drawImageRegion(Graphics g, Image img, int n, int n2, int n3, int n4) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), n4, n, n2, n3);
	}

	public static final void drawTiledFrame(Graphics g, int x, int y, int width, int height, Image img, int tile, int transform) {
		int columns = max(width, img.getWidth()) / width;
		g.drawRegion(img, tile % columns * width, tile / columns * height, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}








	public static int screenWidth;







	public static int boardY2;

	private static boolean checkPending;



	// or null








	// length of each wrapped line, -1 after the last one
	private static short lineLengths[];

	private static int widestLineWidth;



	public static int playStartTime;

	private static long[] timeStamps;




	public static int[] dataTable;



	public static boolean eventPending;






	public static boolean optionEnabled;

	public static int[] stateValues;

	public int[][] grid;

	public int[] values;




	private static byte[] rawData;
	private static byte[] packedData;
	private static byte[] workBuffer;

	public static void paint(Graphics gfx, int width, int height) {
		if (!isPaused()) {
			clock.updateElapsed();
			// The clock restarts on every state entry, so the time the last paint kept from the
			// state before must not end this state's timeout at once.
			paintTime = getClockTime();
			// Once paintTime reaches endTime, action 61 is dispatched on every frame that is
			// not paused.
			if (paintTime >= endTime) {
				dispatchAction(61);
			}
			int cell = getCellValue(0, currentState, 0);
			// The low byte of the cell runs every frame. The top byte runs only once after
			// statePainted, guarded by flagsChanged.
			executeAction(cell & 0xFF);
			if (statePainted) {
				if (!flagsChanged) {
					flagsChanged = true;
					executeAction(cell >>> 24);
				}
				if (!workerStarted) {
					workerStarted = true;
					int channel = (getCellValue(
					      0, currentState, 1) >> 8) & 0xFF;
					if (channel != 0xFF) {
						startWorker(channel);
					}
				}
			}
			if (currentLayer != null) {
				currentLayer.refresh();
				refreshState();
			}

			clearReleasedKeys();
		}
		setScreenClip(gfx, 0, 0, width, height);
		paintScreen(gfx);
		runPendingAction();
	}

	public static boolean isWaiting() {
		return isPaused()
		;
	}

	public final void refreshCommands() {
		synchronized (lock) {
			if (leftSoftCommand != null) {
				canvas.removeCommand(leftSoftCommand);
			}
			if (rightSoftCommand != null) {
				canvas.removeCommand(rightSoftCommand);
			}
			rightSoftCommand = leftSoftCommand = null;
			if (isPaused()) {
				String resumeStr = getResumeText();
				if (pausedResumeCommand == null) {
					pausedResumeCommand = new Command(resumeStr, Command.OK, 1);
				}
				leftSoftCommand = pausedResumeCommand;
				canvas.addCommand(leftSoftCommand);
			} else if (isLanguageScreen()) {
				String selectStr = getSelectText();
				String exitStr = getExitText();
				leftSoftCommand = new Command(selectStr, Command.OK, 1);
				canvas.addCommand(leftSoftCommand);
				rightSoftCommand = new Command(exitStr, Command.BACK, 1);
				canvas.addCommand(rightSoftCommand);
			} else {
				String leftLabel;
				if ((leftLabel = getLeftSoftLabel()) != null) {
					leftSoftCommand = new Command(leftLabel, Command.OK, 1);
					canvas.addCommand(leftSoftCommand);
				}
				String rightLabel;
				if ((rightLabel = getRightSoftLabel()) != null) {
					rightSoftCommand = new Command(rightLabel, Command.BACK, 1);
					canvas.addCommand(rightSoftCommand);
				}
				// With no labels, backCommand is shown. Storing it in leftSoftCommand lets the next
				// refresh remove it, and commandAction ignores it.
				if (leftLabel == null && rightLabel == null) {
					leftSoftCommand = backCommand;
					canvas.addCommand(backCommand);
				}
			}
		}
	}

	public final void commandAction(Command c, Displayable d) {
		synchronized (lock) {
			if (d != canvas) {
				return;
			}
			if (isPaused()) {
				if (c == pausedResumeCommand) {
					resumeGame();
					refreshCommands();
				}
			} else {
				if (c == backCommand) {
					return;
				}
				if (c == leftSoftCommand) {
					if (!triggerSoftAction(0)) {
						triggerSoftAction(5);
					}
				} else if (c == rightSoftCommand) {
					if (!triggerSoftAction(1)) {
						triggerSoftAction(3);
					}
				}
			}
		}
	}

	public static String getLanguageCode() {
		return languageCode;
	}

	public static boolean isLanguageScreen() {
		return getState() == 3
		;
	}

	public static void loadLanguage(int language) {
		try {
			boolean firstTime = languageCode == null;
			setLanguage(language);
			if (!firstTime) {
				// number of entries in the language file
				int maxKey;
				DataInputStream f = new DataInputStream(
				      instance.getClass().getResourceAsStream(
				            "/" + getLanguageCode()));
				f.readUnsignedByte();
				f.readUnsignedByte();
				f.readUnsignedByte();
				maxKey = f.readUnsignedShort();
				int offset = 5;
				for (int i = 0; i < maxKey; i++) {
					int key = f.readUnsignedShort();
					offset += 2;
					textOffsets[key] = offset;
					int keyLen = f.readUnsignedShort();
					f.skipBytes(keyLen);
					offset += keyLen + 2;
				}
				f.close();
				// Need to clear the language-specific strings!
				for (int i = 0; i < 191; i++) {
					texts[i] = null;
				}
				System.gc();
			}
			return;
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public static String getResumeText() {
		return findTag("Resume,Weiter,Seguir,Retour,Riprendi", findLanguageIndex("en,de,es,fr,it", languageCode), ',');
	}

	public static String getPausedText() {
		return findTag("Paused,Pausiert,En pausa,Pause,In pausa", findLanguageIndex("en,de,es,fr,it", languageCode), ',');
	}

	public static String getExitText() {
		return findTag("Exit,Been.,Salir,Quit.,Esci", findLanguageIndex("en,de,es,fr,it", languageCode), ',');
	}

	public static String getSelectText() {
		return findTag("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", findLanguageIndex("en,de,es,fr,it", languageCode), ',');
	}

	public static final String getLanguageName(int language) {
		return findTag("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano",
		      findLanguageIndex("en,de,es,fr,it", findTag(offeredLanguages, language, ',')), ',');
	}

	// keeps only the supported languages listed in the JAD property
	private static void loadLanguageOptions() {
		String availableStr;
		if ((availableStr = instance
		      .getAppProperty("Multi-Language-Options")) == null) {
			offeredLanguages = "en,de,es,fr,it";
			return;
		}
		availableStr = availableStr.trim();
		int size = countFields(availableStr);
		StringBuffer supported = new StringBuffer();
		for (int i = 0; i < size; i++) {
			String locale = findTag(availableStr, i, ',');
			if (findLanguageIndex("en,de,es,fr,it", locale) != -1) {
				if (supported.length() != 0) {
					supported.append(",");
				}
				supported.append(locale);
			}
		}
		offeredLanguages = supported.toString();
	}

	private static int findLanguageIndex(String languageList, String target) {
		int n = countFields(languageList);
		for (int i = 0; i < n; i++) {
			String curr;
			if ((curr = findTag(languageList, i, ',')).equals(target)) {
				return i;
			}
		}
		return -1;
	}

	private static int countFields(String str) {
		int count = 0;
		int index = -1;
		while (true) {
			if ((index = str.indexOf(",", index + 1)) != 0) {
				count++;
			}
			if (index == -1) {
				break;
			}
		}
		return count;
	}

	public static boolean initLanguage() {
		loadLanguageOptions();
		languageCount = countFields(offeredLanguages);
		if (languageCount == 1) {
			setLanguage(0);
			return false;
		} else if (selectedLanguage >= 0 && selectedLanguage < languageCount) {
			setLanguage(selectedLanguage);
			return false;
		} else {
			resetLanguageIndex();
			if (selectedLanguage == -1) {
				setLanguage(0);
			}
			return true;
		}
	}

	private static void resetLanguageIndex() {
		selectedLanguage = -1;
	}

	public static void setLanguage(int language) {
		if (language < 0) {
			language = languageCount - 1;
		}
		if (language >= languageCount) {
			language = 0;
		}
		selectedLanguage = language;
		languageCode = findTag(offeredLanguages, selectedLanguage, ',');
		// The Resume command is made once per language, so a new language makes it anew.
		instance.pausedResumeCommand = null;
	}

	/**
	 * Sets the clip; on the main graphics it is limited to the 128x144 screen.
	 */
	public static final void setScreenClip(Graphics g, int x, int y, int w, int h) {
		if (w < 0 || h < 0) {
			x = y = w = h = 0;
		} else if (g == graphics) {
			int tx = g.getTranslateX();
			int ty = g.getTranslateY();
			int maxX = 128 - tx;
			int maxY = 144 - ty;
			if (x > maxX || y > maxY) {
				x = y = w = h = 0;
			} else {
				if (x < -tx) {
					w = w + x + tx;
					x = -tx;
				}
				if (y < -ty) {
					h = h + y + ty;
					y = -ty;
				}
				if (x + w > maxX) {
					w = maxX - x;
				}
				if (y + h > maxY) {
					h = maxY - y;
				}
			}
		}
		g.setClip(x, y, w, h);
	}

	/*
	 * Intersects the rectangle with the current clip and sets the result.
	 */
	public static final void clipRectSafe(Graphics g, int x, int y, int w, int h) {
		int xc = g.getClipX();
		int yc = g.getClipY();
		int wc = g.getClipWidth();
		int hc = g.getClipHeight();
		if (x < xc) {
			if (x + w > xc + wc) {
				w = wc;
			} else {
				w = x + w - xc;
			}
			x = xc;
		} else if (x + w > xc + wc) {
			w = xc + wc - x;
		}
		if (y < yc) {
			if (y + h > yc + hc) {
				h = hc;
			} else {
				h = y + h - yc;
			}
			y = yc;
		} else if (y + h > yc + hc) {
			h = yc + hc - y;
		}
		setScreenClip(g, x, y, w, h);
	}

	public static final void drawLineSegment(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public static final void fillRectangle(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public static final void drawHLine(Graphics g, int x1, int y1, int x2) {
		g.drawLine(x1, y1, x2, y1);
	}

	public static final void drawVLine(Graphics g, int x1, int y1, int y2) {
		g.drawLine(x1, y1, x1, y2);
	}

	public static final int getRed(int color) {
		return (color >> 16) & 0xFF;
	}

	public static final int getGreen(int color) {
		return (color >> 8) & 0xFF;
	}

	public static final int getBlue(int color) {
		return color & 0xFF;
	}

	public static final int packRgb(int r, int g, int b) {
		return (r << 16) | (g << 8) | b;
	}

	public static final int blendRgb(int color1, int color2, int percent) {
		return (color1 & 0xFF00FF) + ((((color2 & 0xFF00FF) - (color1 & 0xFF00FF)) * percent) >> 8) & 0xFF00FF
		      | (color1 & 0xFF00) + ((((color2 & 0xFF00) - (color1 & 0xFF00)) * percent) >> 8) & 0xFF00;
	}

	public static final TextPanel readLayer() {
		// Byte 0 of the cell must be 1 for a panel to exist, and byte 1 is its index in layers.
		int packed = getCellValue(0, getState(),
		      2);
		if ((packed & 0xFF) != 1) {
			return null;
		}
		return layers[(packed >> 8) & 0xFF];
	}

	public static final TextPanel readLayerWithText() {
		TextPanel layer = readLayer();
		int textIndex = (getCellValue(0, getState(),
		      2) >> 16) & 0xFF;
		layer.setText(textIndex == 0 ? instance.getStateText()
		      : getName(82 + textIndex));
		return layer;
	}

	public static final void setLayer(TextPanel layer, int index, long bounds, int font, int headingFont, int pageAction) {
		layer.setAnchor(bounds, font, headingFont, pageAction);
		layers[index] = layer;
	}

	public static final void drawWrappedText(Graphics graphics, int x,
	      int y, int width, int height, String text, int headingFont,
	      int font, int flags) {
		boolean hasUnderscore = hasUnderscore(text);
		int textHeight = measureLines(width, height, text, headingFont, font);
		int offset = 0;
		int curFont = -1;
		// lineLengths holds at most 20 lines, and a negative entry ends the text.
		for (int i = 0; i < 20; i++) {
			short segLen;
			if ((segLen = lineLengths[i]) < 0) {
				return;
			}
			curFont = pickFont(
			      curFont, text, offset, headingFont, font);
			int fontAscent = getAscent(curFont);
			if (i == 0) {
				if ((flags & 2) != 0) {
					y = y + (height >> 1) - (textHeight >> 1)
					      + (fontAscent >> 1);
				} else if ((flags & 0x20) != 0) {
					y = y + height - textHeight + fontAscent;
				}
			}
			drawTextSegment(graphics,
			      curFont, text, offset,
			      segLen, -1, x, y, flags,
			      hasUnderscore, width);
			y += fontAscent;
			offset += segLen;
		}
	}

	/**
	 * Splits the text into lines of at most maxWidth pixels, stores their
	 * lengths in lineLengths and returns the total height, or maxHeight + 1 if the text
	 * needs 20 lines or more.
	 */
	public static final int measureLines(int maxWidth, int maxHeight, String text, int headingFont, int defaultFont) {
		int h = 0;
		int lineCount = 0;
		int i = 0;
		int currentFont = -1;
		final int len = text.length();
		for (; lineCount < 20; lineCount++) {
			if (i >= len) {
				break;
			}
			// The check comes before a line is added, so the last measured line may reach past
			// maxHeight.
			if (h >= maxHeight) {
				break;
			}
			currentFont = pickFont(currentFont, text, i,
			      headingFont, defaultFont);
			h += getAscent(currentFont);

			lineLengths[lineCount] = (short) measureLineLength(currentFont,
			      maxWidth, text, i);
			i += lineLengths[lineCount];
		}
		if (lineCount >= 20) {
			return maxHeight + 1;
		}
		// mark the unused entries
		for (; lineCount < 20; lineCount++) {
			lineLengths[lineCount] = -1;
		}
		return h;
	}

	/**
	 * Returns the number of characters of the line starting at i that fit
	 * into maxWidth pixels. Also raises widestLineWidth to the widest line seen.
	 */
	public static final int measureLineLength(int currentFont, int maxWidth, String text, int i) {
		int len;
		if ((len = text.length()) < 1) {
			return 0;
		}
		if (i >= len) {
			return 0;
		}
		// position after which the line may be broken
		int breakPos = -1;
		boolean finished = false;
		int end = i;
		int lineWidth = 0;
		int charOffset = 0;
		while (!finished && lineWidth < maxWidth && end < len) {
			lineWidth += charOffset;
			char ch = text.charAt(end);
			charOffset = getCharOffset(currentFont, ch);
			if (ch == '{') {
				end++;
				while (ch != '}' && end < len) {
					ch = text.charAt(end);
					// if tab then round up to
					// nearest 12
					if (ch == 't') {
						lineWidth = (lineWidth / 12 + 1)
						      * 12;
					}
					end++;
				}
				if (end < len) {
					lineWidth += charOffset;
					ch = text.charAt(end);
					charOffset = getCharOffset(currentFont, ch);
					lineWidth += getCharAdvance(currentFont, ch);
				}
			} else {
				lineWidth += getCharAdvance(currentFont, ch);
			}
			if (ch != ' ' && ch != '\t') {
				// a hyphen inside a word allows a break
				if (end > 0 && ch == '-' && lineWidth < maxWidth) {
					char previousChar = text.charAt(end - 1);
					if (previousChar != ' '
					      && previousChar != '}') {
						breakPos = end;
						if (lineWidth > widestLineWidth) {
							widestLineWidth = lineWidth;
						}
					}
					end++;
					continue;
				}
				// an underscore allows a break but takes no space
				if (ch == '_' && lineWidth < maxWidth) {
					breakPos = end;
					if (lineWidth > widestLineWidth) {
						widestLineWidth = lineWidth;
					}
					end++;
					lineWidth -= getCharAdvance(currentFont, ch) + charOffset;
					continue;
				}
				// explicit line end
				if (ch == '|') {
					finished = true;
					end++;
					continue;
				}
				// Characters are only taken while the width is positive and still under maxWidth.
				if (0 < lineWidth && lineWidth < maxWidth) {
					end++;
				}
				continue;
			}
			// at a space!
			if (end < len - 1) {
				char nc = text.charAt(end + 1);
				if (nc >= '0' && nc <= '9') {
					// allow a break before a number only after a
					// non-digit
					char last;
					if (end > 0 && ((last = text
					      .charAt(end - 1)) < '0' || last > '9')) {
						breakPos = end;
						if (lineWidth > widestLineWidth) {
							widestLineWidth = lineWidth;
						}
					}
				} else if (nc != ':' && nc != '?' && nc != '!') {
					// these chars can't start a line
					breakPos = end;
					if (lineWidth > widestLineWidth) {
						widestLineWidth = lineWidth;
					}
				}
			} else {
				breakPos = end;
				if (lineWidth > widestLineWidth) {
					widestLineWidth = lineWidth;
				}
			}
			end++;
		}
		if (!finished) {
			if (end < len) {
				char lc = text.charAt(end);
				if (lc == ' ' || lc == '\t') {
					while ((lc == ' ' || lc == '\t') && ++end < len) {
						lc = text.charAt(end);
					}
				} else {
					if (breakPos > -1) {
						end = breakPos + 1;
					}
				}
			}
		}
		if (lineWidth < maxWidth) {
			if (lineWidth > widestLineWidth) {
				widestLineWidth = lineWidth;
			}
		}
		return end - i;
	}

	public static final void drawTextRuns(Graphics g, int x, int y,
	      String text, int textStart, short lengths[], int replacement,
	      int position, int count, int headingFont, int font, int flags,
	      boolean hasUnderscore) {
		int offset = textStart;
		int curFont = -1;
		for (int i = 0; i < count; i++) {
			short segLen = lengths[position + i];
			curFont = pickFont(
			      curFont, text, offset, headingFont, font);
			drawTextSegment(g, curFont,
			      text, offset, segLen, replacement, x, y,
			      flags, hasUnderscore, unpackWidth(currentRect()));
			y = y + getAscent(curFont);
			offset += segLen;
		}
	}

	/**
	 * Returns headingFont if the line holding 'offset' starts with a {h} tag,
	 * otherwise the current font, or defaultFont at a line start.
	 */
	public static final int pickFont(int currentFont, String text, int offset, int headingFont, final int defaultFont) {
		final int strLen = text.length();
		if (currentFont < 0) {
			// Looks back to the start of the line for a {h} tag, which selects headingFont for the
			// whole line.
			if (strLen - offset > 2) {
				char c2 = text.charAt(offset + 1);
				char c1 = text.charAt(offset + 2);
				for (int i = offset; i >= 0; i--) {
					char c = text.charAt(i);
					if ((c == '{') && (c2 == 'h') && (c1 == '}')) {
						if (i == 0 || (text
						      .charAt(i - 1) == '|')) {
							currentFont = headingFont;
							break;
						}
					} else if ((c == '|')) {
						break;
					}
					c1 = c2;
					c2 = c;
				}
				if (currentFont < 0) {
					currentFont = defaultFont;
				}
			} else {
				currentFont = defaultFont;
			}
		} else {
			if (offset <= 0 || text.charAt(offset - 1) == '|') {
				if (strLen - offset > 2) {
					if ((text.charAt(offset) == '{')
					      && (text.charAt(offset + 1) == 'h')
					      && (text
					            .charAt(offset + 2) == '}')) {
						currentFont = headingFont;
					} else {
						currentFont = defaultFont;
					}
				} else {
					currentFont = defaultFont;
				}
			}
		}
		return currentFont;
	}

	/**
	 * Returns -1 if the tag is not found in the line starting at 'start' and
	 * ending before 'endindex'
	 */
	public static final int indexOfTag(String text, char tag, int start, int endIndex) {
		int i = text.indexOf(123, start);
		while (i >= start) {
			if (i >= endIndex - 2) {
				return -1;
			}
			char tmp = text.charAt(i + 1);
			// found a replacement tag
			if (tmp == tag && text.charAt(i + 2) == '}') {
				return i;
			}
			i = text.indexOf(123, i + 3);
		}
		return -1;
	}

	public static final boolean hasUnderscore(String text) {
		return text.indexOf(95) >= 0;
	}

	private static final void drawTextSegment(Graphics g, int currentFont,
	      String text, int startIndex, int length, int replacement,
	      int x, int y, int flags, boolean hasUnderscore, int width) {
		int originalLen = length;
		if (replacement >= 0) {
			length = replacement;
		}
		// remove trailing spaces
		while (length > 0) {
			char tc = text.charAt(startIndex + length - 1);
			if (tc == 32 || tc == 9 || tc == '|') {
				length--;
			} else {
				break;
			}
		}
		// underscores are dropped; one at the end becomes a hyphen
		if (hasUnderscore) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < length; i++) {
				char tc = text.charAt(startIndex + i);
				if (tc == '_') {
					if (i == length - 1) {
						sb.append('-');
					}
				} else {
					sb.append(tc);
				}
			}
			text = sb.toString();
			startIndex = 0;
			length = text.length();
		}
		int endIndex = startIndex + length;
		int rTag
		      = indexOfTag(text, 'r', startIndex,
		            endIndex);
		if (rTag >= startIndex) {
			endIndex = rTag + 3;
		}
		if ((flags & 1) != 0) {
			if (replacement < 0) {
				x += (width >> 1);
			} else {
				x = ((width - measureRange(currentFont, text, startIndex,
				      originalLen)) >> 1) + 2;
				flags &= ~1;
			}
		} else if ((flags & 8) != 0) {
			x += width;
		}
		int i = startIndex;
		int openCurly
		      = text.indexOf(123, i);
		while (openCurly >= 0 && openCurly < endIndex) {
			int advance = drawObject(currentFont, g,
			      text, i, openCurly - i, x, y,
			      flags);
			x += advance;
			int closeCurly = text.indexOf(125, i);
			if (closeCurly < 0 || closeCurly >= endIndex) {
				i = endIndex;
				break;
			}
			char tc = text.charAt(closeCurly - 1);
			if (tc == 't') {
				x = (x / 12 + 1) * 12;
			}
			i = closeCurly + 1;
			openCurly = text.indexOf(123, i);
		}
		drawObject(currentFont, g, text, i, endIndex - i,
		      x, y, flags);
		// the rest after an {r} tag is drawn right-aligned
		if (endIndex < startIndex + length) {
			drawTextSegment(g, currentFont, text,
			      endIndex, startIndex + length - endIndex,
			      replacement, 0, y, 24,
			      hasUnderscore, width);
		}
	}

	public static TextPanel createLayer() {
		return new TextPanel(0);
	}


    public static int tickPeriod = 140;
    public static int viewWidth;
    public static int viewHeight;
    public static final int[] threadStates = new int[3];
    public static int[] cachedValues;
    public static int fastestLap;
    public static int playerStartPos;
    private static boolean allSoundDisabled;
    private static boolean musicDisabled;
    private static boolean soundDisabled;
    private static boolean menuAllSoundDisabled;
    private static boolean menuMusicDisabled;
    private static boolean menuSoundDisabled;
    public TickTask tickTask;
    private Command cmd1;
    private static String pendingText;
    public static int loadStep;
    private static long lastTick;
    public static volatile int runState;
    private static boolean pauseLocked;
    private static long[] modelCarFlags;
    public static int progressValue;
    public static boolean featureEnabled;
    public static boolean extraFeatureEnabled;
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
        boolean swapped = (transform & 3) == 1 || (transform & 3) == 3;
        int rowWidth = swapped ? height : width;
        int rowCount = swapped ? width : height;
        // PNG signature followed by the IHDR length
        int pos = writeInt(out, writeInt(out, writeInt(out, 0, -1991225785), 218765834), 13);
        int chunkStart = pos;
        pos = writeInt(out, pos, 1229472850);
        pos = writeInt(out, pos, rowWidth);
        pos = writeInt(out, pos, rowCount);
        // bit depth 8, indexed colour, default compression and filter
        pos = writeInt(out, pos, 134414336);
        out[pos++] = 0;
        pos = writeInt(out, writeInt(out, pos, (int) crc32(out, chunkStart, pos - chunkStart)), palette.length);
        chunkStart = pos;
        pos = writeInt(out, pos, 1347179589);
        for (int k = 0; k < palette.length; k++)
            out[pos++] = palette[k];
        pos = writeInt(out, writeInt(out, pos, (int) crc32(out, chunkStart, pos - chunkStart)), 1);
        chunkStart = pos;
        pos = writeInt(out, pos, 1951551059);
        out[pos++] = 0;
        pos = writeInt(out, pos, (int) crc32(out, chunkStart, pos - chunkStart));
        byte[] rows = rowSource(pixels);
        int dataLength = rowWidth * rowCount + rowCount;
        pos = writeInt(out, pos, 11 + dataLength);
        chunkStart = pos;
        pos = writeInt(out, pos, 1229209940);
        // zlib header and a single stored deflate block
        out[pos++] = 120;
        out[pos++] = -38;
        out[pos++] = 1;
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
        pos = writeInt(out, pos, (int) adler32(out, dataStart, pos - dataStart));
        pos = writeInt(out, writeInt(out, pos, (int) crc32(out, chunkStart, pos - chunkStart)), 0);
        chunkStart = pos;
        pos = writeInt(out, pos, 1229278788);
        return writeInt(out, pos, (int) crc32(out, chunkStart, pos - chunkStart));
    }

    private static byte[] rowSource(byte[] pixels) {
        return pixels;
    }

    public static long crc32(byte[] bytes, int offset, int length) {
        int crc = -1;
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
        while (--length >= 0)
            crc = (crcTable[(crc ^ bytes[offset++]) & 0xff] ^
                   crc >>> 8);
        return ~crc & 0xffffffffL;
    }

    public static long adler32Update(boolean reset, byte[] bytes,
                                     int offset, int length) {
        if (reset) {
            adlerSeed = 1;
            adlerLow = adlerSeed & 0xffff;
            adlerHigh = adlerSeed >>> 16;
        }
        while (length > 0) {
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

    public static void initLayers() {
        setLayer(createLayer(), 0, 3940864428802141L, 0, 0, 11);
        setLayer(createLayer(), 1, 7881793274773528L, 0, 0, -128);
        setLayer(createLayer(), 2, 3940864428802141L, 0, 1, 11);
        setLayer(createLayer(), 3, 3377940245512252L, 0, 0, 11);
        setLayer(createLayer(), 4, 3940864428802141L, 0, 0, 11);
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
            return buildResultsText();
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
            return layerIndex;
        case 37:
            return cursorY2;
        case 40:
            return carX;
        default:
            return getStateSelection();
        }
    }

    public static final void setSelection(int selection) {
        int previous = getSelection();
        switch (getState()) {
        case 7:
            layerIndex = selection;
            break;
        case 37:
            cursorY2 = selection;
            break;
        case 40:
            carX = selection;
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
            return (instance.isWide() ? 4 : 3);
        default:
            return getMenuItemCount();
        }
    }

    public static final int getEntryId(int index) {
        switch (getState()) {
        case 7:
            return instance.getListEntryId(index);
        default:
            return getMenuItem(index);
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

    // The seven entries of state 7 are numbered in order; their labels are the seven driver names
    // (texts 140 to 146, the names carName picks from).
    public final int getListEntryId(int index) {
        return index;
    }

    public final String getListEntryLabel(int index) {
        return getName(140 + index);
    }

    // The entries of lists 37 and 40 carry the same names that states 38/39 and 41/42 show for
    // the selected entry.
    public static final String getState37Label(int index) {
        return getHint(index);
    }

    public static final String getState40Label(int index) {
        return getHint(mapIndex(index));
    }

    // Computed panel texts. Pages 6 and 14 show the race text buffer; the pages titled 13 show the
    // standings; 39 and 42 describe the entry selected in list 37 or 40.
    public final String getState6Text() {
        return textBuffer.toString();
    }

    public final String getState14Text() {
        return textBuffer.toString();
    }

    public final String getState15Text() {
        return buildResultsText();
    }

    public final String getState16Text() {
        return buildResultsText();
    }

    public final String getState39Text() {
        return getTitle(cursorY2);
    }

    public final String getState42Text() {
        return getLabelC(mapIndex(carX));
    }

    // A changed selection repaints fully and re-checks the choices that depend on it.
    public static final void onSelectionChanged() {
        markDirty(true);
        flushState();
    }

    public final void runWorker(int task) {
        try {
            switch (task) {
            case 0: {
                Thread.sleep(500L);
                startWorker(1);
                readResource("/fnt");
                int pos = 3;
                // The font count is a signed byte, and fontData must already hold styleCount
                // slots.
                byte fontCount = byteTable[pos++];
                glyphMaps = new byte[fontCount][];
                for (int f = 0; f < fontCount; f++) {
                    int length =
                        ((byteTable[pos++] & 0xff) << 8
                         | byteTable[pos++] & 0xff);
                    glyphMaps[f] = new byte[length];
                    System.arraycopy(byteTable, pos,
                                     glyphMaps[f], 0, length);
                    pos += length;
                }
                byte styleCount = byteTable[pos++];
                for (int f = 0; f < styleCount; f++) {
                    int length =
                        ((byteTable[pos++] & 0xff) << 8
                         | byteTable[pos++] & 0xff);
                    fontData[f] = new byte[length];
                    System.arraycopy(byteTable, pos,
                                     fontData[f], 0, length);
                    pos += length;
                }
                for (int f = 0; f < 2; f++) {
                    if (fontData[f][0] == 0) {
                        byte style = fontData[f][1];
                        fonts[f] =
                            Font.getFont(style & 0x60,
                                         style & 0x7, style & 0x18);
                    }
                }
                DataInputStream stream =
                    new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
                stream.skipBytes(3);

                imageCount = stream.readUnsignedShort();
                imageInfo = new byte[imageCount][];
                imageNeeded = new byte[imageCount];
                images = new Image[imageCount];
                for (int k = 0; k < imageCount; k++) {
                    byte[] header = new byte[6];
                    readInto(stream, header, 2, 3);
                    imageInfo[k] = header;
                }
                int holderCount = stream.readUnsignedShort();
                for (int k = 0; k < holderCount; k++) {
                    byte[] head = new byte[9];
                    readInto(stream, head, 0, 9);

                    byte rectCount = stream.readByte();
                    byte[] rects = new byte[rectCount << 2];
                    readInto(stream, rects, 0, rectCount << 2);

                    int entryCount = stream.readUnsignedShort();
                    byte[] entries = new byte[entryCount << 1];
                    readInto(stream, entries, 0, entryCount << 1);

                    byte[] chunk = new byte[10 + (rectCount << 2) + 2 + (entryCount << 1)];
                    imageHeaders[k] = chunk;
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

                        imageInfo[index][0] = head[0];
                        imageInfo[index][1] = head[1];
                        imageInfo[index][5] = head[8];
                    }
                }

                int paletteCount = stream.readUnsignedShort();
                imageData = new byte[paletteCount][];
                for (int k = 0; k < paletteCount; k++) {
                    int size = stream.readUnsignedShort() * 3;
                    byte[] palette = new byte[size];
                    readInto(stream, palette, 0, size);
                    imageData[k] = palette;
                }

                stream.close();
                initLayers();
                loadResources();

                DataInputStream textStream =
                    new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer()
                            .append('/').append(getLanguageCode()).toString()));
                textStream.readUnsignedByte();
                textStream.readUnsignedByte();
                textStream.readUnsignedByte();
                int textCount = textStream.readUnsignedShort();
                int offset = 5;
                for (int k = 0; k < textCount; k++) {
                    int id = textStream.readUnsignedShort();
                    offset += 2;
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
        // A thread not registered in workerThreads runs no task.
        synchronized (workerThreads) {
            Thread thread = Thread.currentThread();
            for (int k = 0; k < 3; k++) {
                if (workerThreads[k] == thread) {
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
        synchronized (workerThreads) {
            if (!isSuperseded(index))
                clearWorker(index);
        }

    }

    public static final boolean isSuperseded(int index) {
        synchronized (workerThreads) {
            return workerThreads[index] != Thread.currentThread();
        }
    }

    public static final void clearWorker(int index) {
        synchronized (workerThreads) {
            workerThreads[index] = null;
        }
    }

    public static final void startWorker(int index) {
        spawnWorker(index, 1);
    }

    public static final void spawnWorker(int index, int priority) {
        Thread thread = new Thread(instance);
        thread.setPriority(priority);
        synchronized (workerThreads) {
            workerThreads[index] = thread;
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
        setScreenClip(graphics, 0, 0, 128, 144);
        graphics.setColor(16777215);
        fillRectangle(graphics, 0, 0, 128, 144);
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
            tickCount++;
        }
    }

    public static final void requestRedraw() {
        synchronized (lock) {
            canvas.requestRepaint();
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
            // The drawing order sets the layering: the scene first, then the pause bar, the
            // character-set panel and the check report on top.
            paint(g, x, y);
            if (isPaused())
                paintPauseBar(g);
            drawCharSet(g, x, y);
            drawReport(g, x, y);
        }
    }

    private static final void paintPauseBar(Graphics g) {
        int barHeight = max(44, 48);
        g.setColor(0x111111);
        fillRectangle(g, 0, 144 - barHeight, 128, barHeight);
        g.setColor(0xcccccc);
        drawLineSegment(g, 1, 144 - barHeight + 2, 126, 144 - barHeight + 2);
        g.setFont(getDefaultFont());
        g.drawString(getPausedText(), 64, 144 - barHeight + 6, Graphics.HCENTER | Graphics.TOP);
    }

    public static final boolean isPaused() {
        if (runState == 2)
            return true;
        return false;
    }

    public static final void resumeGame() {
        clearPressedKeys();
        clearHeldKeys();
        if (runState == 2) {
            runState = 1;
            clock.resume();
            AppTHQjuiced2 app = instance;
            app.tickTask = new TickTask();
            app.timer.schedule(app.tickTask, tickPeriod, tickPeriod);
            resumeSound();
            markDirty(true);
            canvas.requestRepaint();
        }
    }

    public static final void pauseGame() {
        if (pauseLocked)
            return;
        if (runState == 1) {
            runState = 2;
            clearPressedKeys();
            clearHeldKeys();
            suspendSound();
            markDirty(true);
            clock.pause();
            AppTHQjuiced2 app = instance;
            if (app.tickTask != null) {
                app.tickTask.cancel();
                app.tickTask = null;
            }
            instance.refreshCommands();
            canvas.requestRepaint();
        }
    }

    public final void shutdown() {
        synchronized (lock) {
            clock.stop();
            if (tickTask != null) {
                tickTask.cancel();
                tickTask = null;
            }
            if (getState() == 1)
                return;
            stopCurrentSound();
        }
    }

    public final void startup() {
        synchronized (lock) {
            if (runState == 0) {
                runState = 2;
                attach(this);
                timer = new Timer();
                readResource("/db");
                int pos = 3;
                byte tableCount = byteTable[pos++];
                cellTables = new int[tableCount][];
                cellTableColumns = new int[tableCount];
                for (int table = 0; table < tableCount; table++) {
                    byte columns = byteTable[pos++];
                    byte[] widths = new byte[columns];
                    for (int column = 0; column < columns; column++)
                        widths[column] = byteTable[pos++];
                    int rows = (byteTable[pos++] & 0xff) << 8
                               | byteTable[pos++] & 0xff;
                    int[] values = new int[rows * columns];
                    int out = 0;
                    for (int row = 0; row < rows; row++) {
                        for (int column = 0; column < columns; column++) {
                            // big-endian value, sign taken from the first byte
                            int value = 0;
                            for (int b = 0; b < widths[column]; b++) {
                                int shifted = value << 8;
                                int part = byteTable[pos++];
                                if (b > 0)
                                    part &= 0xff;
                                value = shifted | part;
                            }
                            values[out++] = value;
                        }
                    }
                    cellTables[table] = values;
                    cellTableColumns[table] = columns;
                }
                loadGameData();
                canvas.setCommandListener(this);
                backCommand = new Command("  ", Command.OK, 1);
                resumeGame();
                display.setCurrent(canvas);
                splashImages = new Image[1];
                splashImages[0] = loadImage("/splash.png");
                initStateMasks();
            }
        }
    }

    public static final int getClockTime() {
        return clock.elapsed;
    }

    public static final int getElapsedSinceStart() {
        return min(getClockTime() - baseTime, endTime - baseTime);
    }

    public static final int getState() {
        return currentState;
    }

    public static final String getLeftSoftLabel() {
        int action = slotActions[0];
        if (action == -128)
            action = slotActions[5];
        if (action == -128)
            return null;
        return getSecondaryName(action);
    }

    public static final String getRightSoftLabel() {
        int action = slotActions[1];
        if (action == -128)
            action = slotActions[3];
        if (action == -128)
            return null;
        return getSecondaryName(action);
    }

    public static final boolean triggerSoftAction(int slot) {
        int action = slotActions[slot];
        if (action == -128)
            return false;
        dispatchAction(action);
        return true;
    }

    public static final int getMenuItemCount() {
        return menuActionCount;
    }

    public static final int getStateSelection() {
        return stateSelections[currentState];
    }

    public static final void setStateSelection(int selection) {
        stateSelections[currentState] = selection;
        markDirty(false);
    }

    public static final String getMenuItemLabel(int index) {
        return getSecondaryName(menuActions[index]);
    }

    public static final int getMenuItem(int index) {
        if (menuActionCount <= index)
            return -128;
        return menuActions[index];
    }

    public static final void markDirty(boolean full) {
        dirty = true;
        fullRepaintPending = (fullRepaintPending || full);
    }

    public static final boolean needsRepaint() {
        if (!fullRedraw && !isPaused())
            return false;
        return true;
    }

    private static final void changeState(int state, boolean keepHistory) {
        int previous = currentState;
        if (!keepHistory)
            previousStates[state] = previous;
        changingState = true;
        // releaseState runs while currentState still holds the old state.
        releaseState();
        currentState = state;
        initState();
        changingState = false;
        instance.refreshCommands();
        markDirty(previous != state);
    }























































    public int carTotal;









    public int bestTime;






    public static int winCount;













    public int barWidth;



    public static final boolean tryActivateSlot(int slot) {
        if (slotActions[slot] != -128) {
            triggerSoftAction(slot);
            clearHeldKeys();
            return true;
        }
        return false;
    }

    public static final void setPendingAction(int action) {
        pendingAction = action;
    }

    public static final boolean runPendingAction() {
        if (pendingAction != -1)
            return dispatchAction(pendingAction);
        return false;
    }

    public static final boolean dispatchAction(int action) {
        pendingAction = -1;
        int previousIndex;
        if (choiceCount > 0) {
            previousIndex = choiceIndex;
            choiceIndex = stepIndexFromInput(choiceIndex, choiceCount, true);
            if (choiceIndex != previousIndex) {
                markDirty(false);
                setSelection(choiceIndex);
            }
        }
        if (currentLayer != null && currentLayer.getPageAction() == action) {
            currentLayer.scrollDown();
            refreshState();
            return true;
        }
        int previousSpeed = currentState;
        // Low byte: condition, next byte: action, upper bits: follow-up opcode.
        int entry;
        if (!checkCondition((entry = lookupSlot(action)) & 0xff))
            return false;
        executeAction(entry >> 8 & 0xff);
        // The follow-up opcode runs only when the action left currentState unchanged; otherwise it is
        // skipped and false is returned. The shift keeps the sign, so the upper bits can carry the
        // negative opcodes that runOpcode handles specially.
        if (previousSpeed == currentState)
            return runOpcode(entry >> 16);
        return false;
    }

    public static final void executeAction(int opcode) {
        switch (opcode) {
            case 1:
                splashImages = null;
                break;
            case 2:
                loadLanguage(selectedLanguage);
                break;
            case 3:
                int step;
                // Only a vertical press changes selectedLanguage, by one step in its direction, and the
                // held and pressed keys are cleared so one press moves once.
                if ((step = AppTHQjuiced2.dirY(getPressedDirection())) != 0) {
                    setLanguage(selectedLanguage + step);
                    clearHeldKeys();
                    clearPressedKeys();
                    markDirty(true);
                    instance.refreshCommands();
                }
                break;
            case 4:
                break;
            case 5:
                markDirty(true);
                if (getState() != 18)
                    if (!instance.gameOver) {
                        playSound(
                                1 + (isLocked() ?
                                        instance.offsetY & 0x1 :
                                        instance.scoreB + instance.scoreC + instance.scoreD + instance.scoreA & 0x1));
                        instance.gameOver = true;
                    }
                clearPressedKeys();
                clearHeldKeys();
                instance.gearState = 1;
                break;
            case 6:
                instance.gearState = 2;
                break;
            case 7:
                if (getState() != 18)
                    if (!instance.gameOver) {
                        playSound(
                                1 + (isLocked() ?
                                        instance.offsetY & 0x1 :
                                        instance.scoreB + instance.scoreC + instance.scoreD + instance.scoreA & 0x1));
                        instance.gameOver = true;
                    }
                instance.gearState = 0;
                // Car 0 takes grid slot playerStartPos and the others shift down to leave it free, e.g.
                // playerStartPos 2 with four cars gives slots 2, 0, 1, 3.
                for (int nr = 0; nr < instance.carTotal; nr++) {
                    cars[nr].init(instance.carFlags[nr], instance.position + 1, nr == 0 ?
                            instance.playerStartPos :
                            nr > instance.playerStartPos ? nr : nr - 1, instance.gridSlot);
                }
                EffectPool.reset();
                EffectPool.startCountdown(5000);
                prepareRaceView();
                break;
            case 8:
                EffectPool.tick(getClockTime());
                int directionBits = getDirectionBits(true);
                if (getState() == 25) {
                    if ((directionBits & 0x4) != 0)
                        playerCar.brake();
                    else if ((directionBits & 0x1) != 0) {
                        playerCar.releaseBrake();
                        playerCar.accelerate();
                    } else if (!playerCar.braking)
                        playerCar.accelerate();
                    if ((directionBits & 0x8) != 0)
                        playerCar.steer(-255);
                    if ((directionBits & 0x2) != 0)
                        playerCar.steer(255);
                    if ((directionBits & 0xa) == 0)
                        playerCar.clearSteer();
                    if (isFireInput())
                        playerCar.triggerBoost();
                } else
                    playerCar.update(0);
                int previousRank = playerCar.place;
                boolean wasFinished = playerCar.finished;
                playerCar.place = 0;
                for (int i = 0; i < instance.carTotal; i++) {
                    Racer car;
                    (car = cars[i]).step(256);
                    if (i != 0 && (car == playerCar || !car.retired)) {
                        car.update(i);
                        if (car.progress > playerCar.progress
                                || car.progress == playerCar.progress && car.stuckTicks > playerCar.stuckTicks)
                            playerCar.place++;
                    }
                    if (!car.retired) {
                        int other = i;
                        while (--other >= 0)
                            if (!cars[other].retired)
                                car.collide(cars[other]);
                    }
                }
                if (playerCar.finished && wasFinished)
                    playerCar.place = previousRank;
                if (playerCar.finished) {
                    if (getState() == 25) {
                        setPendingAction(64);
                        break;
                    }
                } else
                    if (!playerCar.retired)
                        if (instance.raceMode == 1) {
                            if (playerCar.raceClock > instance.bestTime) {
                                playerCar.retired = true;
                                playerCar.finished = true;
                                setPendingAction(66);
                                break;
                            }
                        } else if (instance.raceMode == 3)
                            if (playerCar.raceClock > instance.bestTime) {
                                playerCar.retired = true;
                                playerCar.finished = true;
                                setPendingAction(66);
                                break;
                            } else if (playerCar.damage > 5000) {
                                playerCar.retired = true;
                                playerCar.finished = true;
                                setPendingAction(66);
                            }
                break;
            case 9:
                actionState = 16;
                resetMenu();
                stopSound();
                instance.gameOver = false;
                break;
            case 10:
                actionState = 32;
                stopSound();
                instance.gameOver = false;
                break;
            case 11:
                flags = 1;
                flags |= 0x4;
                instance.checkAndReset(97);
                break;
            case 12:
                int dir;
                if ((dir = AppTHQjuiced2.dirX(getPressedDirection())) != 0) {
                    markDirty(true);
                    instance.adjustSelection(dir);
                }
                clearPressedKeys();
                break;
            case 13:
                System.gc();
                passesStarted = false;
                exitPending = false;
                actionState = 1;
                playSound(0);
                break;
            case 14:
                flags |= 81;
                instance.checkAndReset(3);
                break;
            case 15:
                flags = 1;
                if (isLoadDone(128)) {
                    System.gc();
                    flags = 0;
                    setPendingAction(64);
                }
                break;
            case 16:
                stopSound();
                instance.gameOver = false;
                break;
            case 17:
                initCars();
                break;
            case 18:
                if (isMode32())
                    break;
                // The tick advances only outside mode 32 and while hasPlayerWon allows it.
                if (hasPlayerWon())
                    winCount += 1;
                break;
            case 19:
                instance.resetRace(true);
                break;
            case 20:
                instance.gearState = 2;
                break;
            case 21:
                if (getState() != 18)
                    if (!instance.gameOver) {
                        playSound(
                                1 + (isLocked() ?
                                        instance.offsetY & 0x1 :
                                        instance.scoreB + instance.scoreC + instance.scoreD + instance.scoreA & 0x1));
                        instance.gameOver = true;
                    }
                break;
            case 22:
                stopSound();
                instance.gameOver = false;
                break;
            case 23:
                EffectPool.tick(getClockTime());
                break;
            case 24:
                if (instance.needsRefresh) {
                    instance.barWidth = 0;
                    loadProgress[0] = 100;
                    loadProgress[1] = 1;
                    instance.needsRefresh = false;
                } else {
                    flags = 32;
                    instance.checkAndReset(97);
                }
                break;
            case 25:
                // A new race (from the set-up or a quick race) drops the last race's track and car
                // images, so its own track is loaded and the cars get new colours.
                instance.unloadTrack(0);
                resetState();
                instance.resetRace(false);
                break;
            case 26:
                for (int ix = 0; ix < instance.carTotal; ix++) {
                    if (!cars[ix].finished) {
                        int span = instance.segmentCount * instance.position;
                        int p;
                        if ((p = cars[ix].progress) == 0)
                            p = 2;
                        cars[ix].resultTime = 10 + cars[ix].raceClock
                                + AppTHQjuiced2.mulFixed((cars[ix].raceClock << 12) / p, span - p);
                        if (cars[ix].resultTime < 0)
                            cars[ix].resultTime = -cars[ix].resultTime << 1;
                        cars[ix].finished = true;
                    }
                    // totalTime holds the running total across rounds; resultTime then shows that total
                    // rounded down to a multiple of 10, e.g. 1237 becomes 1230.
                    cars[ix].totalTime += cars[ix].resultTime;
                    cars[ix].resultTime = cars[ix].totalTime;
                    cars[ix].resultTime = cars[ix].resultTime / 10 * 10;
                }
                instance.fastestLap = AppTHQjuiced2.min(instance.fastestLap, playerCar.fastestLap());
                for (int i2 = 0; i2 < instance.carTotal; i2++) {
                    cars[i2].place = 0;
                    for (int j = 0; j < instance.carTotal; j++)
                        if (j != i2) {
                            if (cars[j].resultTime < cars[i2].resultTime)
                                cars[i2].place++;
                            if (j < i2 && cars[j].resultTime == cars[i2].resultTime)
                                cars[i2].place++;
                        }
                }
                if (isEnabled4() && instance.raceMode == 1)
                    bestTimes[instance.loadedTrack] = AppTHQjuiced2.min(bestTimes[instance.loadedTrack], playerCar.resultTime);
                writeRecordStore("juiced2gd");
                break;
            case 27:
                metricUnits = !metricUnits;
                break;
            case 28:
                flags = 2;
                instance.checkAndReset(1);
                break;
            case 29:
                setOn(true);
                // The options list offers the sound item that fits the new state.
                flushState();
                markDirty(false);
                break;
            case 30:
                setOn(false);
                flushState();
                markDirty(false);
                break;
            case 31:
                break;
            case 32:
                int modeBefore;
                // Toggles between mode 0 and the stored mode, with 0 replaced by 1 so switching on
                // never lands on 0 again. onSoundModeChanged receives the new and the previous mode.
                if ((modeBefore = currentMode()) == 0) {
                    instance.mode = instance.mode == 0 ? 1 : instance.mode;
                    setModeFlag(instance.mode);
                    if (getState() != 18) {
                        playSound(0);
                    } else {
                        stopSound();
                        instance.gameOver = false;
                    }
                } else
                    setModeFlag(0);
                instance.onSoundModeChanged(currentMode(), modeBefore);
                flushState();
                markDirty(false);
                break;
            case 33:
                int blockMode = getLoadMode();
                flags = 512;
                if (isLoadDone(blockMode)) {
                    flags = 0;
                    setPendingAction(64);
                }
                break;
            case 34:
                playSound(0);
                break;
            case 35:
                int nextMode = getLoadMode();
                flags = 1;
                instance.checkAndReset(nextMode);
                break;
        }
    }

    public static final boolean runOpcode(int opcode) {
        int slot;
        int row;
        // 0 means no follow-up and reports false; -3 does nothing but reports true. Opcodes 1 to
        // 42 and any other negative value go to changeState.
        if (opcode == 0)
            return false;
        if (opcode == -3)
            return true;
        // The action comes from the active list entry that stateSelections selects for the current
        // currentState.
        if (opcode == -2) {
            slot = stateSelections[currentState];
            dispatchAction(menuActions[slot]);
        } else
            if (opcode == -1) {
                currentState = 0;
                clearActive();
                instance.destroyApp(true);
                instance.notifyDestroyed();
            } else
                if (opcode == -4) {
                    // Unlike plain opcodes, this target comes from previousStates and is switched
                    // with true.
                    changeState(previousStates[currentState], true);
                } else
                    if (opcode >= 43) {
                        // Run the first entry of the table whose condition holds.
                        row = getCellValue(2, opcode - 43, 0);
                        do {
                            int entry;
                            if (checkCondition((entry = getCellValue(3, row, 0)) & 0xff)) {
                                executeAction(entry >> 8 & 0xff);
                                runOpcode(entry >>> 16);
                                return true;
                            }
                            row++;
                        } while (true);
                    } else
                        changeState(opcode, false);
        return true;
    }

    // Opcode 9 starts a normal race set-up: the set-up options go back to the values they start
    // with, and lists 37 and 40 to their first entry.
    public static final void resetMenu() {
        AppTHQjuiced2 app = instance;
        app.optiRaceMode = 0;
        app.optiLayout = 0;
        app.optiTrackNumber = 0;
        app.optiLaps = 0;
        app.optiOpponents = 0;
        app.optiDifficulty = 0;
        app.optiCarModel = 0;
        cursorY2 = 0;
        carX = 0;
    }

    // Starts a new load cycle for the mode mask, even when the mode is unchanged; isLoadDone then
    // polls it until it is done.
    public final void checkAndReset(int mode) {
        restartLoad();
        updateLoad(mode, -1, -1, false, true);
    }

    // Opcode 12: a horizontal press steps the value of the highlighted race set-up entry, wrapping
    // at either end: 41 the race mode (0-4), 49 the track position packIndex(layout, track file)
    // through all 3 x 4 of them. In other lists it steps the selection.
    public final void adjustSelection(int dir) {
        switch (getEntryId(getSelection())) {
        case 41:
            optiRaceMode = stepIndex(optiRaceMode, 5, true, dir);
            return;
        case 49:
            int pos = stepIndex(packIndex(optiLayout, optiTrackNumber), getLayoutCount() * getTrackFileCount(), true, dir);
            optiLayout = unpackHigh(pos);
            optiTrackNumber = unpackLow(pos);
            return;
        }
        int selection = stepIndex(getSelection(), getItemCount(), true, dir);
        if (choiceCount > 0)
            choiceIndex = selection;
        setSelection(selection);
    }

    public static final boolean carPassesStarted() {
        return passesStarted;
    }

    public final boolean carPassesNotStarted() {
        return !carPassesStarted();
    }

    public static final boolean checkCondition(int condition) {
        boolean r = true;
        switch (condition & 0x7f) {
            case 1:
                r = initLanguage();
                break;
            case 2:
                r = isSoundOn();
                break;
            case 3:
                r = carPassesStarted();
                break;
            case 4:
                r = instance.carPassesNotStarted();
                break;
            case 5:
                r = isNewClassReached();
                break;
            case 6:
                r = isChampionClassReached();
                break;
            case 7:
                r = isRaceWon();
                break;
            case 8:
                r = isMetricUnits();
                break;
            case 9:
                r = isImperialUnits();
                break;
            case 10:
                r = instance.isNotPitting();
                break;
            case 11:
                r = instance.isCrashed();
                break;
            case 12:
                r = instance.isPitting();
                break;
            case 13:
                r = isAvailable();
        }
        // Values above 127 negate the condition.
        if (condition > 127) {
            if (!r) {
                return true;
            }
            return false;
        }
        return r;
    }


    public static int dt;
    public static int mask = -1;
    private static boolean needsRedraw = true;
    public static int cursorX2;
    public static int oldX;
    private static boolean suspended;
    public static int oldY;
    public static int nextX;
    public static int[][] cellsR1;
    public Command command;
    private static String mainTitle;
    // Per-state bit masks of the slots that state offers
    /**
     * Each slot holds one id, or -128 when empty. Slot 2 entries are kept in menuActions instead.
     */
    /**
     * Only the first menuActionCount entries are valid.
     */
    private static boolean fullRedraw;
    public static boolean onceReleaseDone;
    public static int h2;
    public static boolean okMode;
    private static byte[] packedIndex;
    private static byte[] packedOffsets;
    private static byte[] packedLengths;
    private static byte[] packedWidths;
    private static byte[] packedHeights;
    private static byte[] packedFlags;
    public boolean selected;

    public static final void paintScreen(Graphics g) {
        paintTime = getClockTime();
        boolean animating = (getCellValue(0, currentState, 1) & 0xff) != 0;
        if (!(dirty || animating || isPaused())) return;
        dirty = false;
        // fullRepaintPending is consumed by this paint. fullRedraw holds its value only until the end of the
        // method.
        fullRedraw = fullRepaintPending;
        fullRepaintPending = false;
        beginFrame(g);
        switch (currentState) {
            case 1: {
                int elapsed = getElapsedSinceStart();
                int frame = AppTHQjuiced2.splashIndex;
                if ((elapsed - splashTime) > 3000 && frame < 0) frame++;
                if (!needsRepaint() && frame == AppTHQjuiced2.splashIndex)
                    break;
                clearScreen();
                AppTHQjuiced2.graphics.drawImage(splashImages[frame], 64, 72, Graphics.HCENTER | Graphics.VCENTER);
                if (AppTHQjuiced2.splashIndex != frame) {
                    AppTHQjuiced2.splashIndex = frame;
                    splashTime = elapsed;
                    int y = AppTHQjuiced2.splashIndex;
                    if (y > 0) {
                        splashImages[y - 1] = null;
                    }
                }
                break;
            }
            case 3: {
                Graphics screen = AppTHQjuiced2.graphics;
                setScreenClip(screen, 0, 0, 128, 144);
                screen.setColor(0xffffff);
                fillRectangle(screen, 0, 0, 128, 144);
                Font f = getDefaultFont();
                // Rows shrink so the list fits in 144 pixels. A count of 0 is divided as 1 to avoid
                // division by zero.
                int itemHeight = min(f.getHeight() + 2, 144 / (languageCount == 0 ? 1 : languageCount));
                screen.setFont(f);
                int ty = 72 - ((languageCount * itemHeight) >> 1);
                for (int index = 0; index < languageCount; index++) {
                    String name = getLanguageName(index);
                    if (AppTHQjuiced2.selectedLanguage == index) {
                        screen.setColor(0x444444);
                        fillRectangle(screen, 0, ty, 128, itemHeight);
                        screen.setColor(0xffffff);
                    } else
                        screen.setColor(0x444444);
                    screen.drawString(name, 64, ty + 1, Graphics.HCENTER | Graphics.TOP);
                    ty += itemHeight;
                }
                break;
            }
            case 4: {
                instance.drawListScreen(isHidden() ? getName(-1) : getName(3));
                break;
            }
            case 5: {
                instance.drawWithSubtitle(getName(18), null, false, false);
                break;
            }
            case 6: {
                instance.drawTextWithSubtitle(getName(18), null, false, false);
                break;
            }
            case 7: {
                AppTHQjuiced2 self = instance;
                switch (currentCareerClass()) {
                    case 0:
                        self.refreshPanel(getName(16), getName(162));
                        break;
                    case 1:
                        self.refreshPanel(getName(16), getName(163));
                        break;
                    case 2:
                        self.refreshPanel(getName(16), getName(165));
                        break;
                    case 3:
                        self.refreshPanel(getName(16), getName(166));
                        break;
                    default:
                        break;
                }
                break;
            }
            case 8: {
                instance.showProgress(getName(1));
                break;
            }
            case 9: {
                instance.drawWithSubtitle(getName(17), instance.getSetupValue(), true, true);
                break;
            }
            case 10: {
                clearScreen();
                break;
            }
            case 11: {
                instance.showProgress(getName(1));
                break;
            }
            case 12: {
                instance.showMessage(null, getName(20));
                break;
            }
            case 13: {
                instance.showProgress(null);
                break;
            }
            case 14: {
                instance.drawTextWithSubtitle(getName(8), null, false, false);
                break;
            }
            case 15: {
                instance.drawTextWithSubtitle(getName(13), null, false, false);
                break;
            }
            case 16: {
                instance.drawTextWithSubtitle(getName(13), null, false, false);
                break;
            }
            case 17: {
                instance.refreshIfNeeded();
                break;
            }
            case 18: {
                instance.drawListScreen(getName(0));
                break;
            }
            case 19: {
                instance.drawListScreen(getName(4));
                break;
            }
            case 20: {
                instance.drawWithSubtitle(getName(5), null, false, false);
                break;
            }
            case 21: {
                AppTHQjuiced2 self = instance;
                self.drawTextScreen(getName(5));
                drawBorder(11);
                TextPanel layer = readLayer();
                if (layer.holdingOffset && TextPanel.canScroll() && !TextPanel.hasMoreBelow())
                    setPendingAction(64);
                break;
            }
            case 22: {
                AppTHQjuiced2 self = instance;
                self.showProgress(getName(getState() == 22 ? 1 : 2));
                setRect(1689060321263710L);
                fillRect(4079166);
                setViewport(10, 0, clipWidth, screenHeight);
                drawWrappedText(AppTHQjuiced2.graphics, 0, 0, clipWidth, screenHeight,
                        self.textBuffer.toString(), 0, 0, 6);
                popClip();
                popClip();
                drawBorder(11);
                drawTitleBar(getName(111), false, false);
                break;
            }
            case 23: {
                AppTHQjuiced2 self = instance;
                self.showProgress(getName(getState() == 22 ? 1 : 2));
                setRect(1689060321263710L);
                fillRect(4079166);
                setViewport(10, 0, clipWidth, screenHeight);
                drawWrappedText(AppTHQjuiced2.graphics, 0, 0, clipWidth, screenHeight,
                        self.textBuffer.toString(), 0, 0, 6);
                popClip();
                popClip();
                drawBorder(11);
                drawTitleBar(getName(111), false, false);
                break;
            }
            case 24: {
                instance.drawRaceFrame();
                break;
            }
            case 25: {
                instance.drawRaceFrame();
                break;
            }
            case 26: {
                instance.drawRaceFrame();
                break;
            }
            case 27: {
                AppTHQjuiced2 self = instance;
                self.drawTextWithSubtitle(getName(12), getLabelB(self.raceMode), false, false);
                break;
            }
            case 28: {
                AppTHQjuiced2 self = instance;
                flagReady = true;
                self.drawTextWithSubtitle(getName(112), null, false, false);
                break;
            }
            case 29: {
                instance.showMessage(null, getName(23));
                break;
            }
            case 30: {
                instance.showMessage(null, getName(22));
                break;
            }
            case 31: {
                instance.showProgress(getName(1));
                break;
            }
            case 32: {
                if (isDemoMode()) {
                    clearScreen();
                    drawMessage(getName(89));
                }
                break;
            }
            case 33: {
                instance.refreshIfNeeded();
                break;
            }
            case 34: {
                instance.showProgress(getName(1));
                break;
            }
            case 35: {
                instance.showMessage(getName(4), getName(21));
                break;
            }
            case 36: {
                instance.showProgress(getName(1));
                break;
            }
            case 37: {
                instance.drawListScreen(getName(6));
                break;
            }
            case 38: {
                instance.drawWithSubtitle(getName(6), getHint(cursorY2), false, false);
                break;
            }
            case 39: {
                instance.drawTextWithSubtitle(getName(6), getHint(cursorY2), false, false);
                break;
            }
            case 40: {
                instance.drawListScreen(getName(6));
                break;
            }
            case 41: {
                instance.drawWithSubtitle(getName(6), getHint(mapIndex(carX)), false, false);
                break;
            }
            case 42: {
                instance.drawTextWithSubtitle(getName(6), getHint(mapIndex(carX)), false, false);
                break;
            }
            default:
                break;
        }
        AppTHQjuiced2.graphics = null;
        fullRedraw = false;
        statePainted = true;
    }

    // Screens are drawn on a dark background with the title in the 42-pixel band at the top and
    // the frame (fill 6,49,116,94, border 11) below it. Texts are drawn in font 0.

    // Title and the state's text panel; the caller adds the border.
    public final void drawTextScreen(String title) {
        fillRect(1118481);
        setViewport(0, 0, 128, 42);
        graphics.setColor(15658734);
        measureAligned(0, title, Graphics.HCENTER | Graphics.VCENTER);
        popClip();
        drawMenuScreen();
    }

    // Title and the list of the current state, with the selected entry highlighted.
    public final void drawListScreen(String title) {
        fillRect(1118481);
        setViewport(0, 0, 128, 42);
        graphics.setColor(15658734);
        measureAligned(0, title, Graphics.HCENTER | Graphics.VCENTER);
        popClip();
        setRect(1689060321263710L);
        fillRect(4079166);
        popClip();
        setRect(3940864428802141L);
        int count = getItemCount();
        int selection = getSelection();
        int rowHeight = getAscent(0) + 4;
        int rows = screenHeight / rowHeight;
        // The list scrolls so that the selected entry stays on screen.
        int top = selection >= rows ? selection - rows + 1 : 0;
        for (int i = top; i < count && i < top + rows; i++) {
            setViewport(0, (i - top) * rowHeight, clipWidth, rowHeight);
            if (i == selection)
                fillRect(6710886);
            graphics.setColor(15658734);
            measureAligned(0, getItemLabel(i), Graphics.HCENTER | Graphics.VCENTER);
            popClip();
        }
        popClip();
        drawBorder(11);
    }

    // The value of the highlighted race set-up entry (see adjustSelection), shown between arrows.
    public final String getSetupValue() {
        switch (getEntryId(getSelection())) {
        case 41:
            return getModeName(optiRaceMode);
        case 49:
            // As the briefing shows it: layout name, track number from 1.
            return getHint(optiLayout) + " " + (optiTrackNumber + 1);
        }
        return null;
    }

    public final void drawWithSubtitle(String title, String subtitle, boolean left, boolean right) {
        drawListScreen(title);
        drawTitleBar(subtitle, left, right);
    }

    public final void drawTextWithSubtitle(String title, String subtitle, boolean left, boolean right) {
        drawTextScreen(title);
        drawBorder(11);
        drawTitleBar(subtitle, left, right);
    }

    // State 7: the seven-entry list under a subtitle.
    public final void refreshPanel(String title, String subtitle) {
        drawWithSubtitle(title, subtitle, false, false);
    }

    // A tab on the top edge of the frame holding the text, with a left and a right arrow when
    // the flags ask for them. With no text there is no tab.
    public static final void drawTitleBar(String text, boolean left, boolean right) {
        if (text == null)
            return;
        int w = measureObject(0, text) + 20;
        setViewport(64 - (w >> 1), 36, w, 13);
        fillRect(4079166);
        graphics.setColor(6710886);
        graphics.drawRect(0, 0, w - 1, 12);
        graphics.setColor(15658734);
        measureAligned(0, text, Graphics.HCENTER | Graphics.VCENTER);
        if (left) {
            setViewport(3, 2, 5, 9);
            drawArrowLeft();
            popClip();
        }
        if (right) {
            setViewport(w - 8, 2, 5, 9);
            drawArrowRight();
            popClip();
        }
        popClip();
    }

    // Loading screen: the title and a bar for the share of the load cycle done so far. The bar
    // only grows until opcode 24 resets barWidth.
    public final void showProgress(String title) {
        fillRect(1118481);
        setViewport(0, 0, 128, 28);
        graphics.setColor(15658734);
        measureAligned(0, title, Graphics.HCENTER | Graphics.VCENTER);
        popClip();
        int total = loadProgress[0];
        if (total > 0)
            barWidth = max(barWidth, min(loadProgress[1], total) * 100 / total);
        graphics.setColor(6710886);
        graphics.drawRect(13, 29, 101, 7);
        graphics.setColor(15658734);
        fillRectangle(graphics, 14, 30, barWidth, 6);
    }

    // Question or notice: the optional title and the text wrapped in the frame.
    public final void showMessage(String title, String text) {
        fillRect(1118481);
        setViewport(0, 0, 128, 42);
        graphics.setColor(15658734);
        measureAligned(0, title, Graphics.HCENTER | Graphics.VCENTER);
        popClip();
        setRect(1689060321263710L);
        fillRect(4079166);
        graphics.setColor(15658734);
        drawWrappedText(graphics, 0, 0, clipWidth, screenHeight, text, 0, 0, 3);
        popClip();
        drawBorder(11);
    }

    // States 17 and 33 show nothing of their own: the screen is cleared when a full repaint is
    // due.
    public final void refreshIfNeeded() {
        if (needsRepaint())
            fillRect(1118481);
    }

    // State 32: the notice wrapped over the white screen.
    public static final void drawMessage(String text) {
        graphics.setColor(0);
        drawWrappedText(graphics, 0, 0, clipWidth, screenHeight, text, 0, 0, 3);
    }

    // List 40 hides its first entry unless the set-up is wide (mode 16 or 32), so without it
    // position i shows entry i + 1.
    public static final int mapIndex(int index) {
        return instance.isWide() ? index : index + 1;
    }

    public static final void refreshState() {
        if (currentLayer != null) {
            int cursor = currentLayer.getPageAction();
            if (lastChoice != cursor) {
                markInactive(AppTHQjuiced2.slotActions[0]);
                markInactive(AppTHQjuiced2.slotActions[5]);
                if (cursor != -128) {
                    lastChoice = cursor;
                    markActive(cursor);
                } else {
                    lastChoice = -128;
                    flushState();
                }
                instance.refreshCommands();
            }
        }
    }

    public static final void flushState() {
        // Nothing is rebuilt while changingState is set, or when every offered slot already matches its
        // condition.
        if (!changingState) {
            if (!hasChanges()) {
                return;
            }
            clearActive();
            refreshFlags();
            instance.refreshCommands();
        }
    }

    private static final void initState() {
        onceReleaseDone = false;
        statePainted = false;
        workerStarted = false;

        int actions = getCellValue(0, currentState, 0);
        executeAction((actions >> 16) & 0xff);

        int type = (getCellValue(0, currentState, 2)) & 0xff;
        if (type == 1) {
            currentLayer = readLayerWithText();
        } else if (type == 2) {
            choiceCount = getItemCount();
            choiceIndex = getSelection();
            if (choiceIndex >= choiceCount) {
                choiceIndex = choiceCount - 1;
                setSelection(choiceIndex);
            }
        }

        refreshFlags();
        clock.reset();
        baseTime = getClockTime();

        int cond = (lookupSlot(61)) & 0xff;

        if (checkCondition(cond)) {
            int len = getCellValue(0, currentState, 1)>>>16;
            if (len>0)
                endTime = baseTime + len;
            else
                endTime = 0x7fffffff;
        }
    }

    private static final void releaseState() {
        int actions = getCellValue(0, currentState, 0);
        if (!onceReleaseDone) {
            // onceReleaseDone guards this, so a second release in the same state does not rerun the
            // once-only action. initState clears the flag.
            executeAction(actions >>> 24);
            onceReleaseDone = true;
        }
        executeAction((actions >> 8) & 0xff);
        if (currentLayer != null)
            TextPanel.clearText();
        currentLayer = null;
        choiceCount = 0;
        choiceIndex = 0;
        clearActive();
        resetKeyTimes();
    }

    // Value stored for the current state under the given key, or 0 if there is none
    public static final int lookupSlot(int key) {
        int target = currentState;
        target |= (key << 16);
        int total = getRowCount(4);
        int row = -1;
        for (int i = 0; i < total; i++) {
            if (getCellValue(4, i, 0) == target) {
                row = i;
                break;
            }
        }
        if (row == -1)
            return 0;
        return getCellValue(4, row, 1);
    }

    /**
     * Bit i of stateSlotMasks[state] offers slot i in that state. For example, 12 offers slots 2 and 3,
     * 16512 offers slots 7 and 14, and 0 offers none. Index 0 is not set here. The method ends by
     * entering state 2.
     */
    public static void initStateMasks() {
        clearActive();
        stateSlotMasks[1] = 0;
        stateSlotMasks[2] = 0;
        stateSlotMasks[3] = 1729382256910270464L;
        stateSlotMasks[4] = 289660291023634960L;
        stateSlotMasks[5] = 128;
        stateSlotMasks[6] = 128;
        stateSlotMasks[7] = 16512;
        stateSlotMasks[8] = 0;
        stateSlotMasks[9] = 565148976676880L;
        stateSlotMasks[10] = 0;
        stateSlotMasks[11] = 0;
        stateSlotMasks[12] = 12;
        stateSlotMasks[13] = 0;
        stateSlotMasks[14] = 1;
        stateSlotMasks[15] = 1;
        stateSlotMasks[16] = 1;
        stateSlotMasks[17] = 0;
        stateSlotMasks[18] = 144646252192071696L;
        stateSlotMasks[19] = 13757089486733456L;
        stateSlotMasks[20] = 144;
        stateSlotMasks[21] = 128;
        stateSlotMasks[22] = 0;
        stateSlotMasks[23] = 1;
        stateSlotMasks[24] = 1 << 15;
        stateSlotMasks[25] = 1 << 15;
        stateSlotMasks[26] = 0;
        stateSlotMasks[27] = 1;
        stateSlotMasks[28] = 1;
        stateSlotMasks[29] = 12;
        stateSlotMasks[30] = 12;
        stateSlotMasks[31] = 0;
        stateSlotMasks[32] = 12;
        stateSlotMasks[33] = 0;
        stateSlotMasks[34] = 0;
        stateSlotMasks[35] = 12;
        stateSlotMasks[36] = 0;
        stateSlotMasks[37] = 144;
        stateSlotMasks[38] = 128;
        stateSlotMasks[39] = 128;
        stateSlotMasks[40] = 144;
        stateSlotMasks[41] = 128;
        stateSlotMasks[42] = 128;
        changeState(2, false);
    }

    private static final void refreshFlags() {
        int idx = 0;
        for (long slotBits = stateSlotMasks[currentState]; slotBits != 0; slotBits >>= 1, idx++) {
            if ((slotBits % 2) != 0) {
                int cond = (lookupSlot(idx)) & 0xff;
                if (checkCondition(cond))
                    markActive(idx);
            }
        }
        int storedIndex = stateSelections[currentState];
        if (storedIndex > 0 && storedIndex > (AppTHQjuiced2.menuActionCount - 1))
            stateSelections[currentState] = AppTHQjuiced2.menuActionCount - 1;
        lastChoice = -128;
        refreshState();
    }

    public static final void markActive(int id) {
        int slot = getCellValue(1, id, 0);
        if (slot == 2)
            AppTHQjuiced2.menuActions[AppTHQjuiced2.menuActionCount++] = id;
        else
            AppTHQjuiced2.slotActions[slot] = id;
    }

    public static final void markInactive(int id) {
        if (id == -128)
            return;
        int slot = getCellValue(1, id, 0);
        if (slot == 2) {
            for (int i = 0; i < menuActionCount; i++) {
                if (AppTHQjuiced2.menuActions[i] == id) {
                    System.arraycopy(AppTHQjuiced2.menuActions, i + 1, AppTHQjuiced2.menuActions, i,
                            (AppTHQjuiced2.menuActions.length - (i + 1)));
                    AppTHQjuiced2.menuActionCount--;
                    break;
                }
            }
        } else
            AppTHQjuiced2.slotActions[slot] = -128;
    }

    private static final boolean hasChanges() {
        int idx = 0;
        for (long slotBits = AppTHQjuiced2.stateSlotMasks[AppTHQjuiced2.currentState]; slotBits != 0; slotBits >>= 1, idx++) {
            if ((slotBits % 2) != 0) {
                int cond = (lookupSlot(idx)) & 0xff;
                if (checkCondition(cond)) {
                    if (!isMarkedActive(idx))
                        return true;
                } else
                    if (isMarkedActive(idx))
                        return true;
            }
        }
        return false;
    }

    private static final boolean isMarkedActive(int id) {
        int slot = getCellValue(1, id, 0);
        if (slot == 2) {
            boolean found = false;
            for (int q = 0; q < menuActionCount; q++) {
                if (AppTHQjuiced2.menuActions[q] == id) {
                    found = true;
                    break;
                }
            }
            if (found)
                return true;
        } else
            if (AppTHQjuiced2.slotActions[slot] == id)
                return true;
        return false;
    }

    public static final void clearActive() {
        menuActionCount = 0;
        for (int i = 0; i < slotActions.length; i++)
            slotActions[i] = -128;
    }

    public static final boolean tryAdjust() {
        int n = getMenuItemCount();
        if (n == 0) return false;
        int cur = getStateSelection();
        int val = cur;

            switch (currentState) {
                case 4:
                case 9:
                case 18:
                case 19:
                case 20:
                    val = stepIndexFromInput(getStateSelection(), getMenuItemCount(), true);
                    break;
            }

        if (val != cur) {
            setStateSelection(val);
            return true;
        }
        return false;
    }

    public static final void dispatchBytes(int id, int paletteSize, byte[] palette, int dp, byte[] src, int width, int height, byte[] pixels) {
        switch (id) {
            case 0x05: {
                instance.loadCarImagesType0(paletteSize, palette, src, width, height, pixels);
                break;
            }
            case 0x06: {
                instance.loadCarImagesType1(paletteSize, palette, src, width, height, pixels);
                break;
            }
            case 0x07: {
                instance.loadCarImagesType2(paletteSize, palette, src, width, height, pixels);
                break;
            }
            case 0x08: {
                instance.loadCarImagesType3(paletteSize, palette, src, width, height, pixels);
                break;
            }
            case 0x09: {
                loadEffectFrames(paletteSize, palette, src, width, height, pixels);
                break;
            }
            default:
        }
    }

    public static final void dispatchDraw(int id, Graphics g, int dx, int dy, int dw, int dh, int frame) {
        switch (id) {
            case 1:
                instance.drawMenuBox(g, dx, dy, dw, dh, frame);
                break;
            case 2:
                instance.drawItemBox(g, dx, dy, dw, dh, frame);
                break;
            case 3:
                instance.drawLevelBars(g, dx, dy, dw, dh, frame);
                break;
            case 4:
                instance.drawLevelMeter(g, dx, dy, dw, dh, frame);
                break;
            case 9:
                break;
            default:
        }
    }

    public static final int getDirectionBits(boolean k) {
        int flags = 0;
        if (isUpInput(k)) flags |= 1;
        if (isDownInput(k)) flags |= 4;
        if (isLeftInput(k)) flags |= 8;
        if (isRightInput(k)) flags |= 2;
        return flags;
    }

    public static boolean isDownInput(boolean k) {
        return isPressedKey(Canvas.DOWN) || isHeldKey('8');
    }

    public static boolean isUpInput(boolean k) {
        return isPressedKey(Canvas.UP) || isHeldKey('2');
    }

    public static boolean isLeftInput(boolean k) {
        return isPressedKey(Canvas.LEFT) || isHeldKey('4');
    }

    public static boolean isRightInput(boolean k) {
        return isPressedKey(Canvas.RIGHT) || isHeldKey('6');
    }

    public static boolean isFireInput() {
        return isPressedKey(Canvas.FIRE) || isHeldKey('5');
    }

    public final void onSoundModeChanged(int newMode, int previousMode) {
        if (newMode == 0) {
            stopSound();
            this.gameOver = false;
            return;
        }
        if (previousMode == 0 && getState() != 18) {
            playSound(0);
            return;
        }
        if (previousMode == 0 && getState() == 18) {
            if (this.gameOver) {
                return;
            }
            playSound(1 + (isLocked() ? instance.offsetY & 1 : ((instance.scoreB +
                    instance.scoreC + instance.scoreD + instance.scoreA) & 1)));
            this.gameOver = true;
        }
    }

    public static boolean isAvailable() { return true; }

    public static boolean isMetricUnits() { return metricUnits; }

    public static boolean isImperialUnits() { return !metricUnits; }


    public static int counter;
    public static int total;
    public static int selection = -1;
    public static int itemIndex;
    public static int itemCount;
    public static byte[][] resourceData;
    public static int timerCount;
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
    public static int lastCamHeading;
    public static int camDirX;
    public static int camDirY;
    public static boolean hitLeftEdge;
    public static int edgeAngle;
    public static int edgeNormal;
    public static char[] chars;
    public static Image[][] imageSets;
    public static Image overlayImage;

	public static int offsetAByBits(long v) { return gripByModel[(int)(v & 3)]; }

	public static int offsetBByBits(long v) { return limitByModel[(int)(v & 3)]; }

	public static int offsetCByBits(long v) { return dragByModel[(int)(v & 3)]; }

	public static int offsetDByBits(long v) { return dampingByModel[(int)(v & 3)]; }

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

	public static final long makeFieldMask(int level, int value) {
		// если значение 0 — маска = 0; иначе ставим бит (bitsForLevel+value-1)
		if (value == 0)
			return 0L;
		else
			return 1L << (bitsForLevel(level) + value - 1);
	}

	public static final int decodeField(long flags, int level) {
		int bits = (int)((flags & fieldMask(level)) >> bitsForLevel(level));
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
		return ((long)mask6) << bitsForLevel(level);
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

	public static final int packIndex(int m, int b) {
		return (m << 2) | b;
	}

	public static final int unpackHigh(int packed) {
		return packed >> 2;
	}

	public static final int unpackLow(int packed) {
		return packed & 3;
	}

	public final int trackHeightAt(int pointX, int pointY, int segIndex, int baseHeight) {
		int next = (segIndex + 1) % segmentCount;
		int ax = leftEdge[segIndex][0] >> 12;
		int ay = leftEdge[segIndex][1] >> 12;
		int bx = leftEdge[next][0] >> 12;
		int by = leftEdge[next][1] >> 12;
		int cx = layoutGrid[next][0] >> 12;
		int cy = layoutGrid[next][1] >> 12;
		int dx = layoutGrid[segIndex][0] >> 12;
		int dy = layoutGrid[segIndex][1] >> 12;
		if (insideTriangle(ax, ay, cx, cy, bx, by, pointX, pointY)) {
			return baseHeight + interpolateHeight(ax, ay, -buffer[segIndex], bx, by, -buffer[next], cx, cy,
				128 - buffer[next], pointX, pointY);
		} else {
			return baseHeight + interpolateHeight(ax, ay, -buffer[segIndex], cx, cy,
				128 - buffer[next], dx, dy, 128 - buffer[segIndex], pointX, pointY);
		}
	}

	public final int getLeftEdgeAngle(int index) {
		return segmentFlags[index] & 511;
	}

	public final int getRightEdgeAngle(int index) {
		return segmentFlags[index] >> 9 & 511;
	}

	public final boolean checkEdgeHit(int pointX, int pointY, int baseIndex) {
		int index = baseIndex;
		int nextIndex = (index + 1) % segmentCount;
		if (sideOfLine(leftEdge[index][0] >> 3, leftEdge[index][1] >> 3, leftEdge[nextIndex][0] >> 3, leftEdge[nextIndex][1] >> 3, pointX >> 3, pointY >> 3)) {
			edgeAngle = getLeftEdgeAngle(index);
			edgeNormal = edgeAngle + 90;
			hitLeftEdge = true;
			return true;
		}
		if (sideOfLine(layoutGrid[nextIndex][0] >> 3, layoutGrid[nextIndex][1] >> 3, layoutGrid[index][0] >> 3, layoutGrid[index][1] >> 3, pointX >> 3, pointY >> 3)) {
			edgeAngle = getRightEdgeAngle(index);
			edgeNormal = edgeAngle - 90;
			hitLeftEdge = false;
			return true;
		}
		return false;
	}

	public final int updateSegment(int pointX, int pointY, int startIndex) {
		int baseIndex = startIndex;
		int nextIndex = (startIndex + 1) % segmentCount;
		if (sideOfLine(leftEdge[nextIndex][0] >> 3, leftEdge[nextIndex][1] >> 3, layoutGrid[nextIndex][0] >> 3,
			layoutGrid[nextIndex][1] >> 3, pointX >> 3, pointY >> 3)) {
			startIndex = baseIndex + 1;
		} else {
			if (sideOfLine(leftEdge[baseIndex][0] >> 3, leftEdge[baseIndex][1] >> 3, pointX >> 3, pointY >> 3,
				layoutGrid[baseIndex][0] >> 3, layoutGrid[baseIndex][1] >> 3)) {
				startIndex = baseIndex - 1;
			}
		}
		return startIndex;
	}

	public final static boolean isDemoMode() {
		return false;
	}

	public static final boolean hasPlayerWon() {
		if ((instance.raceMode == 0 && playerCar.place == 0) || (instance.raceMode == 1 && (playerCar.raceClock < instance.bestTime)) || (instance.raceMode == 2 && !playerCar.retired))
			return true;
		return false;
	}

	public static final int careerClassOf(int t) {
		int i = sectorLimits.length - 1;
		while (i >= 0) {
			if (t >= sectorLimits[i])
				return i;

			i--;
		}
		return 0;
	}

	public static boolean isNewClassReached() {
		if (isMode32())
			return false;
		if (hasPlayerWon())
			return (careerClassOf(winCount - 1) != careerClassOf(winCount));
		return false;
	}

	public static final int currentCareerClass() {
		return careerClassOf(winCount);
	}

	public static boolean isChampionClassReached() {
		if (isMode32())
			return false;
		if (hasPlayerWon())
			return ((careerClassOf(winCount - 1) != careerClassOf(winCount)) && (careerClassOf(winCount) == 3));
		return false;
	}

	public static boolean isRaceWon() {
		return hasPlayerWon();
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

    public static final int saveState(byte b[], int j) {
        b[j++] = (byte) currentMode();
        b[j++] = (byte) (!metricUnits ? 1 : 0);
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
        setModeFlag(instance.mode);
        metricUnits = b[j++] == 0;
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

    public static final void resetRecords() {
        metricUnits = true;
        flagReady = false;
        frameCount = 0;
        nextState = 1;
        for (int i = 0; i < 12; i++) {
            bestLapTimes[i] = 999999;
        }

        instance.scoreA = 0;
        instance.scoreB = 0;
        instance.menuItem = 0;
        instance.carStepA = 0;
        instance.scoreC = 0;
        instance.carStepB = 0;
        instance.scoreD = 0;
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
        return b[j++] & 0xff | (b[j++] & 0xff) << 8 | (b[j++] & 0xff) << 16 | (b[j++] & 0xff) << 24;
    }

    public static final int cosFixed(int i) {
        return sinFixed(i + 90);
    }

    public static final int sinFixed(int i) {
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
        j = writeIntLE(b, j, winCount);
        j = progressWriteEnd(j);
        return j;
    }

    public static int readProgress(byte b[], int j) {
        instance.progressLoaded = b[j++] == 1;
        if (instance.progressLoaded) {
            winCount = readInt(b, j);
            j += 4;
            j = progressReadEnd(j);
        } else {
            resetProgress();
        }
        return j;
    }

    // The record tail: the four car colours that resetProgress sets.
    public static int progressWriteEnd(int j) {
        for (int k = 0; k < 4; k++)
            j = writeIntLE(byteTable, j, instance.tileIndexes[k]);
        return j;
    }

    public static int progressReadEnd(int j) {
        for (int k = 0; k < 4; k++) {
            instance.tileIndexes[k] = readInt(byteTable, j);
            j += 4;
        }
        return j;
    }

    public static final void resetProgress() {
        instance.progressLoaded = false;
        instance.tileIndexes[0] = 15575808;
        instance.tileIndexes[1] = 38125;
        instance.tileIndexes[2] = 12040119;
        instance.tileIndexes[3] = 9031167;
        winCount = 0;
    }

    public static void initCars() {
        for (int i = 0; i < 4; i++)
            cars[i] = new Racer(instance);

        playerCar = cars[0];
        racers = cars;
        playerRacer = playerCar;
    }

    public final int loadTrack(int i) {
        if (leftEdge == null) {
            if (i == 0) {
                // The low two bits of loadedTrack pick the track file. The bits above them pick the flip
                // mode: 0 none, 1 mirror X, 2 reverse the segment order.
                readResource(new StringBuffer().append("/track").append(unpackLow(loadedTrack)).append(".trk").toString());
                readPos = 0;
                int controlCount = readInt(byteTable, readPos);
                readPos += 4;
                segmentLengths = new byte[controlCount];
                for (int j = 0; j < controlCount; j++)
                    segmentLengths[j] = byteTable[readPos++];

                segmentCount = readInt(byteTable, readPos);
                readPos += 4;
                leftEdge = new int[segmentCount][2];
                layoutGrid = new int[segmentCount][2];
                int delta;
                for (int axis = 0; axis < 2; axis++) {
                    leftEdge[0][axis] = readShortBE() << 12;
                    leftEdge[0][axis] /= 50;
                    layoutGrid[0][axis] = readShortBE() << 12;
                    layoutGrid[0][axis] /= 50;
                    for (int p = 1; p < segmentCount; p++) {
                        delta = readShortBE() << 12;
                        delta /= 50;
                        leftEdge[p][axis] = leftEdge[p - 1][axis] + delta;
                        delta = readShortBE() << 12;
                        delta /= 50;
                        layoutGrid[p][axis] = layoutGrid[p - 1][axis] + delta;
                    }

                }

                int flip = AppTHQjuiced2.unpackHigh(loadedTrack);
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
                    int increment = 0x10000 / segmentLengths[cp];
                    int t = increment;
                    buffer[out++] = controlHeights[cp];
                    for (int s = 1; s < segmentLengths[cp]; s++) {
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
                    long packed = dx;
                    packed <<= 32;
                    packed |= dy & 0xffffffffL;
                    segmentFlags[p] = headingToDegrees(packed);
                    dx = layoutGrid[p][0] - layoutGrid[(p + 1) % segmentCount][0];
                    dy = layoutGrid[p][1] - layoutGrid[(p + 1) % segmentCount][1];
                    packed = dx;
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
        paintNoise(g, 0, 0, 86, 24);
        System.gc();
    }

    public static final void paintNoise(Graphics g, int x0, int y0, int x1, int y1) {
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++) {
                g.setColor(randomGrey());
                drawLineSegment(g, x, y, x, y);
            }

    }

    // A random grey for each pixel of the track image.
    public static final int randomGrey() {
        int v = 64 + randomBelow(64);
        return v << 16 | v << 8 | v;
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

    public final short readShortBE() {
        return (short) (byteTable[readPos++] << 8 | byteTable[readPos++] & 0xff);
    }

    // true, если точка (px, py) лежит на прямой (x1, y1)-(x2, y2) или по одну определённую сторону от неё
    public static final boolean sideOfLine(int x1, int y1, int x2, int y2, int px, int py) {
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
        if (py < y1) {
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

    public static String getModeName(int i) {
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
        lastCamHeading = easedHeading;
        easedHeading += (playerCar.smoothHeading - easedHeading) * 130 >> 8;
        int i = Racer.wrapAngle(easedHeading);
        anchorX = playerCar.position.x + scaledSin(i, 62000L);
        anchorY = playerCar.position.y + scaledSin(i + 90, 62000L);
        camHeading = i;
        updateDirection();
        // The race view reads the camera heading and the previous one as viewHeading and
        // prevViewHeading (skyline scroll, depthOf).
        viewHeading = easedHeading;
        prevViewHeading = lastCamHeading;
    }

    public static final void updateDirection() {
        camDirX = scaledSin(camHeading, 4096L);
        camDirY = scaledSin(camHeading + 90, 4096L);
    }


      public static boolean initialized = false;
      public static final int [] valueTable = new int [191];
      public static int stateTimer;
      public static int stateArg;
      public static boolean m_main;
      public static int sfxMode;
      public static int menuIndex;
      public static int menuTop;
      public static int menuCount;
      public static int carModelCount;
      public int trackLength;
      public int raceCarCount;
      public static Racer playerRacer;
      public static Racer [] racers;
      public int eliminatedCount;
      public int optiTrackPos;
      public int currentPit;
      public Image hudImage;
      public int readIndex;
      public static int selectedLevel;
      public static int[] scoreTable;
      public int optiRaceMode = 0;
      public int optiLayout = 0;
      public int optiTrackNumber = 0;
      public int optiLaps = 0;
      public int optiOpponents = 0;
      public int optiDifficulty = 0;
      public int optiCarModel = 0;
      public StringBuffer raceText = textBuffer;
      public static int speedFrame;
      public static int progressFrame;
      public static int timerFrame;
      public static Image[][] carImages;

      public static int scaleX(int value) {
          return value;
      }

      public static int scaleY(int value) {
          return value;
      }

      public final void resetRace(boolean keepCars) {
          instance.raceTime = 0;
          instance.needsRefresh = true;
          instance.eliminatedCount = 0;
          if(isMode32()) {
              optiRaceMode = 0;
              optiLayout = randomBelow(getLayoutCount());
              optiTrackNumber = randomBelow(getTrackFileCount());
              optiCarModel = randomBelow(carModelCount);
              optiLaps = 1;
              optiOpponents = 1;
              optiDifficulty = 1;
              initRace(keepCars);
          }
          else {
              if(isEnabled4()) {
                  initRace(keepCars);
              }
          }

          // Give every opponent a different car name
          int i = 1;
          // Each slot rerolls until it differs from every slot below it, so raceCarCount - 1 must not
          // exceed 7, the number of values randomBelow(7) can give, or this loop never ends.
          pick: while(i < raceCarCount) {
              carKinds[i] = randomBelow(7);
              int c = i;
              while(--c > 0) {
                  if(carKinds[i] == carKinds[c]) {
                      continue pick;
                  }
              }
              i++;
          }

          raceText.setLength(0);
          raceText.append("{h}");
          raceText.append(getName(102));
          raceText.append("|{t}");
          raceText.append(getModeName(raceMode));
          raceText.append("|{h}");
          raceText.append(getName(109));
          raceText.append("|{t}");
          raceText.append(getName(129 + unpackHigh(optiTrackPos)));
          raceText.append(", ");
          raceText.append(unpackLow(optiTrackPos) + 1);
          raceText.append("|{h}");

          if (raceMode != 3 && raceMode != 1) {
              raceText.append(getName(110));
              raceText.append("|{t}");

              if (bestLapTimes[optiTrackPos] == 0x000f423f) {
                  raceText.append("-:--:--");
                  return;
              }
              raceText.append(formatTime(bestLapTimes[optiTrackPos]));
              return;
          }

          raceText.append("* ");
          raceText.append(getName(155));
          raceText.append("|{t}");
          raceText.append(formatTime(bestTime));
      }

      // Three layouts (names 129-131, the flip in loadTrack) of four tracks (the 2 low bits of packIndex).
      public static int getLayoutCount() {
          return 3;
      }

      public static int getTrackFileCount() {
          return 4;
      }

      public final String carName(int i){
          return getName(140 + carKinds[i]);
      }

      public final void initRace(boolean keepCars) {
          raceMode = optiRaceMode;
          lapCount = (raceMode == 1 || raceMode == 3) ? 2 : raceMode == 2 ? optiOpponents + 1 : optiLaps + 1;
          optiTrackPos = packIndex(optiLayout, optiTrackNumber);
          bestTime = bestTimes[optiTrackPos];
          // Modes 0 and 2 run the player plus optiOpponents + 1 rivals, other modes the player
          // alone. carFlags has four entries, so raceCarCount must stay at most 4.
          raceCarCount = raceMode == 2 || raceMode == 0 ? optiOpponents + 2 : 1;
          gridSlot = raceCarCount > 1 ? (optiDifficulty - 2) << 1 : 0;
          carTotal = raceCarCount;
          racerCount = raceCarCount;
          position = lapCount;
          loadedTrack = optiTrackPos;
          if(!keepCars) {
              spawnCars(optiCarModel);
          }
          for(int i=0; i<raceCarCount; i++) {
              racers[i].totalTime = 0;
              carFlags[i] &= ~(fieldMask(7));
              carFlags[i] |= makeFieldMask(7, 3);
          }
      }

      public final void spawnCars(int model) {
          eliminatedCount = 0;
          // With images cached, colours and carFlags keep their earlier values.
          if(hasImageCache()) {
              return;
          }

          playerStartPos = randomBelow(raceCarCount);
          carFlags[0] = instance.modelCarFlags[model] | model;
          racers[0].color = instance.tileIndexes[model];
          for(int i=1; i<raceCarCount; i++) {
              carFlags[i] = carFlags[0];
              racers[i].color = pickCarColor(i);
          }
      }

      // Picks a random colour far enough from those of the first count cars, giving up after ten tries
      public static int pickCarColor(int count) {
          int color = 0;
          int tries = 0;
          retry: while(tries < 10) {
              color = getCellValue(8, randomBelow(12), 0);
              for(int prior = 0; prior < count; prior++) {
                  int other = racers[prior].color;
                  if(square(getRed(color) - getRed(other)) + square(getGreen(color) - getGreen(other)) + square(getBlue(color) - getBlue(other)) < 20000) {
                      tries++;
                      continue retry;
                  }
              }
              break;
          }

          return color;
      }

      public static int square(int value) {
          return value * value;
      }

      public final Racer findRival(int rank) {
          for(int i = 1; i < raceCarCount; i++) {
              if(rank == racers[i].place) {
                  return racers[i];
              }
          }
          return racers[rank];
      }

      public final String buildResultsText() {
          raceText.setLength(0);
          StringBuffer line = new StringBuffer();
          int rank = 0;

          switch(raceMode) {
              case 0:
              case 4:
                  raceText.append(getName(168));
                  replaceMarker(raceText, 0, getName(179 + playerRacer.place));
                  replaceMarker(raceText, 1, formatTime(playerRacer.resultTime));

                  for(int row = 1; row<4; row++) {
                      line.setLength(0);
                      if(row < raceCarCount) {
                          if(rank == playerRacer.place) {
                              ++rank;
                          }

                          line.append(getName(169));
                          replaceMarker(line, 0, getName(183 + rank));
                          replaceMarker(line, 1, carName(row));
                          replaceMarker(line, 2, formatTime(findRival(rank).resultTime));
                      }

                      replaceMarker(raceText, row + 1, line.toString());
                      ++rank;
                  }
                  break;

              case 1:
                  if(isEnabled4() && bestTimes[optiTrackPos] > playerRacer.resultTime) {
                      bestTimes[optiTrackPos] = playerRacer.resultTime;
                  }

                  if(playerRacer.resultTime > bestTime) {
                      raceText.append(getName(178));
                      break;
                  }

                  raceText.append(getName(171));
                  replaceMarker(raceText, 0, formatTime(bestTime));
                  replaceMarker(raceText, 1, formatTime(playerRacer.resultTime));
                  replaceMarker(raceText, 2, "-");
                  replaceMarker(raceText, 3, formatTime(bestTime - playerRacer.resultTime));
                  break;

              case 2:
                  raceText.append(getName(170));
                  replaceMarker(raceText, 0, getName(179 + playerRacer.place));

                  for(int row = 1; row<4; row++) {
                      line.setLength(0);
                      if(row < raceCarCount) {
                          if(rank == playerRacer.place) {
                              ++rank;
                          }

                          line.append(getName(169));
                          Racer racer = findRival(rank);
                          int slot;
                          for(slot = 1; racer != racers[slot]; ++slot) {
                          }

                          replaceMarker(line, 0, getName(183 + rank));
                          replaceMarker(line, 1, carName(slot));
                          replaceMarker(line, 2, "");
                      }

                      replaceMarker(raceText, row, line.toString());
                      ++rank;
                  }
                  break;

              default:
                  break;
          }
          return raceText.toString();
      }

      public final void onCarProgress(Racer racer) {
          if(racer == playerRacer) {
              boolean overTime = false;
              if((raceMode == 1 || raceMode == 3) && playerRacer.raceClock > bestTime) {
                  overTime = true;
              }

              if(!overTime) {
                  int lapTime = playerRacer.lapTimes[playerRacer.lapNumber - 1] - playerRacer.lapTimes[playerRacer.lapNumber - 2];
                  boolean isBestTime = lapTime < bestLapTimes[optiTrackPos];
                  if(isBestTime) {
                      bestLapTimes[optiTrackPos] = lapTime;
                  }

                  EffectPool.startLapTime(lapTime, isBestTime);
                  if(raceMode == 0 && playerRacer.lapNumber <= lapCount) {
                      int leaderTime = Integer.MAX_VALUE;

                      for(int opponent = 1; opponent < instance.raceCarCount; ++opponent) {
                          if(racers[opponent].lapNumber >= playerRacer.lapNumber && racers[opponent].lapTimes[playerRacer.lapNumber - 1] < leaderTime) {
                              leaderTime = racers[opponent].lapTimes[playerRacer.lapNumber - 1];
                          }
                      }

                      EffectPool.startGap(leaderTime == Integer.MAX_VALUE ? 0 : playerRacer.lapTimes[playerRacer.lapNumber - 1] - leaderTime);
                  }
              }
          }

          // In elimination mode the car behind all others is knocked out
          if(raceMode == 2 && !playerRacer.retired) {
              for(int candidate = 0; candidate < raceCarCount; ++candidate) {
                  if(!racers[candidate].retired) {
                      boolean isLast = true;

                      for(int other = 0; other < raceCarCount; ++other) {
                          if(candidate != other && !racers[other].retired && !racers[other].finished && racers[candidate].lapNumber >= racers[other].lapNumber) {
                              isLast = false;
                          }
                      }

                      if(isLast) {
                          racers[candidate].retired = true;
                          racers[candidate].finished = true;
                          racers[candidate].resultTime = Integer.MAX_VALUE - eliminatedCount * 10;
                          if(racers[candidate] == playerRacer) {
                              setPendingAction(66);
                              return;
                          }

                          EffectPool.startEliminated(candidate);
                          if(playerRacer.lapNumber <= lapCount) {
                              ++eliminatedCount;
                          }
                          return;
                      }
                  }
              }
          }
      }

      public final boolean isNotPitting() { return !isCrashed(); }

      public final boolean isFinished() { return needsRepaint(); }

      public final boolean isCrashed() { return raceMode == 4 && currentPit != pitTarget; }

      public final boolean isPitting() { return gearState == 1; }

      // The full-repaint request latched for the current paint.
      public static final boolean needsFullRedraw() {
          return fullRedraw;
      }

      public static final void drawRaceHud() {
          Graphics g = graphics;
          if(needsFullRedraw()) {
              timerFrame = 3;
          }

          timerFrame = timerFrame + 1 & 3;
          if(timerFrame == 0) {
              setRectAt(23643919521218567L, 0, 0);
              fillRect(1118481);
              // In modes 1 and 3 this counts down, cut to tens and held at 0; e.g. bestTime 60000
              // and raceClock 12345 give 47660.
              int time = instance.raceMode != 3 && instance.raceMode != 1 ? playerRacer.raceClock : max(0, instance.bestTime / 10 * 10 - playerRacer.raceClock / 10 * 10);
              drawTimeDigits(time, 41);
              popClip();
          }

          if(instance.raceMode == 3) {
              drawFrame(g, 10, 5, 8);
              setViewport(3, 22, 24, 5);
              fillRect(1118481);
              g.setColor(1118481);
              g.drawRect(0, 0, clipWidth - 1, screenHeight - 1);
              int fill = (5000 - min(playerRacer.damage, 5000) << 8) / 5000;
              int filled = (clipWidth - 2) * fill >> 8;
              g.setColor(3355443);
              fillRectangle(g, 1 + filled, 1, clipWidth - 2 - filled, screenHeight - 2);
              if(playerRacer.damage < 5000) {
                  g.setColor(blendRgb(15658734, 14363045, fill));
                  fillRectangle(g, 1, 1, max(filled, 1), screenHeight - 2);
              }

              popClip();
          }
          else {
              setRectAt(844489356541959L, 0, 0);
              fillRect(1118481);
              drawFrame(g, 2, 0, -7 * min(playerRacer.lapTimes.length - 1, playerRacer.lapNumber));
              int x = 6 - (playerRacer.lapNumber == 1 ? 2 : 0);
              drawFrame(g, 2, x, -7 * 10);
              x = x + 4;
              drawFrame(g, 2, x, -7 * (playerRacer.lapTimes.length - 1));
              popClip();
              setRectAt(844433520590858L, 0, 0);
              fillRect(1118481);
              drawImage(g, 3, 0, 0, playerRacer.place);
              popClip();
              setRectAt(3377721196412935L, 0, 0);
              fillRect(1118481);
              drawFrame(g, 2, 0, -7 * 10);
              drawFrame(g, 2, 4, -7 * (instance.raceCarCount - instance.eliminatedCount));
              popClip();
          }
          if(playerRacer.boostTotal != 0) {
              setRectAt(844974687191049L, 0, 0);
              drawImage(g, 4, 0, 0, 2);
              popClip();
              setRectAt(845017637191685L, 0, 0);
              fillRect(1118481);
              g.setColor(1118481);
              g.drawRect(0, 0, clipWidth - 1, screenHeight - 1);
              // Bar width in proportion to boostLeft / boostTotal; the check above keeps the
              // divisor non-zero.
              int barFill = (clipWidth - 2) * playerRacer.boostLeft / playerRacer.boostTotal;
              g.setColor(3355443);
              fillRectangle(g, 1 + barFill, 1, clipWidth - 2 - barFill, screenHeight - 2);
              g.setColor(14363045);
              fillRectangle(g, 1, 1, barFill, screenHeight - 2);
              popClip();
          }

          setRectAt(30681352283160584L, 0, 0);
          drawImage(g, 4, clipWidth - 15, 0, metricUnits ? 0 : 1);
          popClip();
          if(needsFullRedraw()) {
              speedFrame = 3;
          }

          speedFrame = speedFrame + 1 & 3;
          if(speedFrame == 0) {
              setRectAt(30399838651809799L, 0, 0);
              fillRect(1118481);
              int speedShown = (metricUnits ? playerRacer.speed : playerRacer.speed * 159 >> 8) >> 10;
              if(speedShown < 0) {
                  speedShown = -speedShown;
              }

              drawFrame(g, 2, 12, -7 * (speedShown % 10));
              if(speedShown >= 10) {
                  int speedTens = speedShown / 10;
                  drawFrame(g, 2, 6, -7 * (speedTens % 10));
                  if(speedTens >= 10) {
                      drawFrame(g, 2, 0, -7 * (speedTens / 10 % 10));
                  }
              }

              popClip();
          }

          if(playerRacer.finished || playerRacer.retired) {
              int messageId = 0;
              switch(instance.raceMode) {
                  case 0:
                      if(playerRacer.place == 0) {
                          messageId = 172;
                      } else {
                          messageId = 173;
                      }
                      break;
                  case 1:
                      if(playerRacer.raceClock >= instance.bestTime) {
                          messageId = 173;
                      } else {
                          messageId = 172;
                      }
                      break;
                  case 2:
                      if(playerRacer.retired) {
                          messageId = 174;
                      }
                      break;
                  default:
                      break;
              }

              if(messageId != 0) {
                  drawWrappedText(graphics, 0, 0, clipWidth, screenHeight, getName(messageId), 0, 0, 3);
              }
          }
      }

      // Digit glyphs lie 7 pixels apart; glyph 11 is the separator
      public static final void drawTimeDigits(int time, int right) {
          Graphics g = graphics;
          if(time > 3599999) {
              time = 3599999;
          }

          // Time is in milliseconds: centis counts hundredths, then seconds and minutes; digits are drawn
          // right to left.
          int centis = time / 10;
          int seconds = centis / 100;
          int minutes = seconds / 60;
          int x = right - 6;
          drawFrame(g, 2, x, -7 * (centis % 10));
          x -= 6;
          drawFrame(g, 2, x, -7 * (centis / 10 % 10));
          x -= 5;
          drawFrame(g, 2, x, -7 * 11);
          x -= 5;
          drawFrame(g, 2, x, -7 * (seconds % 10));
          x -= 6;
          drawFrame(g, 2, x, -7 * (seconds / 10 % 6));
          x -= 5;
          drawFrame(g, 2, x, -7 * 11);
          drawFrame(g, 2, x -= 5, -7 * (minutes % 10));
          if(minutes >= 10) {
              drawFrame(g, 2, x -= 6, -7 * (minutes / 10 % 10));
          }
      }

      public static String formatTime(int time) {
          boolean negative;
          if(negative = time < 0) {
              time = -time;
          }

          if(time > 3599999) {
              time = 3599999;
          }

          int centis = time / 10;
          int seconds = centis / 100;
          int minutes = seconds / 60;
          charBuffer[8] = (char)(48 + centis % 10);
          charBuffer[7] = (char)(48 + centis / 10 % 10);
          charBuffer[6] = 58;
          charBuffer[5] = (char)(48 + seconds % 10);
          charBuffer[4] = (char)(48 + seconds / 10 % 6);
          charBuffer[3] = 58;
          charBuffer[2] = (char)(48 + minutes % 10);
          if(minutes >= 10) {
              charBuffer[1] = (char)(48 + minutes / 10 % 10);
              if(negative) {
                  charBuffer[0] = 45;
                  return new String(charBuffer, 0, 9);
              }
              return new String(charBuffer, 1, 8);
          } else {
              if(negative) {
                  charBuffer[1] = 45;
                  return new String(charBuffer, 1, 8);
              }

              return new String(charBuffer, 2, 7);
          }
      }

      public static final void drawRaceProgress() {
          if(needsFullRedraw()) {
              progressFrame = 7;
          }

          progressFrame = progressFrame + 1 & 7;
          if(progressFrame == 0) {
              setRect(10133691870871557L);
              drawProgressBar();
              popClip();
          }
      }

      public static final void drawProgressBar() {
          Graphics track = graphics;
          fillRect(1118481);
          track.setColor(14363045);
          drawHLine(track, 0, (screenHeight >> 2) + 1, clipWidth);
          // Pixels per track unit in 16.16 fixed point; segmentCount plus half the height must not
          // be zero.
          int barScale = (clipWidth << 16) / (instance.segmentCount + (screenHeight >> 1));

          for(int carIndex = instance.raceCarCount - 1; carIndex >= 0; --carIndex) {
              Racer racer = racers[carIndex];
              if(!racer.retired) {
                  track.setColor(racer.color);
                  int checkpoint = (racer.progress <= 0 ? 1 : racer.currentSegment) * barScale;
                  checkpoint >>= 16;
                  checkpoint -= screenHeight >> 2;
                  ++checkpoint;
                  if(checkpoint + 1 + screenHeight - 2 >= clipWidth) {
                      checkpoint = clipWidth - screenHeight;
                  }

                  fillRectangle(track, checkpoint + 1, 1, screenHeight - 2, screenHeight - 2);
                  track.setColor(racer == playerRacer ? 14363045 : 3355443);
                  drawHLine(track, checkpoint, 0, checkpoint + screenHeight - 1);
                  drawVLine(track, checkpoint, 0, screenHeight - 1);
                  drawVLine(track, checkpoint + screenHeight - 1, 0, screenHeight - 1);
                  drawHLine(track, checkpoint, screenHeight - 1, checkpoint + screenHeight - 1);
              }
          }
      }

      // Nearest-neighbour resize in place, from srcWidth x srcHeight to width x height
      public static final byte[] scaleBytes(byte[] pixels, int srcWidth, int srcHeight, int width, int height) {
          int stepX = (srcWidth << 16) / width;
          int stepY = (srcHeight << 16) / height;
          int out = 0;
          int srcY = 0;

          for(int row = 0; row < height; ++row) {
              int srcX = 0;
              int srcRowStart = (srcY >> 16) * srcWidth;

              for(int column = 0; column < width; ++column) {
                  pixels[out++] = pixels[srcRowStart + (srcX >> 16)];
                  srcX += stepX;
              }

              srcY += stepY;
          }

          return pixels;
      }

      // Palette entries with red and green below 2 are tint slots whose blue gives the brightness
      public static final byte[] tintBytes(byte[] palette, int length, int tint, int shade) {
          byte[] result = new byte[length];

          for(int i = 3; i < length; i = i + 3) {
              int red = palette[i] & 255;
              int green = palette[i + 1] & 255;
              int blue = palette[i + 2] & 255;
              int color;
              if(red < 2 && green < 2 && blue != 0) {
                  int tinted;
                  if(blue < 128) {
                      tinted = blendRgb(tint, 0, 127 - blue << 1);
                  } else {
                      tinted = blendRgb(tint, 16777215, blue - 127 << 1);
                  }

                  color = blendRgb(2434341, tinted, shade);
              } else {
                  color = blendRgb(2434341, packRgb(palette[i] & 255, palette[i + 1] & 255, palette[i + 2] & 255), shade);
              }

              if(getRed(color) <= getRed(1118481) && getGreen(color) <= getGreen(1118481) && getBlue(color) <= getBlue(1118481)) {
                  color = 1118481;
              }

              result[i] = (byte)getRed(color);
              result[i + 1] = (byte)getGreen(color);
              result[i + 2] = (byte)getBlue(color);
          }

          return result;
      }

      public static final byte[] cropBytes(byte[] pixels, int width, int height) {
          rawPixels = pixels;
          measureBounds(width, height);
          rawPixels = null;
          if(boundLeft != 0 || boundRight != width || boundTop != 0 || boundBottom != height) {
              copyRegion(pixels, width, boundLeft, boundRight, boundTop, boundBottom);
          }

          return pixels;
      }

      // Finds the box around the non-zero pixels
      private static final void measureBounds(int width, int height) {
          int top = 0;
          int bottom = height;
          int left = width - 1;
          int right = 0;
          int offset = 0;
          boolean found = false;

          for(int row = 0; row < height; ++row) {
              int x;
              for(x = 0; x < width && isZero(readPixel(offset + x)); ++x) {
              }

              if(x == width) {
                  if(!found) {
                      top = row + 1;
                  } else if(row < bottom) {
                      bottom = row;
                  }
              } else {
                  found = true;
                  // A drawn row after a blank one moves the bottom on again.
                  bottom = height;
                  if(x < left) {
                      left = x;
                  }

                  int x2;
                  for(x2 = width - 1; x2 >= 0 && isZero(readPixel(offset + x2)); --x2) {
                  }

                  if(x2 > right) {
                      right = x2 + 1;
                  }
              }

              offset += width;
          }

          // With no non-zero pixel at all, top becomes height and right stays 0, so the width comes
          // out negative and the height 0.
          boundWidth = right - left;
          boundHeight = bottom - top;
          boundLeft = left;
          boundTop = top;
          boundRight = right;
          boundBottom = bottom;
      }

      public static final boolean isZero(int value) {
          return value == 0;
      }

      public static final void copyRegion(byte[] pixels, int width, int left, int right, int top, int bottom) {
          int dst = 0;
          int src = top * width + left;
          int rowSkip = width + left - right;

          for(int row = top; row < bottom; ++row) {
              for(int column = left; column < right; ++column) {
                  pixels[dst++] = pixels[src++];
              }

              src += rowSkip;
          }
      }

      private static final int readPixel(int index) {
          if(rawPixels != null) {
              return rawPixels[index] & 255;
          } else {
              return levelTable[index];
          }
      }

      public static final Image createSprite(byte[] palette, int paletteLength, byte[] alpha, int tint, int shade, byte[] pixels, int srcWidth, int srcHeight, int width, int height, boolean crop) {
          byte[] colors;
          if(tint < 0) {
              colors = palette;
          } else {
              colors = tintBytes(palette, paletteLength, tint, shade);
          }

          byte[] data = pixels;
          if(srcWidth != width || srcHeight != height) {
              data = scaleBytes(pixels, srcWidth, srcHeight, width, height);
          }

          if(crop) {
              data = cropBytes(data, width, height);
              width = boundWidth;
              height = boundHeight;
          }

          return buildImage(colors, alpha, width, height, data);
      }

      public static final Image buildImage(byte[] palette, byte[] alpha, int width, int height, byte[] pixels) {
          int i = packZlibPng(byteTable, pixels, width, height, palette, 0);
          Image image = createImageFromBytes(byteTable, i);
          System.gc();
          return image;
      }

      public static final boolean hasImageCache() {
          return savedBackdrop != null;
      }

      public static final void clearImageCache() {
          savedBackdrop = null;
          frames = null;
          glyphTable = null;
          carImages = null;
          backdrop = null;
          frameOffsets = null;
      }


    public static boolean framesInitialized = false;
    public static int auxState;
    private static byte[] pixelCopy;
    private static byte[] headerBytes;
    private static byte[] frameHeader;
    private static byte[] framePixels;
    public static int blendAlpha;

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
        AppTHQjuiced2.backdrop = AppTHQjuiced2.savedBackdrop;
        AppTHQjuiced2.currentOffset = AppTHQjuiced2.savedBackdropOffset;
    }

    public static final void clearSourceData() {
        AppTHQjuiced2.pixelCopy = null;
        AppTHQjuiced2.headerBytes = null;
        AppTHQjuiced2.sourceOffset = 0;
        AppTHQjuiced2.alphaBytes = null;
        AppTHQjuiced2.inputBuffer = null;
        AppTHQjuiced2.savedBackdropOffset = AppTHQjuiced2.currentOffset;
        AppTHQjuiced2.savedBackdrop = AppTHQjuiced2.backdrop;
    }

    public static final void initTiles(int count) {
        AppTHQjuiced2.frames = new Image[count - 1][3];
        AppTHQjuiced2.glyphTable = new int[count - 1][3];
    }

    public static final void drawTile(Graphics graphics, int slot, int frame, int x, int y, int direction) {
        Image image = AppTHQjuiced2.frames[0][frame];
        AppTHQjuiced2.drawImageCentered(graphics, x, y, AppTHQjuiced2.glyphTable[0][frame], image.getHeight() << 12, direction, image);
    }

    public static final Image buildImage(int targetWidth, int targetHeight, int colorIndex, int brightness) {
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
        int frameOffset = direction * width >> 12;
        int left = AppTHQjuiced2.max(x, clipX);
        int top = AppTHQjuiced2.max(y, clipY);
        AppTHQjuiced2.setScreenClip(graphics, left, top, AppTHQjuiced2.min(x + (width >> 12), clipX + clipWidth) - left, AppTHQjuiced2.min(y + pixelHeight, clipY + clipHeight) - top);
        AppTHQjuiced2.drawImageRegion(AppTHQjuiced2.graphics, image, x - frameOffset, y, 20, transform);
        AppTHQjuiced2.setScreenClip(graphics, clipX, clipY, clipWidth, clipHeight);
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

    public static final void setFrameData(int mode, int offset, byte[] header, byte[] alpha, int width, int height, byte[] pixels) {
        AppTHQjuiced2.frameWidth = width;
        AppTHQjuiced2.frameHeight = height;
        AppTHQjuiced2.framePixels = pixels;
        AppTHQjuiced2.dataBytes = new byte[pixels.length];
        AppTHQjuiced2.frameAlpha = alpha;
        AppTHQjuiced2.frameMode = offset;
        AppTHQjuiced2.frameHeader = header;
        if (mode == 2) {
            AppTHQjuiced2.activeFrames = AppTHQjuiced2.frameImageArray;
        }
    }

    public static final void clearFrameData() {
        AppTHQjuiced2.dataBytes = null;
        AppTHQjuiced2.frameAlpha = null;
        AppTHQjuiced2.frameHeader = null;
        AppTHQjuiced2.framePixels = null;
    }

    public static final void buildFrame(int index, int width, int height) {
        System.arraycopy(AppTHQjuiced2.framePixels, 0, AppTHQjuiced2.dataBytes, 0, AppTHQjuiced2.dataBytes.length);
        AppTHQjuiced2.activeFrames[index] = AppTHQjuiced2.createSprite(AppTHQjuiced2.frameHeader, AppTHQjuiced2.frameMode, AppTHQjuiced2.frameAlpha, -1, -1, AppTHQjuiced2.dataBytes, AppTHQjuiced2.frameWidth, AppTHQjuiced2.frameHeight, width, height, false);
    }

    public static final void drawFrame(Graphics graphics, int x, int y, int frameSet, int frameIndex, int direction, boolean flag) {
        AppTHQjuiced2.activeFrames = AppTHQjuiced2.frameImageArray;
        Image image = AppTHQjuiced2.activeFrames[frameIndex];
        boolean leftSide = AppTHQjuiced2.isLeftSide(direction);
        int side = AppTHQjuiced2.mapSide(direction);
        byte[] offsets = AppTHQjuiced2.carLampOffsets[frameSet][side];
        int firstX = offsets[0];
        int firstY = offsets[1];
        int secondX = offsets[2];
        int secondY = offsets[3];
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

    public static final void resetState() {
        if (AppTHQjuiced2.maskFlags != null) {
            AppTHQjuiced2.setPassFlags(AppTHQjuiced2.maskFlags.length);
        }
        AppTHQjuiced2.clearInitFlag();
    }

    /**
     * A set flag marks a pass as done. Flags from min(count, 2) onward are set, then flag 0 is
     * forced set and flag 1 clear. With four flags the result is true, false, true, true for any
     * count. This also clears passesStarted.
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
        AppTHQjuiced2.passesStarted = false;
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
        if (!AppTHQjuiced2.passesStarted) {
            AppTHQjuiced2.initPasses();
            // Set after initPasses, because setPassFlags clears passesStarted.
            AppTHQjuiced2.passesStarted = true;
        }
        if (AppTHQjuiced2.allPassesDone()) {
            return;
        }
        int pass;
        while ((pass = AppTHQjuiced2.findPass(type)) >= 0) {
            AppTHQjuiced2.setSourceData(width, height, pixels, header, offset, alpha);
            if (pass == 0) {
                int colorIndex = playerCar.color;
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
            framesInitialized = true;
        }
        AppTHQjuiced2.setFrameData(mode, offset, header, alpha, width, height, pixels);
        // three frames, shrinking from full size down to 7/16 of it
        int minWidth = (width << 16) * 7 >> 4;
        int minHeight = (height << 16) * 7 >> 4;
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

    public static void buildLayer(int layer) {
        int width = AppTHQjuiced2.imageWidth;
        int height = AppTHQjuiced2.imageHeight;
        int minWidth = (width << 16) * 7 >> 4;
        int minHeight = (height << 16) * 7 >> 4;
        int stepX = (width << 16) - minWidth >> 1;
        int stepY = (height << 16) - minHeight >> 1;
        int currentWidth = width << 16;
        int currentHeight = height << 16;
        int colorIndex = cars[0].color;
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

    public static final int nextRandom(int bound) {
        return ((++AppTHQjuiced2.randomSeed ^ 0xDEECE66D) * -554899859 + 11 & 0x7FFFFFFF) % bound;
    }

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
        AppTHQjuiced2.drawTrackMarking(side, flags, style);
    }

    public static final void drawTrackMarking(int side, int segment, int style) {
        int fixedSide = 0;
        Graphics graphics = AppTHQjuiced2.graphics;
        if (style == 10) {
            side = 0;
            fixedSide = 1;
        }
        if (fixedSide == 0) {
            AppTHQjuiced2.nextRandom(20);
        }
        int alpha;
        if ((alpha = 1024 - blendAlpha) == 0) {
            return;
        }
        int index;
        if ((index = (segment - 2) % instance.segmentCount) < 0) {
            index += instance.segmentCount;
        }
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
        int deltaX = startX - endX >> 5;
        int deltaY = startY - endY >> 5;
        int length = 1 + AppTHQjuiced2.isqrt(deltaX * deltaX + deltaY * deltaY);
        int unitX = (deltaX << 10) / length;
        int unitY = (deltaY << 10) / length;
        if (style == 10) {
            AppTHQjuiced2.projectGroundPoint(startX + unitX * 5, startY + unitY * 5, -20000);
            int nearX = AppTHQjuiced2.projX;
            AppTHQjuiced2.projectPoint(endX - unitX * 5, endY - unitY * 5, -20000, 0, 0, 1);
            int farX = AppTHQjuiced2.projX;
            AppTHQjuiced2.projectPoint(startX - (startX - endX >> 1), startY - (startY - endY >> 1), -10000, 0, 0, 1);
            int lowY = AppTHQjuiced2.projScale;
            AppTHQjuiced2.projectPoint(startX - (startX - endX >> 1), startY - (startY - endY >> 1), -20000, 0, 0, 1);
            int highY = AppTHQjuiced2.projScale;
            int scaledSpread;
            if (((scaledSpread = nearX - farX >> 4) < 0 ? -scaledSpread : scaledSpread) < screenWidth * 5) {
                AppTHQjuiced2.drawCheckerStrip(graphics, nearX, lowY, farX, highY, alpha);
            }
        }
    }

    public static final void drawDot(Graphics graphics, int x, int y, int radius) {
        int inset = radius * 180 >> 8;
        if (radius > 1) {
            AppTHQjuiced2.fillRectangle(graphics, x - inset, y - radius, inset << 1, radius << 1);
            AppTHQjuiced2.fillRectangle(graphics, x - radius, y - inset, radius - inset, inset << 1);
            AppTHQjuiced2.fillRectangle(graphics, x + inset, y - inset, radius - inset, inset << 1);
            return;
        }
        AppTHQjuiced2.fillRectangle(graphics, x, y, radius << 1, radius << 1);
    }

    public static final void drawCheckerStrip(Graphics graphics, int x1, int y1, int x2, int y2, int alpha) {
        int leftFixed = x1 << 12 >> 4;
        int topFixed = y1 << 12 >> 4;
        int rightFixed = x2 << 12 >> 4;
        int bottomFixed;
        int deltaY;
        int height = (deltaY = (bottomFixed = y2 << 12 >> 4) - topFixed) < 0 ? -deltaY : deltaY;
        int cellWidth = (rightFixed - leftFixed) / 20;
        int cellHeight = height >> 1;
        int parity = 0;
        int rowY = bottomFixed;
        // two rows of twenty alternating cells
        for (int row = 0; row < 2; row++) {
            parity = 1 - parity;
            int cellX = leftFixed;
            for (int column = 0; column < 20; column++) {
                if ((parity = 1 - parity) == 0) {
                    graphics.setColor(AppTHQjuiced2.blendRgb(2434341, 0xFFFFFF, alpha >> 2));
                } else {
                    graphics.setColor(2434341);
                }
                AppTHQjuiced2.fillRectangle(graphics, cellX >> 12, rowY >> 12, cellWidth >> 12, cellHeight >> 12);
                cellX += cellWidth;
            }
            rowY += cellHeight;
        }
    }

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
                int extendX = (screenX - previousX) / 3;
                int extendY = (screenY - previousY) / 3;
                graphics.setColor(AppTHQjuiced2.blendRgb(AppTHQjuiced2.packRgb(255, 255, 255), markerColors[markerMode][0], AppTHQjuiced2.min(255, (depth >> 3) + (step << 2) + 100)));
                if (screenX - extendX < 0 && previousX + extendX > 128) {
                    continue;
                }
                AppTHQjuiced2.drawRepeatedLine(graphics, screenX - extendX, screenY - extendY, previousX + extendX, previousY + extendY, screenHeight / 60, 0);
            }
            previousX = screenX;
            previousY = screenY;
        }
    }

    public static final void drawRepeatedLine(Graphics graphics, int x1, int y1, int x2, int y2, int count, int direction) {
        for (int i = 0; i < count; i++) {
            int shift = direction > 0 ? i : -i;
            AppTHQjuiced2.drawLineSegment(graphics, x1 + shift, y1, x2 + shift, y2);
        }
    }

    public static final void drawBoostSparks(Racer racer) {
        if (playerCar.boostCountdown > 0) {
            // each position keeps x in the high 32 bits and y in the low 32 bits
            long point2 = racer.probePoints[2];
            long point3 = racer.probePoints[3];
            long point0 = racer.probePoints[0];
            long point1 = racer.probePoints[1];
            int leftX = (int)(point2 >> 32) - ((int)(point2 >> 32) - (int)(point0 >> 32)) / 3;
            int leftY = (int)point2 - ((int)point2 - (int)point0) / 3;
            int rightX = (int)(point3 >> 32) - ((int)(point3 >> 32) - (int)(point1 >> 32)) / 3;
            int rightY = (int)point3 - ((int)point3 - (int)point1) / 3;
            AppTHQjuiced2.projectPoint(leftX, leftY, 0, -1100, -2000, 0);
            int leftScreenX = AppTHQjuiced2.projX;
            int leftScreenY = AppTHQjuiced2.projY;
            AppTHQjuiced2.projectPoint(rightX, rightY, 0, -1100, 1100, 0);
            int rightScreenX = AppTHQjuiced2.projX;
            int rightScreenY = AppTHQjuiced2.projY;
            int size = leftScreenY - rightScreenY;
            EffectPool.startSparks(leftScreenX >> 4, (leftScreenY >> 4) + 37, 3, size >> 1);
            EffectPool.startSparks(rightScreenX >> 4, (rightScreenY >> 4) + 37, 3, size >> 1);
        }
    }

    /**
     * Reseeding from effects.pulses makes every draw place the same sparks. Each spark takes three
     * values, so reordering the nextRandom calls moves every later spark.
     */
    public static final void drawSparks(EffectPool effects) {
        Graphics graphics = AppTHQjuiced2.graphics;
        AppTHQjuiced2.setSeed(effects.pulses);
        // getDuration must not be zero; progress has 10 fractional bits.
        int progress = (effects.getElapsed() << 10) / effects.getDuration();
        int count = effects.sparkCount;
        int baseX = effects.originX << 12;
        int baseY = effects.originY << 12;
        for (int i = 0; i < count; ++i) {
            int offsetX = (effects.level + (-10 + AppTHQjuiced2.nextRandom(10))) * screenWidth;
            int offsetY = (10 + AppTHQjuiced2.nextRandom(20)) * screenWidth;
            int lifetime = 512 + AppTHQjuiced2.nextRandom(512);
            int driftX = offsetX * progress >> 7;
            int driftY = offsetY * progress >> 7;
            int sparkX = baseX + driftX + (offsetX << 1);
            int sparkY = baseY + driftY + (offsetY << 1);
            int age;
            if (progress < lifetime && (age = (progress << 10) / lifetime) < 1024) {
                int size;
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
                    AppTHQjuiced2.drawDot(graphics, sparkX >> 12, sparkY >> 12, size);
                }
            }
        }
    }

    /**
     * Positions relative to anchorX and anchorY are rotated by camDirY and camDirX, which carry 8
     * fractional bits. projX and projY get 4 fractional bits and are centred horizontally, 32
     * pixels above the vertical centre. Modes other than 1 and 2 leave projScale as the previous
     * call set it.
     */
    public static final boolean projectPoint(int worldX, int worldY, int height, int elevation, int lateral, int mode) {
        boolean visible = true;
        int relativeX = worldX - anchorX >> 4;
        int relativeY = worldY - anchorY >> 4;
        int sideOffset = camDirY * relativeX - camDirX * relativeY >> 8;
        int forward;
        int depth;
        // points behind or too close to the camera are pushed to a fixed depth
        if ((depth = -(forward = camDirY * relativeY + camDirX * relativeX >> 8)) < 256) {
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
    public static int prevViewHeading;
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

    public static final boolean projectGroundPoint(int gx, int gy, int gz) {
        return projectPoint(gx, gy, gz, 0, 0, 0);
    }

    public static final void drawEdgeHitSpark() {
        long point = playerCar.probePoints[playerCar.hitProbe];
        projectGroundPoint((int) (point >> 32), (int) point, 0);
        // Runs in the race tick, outside the race view's clip, so projY is already in screen
        // coordinates (the view's 37-pixel offset is part of the full-screen centre).
        EffectPool.startSparks(projX >> 4, projY >> 4, 3, 5);
    }

    // Difficulty 4 gives 10, and each level below adds 3.
    public static final int scaleForLevel(int level) {
        return 10 + (4 - level) * 3;
    }

    public static final void prepareRaceView() {
        instance.leftEdges = instance.leftEdge;
        instance.rightEdges = instance.layoutGrid;
        viewHeading = playerCar.smoothHeading;
        prevViewHeading = playerCar.steerHeading;
        // The camera starts on the player's heading, so playerDepth below is measured from it.
        easedHeading = viewHeading;
        lastCamHeading = prevViewHeading;
        skylineOffset = 0;
        for (int i = 0; i < spriteAnim.length; i++) {
            spriteAnim[i] = 0;
        }
        levelScale = scaleForLevel(instance.difficulty);
        updateCamera();
        computeMids(playerCar);
        int rearX = rearMidX;
        int rearY = rearMidY;
        projectGroundPoint(rearX, rearY, 0);
        playerDepth = depthOf(projX, rearX, rearY);
        markDirty(true);
        frameToggle = 0;
    }

    public final void drawRaceFrame() {
        if (needsFullRedraw()) {
            frameToggle = 0;
        }
        // only every second frame is drawn
        frameToggle = ++frameToggle & 1;
        if (frameToggle == 0) {
            return;
        }
        if (needsFullRedraw()) {
            setRect(8388752L);
            fillRect(1118481);
            popClip();
        }
        setRect(158922178630L);
        updateCamera();
        drawScene();
        popClip();
        graphics.setColor(1118481);
        drawHLine(graphics, 0, 107, 128);
        setRect(8388752L);
        drawRaceHud();
        drawRaceProgress();
        popClip();
        EffectPool.render();
    }

    public final void drawScene() {
        clearBackground();
        drawSkyline(skylineShape, viewHeading >> 8, prevViewHeading >> 8);
        collectVisibleCars(spriteSlots);
        drawTrack(spriteSlots);
    }

    private static void clearBackground() {
        fillRect(2434341);
    }

    private static final void drawSkyline(byte[] shape, int heading, int previousHeading) {
        // unwrap the headings across the 0/360 boundary
        if (heading < 90 && previousHeading > 270) {
            heading += 360;
        } else if (heading > 270 && previousHeading < 90) {
            previousHeading += 360;
        }
        // Shift binds looser than minus, so this adds (heading - previousHeading) * 4. For example,
        // 5 against 355 unwraps to 365 - 355 = 10 and adds 40 instead of -1400.
        skylineOffset += heading - previousHeading << 2;
        drawSkylineStrip(shape, 1447446, screenWidth, screenHeight >> 1, skylineOffset);
    }

    private static final void drawSkylineStrip(byte[] shape, int color, int width, int horizon, int offset) {
        Graphics g = graphics;
        int x = width * (256 - (offset + 36000) % 255) >> 8;
        int index = 0;
        for (int block = 0; block < 10; block++) {
            int blockWidth = width * shape[index++] >> 8;
            int blockHeight = width * shape[index++] >> 8;
            int top;
            if ((top = horizon - blockHeight - 32) < 0) {
                blockHeight += top;
                top = 0;
            }
            if (x < width) {
                g.setColor(color);
            }
            fillRectangle(g, x, top, blockWidth, blockHeight);
            if (x + blockWidth > width) {
                g.setColor(color);
            }
            // wrapped copy so the strip scrolls seamlessly
            fillRectangle(g, x - width, top, blockWidth, blockHeight);
            x += blockWidth;
        }
    }

    public static final int nextSlot(int[] slots, int from) {
        for (int i = from + 1; i < 4; i++) {
            if (slots[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    public static final void collectVisibleCars(int[] slots) {
        for (int i = 0; i < 4; i++) {
            slots[i] = 0;
        }
        for (int i = 0; i < instance.racerCount; i++) {
            Racer car = cars[i];
            int diff = car.currentSegment - playerCar.currentSegment;
            int wrapped = diff + instance.segmentCount;
            int ahead;
            if ((ahead = ((diff < 0 ? -diff : diff) < (wrapped < 0 ? -wrapped : wrapped) ? diff : wrapped) % (instance.segmentCount - 1)) >= -1 && ahead < 7
                    && projectPoint(car.position.x, car.position.y, 0, 0, 0, 2)) {
                // packed as screen x (14 bits), screen y (14 bits) and car index
                slots[i] = 0x3fff & projX >> 4 | (0x3fff & projY >> 4) << 14 | i << 28;
                if (car == playerCar) {
                    playerSpriteSlot = slots[i];
                }
            }
        }
        // sort the slots by screen y
        for (int i = slots.length - 1; i >= 0; i--) {
            for (int j = 1; j <= i; j++) {
                if (slots[j - 1] << 4 >> 18 > slots[j] << 4 >> 18) {
                    int tmp = slots[j - 1];
                    slots[j - 1] = slots[j];
                    slots[j] = tmp;
                }
            }
        }
    }

    public static final long normalizeVec(long vec) {
        int vx = (int) (vec >> 32);
        int vy = (int) vec;
        int norm;
        if ((norm = sqrtFixed(mulFixed(vx, vx) + mulFixed(vy, vy))) != 0) {
            vx = divFixed(vx, norm);
            vy = divFixed(vy, norm);
        }
        return (long) vx << 32 | vy & 0xffffffffL;
    }

    public static int signedStep(int value, boolean reversed) {
        int weight = min(max(0, acosDegrees(value) * 3 >> 6), 1);
        return 1 + (reversed ? -weight : weight);
    }

    public static final void drawCar(Racer car, Racer viewer, int slot, int viewerSlot) {
        if (car.retired && car != viewer) {
            return;
        }
        int screenX = slot << 18 >> 18;
        int screenY = slot << 4 >> 18;
        int tilt = 0;
        boolean visible = true;
        int frame;
        if (car == viewer) {
            frame = 0;
            tilt = max(0, min(4096, 2048 + (car.travelHeading - car.smoothHeading) + 1024)) >> 11;
            drawTile(graphics, 0, 0, screenX, screenY, tilt);
        } else {
            int carIndex = slot >> 28;
            int viewerX = viewerSlot << 18 >> 18;
            int viewerY = viewerSlot << 4 >> 18;
            long toViewer = normalizeVec((long) (viewer.position.x - cameraX) << 32 | viewer.position.y - cameraY & 0xffffffffL);
            int degrees = Racer.wrapAngle(car.travelHeading);
            int facing = dotFixed((long) -scaledSin(degrees, 4096L) << 32 | -scaledSin(degrees + 90, 4096L) & 0xffffffffL, toViewer);
            // computeMids and projectGroundPoint overwrite shared statics, so each result is copied out before
            // the next call.
            computeMids(car);
            int frontX = frontMidX;
            int frontY = frontMidY;
            int rearX = rearMidX;
            int rearY = rearMidY;
            projectGroundPoint(frontX, frontY, 0);
            int frontProjX = projX;
            int frontProjY = projY;
            projectGroundPoint(rearX, rearY, 0);
            int rearProjX = projX;
            int rearProjY = projY;
            int depth = depthOf(rearProjX, rearX, rearY);
            // low 16 bits: animation counter, high 16 bits: current frame
            int counter = ((spriteAnim[carIndex] & 0xffff) + 1) % 1;
            spriteAnim[carIndex] = spriteAnim[carIndex] & ~0xffff | counter;
            frame = counter == 0 ? scaleByDepth(depth, 0, 2) : spriteAnim[carIndex] >> 16;
            spriteAnim[carIndex] = spriteAnim[carIndex] & 0xffff | frame << 16;
            if (playerDepth - depth >= -5) {
                tilt = signedStep(facing, sideOfLine(viewerX, viewerY, rearProjX >> 4, rearProjY >> 4, frontProjX >> 4, frontProjY >> 4));
                drawTile(graphics, carIndex, frame, screenX, screenY, tilt);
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
     * probePoints needs 4 entries. Shift binds looser than minus: x values of 10 and 20 give 10
     * + (10 >> 1) = 15.
     */
    public static void computeMids(Racer car) {
        long first = car.probePoints[0];
        long second = car.probePoints[1];
        long third = car.probePoints[2];
        long fourth = car.probePoints[3];
        frontMidX = (int) (first >> 32) + ((int) (second >> 32) - (int) (first >> 32) >> 1);
        frontMidY = (int) first + ((int) second - (int) first >> 1);
        rearMidX = (int) (third >> 32) + ((int) (fourth >> 32) - (int) (third >> 32) >> 1);
        rearMidY = (int) third + ((int) fourth - (int) third >> 1);
    }

    public static int depthOf(int projectedX, int worldX, int worldY) {
        projectGroundPoint(worldX + scaledSin(Racer.wrapAngle(viewHeading) + 90, 10000L), worldY + scaledSin(Racer.wrapAngle(viewHeading) + 90 + 90, 10000L), 0);
        return (projectedX >> 4) - (projX >> 4);
    }

    public static int scaleByDepth(int depth, int low, int high) {
        int distance = max(playerDepth - depth, 0);
        return min(distance * (high - low) / 30 + low, high);
    }

    public static final void drawCarSprite(Racer car, int x, int y, int frame, int tilt) {
        drawFrame(graphics, x, y, car == playerCar ? car.carType : cars[1].carType, frame, tilt, car.brakeLight);
        car.brakeLight = false;
    }

    public static final void drawTrack(int[] slots) {
        Graphics g = graphics;
        int playerSegment = playerCar.currentSegment;
        int prevLeftX = 0;
        int prevRightX = 0;
        int prevRightBase = 0;
        int prevLeftBase = 0;
        int carsPlaced = 0;
        drawTrail(playerSegment);
        // draw from the farthest segment towards the camera
        for (int step = 9; step >= 0; step--) {
            int segment;
            if ((segment = (playerSegment + step - 2) % instance.segmentCount) < 0) {
                segment += instance.segmentCount;
            }
            int[] left;
            projectPoint((left = instance.leftEdges[segment])[0], left[1], 0, 0, 0, 2);
            int leftX = projX >> 4;
            int leftY = projY >> 4;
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
            if (step != 9) {
                int rightDelta = farRightX - rightX;
                int leftDelta = farLeftX - leftX;
                if (rightDelta < 0) {
                    drawOrder[count++] = 1;
                    drawOrder[count++] = 2;
                }
                if (leftDelta > 0) {
                    drawOrder[count++] = 5;
                    drawOrder[count++] = 4;
                }
                if (carsPlaced == 0) {
                    int slot;
                    carsPlaced = (slot = nextSlot(slots, -1)) < 0 ? 1 : 0;
                    for (; slot >= 0; slot = nextSlot(slots, slot)) {
                        int packed = slots[slot];
                        if (AppTHQjuiced2.cars[packed >> 28].currentSegment == segment) {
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
                            setSeed(segment + 1 << 1);
                            drawMarker(nextSegment, 1);
                            break;
                        case 2:
                            g.setColor(blendRgb(15658734, 2434341, min(255, (scale >> 3) + (step << 2) + 100)));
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
                            g.setColor(blendRgb(15658734, 2434341, min(255, (scale >> 3) + (step << 2) + 100)));
                            if ((leftX < 0 && farLeftX > 128 || farLeftX < 0 && leftX > 128) && step > 5) {
                                break;
                            }
                            drawEdge(leftX, leftBase, farLeftX, farLeftBase);
                            drawPost(leftX, leftY, leftBase);
                            break;
                        case 5:
                            setSeed(segment + 1);
                            drawMarker(nextSegment, 0);
                            break;
                        default:
                            break;
                    }
                }
                if (nextSegment == 3) {
                    drawTrackMarking(0, nextSegment, 10);
                }
            }
        }
        drawBoostSparks(playerCar);
    }

    public static final void drawEdge(int x1, int y1, int x2, int y2) {
        drawLineSegment(graphics, x2, y2, x1, y1);
    }

    public static final void drawPost(int x, int top, int bottom) {
        drawVLine(graphics, x, top, bottom);
    }

    public static final void drawArrowRight() {
        Graphics g;
        (g = AppTHQjuiced2.graphics).setColor(15658734);
        int inset = 1;
        for (int x = 0; x < screenWidth - 1; x++) {
            drawLineSegment(g, x, inset, x, screenHeight - inset - 1);
            inset++;
        }
        g.setColor(1118481);
        drawLineSegment(g, 0, 0, screenWidth - 1, screenHeight - 1 >> 1);
        drawLineSegment(g, screenWidth - 1, screenHeight >> 1, 0, screenHeight - 1);
    }

    public static final void drawArrowLeft() {
        Graphics g;
        (g = AppTHQjuiced2.graphics).setColor(15658734);
        int inset = 1;
        for (int x = screenWidth - 1; x > 0; x--) {
            drawLineSegment(g, x, inset, x, screenHeight - inset - 1);
            inset++;
        }
        g.setColor(1118481);
        drawLineSegment(g, screenWidth - 1, 0, 0, screenHeight - 1 >> 1);
        drawLineSegment(g, 0, screenHeight >> 1, screenWidth - 1, screenHeight - 1);
    }

    public static final void drawArrowDown() {
        Graphics g;
        (g = AppTHQjuiced2.graphics).setColor(15658734);
        int inset = 1;
        for (int y = 0; y < screenHeight - 1; y++) {
            drawLineSegment(g, inset, y, screenWidth - inset - 1, y);
            inset++;
        }
        g.setColor(1118481);
        drawLineSegment(g, 0, 0, screenWidth - 1 >> 1, screenHeight - 1);
        drawLineSegment(g, screenWidth >> 1, screenHeight - 1, screenWidth - 1, 0);
    }

    public static final void drawArrowUp() {
        Graphics g;
        (g = AppTHQjuiced2.graphics).setColor(15658734);
        int inset = 1;
        for (int y = screenHeight - 1; y > 0; y--) {
            drawLineSegment(g, inset, y, screenWidth - inset - 1, y);
            inset++;
        }
        g.setColor(1118481);
        drawLineSegment(g, 0, screenHeight - 1, screenWidth - 1 >> 1, 0);
        drawLineSegment(g, screenWidth >> 1, 0, screenWidth - 1, screenHeight - 1);
    }

    public static final void drawNotchDown() {
        Graphics g;
        (g = AppTHQjuiced2.graphics).setColor(15658734);
        int row = 0;
        for (int length = screenWidth - 1; length >= 0; length -= 2) {
            g.drawLine(row, row, row + length, row);
            row++;
        }
        g.setColor(1118481);
        drawLineSegment(g, 0, 1, screenWidth >> 1, screenHeight - 1);
        drawLineSegment(g, screenWidth - 1, 1, screenWidth >> 1, screenHeight - 1);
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
        drawLineSegment(g, 0, screenHeight - 1, screenWidth, screenHeight - 1);
    }

    public final void drawMenuBox(Graphics g, int x, int y, int width, int height, int filled) {
        drawBox((getEntryId(getSelection()) & 0xf0000000) == 268435456 ? 15658734 : 16751052, g, x, y, width, height, filled);
    }

    public final void drawItemBox(Graphics g, int x, int y, int width, int height, int filled) {
        drawBox((getEntryId(getSelection()) & 0xf0000000) == 268435456 ? 15658734 : 16751052, g, x, y, width, height, filled);
    }

    public final void drawLevelBars(Graphics g, int x, int y, int width, int height, int level) {
        drawBars(g, x, y, width, level);
    }

    public final void drawLevelMeter(Graphics g, int x, int y, int width, int height, int level) {
        drawBars(g, x, y, width, level);
    }

    private static void drawBars(Graphics g, int x, int y, int width, int level) {
        int barWidth = width >> 2;
        int barX = x + 3 * barWidth;
        for (int bar = 4; bar > 0; bar--) {
            g.setColor(bar <= level ? 15658734 : 7829367);
            drawHLine(g, barX, y + 2, barX + barWidth - 2);
            drawHLine(g, barX + 1, y + 1, barX + barWidth - 1);
            drawHLine(g, barX + 2, y, barX + barWidth);
            barX -= barWidth;
        }
    }

    private static void drawBox(int color, Graphics g, int x, int y, int width, int height, int filled) {
        // shadow first, then the box in its own color
        g.setColor(1118481);
        g.drawRect(x + 1, y + 1, width - 1, height - 1);
        if (filled != 0) {
            fillRectangle(g, x + 2, y + 3, width - 4, height - 5);
        }
        g.setColor(color);
        g.drawRect(x, y, width - 1, height - 1);
        if (filled != 0) {
            fillRectangle(g, x + 2, y + 2, width - 4, height - 4);
        }
    }

    public static final boolean fullRedrawPending() {
        return needsFullRedraw();
    }

    public static final void drawMenu() {
        TextPanel menu;
        if ((menu = readLayer()) == null) {
            return;
        }
        setRect(3940864428802141L);
        menu.render(graphics);
        popClip();
        if (TextPanel.hasMoreBelow()) {
            setRect(32088735755993092L);
            drawArrowDown();
            popClip();
        }
        if (TextPanel.canScrollUp()) {
            setRect(32088370683772932L);
            drawArrowUp();
            popClip();
        }
    }

    public static final void drawBorder(int sides) {
        Graphics g;
        (g = AppTHQjuiced2.graphics).setColor(6710886);
        if ((sides & 1) != 0) {
            setRect(1689030256492547L);
            drawHLine(g, 3, 0, screenWidth - 4);
            drawHLine(g, 1, 1, 2);
            drawHLine(g, 0, 2, 0);
            drawHLine(g, screenWidth - 3, 1, screenWidth - 2);
            drawHLine(g, screenWidth - 1, 2, screenWidth - 1);
            popClip();
        }
        if ((sides & 8) != 0) {
            setRect(844613908889700L);
            drawVLine(g, 2, 0, 0);
            drawVLine(g, 1, 1, 2);
            if ((sides & 4) != 0) {
                drawVLine(g, 0, 3, screenHeight - 4);
                drawVLine(g, 1, screenHeight - 3, screenHeight - 2);
                drawVLine(g, 2, screenHeight - 1, screenHeight - 1);
            } else {
                drawVLine(g, 0, 3, screenHeight - 1);
            }
            popClip();
        }
        if ((sides & 2) != 0) {
            setRect(34340136137457764L);
            drawVLine(g, 0, 0, 0);
            drawVLine(g, 1, 1, 2);
            if ((sides & 4) != 0) {
                drawVLine(g, 2, 3, screenHeight - 4);
                drawVLine(g, 1, screenHeight - 3, screenHeight - 2);
                drawVLine(g, 0, screenHeight - 1, screenHeight - 1);
            } else {
                drawVLine(g, 2, 3, screenHeight - 1);
            }
            popClip();
        }
    }

    public static final void drawMenuScreen() {
        TextPanel menu = readLayer();
        setRect(1689060321263710L);
        fillRect(4079166);
        popClip();
        if (menu.fullScreen) {
            setRect(3940864428802141L);
            menu.render(graphics);
            popClip();
            return;
        }
        drawMenu();
    }
}
