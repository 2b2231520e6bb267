import javax.microedition.lcdui.Graphics;

/**
 * Scrollable text box.
 */
public final class TextPanel {

	/**
	 * Set by reset() when the text starts offset; the next page-down clears the offset.
	 */
	public boolean holdingOffset = false;
	/**
	 * Draws lines with anchor TOP | HCENTER instead of TOP | LEFT.
	 */
	public boolean compact = false;
	/**
	 * When set, reset() starts the text below the panel.
	 */
	public boolean startBelow = false;
	/**
	 * Painted alone, without the scroll arrows (drawMenuScreen).
	 */
	public boolean fullScreen = false;
	
	/**
	 * Static, like most of the state here, so all panels share one text and one scroll position.
	 */
	private static String text;
	
	private static int textLength;
	/**
	 * First visible line.
	 */
	public static int scrollLine;
	/**
	 * Number of lines visible.
	 */
	public static int linesPerPage;

	private int layoutMode;
	private int boxWidth;
	private int boxHeight;
	private int maxWidth;
	private int lineHeight;
	private static int textStart;
	/**
	 * Holds up to 100 lines, the same cap that layoutLines enforces.
	 */
	private static short[] lineLengths = new short[100];  // characters per line, -1 until measured

	/**
	 * Time of the last scroll, used to rate-limit key handling.
	 */
	private static int lastTickTime;
	private static int lastLine;
	/**
	 * Extra vertical offset of the text.
	 */
	private static int scrollOffset;
	/**
	 * Added to the panel height for the starting offset.
	 */
	private static int initialScroll;
	/**
	 * Lines already summed into cachedChars.
	 */
	private static int cachedIndex;
	/**
	 * Characters in the lines before cachedIndex.
	 */
	private static int cachedChars;
	/**
	 * True while more text follows the visible lines.
	 */
	private static boolean moreBelow;
	private static boolean isRightToLeft;
	/**
	 * Packed position handed to AppTHQjuiced2.setRectAt when rendering.
	 */
    public long anchor;
    private int pageAction;

	/**
	 * @param mode Layout mode.
	 */
	public TextPanel(int mode) {
		layoutMode = mode;
	}

	private void setHoldingOffset(boolean flag) {
		holdingOffset = flag;
		lastTickTime = AppTHQjuiced2.getClockTime();
	}

	/**
	 * @param g Graphics context to draw on.
	 */
	public final void render(Graphics g) {
		renderAt(g, 0, 0);
	}

	/**
	 * @param x X coordinate to render at.
	 * @param y Y coordinate to render at.
	 */
	private void renderAt(Graphics g, int x, int y) {

		AppTHQjuiced2.setRectAt(anchor, x, y);
		// Compact mode moves the text 3 pixels left of the normal offset of 20.
		int horizontalOffset = compact ? 20 - 3 : 20;
		AppTHQjuiced2.drawTextRuns(g, 0, lastLine + scrollOffset + 1, text, textStart, lineLengths, -1, scrollLine, linesPerPage, lineHeight,
				maxWidth, horizontalOffset, isRightToLeft);
		AppTHQjuiced2.popClip();
	}

	/**
	 * Advances the text by a page.
	 */
	public final void scrollDown() {

		if (!canScroll()) {
			for (int i = cachedIndex; i < scrollLine + linesPerPage - 1; i++) {
				cachedChars += lineLengths[i];
			}
			cachedIndex = scrollLine + linesPerPage - 1;
		} else {
			// The first page-down after a reset with startBelow set only removes the starting offset.
			if (holdingOffset && scrollOffset > 0) {
				scrollOffset = 0;
				setHoldingOffset(false);
			} else {
				scrollLine += linesPerPage;
			}
			layoutLines();
		}
		lastTickTime = AppTHQjuiced2.getClockTime();
		AppTHQjuiced2.markDirty(true);
	}

	/**
	 * @return Always true.
	 */
	public static boolean canScroll() {
		return true;
	}

	/**
	 * @return True while more text follows the visible lines.
	 */
	public static boolean hasMoreBelow() {
		return moreBelow;
	}

	/**
	 * @return True if we can scroll up. 
	 */
	public static boolean canScrollUp() {
		// lastLine below -1 also counts as scrolled.
		return scrollLine > 0 || lastLine < -1;
	}

	/**
	 * @return The pageAction value while more text remains (the action that pages on), else -128;
	 *         -128 also while the offset is held.
	 */
	public final int getPageAction() {

		if ((!hasMoreBelow() && canScroll()) || holdingOffset) {
			return -128;
		}
		return pageAction;
	}

