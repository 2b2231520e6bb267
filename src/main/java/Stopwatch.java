import java.util.Random;

public final class Stopwatch
{
	public int elapsed;
	long pausedTotal, lastUpdate, startTime;
	int state = 0;
	private Stopwatch parent = null;
	public static Random random = new Random();


	public final void updateElapsed()
	{
		// Only in state 1, and with paused time excluded.
		if (state == 1)
		{
			elapsed = (int) (System.currentTimeMillis() - startTime - pausedTotal);
		}
	}
}
