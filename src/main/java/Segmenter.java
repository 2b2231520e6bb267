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
	public static int	count;
	public static int	extra;
	static int		offset;
	/**
	 * An entry of -1 means no length is stored yet; reset() restores this.
	 */
	static short[]	lengths		= new short[100];

	static int		lastValue;
	static int		position;
	static int		lastIndex;
	static int		currentLength;
	static int		index;
	static int		startMark;
	static int		endMark;

	static boolean	flagged	= false;
	static boolean	enabled	= false;


	public Segmenter(int mode)
	{
		this.mode = mode;
	}

	public final void finish()
	{
		finished = true;
		lastValue = AppTHQjuiced2.a_22.a;
	}

	public final boolean isComplete()
	{
		boolean status = true;
		if (mode == 2)
		{
			boolean word = index == count + extra - 1;
			boolean paragraph = currentLength >= lengths[index];
			status = word && paragraph;
		}
		return status;
	}

	public static boolean hasRemaining()
	{
		return count > 0 || (position < -1);
	}

	public final int getResult()
	{
		// Returns -128 once finished, or when not flagged and isComplete() holds.
		if (!flagged && isComplete() || finished)
			return -128;

		return result;
	}

	final void segment()
	{
		int end = position + 1;

		extra = 0;

		computeTotal();

		int i = offset;
		int state = -1;

		// Stops at the end of the text, at the limit, or after 100 stored lengths.
		while (i < textLength && end < limit && count + extra < 100)
		{
			state = AppTHQjuiced2.a(state, text, i, width, step);

			if (lengths[count + extra] < 0)
				lengths[count + extra] = (short)
					AppTHQjuiced2.a(state, pattern, text, i);

			end += AppTHQjuiced2.e_3(state);

			// Mode 1 needs end to stay below the limit, and it counts the segment even when it
			// does not fit.
			if (mode == 1 ? end < limit : end <= limit)
			{
				i += lengths[count + extra];
				if (mode != 1)
					extra++;
			}

			if (mode == 1)
				extra++;

			// Only a segment that was counted is marked.
			if (mode == 1 || end <= limit)
			{
				final int start = i - lengths[count + extra - 1];

				AppTHQjuiced2.a(text, 'p', start, i);
			}
		}

		if ((i < textLength) && (count + extra < 100))
		{
			setFlagged(true);
		}

		else if (mode == 1 && allowPartial && offset < textLength)
		{
			setFlagged(true);
		}

		else
			setFlagged(false);
	}


	static void computeTotal()
	{
		offset = 0;
		// Expects the first count entries to hold lengths, not -1.
		for (int i = 0; i < count; i++)
			offset += lengths[i];
	}


	private static void setFlagged(boolean flag)
	{
		// Calls h_4() only when the flag actually changes.
		if (flag != flagged)
		{
			flagged = flag;
			AppTHQjuiced2.h_4();
		}
	}


	static void reset()
	{
		for (int i = 0; i < 100; i++)
			lengths[i] = -1;
	}

}