	/**
	 * @param position Packed panel bounds.
	 * @param maxLength Passed to the line measuring and drawing.
	 * @param lineHeight Passed to the line measuring and drawing.
	 * @param pageAction Returned by getPageAction.
	 */
	public final void setAnchor(long position, int maxLength, int lineHeight, int pageAction) {
		// Sets the bounds that reset and layoutLines read from boxWidth and boxHeight, so call it
		// before setText. It does not lay the text out again.
		anchor = position;
		boxWidth = AppTHQjuiced2.unpackHeight(position);
		boxHeight = AppTHQjuiced2.unpackWidth(position);
		this.maxWidth = maxLength;
		this.lineHeight = lineHeight;
		scrollLine = 0;
		textStart = 0;
		moreBelow = true;
		this.pageAction = pageAction;
		clearWidths();
	}

	/**
	 * Sets the text to to be scrolled through.
	 */
	public final void setText(String text) {
		this.text = text;
		textLength = text.length();
		isRightToLeft = AppTHQjuiced2.hasUnderscore(text);
		// The order matters: widths are cleared, reset moves back to line 0, and then the first
		// page is measured.
		clearWidths();
		reset();
		layoutLines();
	}

	/**
	 * Drops the text.
	 */
	public static void clearText() {
		text = null;
	}

	/**
	 * Handles scrolling keys.
	 */
	public final void refresh() {
		handleKeys();
	}

	/**
	 * Measures the lines of the current page and updates moreBelow.
	 */
	private void layoutLines() {
		
		// After reset, lastLine is -1, so lines start at 0. boxHeight serves as the bottom limit for
		// lineY.
		int lineY = lastLine + 1;
		linesPerPage = 0;
		recomputeTop();
		int i = textStart;
		for (int j = -1; i < textLength && lineY < boxHeight
				&& scrollLine + linesPerPage < 100;) {
			j = AppTHQjuiced2.pickFont(j, text, i,
					lineHeight, maxWidth);
			// Each line is measured only once.
			if (lineLengths[scrollLine + linesPerPage] < 0) {
				lineLengths[scrollLine + linesPerPage] = (short) AppTHQjuiced2.measureLineLength(j, boxWidth, text, i);
			}
			lineY += AppTHQjuiced2.getAscent(j) + 0;
			// Mode 1 stops on a line that reaches the limit exactly; other modes let a line end on
			// it.
			if (layoutMode == 1 ? lineY >= boxHeight : lineY > boxHeight) {
				break;
			}
			i += lineLengths[scrollLine + linesPerPage];
			linesPerPage++;
		}
		// Text remains and there is room in the 100-line table.
		if (i < textLength && scrollLine + linesPerPage < 100) {
			setMoreBelow(true);
		} else {
			setMoreBelow(false);
		}
	}

	private static void recomputeTop() {
		textStart = 0;
		// Relies on every line before scrollLine having been measured; an unmeasured -1 would pull
		// textStart back.
		for (int i = 0; i < scrollLine; i++) {
			textStart += lineLengths[i];
		}
	}

	/**
	 * Scroll text panel with up and down key presses.
	 */
	private void handleKeys() {

		int nowTick;
		if ((nowTick = AppTHQjuiced2.getKeyDownTime(lastTickTime, 800)) < 0) {
			return;
		}
		int dir = AppTHQjuiced2.getPressedDirection();
		int oldScroll = scrollLine;
		if (dir == 1) {
			scrollLine--;
		} else if (dir == 4) {
			scrollLine++;
		}
		
		//Constrain scroll lines.
		if (scrollLine < 0) {
			scrollLine = 0;
		} else if (scrollLine > oldScroll && !hasMoreBelow()) {
			scrollLine = oldScroll;
		}
		if (scrollLine != oldScroll) {
			layoutLines();
			AppTHQjuiced2.markDirty(true);
			// The rate-limit time advances only on an actual scroll.
			lastTickTime = nowTick;		
		}
	}

	private static void setMoreBelow(boolean moreBelow) {
		// Flushes and repaints only when the value changes.
		if (moreBelow != TextPanel.moreBelow) {
			TextPanel.moreBelow = moreBelow;
			AppTHQjuiced2.flushState();
			AppTHQjuiced2.markDirty(true);
		}
	}

	private static void clearWidths() {

		for (int i = 0; i < 100; i++) {
			lineLengths[i] = -1;
		}
	}

	private void reset() {
		scrollLine = 0;
		textStart = 0;
		moreBelow = true;
		lastLine = -1;
		if (startBelow) {
			// Starts the text boxHeight + initialScroll lower, below the panel.
			scrollOffset = (boxHeight) + initialScroll;
			setHoldingOffset(true);
		} else {
			scrollOffset = 0;
		}
		cachedIndex = 0;
		cachedChars = 0;
		lastTickTime = AppTHQjuiced2.getClockTime();
	}
}
