import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQjuiced2 extends MIDlet implements PlayerListener, CommandListener, Runnable {






	public static int screenWidth;







	public static int boardY2;

	private static boolean checkPending;



	// or null







	private static final TextPanel[] panels;

	// length of each wrapped line, -1 after the last one
	private static short cw[];

	private static int _nMaxLineWidth;



	public static int playStartTime;

	private static long[] timeStamps;




	public static int[] dataTable;



	public static boolean eventPending;






	public static boolean optionEnabled;

	public static int[] stateValues;

	public int[][] grid;

	public int[] values;

	public static final int[] lookupTable;



	private static byte[] rawData;
	private static byte[] packedData;
	private static byte[] workBuffer;

	public static void paint(Graphics gfx, int width, int height) {
		if (!isPaused3()) {
			cache.update();
			// Once frameCounter reaches endTime, action 61 is dispatched on every frame that is
			// not paused.
			if (frameCounter >= endTime) {
				dispatchAction(61);
			}
			int cell = getCellValue(0, carSpeed, 0);
			// The low byte of the cell runs every frame. The top byte runs only once after
			// initDone, guarded by flagsChanged.
			executeAction(cell & 0xFF);
			if (initDone) {
				if (!flagsChanged) {
					flagsChanged = true;
					executeAction(cell >>> 24);
				}
				if (!active) {
					active = true;
					int channel = (getCellValue(
					      0, carSpeed, 1) >> 8) & 0xFF;
					// 0xFF in this byte means no worker is started.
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
		// The clip is reset to the full area even while paused, so the paused screen is still
		// drawn.
		emulatorSet(gfx, 0, 0, width, height);
		paintScreen(gfx);
		runPendingAction();
	}

	public static boolean isWaiting() {
		return isPaused3()
		;
	}

	public final void refreshCommands() {
		// Old commands are removed first so that a refresh never leaves duplicates on the canvas.
		synchronized (lock) {
			if (resumeCommand != null) {
				canvas2.removeCommand(resumeCommand);
			}
			if (leftLabelCommand != null) {
				canvas2.removeCommand(leftLabelCommand);
			}
			leftLabelCommand = resumeCommand = null;
			if (isPaused3()) {
				String resumeStr = getResumeText();
				// The paused command is created once and reused, because commandAction recognises
				// it by identity.
				if (selectCommand == null) {
					selectCommand = new Command(resumeStr, Command.OK, 1);
				}
				resumeCommand = selectCommand;
				canvas2.addCommand(resumeCommand);
			} else if (hasExtraOption()) {
				String selectStr = getSelectText();
				String exitStr = getExitText();
				resumeCommand = new Command(selectStr, Command.OK, 1);
				canvas2.addCommand(resumeCommand);
				leftLabelCommand = new Command(exitStr, Command.BACK, 1);
				canvas2.addCommand(leftLabelCommand);
			} else {
				String s;
				if ((s = getPrimaryLabel()) != null) {
					resumeCommand = new Command(s, Command.OK, 1);
					canvas2.addCommand(resumeCommand);
				}
				String s1;
				if ((s1 = getSecondaryLabel()) != null) {
					leftLabelCommand = new Command(s1, Command.BACK, 1);
					canvas2.addCommand(leftLabelCommand);
				}
				// With no labels, backCommand is shown. Storing it in resumeCommand lets the next
				// refresh remove it, and commandAction ignores it.
				if (s == null && s1 == null) {
					resumeCommand = backCommand;
					canvas2.addCommand(backCommand);
				}
			}
		}
	}

	public final void commandAction(Command c, Displayable d) {
		synchronized (lock) {
			// Commands from any other displayable are ignored.
			if (d != canvas2) {
				return;
			}
			if (isPaused3()) {
				if (c == selectCommand) {
					resumeGame();
					refreshCommands();
				}
			} else {
				if (c == backCommand) {
					return;
				}
				if (c == resumeCommand) {
					// Choice 0 is tried first, with 5 as the fallback; the left command uses 1,
					// then 3.
					if (!tryApplyChoice(0)) {
						tryApplyChoice(5);
					}
				} else if (c == leftLabelCommand) {
					if (!tryApplyChoice(1)) {
						tryApplyChoice(3);
					}
				}
			}
		}
	}

	public static String getLanguageCode() {
		return languageCode;
	}

	public static boolean hasExtraOption() {
		return getState2() == 3
		;
	}

	/**
	 * The first call only picks the language, because languageCode is still null. Later calls
	 * index the language resource and drop cached strings so they are read again in the new
	 * language.
	 */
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
				// Three header bytes are skipped; together with the two-byte count this is why
				// offset starts at 5.
				f.readUnsignedByte();
				f.readUnsignedByte();
				f.readUnsignedByte();
				maxKey = f.readUnsignedShort();
				int offset = 5;
				for (int i = 0; i < maxKey; i++) {
					int key = f.readUnsignedShort();
					offset += 2;
					// Each entry is a two-byte key, then a two-byte length, then the text. The
					// stored offset points at the length field: for the first entry it is 7, and a
					// 10-byte text moves the next key to 19.
					colorTable[key] = offset;
					int keyLen = f.readUnsignedShort();
					f.skipBytes(keyLen);
					offset += keyLen + 2;
				}
				f.close();
				// Need to clear the language-specific strings!
				for (int i = 0; i < 191; i++) {
					names[i] = null;
				}
				System.gc();
			}
			return;
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public static String getResumeText() {
		return fieldAt("Resume,Weiter,Seguir,Retour,Riprendi", findLanguageIndex("en,de,es,fr,it", languageCode), ',');
	}

	public static String getPausedText() {
		return fieldAt("Paused,Pausiert,En pausa,Pause,In pausa", findLanguageIndex("en,de,es,fr,it", languageCode), ',');
	}

	public static String getExitText() {
		return fieldAt("Exit,Been.,Salir,Quit.,Esci", findLanguageIndex("en,de,es,fr,it", languageCode), ',');
	}

	public static String getSelectText() {
		return fieldAt("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", findLanguageIndex("en,de,es,fr,it", languageCode), ',');
	}

	public static final String getLanguageName(int language) {
		return fieldAt("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano",
		      findLanguageIndex("en,de,es,fr,it", fieldAt(cachedTitle, language, ',')), ',');
	}

	// keeps only the supported languages listed in the JAD property
	private static void loadLanguageOptions() {
		String availableStr;
		if ((availableStr = instance
		      .getAppProperty("Multi-Language-Options")) == null) {
			cachedTitle = "en,de,es,fr,it";
			return;
		}
		availableStr = availableStr.trim();
		int size = countSeparators(availableStr);
		StringBuffer oprbuf = new StringBuffer();
		for (int i = 0; i < size; i++) {
			String locale = fieldAt(availableStr, i, ',');
			if (findLanguageIndex("en,de,es,fr,it", locale) != -1) {
				if (oprbuf.length() != 0) {
					oprbuf.append(",");
				}
				oprbuf.append(locale);
			}
		}
		cachedTitle = oprbuf.toString();
	}

	private static int findLanguageIndex(String languageList, String target) {
		int n = countSeparators(languageList);
		for (int i = 0; i < n; i++) {
			String curr;
			if ((curr = fieldAt(languageList, i, ',')).equals(target)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Despite the name this returns the number of fields, i.e. commas plus one ("en,de,es,fr,it"
	 * gives 5). A comma at index 0 is not counted.
	 */
	private static int countSeparators(String str) {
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
		frameCount3 = countSeparators(cachedTitle);
		resetLanguageIndex();
		// With a single offered language no choice is needed, so it is set and false is returned.
		if (frameCount3 == 1) {
			setLanguage(0);
			return false;
		} else if (bestTime2 >= 0 && bestTime2 < frameCount3) {
			setLanguage(bestTime2);
			return false;
		} else {
			resetLanguageIndex();
			if (bestTime2 == -1) {
				setLanguage(0);
			}
			return true;
		}
	}

	private static void resetLanguageIndex() {
		bestTime2 = -1;
	}

	/**
	 * Wraps around for menu cycling: with 5 languages, -1 selects 4 and 5 selects 0.
	 */
	public static void setLanguage(int language) {
		if (language < 0) {
			language = frameCount3 - 1;
		}
		if (language >= frameCount3) {
			language = 0;
		}
		bestTime2 = language;
		languageCode = fieldAt(cachedTitle, bestTime2, ',');
	}

	/**
	 * Sets the clip; on the main graphics it is limited to the 128x144 screen.
	 */
	public static final void emulatorSet(Graphics g, int x, int y, int w, int h) {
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
		emulatorSet(g, x, y, w, h);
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
		// Red and blue are blended together in one 0xFF00FF word and green on its own; percent is
		// out of 256, so 0 gives color1 and 256 gives color2. Example: black to 0xFF00FF at 128
		// gives 0x7F007F.
		return (color1 & 0xFF00FF) + ((((color2 & 0xFF00FF) - (color1 & 0xFF00FF)) * percent) >> 8) & 0xFF00FF
		      | (color1 & 0xFF00) + ((((color2 & 0xFF00) - (color1 & 0xFF00)) * percent) >> 8) & 0xFF00;
	}

	public static final TextPanel readLayer() {
		// Byte 0 of the cell must be 1 for a panel to exist, and byte 1 is its index in panels.
		int packed = getCellValue(0, getState2(),
		      2);
		if ((packed & 0xFF) != 1) {
			return null;
		}
		return panels[(packed >> 8) & 0xFF];
	}

	public static final TextPanel readLayerWithText() {
		TextPanel layer = readLayer();
		// Byte 2 selects the text: 0 uses currentLabel, n uses name 82 + n.
		int textIndex = (getCellValue(0, getState2(),
		      2) >> 16) & 0xFF;
		layer.setText(textIndex == 0 ? instance.currentLabel()
		      : getName(82 + textIndex));
		return layer;
	}

	public static final void setLayer(TextPanel layer, int index, long text, int param1, int param2, int param3) {
		layer.setAnchor(text, param1, param2, param3);
		panels[index] = layer;
	}

	public static final void drawWrappedText(Graphics graphics, int x,
	      int y, int width, int height, String text, int fontOffset,
	      int font, int flags) {
		boolean hasUnderscore = hasUnderscore(text);
		int textHeight = measureLines(width, height, text, fontOffset, font);
		int offset = 0;
		int curFont = -1;
		// cw holds at most 20 lines, and a negative entry ends the text.
		for (int i = 0; i < 20; i++) {
			short segLen;
			if ((segLen = cw[i]) < 0) {
				return;
			}
			curFont = pickCharWidth(
			      curFont, text, offset, fontOffset, font);
			int fontAscent = getAscent(curFont) + 0;
			// Flag 2 centres the block vertically and flag 0x20 aligns it to the bottom. The first
			// y is a baseline, so half an ascent is added when centring.
			if (i == 0) {
				if ((flags & 2) != 0) {
					y = y + (height >> 1) - (textHeight >> 1)
					      + (fontAscent >> 1);
				} else if ((flags & 0x20) != 0) {
					y = height - textHeight + fontAscent;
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
	 * Splits the text into lines of at most mWidth pixels, stores their
	 * lengths in cw and returns the total height, or mHeight + 1 if the text
	 * needs 20 lines or more.
	 */
	public static final int measureLines(int mWidth, int mHeight, String mLabel, int firstFont, int excl) {
		int h = 0;
		int lineCount = 0;
		int i = 0;
		int currentFont = -1;
		final int len = mLabel.length();
		for (; lineCount < 20; lineCount++) {
			if (i >= len) {
				break;
			}
			// The check comes before a line is added, so the last measured line may reach past
			// mHeight.
			if (h >= mHeight) {
				break;
			}
			currentFont = pickCharWidth(currentFont, mLabel, i,
			      firstFont, excl);
			h += getAscent(currentFont);
			h += 0;

			cw[lineCount] = (short) measureLineLength(currentFont,
			      mWidth, mLabel, i);
			i += cw[lineCount];
		}
		// The -1 marks are only written when fewer than 20 lines were used.
		if (lineCount >= 20) {
			return mHeight + 1;
		}
		// mark the unused entries
		for (; lineCount < 20; lineCount++) {
			cw[lineCount] = -1;
		}
		return h;
	}

	/**
	 * Returns the number of characters of the line starting at i that fit
	 * into mWidth pixels. Also raises _nMaxLineWidth to the widest line seen.
	 */
	public static final int measureLineLength(int currentFont, int mWidth, String mLabel, int i) {
		int len;
		if ((len = mLabel.length()) < 1) {
			return 0;
		}
		if (i >= len) {
			return 0;
		}
		// position after which the line may be broken
		int lx = -1;
		boolean finished = false;
		int boundRight = i;
		int boundLeft = 0;
		int tx = 0;
		while (!finished && boundLeft < mWidth && boundRight < len) {
			boundLeft += tx;
			char ch = mLabel.charAt(boundRight);
			tx = getCharOffset(currentFont, ch);
			if (ch == '{') {
				boundRight++;
				while (ch != '}' && boundRight < len) {
					ch = mLabel.charAt(boundRight);
					// if tab then round up to
					// nearest 12
					if (ch == 't') {
						boundLeft = (boundLeft / 12 + 1)
						      * 12;
					}
					boundRight++;
				}
				if (boundRight < len) {
					boundLeft += tx;
					ch = mLabel.charAt(boundRight);
					tx = getCharOffset(currentFont, ch);
					boundLeft += getCharAdvance(currentFont, ch);
				}
			} else {
				boundLeft += getCharAdvance(currentFont, ch);
			}
			if (ch != ' ' && ch != '\t') {
				// a hyphen inside a word allows a break
				if (boundRight > 0 && ch == '-' && boundLeft < mWidth) {
					char previousChar = mLabel.charAt(boundRight - 1);
					if (previousChar != ' '
					      && previousChar != '}') {
						lx = boundRight;
						if (boundLeft > _nMaxLineWidth) {
							_nMaxLineWidth = boundLeft;
						}
					}
					boundRight++;
					continue;
				}
				// an underscore allows a break but takes no space
				if (ch == '_' && boundLeft < mWidth) {
					lx = boundRight;
					if (boundLeft > _nMaxLineWidth) {
						_nMaxLineWidth = boundLeft;
					}
					boundRight++;
					// Its width is taken back, because the underscore only shows as a hyphen when
					// a line ends on it.
					boundLeft -= getCharAdvance(currentFont, ch) + tx;
					continue;
				}
				// explicit line end
				if (ch == '|') {
					finished = true;
					boundRight++;
					continue;
				}
				// Characters are only taken while the width is positive and still under mWidth.
				if (0 < boundLeft && boundLeft < mWidth) {
					boundRight++;
				}
				continue;
			}
			// at a space!
			if (boundRight < len - 1) {
				char nc = mLabel.charAt(boundRight + 1);
				// This keeps a number together with the word before it, and keeps digit groups
				// split by spaces on one line.
				if (nc >= '0' && nc <= '9') {
					// allow a break before a number only after a
					// non-digit
					char last;
					if (boundRight > 0 && ((last = mLabel
					      .charAt(boundRight - 1)) < '0' || last > '9')) {
						lx = boundRight;
						if (boundLeft > _nMaxLineWidth) {
							_nMaxLineWidth = boundLeft;
						}
					}
				} else if (nc != ':' && nc != '?' && nc != '!') {
					// these chars can't start a line
					lx = boundRight;
					if (boundLeft > _nMaxLineWidth) {
						_nMaxLineWidth = boundLeft;
					}
				}
			} else {
				lx = boundRight;
				if (boundLeft > _nMaxLineWidth) {
					_nMaxLineWidth = boundLeft;
				}
			}
			boundRight++;
		}
		// When the width ran out mid-word, the line is cut back to just after the last break
		// point. Whitespace at the break stays on this line.
		if (!finished) {
			if (boundRight < len) {
				char lc = mLabel.charAt(boundRight);
				if (lc == ' ' || lc == '\t') {
					while ((lc == ' ' || lc == '\t') && boundRight < len) {
						lc = mLabel.charAt(boundRight);
						boundRight++;
					}
				} else {
					if (lx > -1) {
						boundRight = lx + 1;
					}
				}
			}
		}
		if (boundLeft < mWidth) {
			if (boundLeft > _nMaxLineWidth) {
				_nMaxLineWidth = boundLeft;
			}
		}
		int segLen = boundRight - i;
		return segLen;
	}

	public static final void drawTextRuns(Graphics g, int x, int y,
	      String mText, int mTextPos, short tl[], int replacement,
	      int position, int count, int fontOffset, int font, int flags,
	      boolean hasUnderscore) {
		int offset = mTextPos;
		int curFont = -1;
		// Draws count lines taken from tl starting at position, moving down by the ascent of each
		// line's font.
		for (int i = 0; i < count; i++) {
			short segLen = tl[position + i];
			curFont = pickCharWidth(
			      curFont, mText, offset, fontOffset, font);
			drawTextSegment(g, curFont,
			      mText, offset, segLen, replacement, x, y,
			      flags, hasUnderscore, timeValue(currentTime()));
			y = y + getAscent(curFont) + 0;
			offset += segLen;
		}
	}

	/**
	 * Returns fontOffset if the line holding 'offset' starts with a {h} tag,
	 * otherwise the current font, or defaultFont at a line start.
	 */
	public static final int pickCharWidth(int currentFont, String mLabel, int offset, int fontOffset, final int defaultFont) {
		final int strLen = mLabel.length();
		if (currentFont < 0) {
			// Looks back to the start of the line for a {h} tag, which selects fontOffset for the
			// whole line.
			if (strLen - offset > 2) {
				char c2 = mLabel.charAt(offset + 1);
				char c1 = mLabel.charAt(offset + 2);
				for (int i = offset; i >= 0; i--) {
					char c = mLabel.charAt(i);
					if ((c == '{') && (c2 == 'h') && (c1 == '}')) {
						if (i == 0 || (mLabel
						      .charAt(i - 1) == '|')) {
							currentFont = fontOffset;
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
			// A font already chosen is kept inside a line and picked again only at a line start.
			if (offset <= 0 || mLabel.charAt(offset - 1) == '|') {
				if (strLen - offset > 2) {
					if ((mLabel.charAt(offset) == '{')
					      && (mLabel.charAt(offset + 1) == 'h')
					      && (mLabel
					            .charAt(offset + 2) == '}')) {
						currentFont = fontOffset;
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
	public static final int findTag(String mLabel, char tag, int start, int endIndex) {
		// 123 is '{'. A tag needs its three characters to end before endIndex.
		int i = mLabel.indexOf(123, start);
		while (i >= start) {
			if (i >= endIndex - 2) {
				return -1;
			}
			char tmp = mLabel.charAt(i + 1);
			// found a replacement tag
			if (tmp == tag && mLabel.charAt(i + 2) == '}') {
				return i;
			}
			i = mLabel.indexOf(123, i + 3);
		}
		return -1;
	}

	public static final boolean hasUnderscore(String mLabel) {
		// 95 is '_'.
		return mLabel.indexOf(95) >= 0;
	}

	private static final void drawTextSegment(Graphics g, int currentFont,
	      String mText, int startIndex, int mLen, int replacement,
	      int x, int y, int flags, boolean hasUnderscore, int width) {
		int originalLen = mLen;
		// A non-negative replacement overrides the length to draw. Centring then uses the original
		// length, plus 2.
		if (replacement >= 0) {
			mLen = replacement;
		}
		// remove trailing spaces
		while (mLen > 0) {
			char tc = mText.charAt(startIndex + mLen - 1);
			if (tc == 32 || tc == 9 || tc == '|') {
				mLen--;
			} else {
				break;
			}
		}
		// underscores are dropped; one at the end becomes a hyphen
		if (hasUnderscore) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < mLen; i++) {
				char tc = mText.charAt(startIndex + i);
				if (tc == '_') {
					if (i == mLen - 1) {
						sb.append('-');
					}
				} else {
					sb.append(tc);
				}
			}
			mText = sb.toString();
			startIndex = 0;
			mLen = mText.length();
		}
		int endIndex = startIndex + mLen;
		int rTag
		      = findTag(mText, 'r', startIndex,
		            endIndex);
		if (rTag >= startIndex) {
			endIndex = rTag + 3;
		}
		if ((flags & 1) != 0) {
			if (replacement < 0) {
				x += (width >> 1);
			} else {
				// Centring is done here in full, so flag 1 is cleared before drawObject.
				x = ((width - measureRange(currentFont, mText, startIndex,
				      originalLen)) >> 1) + 2;
				flags &= ~1;
			}
		} else if ((flags & 8) != 0) {
			x += width;
		}
		int i = startIndex;
		int openCurly
		      = mText.indexOf(123, i);
		// Text between tags goes to drawObject, and each return value advances x; the tags
		// themselves are skipped.
		while (openCurly >= 0 && openCurly < endIndex) {
			int ew = drawObject(currentFont, g,
			      mText, i, openCurly - i, x, y,
			      flags);
			x += ew;
			// 125 is '}'.
			int closeCurly = mText.indexOf(125, i);
			if (closeCurly < 0 || closeCurly >= endIndex) {
				i = endIndex;
				break;
			}
			char tc = mText.charAt(closeCurly - 1);
			if (tc == 't') {
				x = (x / 12 + 1) * 12;
			}
			i = closeCurly + 1;
			openCurly = mText.indexOf(123, i);
		}
		drawObject(currentFont, g, mText, i, endIndex - i,
		      x, y, flags);
		// the rest after an {r} tag is drawn right-aligned
		if (endIndex < startIndex + mLen) {
			// Flags 24 include bit 8, which right-aligns the remainder at x + width.
			drawTextSegment(g, currentFont, mText,
			      endIndex, startIndex + mLen - endIndex,
			      replacement, 0, y, 24,
			      hasUnderscore, width);
		}
	}

	public static TextPanel createLayer() {
		return new TextPanel(0);
	}
}
