/**
 * Lays out text as rows starting after the first firstRow rows, measuring each row's length once
 * into a shared 100-entry table where -1 means unmeasured, and counts the rows that fit before a
 * running total reaches limit. Most state is static, so all instances share one layout; reset()
 * clears the table, and segment() sets visibleRows and hasMore, which isComplete(),
 * canScrollBack() and getResult() read.
 */
public final class Segmenter
{
	public long	startTime;

	int		mode;
	int		pattern;
	int		limit;
	int		step;
	int		width;
	int		result;

	public boolean	finished	= false;
	public boolean	paused		= false;
	public boolean	allowPartial	= false;

	static String	text;
	static int		textLength;
	public static int	firstRow;
	public static int	visibleRows;
	static int		offset;
	static short[]	lengths		= new short[100];

	static int		lastTime;
	static int		position;
	static int		leadInOffset;
	static int		currentLength;
	static int		index;
	static int		revealOffset;
	static int		revealY;

	static boolean	hasMore	= false;
	static boolean	enabled	= false;


	public Segmenter(int mode)
	{
		this.mode = mode;
	}

	public final void finish()
	{
		finished = true;
		lastTime = AppTHQjuiced2.a_22.a;
	}

	public final boolean isComplete()
	{
		boolean status = true;
		if (mode == 2)
		{
			// Only mode 2 can be incomplete: the index row must be the last visible row and
			// currentLength must have reached its stored length.
			boolean onLastRow = index == firstRow + visibleRows - 1;
			boolean rowShown = currentLength >= lengths[index];
			status = onLastRow && rowShown;
		}
		return status;
	}

	public static boolean canScrollBack()
	{
		return firstRow > 0 || (position < -1);
	}

	public final int getResult()
	{
		// Returns -128 once finished, or when hasMore is not set and isComplete() holds.
		if (!hasMore && isComplete() || finished)
			return -128;

		return result;
	}

	final void segment()
	{
		int end = position + 1;

		visibleRows = 0;

		computeTotal();

		int i = offset;
		int font = -1;

		// Stops when the text runs out, the total reaches limit, or all 100 table rows are used.
		while (i < textLength && end < limit && firstRow + visibleRows < 100)
		{
			font = AppTHQjuiced2.a(font, text, i, width, step);

			if (lengths[firstRow + visibleRows] < 0)
				lengths[firstRow + visibleRows] = (short)
					AppTHQjuiced2.a(font, pattern, text, i);

			end += AppTHQjuiced2.e_3(font);

			// Mode 1 counts a row even when it overshoots limit, but moves i past it only while
			// the total stays below limit; other modes advance and count only when the total is at
			// most limit.
			if (mode == 1 ? end < limit : end <= limit)
			{
				i += lengths[firstRow + visibleRows];
				if (mode != 1)
					visibleRows++;
			}

			if (mode == 1)
				visibleRows++;

			// Only a segment that was counted is marked.
			if (mode == 1 || end <= limit)
			{
				final int start = i - lengths[firstRow + visibleRows - 1];

				AppTHQjuiced2.a(text, 'p', start, i);
			}
		}

		if ((i < textLength) && (firstRow + visibleRows < 100))
		{
			setHasMore(true);
		}

		else if (mode == 1 && allowPartial && offset < textLength)
		{
			setHasMore(true);
		}

		else
			setHasMore(false);
	}


	static void computeTotal()
	{
		// For example, lengths 12 and 8 with firstRow 2 give offset 20.
		offset = 0;
		// Expects the first firstRow entries to hold lengths, not -1.
		for (int i = 0; i < firstRow; i++)
			offset += lengths[i];
	}


	private static void setHasMore(boolean flag)
	{
		// Calls h_4 only when the flag actually changes.
		if (flag != hasMore)
		{
			hasMore = flag;
			AppTHQjuiced2.h_4();
		}
	}


	static void reset()
	{
		for (int i = 0; i < 100; i++)
			lengths[i] = -1;
	}

}
