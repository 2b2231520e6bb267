import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQjuiced2 extends MIDlet implements PlayerListener, CommandListener, Runnable
{
    public static final Object[] slots_MIDI = new Object[3];
    public static int activeSlot = -1;
    private static final byte[] scratchBytes = new byte[3];
    private static Object soundHandle;
    private static boolean soundFlag;
    /**
     * Results of fitsText: 1 means the text is too wide or tall, 2 means a type-1 font and
     * hasUnknownChar rejected the text, and 3 means a line cannot end after a space, '-', '_' or
     * '|'.
     */
    private static int ACT_WARN = 1;
    private static int ACT_OFF = 2;
    private static int ACT_IDLE = 3;
    public static final String[] controlTagNames = new String[191];
    public static final int[] controlTagCrcs = new int[191];
    private static String checkedStrings;
    public static final int[] byteAngleTable = new int[91];
    /**
     * Load progress: [0] is the total and [1] the count done.
     */
    public static DataInputStream dataStream_STR;
    public static int GAME_MODE_VALUE2;
    public static int strKeyNext2;
    public static int strKeyLast2;
    public static int strKeyNext;
    private static boolean checkedRows;
    private static long firstStringEntry2;
    private static boolean checkSelections;
    private static boolean checkedText;
    public static boolean firstStringEntry;
    public static int refFrame;
    public static int refOverlay;
    private static byte[] refFramePtr;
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
    public int mapX;
    public static int updateAnim_count;

    public static Object readBlock(DataInputStream dataStream, int block)
    {
        try
        {
            byte[] buffer = new byte[block];
            AppTHQjuiced2.readInto(dataStream, buffer, 0, block);
            return buffer;
        }
        catch (Exception error_ReadBlock)
        {
            // Returns null rather than a partly filled buffer when the stream ends early or fails.
            return null;
        }
    }

    public final Object startSound(int sound)
    {
        Player midi = this.createPlayer(sound);
        if (midi != null)
            try
            {
                midi.start();
            }
            catch (Exception error_Start)
            {
            }

        // Returns the player even when start failed, and null only when creation failed.
        return midi;
    }

    public static void stopPlayer(Object midiPlayer)
    {
        // The cast sits outside the try, so a non-Player argument throws. A null argument is
        // absorbed by the catch.
        Player midi = (Player)midiPlayer;
        try
        {
            midi.stop();
            midi.deallocate();
        }
        catch (Exception error_Stop)
        {
        }
    }

    public final void removeListener(Object midi_obj)
    {
        Player midi = (Player)midi_obj;
        midi.removePlayerListener(this);
    }

    public static void checkActivePlayer()
    {
        // A slot stays active only while isMarked holds for it. Marked slots are also the ones
        // createPlayer sets to loop.
        if (AppTHQjuiced2.activeSlot != -1 && !isMarked(AppTHQjuiced2.activeSlot))
            AppTHQjuiced2.activeSlot = -1;
    }

    public static boolean isRealized(Object midiPlayer)
    {
        // True only in the STARTED state.
        return (((Player)midiPlayer).getState() == Player.STARTED);
    }

    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if ("deviceAvailable".equals(event))
            AppTHQjuiced2.refreshSelection();
        else if ("deviceUnavailable".equals(event))
        {
            try
            {
                // This wait of 2 s runs on the listener's thread, before the refresh.
                Thread.sleep(2000L);
            }
            catch (Exception error_Sleep)
            {
            }
            AppTHQjuiced2.refreshSelection();
        }
    }

    private final Player createPlayer(int idx)
    {
        Player p = null;
        try
        {
            byte[] b = (byte[])getSlot(idx);
            ByteArrayInputStream s = new ByteArrayInputStream(b);
            p = Manager.createPlayer(s, "audio/midi");
            s.close();
            AppTHQjuiced2.prepare(p, isMarked(idx));
            p.addPlayerListener(this);
            p.setMediaTime(0L);
        }
        catch (Exception error_CreatePlayer)
        {
        }
        // Null if creation failed. A failure after the player exists still returns that player.
        return p;
    }

    private static void prepare(Player player, boolean loop)
    {
        // -1 repeats without end and 1 plays once. The count is set before realize and prefetch.
        player.setLoopCount(loop ? -1 : 1);
        try
        {
            player.realize();
            player.prefetch();
        }
        catch (Exception error_Prepare)
        {
        }
    }

    public static final String getName(int key)
    {
        // Negative keys give null; keys of 191 or more throw.
        if (key < 0)
            return null;

        return AppTHQjuiced2.controlTagNames[key];
    }

    public static final String getSecondaryName(int key)
    {
        // key + 24 must stay below 191.
        return AppTHQjuiced2.controlTagNames[24 + key];
    }

    public static final int countMissing()
    {
        int count = 0;

        for (int keyId = 0; keyId < 191; keyId++)
        {
            // A key belongs to the mode when its mode cell shares a bit with GAME_MODE_VALUE2.
            // Keys outside the mode lose their names; a missing name is counted only if its offset
            // is nonzero.
            if ((getCellValue(5, keyId, 0) & GAME_MODE_VALUE2) != 0)
            {
                if (AppTHQjuiced2.controlTagNames[keyId] == null && AppTHQjuiced2.controlTagCrcs[keyId] != 0)
                    count++;
            }
            else
                AppTHQjuiced2.controlTagNames[keyId] = null;
        }

        return count;
    }

    public static final void openResource()
    {
        if (AppTHQjuiced2.dataStream_STR == null)
        {
            // Opened once per pass. readNextName closes and nulls the field at the end, so the
            // next pass reopens from the start.
            AppTHQjuiced2.dataStream_STR = new DataInputStream(instance.getClass().getResourceAsStream('/' + AppTHQjuiced2.getLanguageCode()));
            AppTHQjuiced2.strKeyLast2 = 0;
            AppTHQjuiced2.strKeyNext2 = -1;
            AppTHQjuiced2.nextResource2();
        }
    }

    public static final boolean readNextName()
    {
        boolean reading = false;

        while (AppTHQjuiced2.strKeyNext2 < 191 && !reading)
        {
            try
            {
                // controlTagCrcs holds each entry's absolute byte offset and strKeyLast2 the
                // position already reached, so this skip is relative. Offsets must rise in key
                // order because the stream only moves forward.
                AppTHQjuiced2.dataStream_STR.skipBytes(AppTHQjuiced2.controlTagCrcs[AppTHQjuiced2.strKeyNext2] - AppTHQjuiced2.strKeyLast2);
                int w1 = AppTHQjuiced2.dataStream_STR.readUnsignedShort();

                // Names already loaded are skipped, so each call adds at most one new name and the
                // caller repeats until this returns true.
                if (AppTHQjuiced2.controlTagNames[AppTHQjuiced2.strKeyNext2] == null)
                {
                    AppTHQjuiced2.controlTagNames[AppTHQjuiced2.strKeyNext2] = AppTHQjuiced2.dataStream_STR.readUTF();
                    AppTHQjuiced2.frameIndexMap[1]++;
                    reading = true;
                }
                else
                    AppTHQjuiced2.dataStream_STR.skipBytes(w1);

                // Example: an entry at offset 100 with w1 = 12 spans bytes 100..113 and leaves
                // strKeyLast2 at 114. An entry at 130 then needs a skip of 16.
                AppTHQjuiced2.strKeyLast2 = AppTHQjuiced2.controlTagCrcs[AppTHQjuiced2.strKeyNext2] + 2 + w1;
                AppTHQjuiced2.nextResource2();
            }
            catch (Exception error_NextName)
            {
            }
        }

        if (AppTHQjuiced2.strKeyNext2 == 191)
        {
            try
            {
                AppTHQjuiced2.dataStream_STR.close();
            }
            catch (Exception error_CloseAssets2)
            {
            }

            AppTHQjuiced2.dataStream_STR = null;
            return true; // Finished parsing strings
        }

        return false; // Strings remaining to parse
    }

    public static final void buildReport()
    {
        // A call made while a report exists clears it, so calls alternate between building and
        // clearing.
        if (AppTHQjuiced2.checkedStrings != null)
        {
            AppTHQjuiced2.checkedStrings = null;
            markDirty(true);
        }
        else
        {
            // Mode -1 sets every bit, so every key with a nonzero mode cell is loaded and checked,
            // not only the keys of the current mode.
            int e = AppTHQjuiced2.GAME_MODE_VALUE2;
            AppTHQjuiced2.GAME_MODE_VALUE2 = -1;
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
                        // 0 means the text fits. Any other result is listed as "key:result",
                        // separated by ", ".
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

            // Restoring the mode and recounting drops names outside it and reloads any that are
            // missing, so the name table matches the mode again.
            AppTHQjuiced2.GAME_MODE_VALUE2 = e;
            countMissing();
            AppTHQjuiced2.openResource();
            while (!AppTHQjuiced2.readNextName()) ;

            AppTHQjuiced2.checkedStrings = s.toString();
        }
    }

    public static final void drawReport(Graphics g, int w, int h)
    {
        if (AppTHQjuiced2.checkedStrings != null)
        {
            if (AppTHQjuiced2.checkedStrings.length() > 0)
            {
                g.setColor(16711680);
                // Only the top half is filled. A non-empty report is drawn over it from the
                // top-left corner; an empty one shows only the fill.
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

    private static void nextResource2()
    {
        AppTHQjuiced2.strKeyNext2++;

        // Skips keys outside the mode and keys with offset 0. Stops at 191 when none remain.
        while (AppTHQjuiced2.strKeyNext2 < 191 && ((getCellValue(5, AppTHQjuiced2.strKeyNext2, 0) & GAME_MODE_VALUE2) == 0 || AppTHQjuiced2.controlTagCrcs[AppTHQjuiced2.strKeyNext2] == 0))
            AppTHQjuiced2.strKeyNext2++;

    }

    private static final int fitsText(String text, int width, int height, int indent, boolean noMarkUp, boolean markup)
    {
        if (getFontType(indent) == 1 && AppTHQjuiced2.hasUnknownChar(text, indent))
            return ACT_OFF;

        int n4 = getAscent(indent);

        // Three checks: wrapped lines whose measured height must fit, wrapped text judged by the
        // font ascent alone, or one unwrapped line measured against both limits.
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
            // For font type 1 the height checked is getFieldWidth instead of the ascent.
            int n6 = (getFontType(indent) == 1 ? getFieldWidth(indent) : n4);
            int n7 = AppTHQjuiced2.measureObject(indent, text);
            if (n7 <= width && n6 <= height)
                return 0;
            else
                return ACT_WARN;
        }
    }

    /**
     * Called as (text, width, font), so the second parameter is the width and the third the font.
     * A line may only end after a space, '-', '_' or '|'; a break anywhere else returns false.
     */
    private static final boolean matchesWords(String text, int indent, int sourceLine)
    {
        int length = text.length();
        int i = 0;

        while (i < length)
        {
            int lineStart;
            // A zero length ends the scan and accepts the text.
            if ((lineStart = measureLineLength(sourceLine, indent, text, i)) == 0)
                return true;

            i += lineStart;
            if (i < length)
            {
                char prevChar;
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

    public static final int max(int valueA, int valueB)
    {
        if (valueA > valueB)
            return valueA;

        return valueB;
    }

    public static final int min(int a, int b)
    {
        if (a < b)
            return a;
        else
            return b;
    }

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
        // Returns the square root rounded down, and 0 for negative input. Example: 10 gives 3. The
        // starting bit 0x10000000 is the highest power of four below 2^31.
        int a = 0;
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
        // Java's % keeps the sign. So -30 stays -30 here, becomes 330 below, and yields -table[30]
        // through the fourth quadrant.
        int i = angleDeg % 360;
        long l = 0L;

        if (i < 0)
            i = 360 + i;

        // The other quadrants mirror entries 0..90: f(180 - a) = f(a) and f(a + 180) = -f(a).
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

        // The product is taken in long so a 16.16 value times length cannot overflow before the
        // shift.
        return (int)((l * length) >> 16);
    }

    public static final int randomBelow(int bound)
    {
        // bound must be positive; zero throws ArithmeticException.
        int rand = ThisRandom.nextRandom();
        if (rand < 0)
            rand = -rand;

        return rand % bound;
    }

    public static final byte[] toBytes(String str)
    {
        byte[] b = new byte[str.length()];
        // Only the low 8 bits of each char are kept, so characters above 255 change.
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
                // At most two digits and the closing brace are examined, so index must be 0..99.
                // "{}" counts as marker 0.
                while (j < i + 4 && j < report.length())
                {
                    int digit = report.charAt(j) - '0';
                    if (digit < 0 || digit >= 10)
                    {
                        if (digit == ('}' - '0') && n == index)
                        {
                            report.delete(i, ++j);
                            report.insert(i, value);
                            // Moving past the inserted text keeps markers inside value from being
                            // replaced. Every marker with a matching number is replaced.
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
     * Returns field number limiter, counted from 0, of a delim-separated string. Example:
     * ("ab;cd;ef", 1, ';') gives "cd".
     */
    public static final String findTag(String initString, int limiter, char delim)
    {
        int strLen = initString.length();
        int firstIndex = 0;
        do
        {
            if (firstIndex >= strLen - 1)
                break;

            int lastIndex = initString.indexOf(delim, firstIndex);
            if (lastIndex == -1)
                lastIndex = strLen;

            if (limiter != 0)
                --limiter;
            else
                return initString.substring(firstIndex, lastIndex);

            firstIndex = lastIndex + 1;
        }
        while (true);

        return null;
    }

    public static final int bitCount(int value)
    {
        int bitCount = 0;
        // The mask shifts out after 32 steps, so all bits are counted, including the sign bit.
        for (int bitMask = 1; bitMask != 0; bitMask <<= 1)
            if ((value & bitMask) != 0)
                bitCount++;

        return bitCount;
    }

    public static final int dirX(int value)
    {
        // In x, bit 2 steps +1 and bit 8 steps -1; dirY uses bit 4 for +1 and bit 1 for -1.
        // Setting both bits of an axis cancels to 0.
        return ((((value & 2) == 0) ? 0 : 1) + (((value & 8) == 0) ? 0 : -1));
    }

    public static final int dirY(int value)
    {
        return ((((value & 4) == 0) ? 0 : 1) + (((value & 1) == 0) ? 0 : -1));
    }

    public static int combineHash(long longA, long longB)
    {
        // Each long packs x in the high 32 bits and y in the low 32, the same layout angleOf
        // reads.
        return AppTHQjuiced2.mulFixed((int)(longA >> 32), (int)(longB >> 32)) + AppTHQjuiced2.mulFixed((int)longA, (int)longB);
    }

    public static final int angleOf(long direction)
    {
        int dirX = (int)(direction >> 32);
        int dirY = (int)direction;

        // Axis directions return early, so divFixed never divides by zero. (0, 0) returns 270.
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
                // The smaller component is always divided by the larger, so the ratio never
                // exceeds one and the lookup covers one octant. The branches mirror that octant
                // into place.
                if (absDirX > absDirY)
                    return AppTHQjuiced2.findWidthIndex(AppTHQjuiced2.divFixed(absDirY, absDirX));
                else
                    return 90 - AppTHQjuiced2.findWidthIndex(AppTHQjuiced2.divFixed(absDirX, absDirY));
            }

            // Assume dirY < 0
            if (absDirX > absDirY)
                return 360 - AppTHQjuiced2.findWidthIndex(AppTHQjuiced2.divFixed(absDirY, absDirX));
            else
                return 270 + AppTHQjuiced2.findWidthIndex(AppTHQjuiced2.divFixed(absDirX, absDirY));
        }

        // Assume dirX < 0
        if (dirY > 0)
        {
            if (absDirX > absDirY)
                return 180 - AppTHQjuiced2.findWidthIndex(AppTHQjuiced2.divFixed(absDirY, absDirX));
            else
                return 90 + AppTHQjuiced2.findWidthIndex(AppTHQjuiced2.divFixed(absDirX, absDirY));
        }

        // Assume dirY < 0
        if (absDirX > absDirY)
            return 180 + AppTHQjuiced2.findWidthIndex(AppTHQjuiced2.divFixed(absDirY, absDirX));
        else
            return 270 - AppTHQjuiced2.findWidthIndex(AppTHQjuiced2.divFixed(absDirX, absDirY));
    }

    public static final boolean isBlocked(int sequence)
    {
        // No sequence index lies in the range -1..-1, so only sequences enabled by the mode bits
        // are loaded. Returns true once everything is loaded and the one-second minimum has
        // passed.
        return updateState(sequence, -1, -1, false, false);
    }

    public static final int getMode2()
    {
        return AppTHQjuiced2.GAME_MODE_VALUE2;
    }

    public static final void markDirty()
    {
        AppTHQjuiced2.checkedText = true;
    }

    public static final int readResource(String name)
    {
        int bytesRead = 0;
        try
        {
            DataInputStream dataStream = new DataInputStream(instance.getClass().getResourceAsStream(name));
            // Returns the count from a single read, or 0 when opening or reading fails.
            bytesRead = dataStream.read(AppTHQjuiced2.byteTable);
            dataStream.close();
        }
        catch (Exception error_ReadResource)
        {
        }

        return bytesRead;
    }

    public static final int readInto(DataInputStream dataStream, byte[] buffer, int offset, int blockSize) throws Exception
    {
        // Throws EOFException if fewer than blockSize bytes remain, so the returned value is
        // always blockSize.
        dataStream.readFully(buffer, offset, blockSize);
        return blockSize;
    }

    private static final boolean updateState(int mode, int animIndex, int animCount, boolean discardFirst, boolean initialLoad)
    {
        // Nothing is loaded here: progress is set to a total of 1 with none done.
        if (AppTHQjuiced2.isSupported())
        {
            AppTHQjuiced2.frameIndexMap[0] = 1;
            AppTHQjuiced2.frameIndexMap[1] = 0;
            return false;
        }
        long suggestedT2 = ThisRandom.nowMillis();
        if (!AppTHQjuiced2.checkSelections)
        {
            AppTHQjuiced2.firstStringEntry2 = suggestedT2;
            int max;
            AppTHQjuiced2.checkedRows = ((max = AppTHQjuiced2.instance.computeScore()) == 0);
            if (!AppTHQjuiced2.checkedRows)
            {
                AppTHQjuiced2.frameIndexMap[0] = max;
                AppTHQjuiced2.frameIndexMap[1] = 0;
            }
            AppTHQjuiced2.checkSelections = true;
        }
        // A markDirty call, or any change of mode or range, restarts the cycle. This call only
        // recomputes what is needed and returns false, so completion takes at least one more call.
        if (AppTHQjuiced2.checkedText || mode != AppTHQjuiced2.GAME_MODE_VALUE2 || animIndex != AppTHQjuiced2.drawIndex || animCount != AppTHQjuiced2.strKeyNext)
        {
            AppTHQjuiced2.checkedText = false;
            AppTHQjuiced2.GAME_MODE_VALUE2 = mode;
            AppTHQjuiced2.drawIndex = animIndex;
            AppTHQjuiced2.strKeyNext = animCount;
            // When the queue is already done, progress restarts from zero. Otherwise the queue
            // count set above is kept and these totals are added to it.
            if (AppTHQjuiced2.checkedRows)
            {
                AppTHQjuiced2.frameIndexMap[0] = 0;
                AppTHQjuiced2.frameIndexMap[1] = 0;
            }
            int max = 0;
            // byteBuffer holds one need flag per image and needs at least imageCount entries.
            // Images not used by a visible sequence are released below.
            for (int i = 0; i < AppTHQjuiced2.imageCount; i++)
                AppTHQjuiced2.byteBuffer[i] = 0;
            // Only the first 16 sequences are considered.
            for (int ii = 0; ii < 16; ii++)
            {
                if (isVisible(ii))
                {
                    int f = frameCount(ii);
                    for (int iii = 0; iii < f; iii++)
                         AppTHQjuiced2.byteBuffer[frameIndexAt(ii, iii)] = 1;
                }
            }
            for (int i = 0; i < AppTHQjuiced2.imageCount; i++)
            {
                if (AppTHQjuiced2.byteBuffer[i] == 0)
                     AppTHQjuiced2.images[i] = null;
                else if (AppTHQjuiced2.images[i] == null)
                    max++;
            }
            // strKeyNext2 is reused: the image stage walks it over images from 0, and openResource
            // resets it to -1 before the name stage uses it as a key index.
            AppTHQjuiced2.strKeyNext2 = 0;
            AppTHQjuiced2.firstStringEntry = true;
            AppTHQjuiced2.dirty2 = (max == 0);
            int max2;
            AppTHQjuiced2.dirty3 = ((max2 = countSlots()) == 0);
            int max3;
            AppTHQjuiced2.dirty = ((max3 = countMissing()) == 0);
            // The counts of missing images, chunks and names are added to the progress total.
            AppTHQjuiced2.frameIndexMap[0] += max + max2 + max3;
            if (initialLoad)
                System.gc();

            return false;
        }
        else if (AppTHQjuiced2.dirty && AppTHQjuiced2.dirty2 && AppTHQjuiced2.dirty3 && AppTHQjuiced2.checkedRows)
        {
            // Completion is reported no sooner than 1000 ms after the cycle's first call. Clearing
            // checkSelections makes the next call start a new cycle.
            if (suggestedT2 - AppTHQjuiced2.firstStringEntry2 < 1000L)
                return false;

            AppTHQjuiced2.checkSelections = false;
            return true;
        }
        else
        {
            int acceptableJavaDelay_ms = AppTHQjuiced2.frameDelay;
            while (loadStep() && discardFirst && ThisRandom.nowMillis() - suggestedT2 < acceptableJavaDelay_ms) ;

            return false;
        }
    }


    private static boolean loadStep()
    {
        try
        {
            // Stages run in a fixed order: images, readChunk, names, then processQueue. False is
            // returned only when all four are done.
            if (!AppTHQjuiced2.dirty2)
            {
                int max = 0;
                // At most one image is decoded per call, since max becomes 1. Images not flagged
                // in byteBuffer, or already loaded, only advance the index.
                while (AppTHQjuiced2.strKeyNext2 < AppTHQjuiced2.imageCount && max == 0)
                {
                    if (AppTHQjuiced2.dataStream_STR == null)
                    {
                        // dataStream_STR is shared by the image and name stages. Each stage closes
                        // and nulls it when finished, and loadStep runs one stage at a time, so
                        // the next stage can open its own resource.
                        AppTHQjuiced2.dataStream_STR = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                        AppTHQjuiced2.dataStream_STR.skipBytes(5);
                    }
                    int k = AppTHQjuiced2.readBlockId(AppTHQjuiced2.strKeyNext2);
                    if (AppTHQjuiced2.strKeyNext2 != 0 && k != AppTHQjuiced2.readBlockId(AppTHQjuiced2.strKeyNext2 - 1))
                    {
                        AppTHQjuiced2.refFrameLoaded = false;
                        // firstStringEntry stays true while the previous block's reference data is
                        // still unread, so it is skipped here to keep the stream aligned with the
                        // block just entered. Once decodeImage reads that data, the flag is false
                        // and nothing is skipped.
                        if (AppTHQjuiced2.firstStringEntry)
                        {
                            AppTHQjuiced2.refFrame = AppTHQjuiced2.dataStream_STR.readUnsignedShort();
                            AppTHQjuiced2.refOverlay = AppTHQjuiced2.dataStream_STR.readUnsignedShort();
                            AppTHQjuiced2.dataStream_STR.skipBytes(AppTHQjuiced2.refFrame * AppTHQjuiced2.refOverlay);
                        }
                        AppTHQjuiced2.firstStringEntry = true;
                    }
                    // True when an earlier image of this block was decoded since the block began,
                    // so refFramePtr already holds this block's reference and decodeImage must not
                    // read it again.
                    boolean refFrame = AppTHQjuiced2.isSameBlock(k, AppTHQjuiced2.strKeyNext2);
                    if (AppTHQjuiced2.byteBuffer[AppTHQjuiced2.strKeyNext2] == 1 && AppTHQjuiced2.images[AppTHQjuiced2.strKeyNext2] == null)
                    {
                        AppTHQjuiced2.firstStringEntry = false;
                        AppTHQjuiced2.images[AppTHQjuiced2.strKeyNext2] = loadImage(refFrame);
                        max = 1;
                    }
                    AppTHQjuiced2.strKeyNext2++;
                }
                boolean emp;
                if (AppTHQjuiced2.strKeyNext2 == AppTHQjuiced2.imageCount)
                {
                    AppTHQjuiced2.dataStream_STR.close();
                    AppTHQjuiced2.dataStream_STR = null;
                    emp = true;
                }
                else
                    emp = false;

                AppTHQjuiced2.dirty2 = emp;
                return true;
            }
            else if (!AppTHQjuiced2.dirty3)
            {
                AppTHQjuiced2.openStream();
                AppTHQjuiced2.dirty3 = AppTHQjuiced2.readChunk();
                return true;
            }
            else if (!AppTHQjuiced2.dirty)
            {
                AppTHQjuiced2.openResource();
                AppTHQjuiced2.dirty = AppTHQjuiced2.readNextName();
                return true;
            }
            else if (!AppTHQjuiced2.checkedRows)
            {
                AppTHQjuiced2.checkedRows = AppTHQjuiced2.instance.processQueue();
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


    public static final void drawFrame(Graphics g, int sequence, int x, int y)
    {
        AppTHQjuiced2.drawImage(g, sequence, x, y, 0);
    }

    public static final void drawImage(Graphics g, int sequence, int x, int y, int mode)
    {
        AppTHQjuiced2.drawSprite(g, sequence, AppTHQjuiced2.imageHeaders[sequence], x, y, mode);
    }

    public static final void drawImageFlipped(Graphics g, int sequence, int x, int y, int pivotX, int pivotY, int mode)
    {
        int pivotMode;
        // Flag 8 moves x by the full pivotX, otherwise flag 1 moves it by half (pivotX 40 gives
        // +20). Flags 0x20 and 2 do the same for y.
        if (((pivotMode = AppTHQjuiced2.imageHeaders[sequence][2]) & 8) > 0)
            x += pivotX;
        else if ((pivotMode & 1) > 0)
            x += (pivotX >> 1);

        if ((pivotMode & 0x20) > 0)
            y += pivotY;
        else if ((pivotMode & 2) > 0)
            y += (pivotY >> 1);

        AppTHQjuiced2.drawSprite(g, sequence, AppTHQjuiced2.imageHeaders[sequence], x, y, mode);
    }

    public static final int getWidth2(int sequenceIndex)
    {
        return AppTHQjuiced2.imageHeaders[sequenceIndex][6] & 0xff;
    }

    public static final int getHeight2(int sequenceIndex)
    {
        return AppTHQjuiced2.imageHeaders[sequenceIndex][7] & 0xff;
    }

    public static final Image getImage(int sequenceIndex, int frameIndex)
    {
        int frame = frameIndexAt(sequenceIndex, frameIndex);
        return AppTHQjuiced2.images[frame];
    }

    public static final boolean isVisible(int sequenceIndex)
    {
        return (AppTHQjuiced2.imageHeaders[sequenceIndex] != null) && ((getCellValue(6, sequenceIndex, 0) & GAME_MODE_VALUE2) != 0 || (AppTHQjuiced2.drawIndex <= sequenceIndex && sequenceIndex <= AppTHQjuiced2.strKeyNext));
    }

    /**
     * Walks back through earlier images with the same block id until it finds a loaded one.
     * loadStep clears refFrameLoaded at every block boundary, so an image from an older block
     * cannot count.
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

    public static final int readBlockId(int sequenceIndex)
    {
        byte[] b_pointer;
        return ((b_pointer = AppTHQjuiced2.imageInfo[sequenceIndex])[3] & 0xff) << 8 | (b_pointer[4] & 0xff);
    }

    public static final int frameCount(int sequenceIndex)
    {
        int offset;
        byte[] b_pointer;
        // Byte 9 counts 4-byte entries that start at offset 10. A 2-byte frame count and 2-byte
        // frame indices follow them, all big-endian. Example: byte 9 = 3 puts the count at 22 and
        // frame i at 24 + 2i.
        offset = 10 + (((b_pointer = AppTHQjuiced2.imageHeaders[sequenceIndex])[9] & 0xff) << 2);
        return (b_pointer[offset] & 0xff) << 8 | (b_pointer[offset + 1] & 0xff);
    }

    public static final int frameIndexAt(int sequenceIndex, int frameIndex)
    {
        int offset;
        byte[] b_pointer;
        offset = 10 + (((b_pointer = AppTHQjuiced2.imageHeaders[sequenceIndex])[9] & 0xff) << 2) + 2 + (frameIndex << 1);
        return (((b_pointer[offset] & 0xff) << 8) | (b_pointer[offset + 1] & 0xff));
    }

    public static final Image loadImage(boolean refFrame) throws Exception
    {
        byte[] data = null;
        Image image = AppTHQjuiced2.decodeImage(refFrame);
        // Counted toward progress even when decodeImage returned null.
        AppTHQjuiced2.frameIndexMap[1]++;
        return image;
    }

    private static final Image decodeImage(boolean k) throws Exception
    {
        Image decodedImage = null;
        byte[] b_imageInfo;
        // Bytes 0..1 select the imageData entry, and byte 2 is passed to packZlibPng.
        int ssId = ((b_imageInfo = AppTHQjuiced2.imageInfo[AppTHQjuiced2.strKeyNext2])[0] & 0xff) << 8 | (b_imageInfo[1] & 0xff);
        int l = b_imageInfo[2] & 0xff;
        if (!k)
        {
            AppTHQjuiced2.refFrame = AppTHQjuiced2.dataStream_STR.readUnsignedShort();
            AppTHQjuiced2.refOverlay = AppTHQjuiced2.dataStream_STR.readUnsignedShort();
            AppTHQjuiced2.refFramePtr = new byte[AppTHQjuiced2.refFrame * AppTHQjuiced2.refOverlay];
            AppTHQjuiced2.refFrameLoaded = true;
            AppTHQjuiced2.readInto(AppTHQjuiced2.dataStream_STR, AppTHQjuiced2.refFramePtr, 0, AppTHQjuiced2.refFrame * AppTHQjuiced2.refOverlay);
        }
        byte[] decompressor = AppTHQjuiced2.imageData[ssId];
        int colorSystem;
        // An Image is built here only when byte 5 is zero; otherwise the data goes to
        // dispatchBytes and null is returned.
        if ((colorSystem = b_imageInfo[5] & 0xff) > 0)
            AppTHQjuiced2.dispatchBytes(colorSystem, decompressor.length, decompressor, 0, null, AppTHQjuiced2.refFrame, AppTHQjuiced2.refOverlay, AppTHQjuiced2.refFramePtr);
        else
        {
            int pngSize = AppTHQjuiced2.packZlibPng(AppTHQjuiced2.byteTable, AppTHQjuiced2.refFramePtr, AppTHQjuiced2.refFrame, AppTHQjuiced2.refOverlay, decompressor, l);
            decodedImage = AppTHQjuiced2.createImageFromBytes(AppTHQjuiced2.byteTable, pngSize);
        }
        return decodedImage;
    }

}
