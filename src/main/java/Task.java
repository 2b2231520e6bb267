/**
 * Tasks are pooled: instances are reused from tasks[] and never allocated after setup.
 */
public final class Task
{
	public static final void spawn(int attack, int defense, int hits)
	{
		register(9, attack, defense, 3, AppTHQjuiced2.randomBelow(99999), hits, 0);
	}

	/**
	 * Must stay below 256 so an index fits the 8 index bits of packedState.
	 */
	private static final int TASK_MAX = 20;
	static Task[] tasks = null;
	static int taskCount = 0;
	static int lastTick = -1;
	/**
	 * bits 0-7: type, bits 8-15: index within tasks[], bits 16-31: progress
	 */
	int packedState;

	public int attack;
	public int defense;
	public int speed;
	public int hits;
	public int stage;
	/**
	 * duration for tasks of type 2 and 3
	 */
	public int limit;

	Task(int index)
	{
		setIndex(index);
	}

	/**
	 * register a new Task instance 
	 * 
	 * @param type
	 * @param attack
	 * @param defense
	 * @param speed
	 * @param hits
	 * @param stage
	 * @param limit
	 * @return index of new task slot within tasks[]
	 */
	static int register(int type, int attack, int defense, int speed, int hits, int stage,
			int limit)
	{
		// tasks[taskCount] must already hold an instance; when all slots are used nothing is
		// stored and -1 is returned.
		if (taskCount < TASK_MAX)
		{
			final Task newTask = tasks[taskCount];

			newTask.setProgress(0);
			newTask.setType(type);
			newTask.attack = attack;
			newTask.defense = defense;
			newTask.speed = speed;
			newTask.hits = hits;
			newTask.stage = stage;
			newTask.limit = limit;

			tasks[taskCount].setIndex(taskCount);
			return ++taskCount - 1;
		}
		return -1;
	}

	private void setProgress(int progress)
	{
		// Progress has 16 bits, so values above 65535 do not survive the shift.
		this.packedState = this.packedState & 0xffff | progress << 16;
	}

	/**
	 * store task type
	 * @param type
	 */
	private void setType(int type)
	{
		this.packedState = this.packedState & 0xffffff00 | type;
	}

	/**
	 * store task index within tasks[]
	 * @param i
	 */
	private void setIndex(int i)
	{
		this.packedState = this.packedState & 0xffff00ff | i << 8;
	}

	private int getIndex()
	{
		return this.packedState >> 8 & 0xff;
	}

	final int getType()
	{
		return this.packedState & 0xff;
	}

	/**
	 * update all current tasks
	 *  
	 * @param now current tick count 
	 */
	public static final void updateAll(final int now)
	{
		// The first call measures from -1, so ticks is now + 1.
		int ticks = now - lastTick;

		Task task;
		int taskType;

		// Walks backwards because remove() shifts later entries down; the entries not yet visited
		// keep their slots.
		for (int i = taskCount; --i >= 0;)
		{
			task = tasks[i];
			taskType = task.getType();
			final int progress = (task.packedState >>> 16) + ticks;
			if (task.getType() != 1 && progress > task.getDuration())
				task.remove();
			task.setProgress(progress);

			switch (taskType)
			{
			case 1:
				// Counts down from 5 to 0 as progress grows: with duration 5000, progress 2000
				// gives 5 - 2 = 3.
				final int currentStage = 5 - (task.packedState >>> 16) * 5 / task.getDuration();

				// register a type 2 task at each fifth of the duration
				if (task.stage != currentStage)
				{
					if(currentStage <= 3 && currentStage != 0)
					{
						register(2, 0,0,0,0,currentStage, task.getDuration() / 5);
					}
					task.stage = currentStage;
				}
				if (progress >= task.getDuration())
				{
					register(3, 0,0,0,0, 0, task.getDuration() / 5);
					task.remove();
					AppTHQjuiced2.setPendingAction(65);
				}
				break;

			case 5:
				++task.hits;
				break;
			}

		}

		lastTick = now;
	}

	private void remove()
	{
		int i = this.getIndex();
		final Task deleted = tasks[i];
		for (; i < taskCount - 1; i++)
		{
			tasks[i] = tasks[i+1];
			tasks[i].setIndex(i);
		}
		// The removed instance moves to the first free slot, so register() reuses it.
		tasks[i] = deleted;
		tasks[i].setIndex(i);
		taskCount--;
	}

	public final int getDuration()
	{
		switch(getType())
		{
		default:
			return 1000;
		case 4:
		case 6:
			return 2000;
		case 9:
			return 300;
		case 1:
			return 5000;
		case 8:
			return 400;
		case 5:
			return 5000;
		case 7:
			return 6000;
		case 2:
		case 3:
			return limit;	
		}
	}

	/**
	 * Maps progress onto 0..255: progress 150 of duration 300 gives 150 * 256 / 300 = 128. Values
	 * past the duration are clamped to 255.
	 */
	final int getScaledProgress()
	{
		int progress;
		if ((progress = (this.packedState >> 16 << 8) / getDuration()) > 255)
			return 255;
		return progress;
	}

}
