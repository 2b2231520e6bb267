/*
 * Measures elapsed milliseconds excluding paused time, as now minus startTime minus pausedTotal,
 * refreshed only while running; for example, started at 1000, paused from 2000 to 2500 and updated
 * at 3000, it gives 1500.
 */
import java.util.Random;

public final class Stopwatch
{
	public int elapsed;
	long pausedTotal, pauseStart, startTime;
	int state = 0;
	private Stopwatch parent = null;
	public static Random random = new Random();

	public Stopwatch(Stopwatch parent)
	{
		this.parent = parent;
	}

	public final void updateElapsed()
	{
		if (state == 1)
		{
			elapsed = (int) (System.currentTimeMillis() - startTime - pausedTotal);
		}
	}

	// States: 0 never started, 1 running, 2 paused (pauseStart holds when), 3 stopped.
	public final void reset()
	{
		long now = System.currentTimeMillis();
		startTime = now;
		pausedTotal = 0;
		elapsed = 0;
		// A paused clock stays paused, its pause counted from now.
		if (state == 2)
			pauseStart = now;
		else
			state = 1;
	}

	public final void pause()
	{
		if (state == 1)
		{
			updateElapsed();
			pauseStart = System.currentTimeMillis();
			state = 2;
		}
	}

	public final void resume()
	{
		if (state == 2)
		{
			// Adds this pause's length so the paused span stays out of elapsed.
			pausedTotal += System.currentTimeMillis() - pauseStart;
			state = 1;
		}
		else if (state == 0)
		{
			startTime = System.currentTimeMillis();
			state = 1;
		}
	}

	public final void stop()
	{
		// Keeps the last elapsed value; from state 3 only reset() starts it running again.
		updateElapsed();
		state = 3;
	}
}
