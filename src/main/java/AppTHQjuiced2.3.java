import java.util.Timer;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQjuiced2 extends MIDlet implements PlayerListener, CommandListener, Runnable {





























	private static long elapsedTime;

















	public static boolean stateFlag;

	public static int posY;

	public static int posZ;

	public static final int[] keyMap;

	private static byte[] tempBytes;

	private static byte[] cacheBytes;

	private static byte[] spareBytes;

	private static final void drawSprite(Graphics g, int imageIndex, byte[] d, int x, int y, int frame) {
		int drawX = x + d[4];
		int drawY = y + d[5];
		int frameWidth = d[6] & 0xff;
		int frameHeight = d[7] & 0xff;
		byte anchor = d[2];
		int frameCount = d[9] & 0xff;
		int customType = d[8] & 0xff;
		if (customType > 0) {
			drawCustomSprite(customType, g, drawX, drawY, frameWidth, frameHeight, frame);
			return;
		}
		byte delay = d[3];
		int frameDelay;
		// the high bit scales the frame delay by ten
		if ((delay & 0x80) != 0) {
			// For example delay byte 0x85 gives 5*10 = 50.
			frameDelay = (delay & 0x7f) * 10;
		} else {
			frameDelay = delay & 0x7f;
		}
		int tile = frame;
		byte transform = 0;
		if (frameCount > 0) {
			// Four-byte frame entries (tile, transform, dx, dy) start at byte 10. For frame 23,
			// delay 5 and 3 frames: 23/5=4, 4%3=1, so entry 14. A zero delay with frames present
			// throws ArithmeticException.
			int entry = 10 + (frame / frameDelay % frameCount << 2);
			transform = d[1 + entry];
			drawX += d[2 + entry];
			drawY += d[3 + entry];
			tile = d[0 + entry];
		}
		boolean tiled = true;
		Image image = null;
		// A record with at most five bytes past its frame entries cuts tiles from one sheet,
		// unless the sheet is no bigger than one frame either way round. Longer records use one
		// image per tile.
		if (d.length <= 10 + (frameCount << 2) + 2 + 3) {
			image = getImage(imageIndex, 0);
			int width = image.getWidth();
			int height = image.getHeight();
			if (frameWidth == 0 || frameHeight == 0 || width <= frameWidth && height <= frameHeight
					|| height <= frameWidth && width <= frameHeight) {
				tiled = false;
			}
		} else {
			tiled = false;
		}
		if (tiled) {
			// Anchoring is applied here because drawTiledFrame always draws with TOP|LEFT (20).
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
		Image frameImage = getImage(imageIndex, tile);
		if (transform == 0) {
			g.drawImage(frameImage, drawX, drawY, anchor);
			return;
		}
		drawImageRegion(g, frameImage, drawX, drawY, anchor, transform);
	}

	public static final Font getDefaultFont() {
		return Font.getFont(Font.FONT_STATIC_TEXT, 0, 0);
	}

	public static final int measureString(int n, String s, int x, int y, int n2) {
		return drawString(n, graphics, s, x, y, n2);
	}

	public static final int drawObject(int index, Graphics g, Object obj, int offset, int length, int x, int y, int anchor) {
		byte fontType = extraData[index][0];
		if (fontType == 1) {
			return drawStyledText(index, g, obj, offset, length, x, y, anchor);
		}
		return instance.dispatchDraw(index, g, obj, offset, length, x, y, anchor);
	}

	public static final int drawString(int index, Graphics g, String s, int x, int y, int anchor) {
		return drawObject(index, g, s, 0, s.length(), x, y, anchor);
	}

	public static final int getCharAdvance(int index, char ch) {
		byte fontType = extraData[index][0];
		if (fontType == 1) {
			return getGlyphSpacing(extraData[index], ch);
		}
		byte d[] = extraData[index];
		// Type 0 forwards to font d[2]. A cycle of such fonts recurses until the stack overflows.
		// Type 1 has fixed metrics, and any other type goes to the instance dispatch methods.
		switch (d[1]) {
			case 0:
				return getCharAdvance(d[2], ch);
			case 1:
				return d[5];
			default:
				return instance.dispatchCharAdvance(index, ch);
		}
	}

	public static final int getCharOffset(int index, char ch) {
		byte fontType = extraData[index][0];
		if (fontType == 1) {
			return getGlyphOffsetX(extraData[index], ch);
		}
		byte d[] = extraData[index];
		switch (d[1]) {
			case 0:
				return getCharOffset(d[2], ch);
			default:
				return 0;
		}
	}

	public static final int measureObject(int index, Object obj) {
		if (obj instanceof String) {
			String s = (String) obj;
			return measureRange(index, (Object) s, 0, s.length());
		}
		// obj must be a String or a char[], or this throws ClassCastException.
		char[] s = (char[]) obj;
		return measureRange(index, (Object) s, 0, s.length);
	}

	public static final int measureRange(int index, Object obj, int offset, int length) {
		byte fontType = extraData[index][0];
		if (fontType == 1) {
			return measureStyledRange(index, obj, offset, length);
		}
		byte d[] = extraData[index];
		switch (d[1]) {
			case 0:
				return measureRange(d[2], obj, offset, length);
			case 1:
				return getLineOffset(index, length);
			default:
				return instance.dispatchMeasure(index, obj, offset, length);
		}
	}

	public static final int getTextWidth(int index) {
		byte fontType = extraData[index][0];
		if (fontType == 1) {
			return getPaddedWidth(index);
		}
		byte d[] = extraData[index];
		switch (d[1]) {
			case 0:
				return getTextWidth(d[2]);
			default:
				return d[4];
		}
	}

	public static final int getAscent(int index) {
		byte fontType = extraData[index][0];
		if (fontType == 1) {
			return getFullWidth(index);
		}
		byte d[] = extraData[index];
		switch (d[1]) {
			case 0:
				return getAscent(d[2]);
			default:
				return d[3];
		}
	}

	public static final boolean hasUnknownChar(String text, int fontIndex) {
		int len = text.length();
		for (int i = 0; i < len; ++i) {
			int index;
			char ch = text.charAt(i);
			// Markup characters are skipped here, since they are never drawn.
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

	public static final int getFontType(int index) {
		return extraData[index][0];
	}

	private static final int drawStyledText(int index, Graphics g, Object obj, int offset, int length, int x, int y, int anchor) {
		if (length == 0) {
			return 0;
		}
		byte d[] = extraData[index];
		boolean isString = obj instanceof String;
		y += d[3];
		byte rowImage = d[7];
		byte altImage = d[9];
		boolean hasAltImage = ((int) d[8]) != 0;
		int totalWidth = 0;
		totalWidth = getFullWidth(index);
		int rowWidth = 0;
		rowWidth = getWidth2(rowImage);
		int rowSpacing = 0;
		rowSpacing = (int) d[6];
		if ((anchor & Graphics.RIGHT) > 0) {
			x -= measureStyledRange(index, obj, offset, length);
		} else if ((anchor & Graphics.HCENTER) > 0) {
			x -= measureStyledRange(index, obj, offset, length) >> 1;
		}
		if ((anchor & Graphics.BOTTOM) > 0) {
			y -= totalWidth;
		} else if ((anchor & Graphics.VCENTER) > 0) {
			y -= totalWidth >> 1;
		} else if ((anchor & Graphics.BASELINE) > 0) {
			y -= totalWidth - (int) d[4];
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
			// An unknown glyph is drawn as a red box of one cell's size.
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
			x = xPos + getGlyphSpacing(d, ch);
			if (gIdx == -1 && i == offset + length - 1) {
				x += advance;
			}
		}
		if (length == 0) {
			return 0;
		}
		return x - startX;
	}

	private static final int getGlyphIndex(int index, char ch) {
		if (ch < '!' || ch > '\u0173') {
			return -1;
		}
		byte mappings = extraData[index][11];
		byte mappings2[] = dataChunks[mappings];
		return mappings2[ch - 33];
	}

	private static final int getGlyphAltIndex(int index, char ch) {
		if (ch < '!' || ch > '\u0173') {
			return -1;
		}
		byte mappings = extraData[index][11];
		byte mappings2[] = dataChunks[mappings];
		// The alternate table follows the main one, 339 entries in.
		return mappings2[339 + ch - 33];
	}

	private static final int getGlyphSpacing(byte d[], char ch) {
		if (ch < '!' || ch > '\u0173') {
			return 0;
		}
		if (d[10] != 0) {
			return d[12 + ch - 33] - d[1] + getWidth2(d[7]);
		}
		return getWidth2(d[7]);
	}

	private static final int getGlyphOffsetX(byte d[], char ch) {
		if (ch < '!' || ch > '\u0173') {
			if (d[2] < 0) {
				return getWidth2(d[7]);
			}
			return d[2];
		}
		return d[1] - getWidth2(d[7]);
	}

	private static final int measureStyledRange(int index, Object obj, int offset, int length) {
		byte d[] = extraData[index];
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
					// '}' removes itself and the two characters before it from the width, and '|'
					// has no width.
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
		byte d[] = extraData[index];
		return getHeight2(d[7]) - d[6];
	}

	private static final int getFullWidth(int index) {
		byte d[] = extraData[index];
		return getHeight2(d[7]) + d[3] + d[4];
	}

	private static final int getPaddedWidth(int index) {
		byte d[] = extraData[index];
		return getHeight2(d[7]) + d[3] + extraData[index][5];
	}

	private static final int getLineOffset(int index, int length) {
		byte d[] = extraData[index];
		if (length == 0) {
			return 0;
		}
		int vSpaceEnd = (int) d[5];
		// For example d[5]=6, d[6]=5 and length 3 give 6 + 2*5 = 16. An empty range gives 0.
		return vSpaceEnd + (length - 1) * (int) d[6];
	}

	public static final void buildCharSet() {
		// Steps through fonts 0 and 1, skipping fonts that are not styled or lack images. After
		// the last one it returns to -1 and clears the set, so the recursion always ends.
		++charSetIndex;
		if (charSetIndex >= 2) {
			charSetIndex = -1;
			charSet = null;
			markDirty(true);
			return;
		}
		byte type = extraData[charSetIndex][0];
		if (type != 1) {
			buildCharSet();
			return;
		}
		if (getImage(extraData[charSetIndex][7], 0) == null || getImage(extraData[charSetIndex][9], 0) == null) {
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
				return getDefaultB();
			default:
				return 0;
		}
	}

	public final int dispatchCharAdvance(int n, char c) {
		switch (n) {
			case 1:
				return getDefaultC();
			default:
				return 0;
		}
	}

	public final int dispatchMeasure(int n, Object o, int n2, int n3) {
		switch (n) {
			case 1:
				return getDefaultD();
			default:
				return 0;
		}
	}

	public static final int getPressedDirection() {
		// Earlier checks win when several directions are pressed. Only one direction bit is ever
		// returned.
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
			if ((frameTime & 1L << key) > 0L) {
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
		frameTime = 0L;
		heldNegative = 0L;
	}

	public static final void resetTouch() {
		pendingSlot = 0;
		pendingHead = 0;
	}

	public static final int getTouchIndex(int n, int n2) {
		int now = getEngineValue();
		int head = pendingSlot;
		int tail = pendingHead;
		// A press of slot n counts as negative if it was released after it was pressed, or if
		// fewer than n2 have passed since the press.
		if (n == head && (head < tail || (now - head) < n2)) {
			return -head;
		}
		return head;
	}

	public static final void clearReleasedKeys() {
		// Applies releases queued while the key was still unseen, then empties the queues, so a
		// press and release between two checks still counts once.
		pressedKeys &= -1L ^ elapsedTime;
		elapsedTime = 0L;
		frameTime &= -1L ^ lastTime2;
		lastTime2 = 0L;
		heldNegative &= -1L ^ pauseTime;
		pauseTime = 0L;
	}

	public static final void onKeyPressed(int n) {
		synchronized (lock) {
			lastMode = activeCount;
			if (n == 0) {
				return;
			}
			pendingSlot = getEngineValue();

			// The range checks keep each shift inside a 64-bit mask. Negative codes use bit -n, so
			// bit 0 of heldNegative is never set.
			if (n >= 0 && n <= 63) {
				frameTime |= 1L << n;
				// Cancels a release still queued for this key, so a quick re-press is not lost.
				lastTime2 &= -1L ^ 1L << n;
			} else if (n < 0 && n >= -63) {
				heldNegative |= 1L << -n;
				pauseTime &= -1L ^ 1L << -n;
			}
			if (isWaiting()) {
				return;
			}
			int action = mapKeyToAction(n);

			if (action != 0) {
				pressedKeys |= 1L << action;
				elapsedTime &= -1L ^ 1L << action;
			}
			handleKeyCode(n);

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
					// Actions without their own slot are dispatched negated. If nothing handles
					// the key, action 62 runs.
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
			pendingHead = getEngineValue();

			// If activeCount has moved on since the press, the bit is cleared now. Otherwise the
			// release is queued and clearReleasedKeys drops it later.
			if (activeCount > lastMode) {
				if (n >= 0 && n <= 63) {
					frameTime &= -1L ^ 1L << n;
				} else if (n < 0 && n >= -63) {
					heldNegative &= -1L ^ 1L << -n;
				}
			} else {

				if (n >= 0 && n <= 63) {
					lastTime2 |= 1L << n;
				} else if (n < 0 && n >= -63) {
					pauseTime |= 1L << -n;
				}
			}
			n = mapKeyToAction(n);

			if (n != 0) {
				if (activeCount > lastMode) {
					pressedKeys &= -1L ^ 1L << n;
				} else {

					elapsedTime |= 1L << n;
				}
			}
		}
	}

	public static final int stepIndex(int n, int n2, boolean b, int n3) {
		// n2 is a count. The index moves by n3 and wraps when b is set, or else clamps to 0..n2-1.
		// With wrapping, index 0, count 5 and step -1 give 4. A count of 0 yields -1. Keys are
		// cleared so one press moves one step.
		if (n3 != 0) {
			n += n3;
			--n2;
			if (n < 0) {
				n = b ? n2 : 0;
			}
			if (n > n2) {
				n = b ? 0 : n2;
			}
			clearPressedKeys();
			clearHeldKeys();
		}
		return n;
	}

	public static final int stepIndexFromInput(int n, int n2, boolean b) {
		return stepIndex(n, n2, b, dirY(getPressedDirection()));
	}

	public static final int mapKeyToAction(int n) {
		if (n == 0) {
			return 8;
		} else if (n == -6) {
			return 0;
		} else if (n == -7) {
			return 0;
		} else if (n == 55) {
			return 9;
		} else if (n == 57) {
			return 10;
		} else if (n == 49) {
			return 11;
		} else if (n == 51) {
			return 12;
		} else if (n == -5) {
			return 8;
		} else if (n == -1) {
			return 1;
		} else if (n == -2) {
			return 6;
		} else if (n == -3) {
			return 2;
		} else if (n == -4) {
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
				if (keyBuffer == 1927 && getLanguageCode() != null) {
					buildReport();
				}
				if (keyBuffer == 872) {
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

	public static final void loadGameData() {
		readRecordStore("juiced2gd");
	}

	public static final void readRecordStore(String name) {
		try {
			boolean exists = true;
			// create is false, so a missing store throws and leads to resetSave. Record 1 must fit
			// in byteTable.
			RecordStore rs = RecordStore.openRecordStore(name, !exists);
			if (rs == null) {
				resetSave(name);
				return;
			}
			if (rs.getNumRecords() == 0) {
				resetSave(name);
				return;
			}
			rs.getRecord(1, byteTable, 0);
			instance.readSave(name, byteTable, 0);
			rs.closeRecordStore();
		} catch (Exception e) {
			resetSave(name);
		}
	}

	public static final void writeRecordStore(String name) {
		try {
			boolean exists = true;
			int offset = 0;
			int size = instance.writeSave(name, byteTable, offset);

			RecordStore rs = RecordStore.openRecordStore(name, exists);
			// The first write adds record 1, and later writes overwrite it. Failures are ignored.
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
		// Big-endian: 0x01020304 becomes bytes 1,2,3,4. Returns offset+4.
		data[offset++] = (byte) (value >> 24);
		data[offset++] = (byte) (value >> 16);
		data[offset++] = (byte) (value >> 8);
		data[offset++] = (byte) value;
		return offset;
	}

	public static final int getCellValue(int index, int row, int col) {
		// Frames are stored row-major, with animFrameCounts[index] cells per row.
		return animFrames[index][animFrameCounts[index] * row + col];
	}

	public static final int getRowCount(int index) {
		return animFrames[index].length / animFrameCounts[index];
	}

	public static final int mulFixed(int value, int factor) {
		// 12 fraction bits, with a long product so large operands do not overflow: 8192 (2.0)
		// times 2048 (0.5) is 4096 (1.0).
		return (int) (value * (long) factor >> 12);
	}

	public static final int divFixed(int value, int divisor) {
		// A zero divisor throws ArithmeticException. divFixed(4096, 8192) is 2048 (0.5).
		return (int) (((long) value << 12) / divisor);
	}

	public static final int sqrtFixed(int value) {
		// Works on value<<12 so the root keeps 12 fraction bits: value 4096 (1.0) gives 4096,
		// value 16384 (4.0) gives 8192 (2.0). The first trial bit, 2^42, is the highest even bit
		// that value<<12 can reach.
		long val = (long) value << 12;
		long output_value = 0;
		long a_one = 4398046511104L;

		while (a_one != 0) {
			long temp = output_value + a_one;
			output_value >>= 1;

			if (temp <= val) {
				val -= temp;
				// Standard bit-by-bit root: each kept trial bit is subtracted, and the result
				// shifts right once per step.
				output_value += a_one;
			}
			a_one >>= 2;
		}
		return (int) output_value;
	}

	public static final int findAngleIndex(int input) {
		// Input is scaled by 16, and the search stops within 4 of an entry or when the range
		// closes. angleTable must be ascending.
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

	public static final int getComplementIndex(int n) {
		return 90 - findAngleIndex(n);
	}

	public static final int findWidthIndex(int n) {
		if (checkpoints == null) {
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
			checkpoints = checkpointsArray;
		}
		n <<= 4;
		int low = 0;
		int high = checkpoints.length - 1;
		int center = low + high >> 1;

		while (true) {
			int v = checkpoints[center] - n;
			if (v < 0) {
				v = -v;
			}
			// The tolerance 572 is half the first gap (1144). The result is an index from 0 to 45.
			if (v < 572) {
				break;
			}
			if (checkpoints[center] > n) {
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

	public static final void drawTiledFrame(Graphics g, int n, int n2, int n3, int n4, Image img, int n5, int n6) {
		// Columns in the sheet; max keeps it at least 1. A 64-wide sheet with 16x16 frames has 4
		// columns, so tile 6 is cut at (32,16).
		int count = max(n3, img.getWidth()) / n3;
		g.drawRegion(img, n5 % count * n3, n5 / count * n4, n3, n4, n6, n, n2, 20);
	}

}
