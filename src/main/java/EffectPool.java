import javax.microedition.lcdui.Graphics;

public final class EffectPool
{
    private static EffectPool[] pool;
    private static int count;
    private static int lastTick;
    // Packed: elapsed time in the high 16 bits, slot index in bits 8-15, effect type in the low 8 bits.
    private int state;
    public int pulses;
    public int level;
    public int delay;
    // Type 9 (sparks): where they start and how many there are.
    public int originX;
    public int originY;
    public int sparkCount;
    
    /**
     * Recording the current time here makes the first tick measure its delta from this start.
     */
    public static final void startCountdown(final int duration) {
        EffectPool.lastTick = AppTHQjuiced2.getClockTime();
        allocate(1, 0, 0, 0, 0, 5, duration);
    }
    
    private static void startCountdownStep(final int level, final int duration) {
        allocate(2, 0, 0, 0, 0, level, duration);
    }
    
    private static void startGoStep(final int duration) {
        allocate(3, 0, 0, 0, 0, 0, duration);
    }
    
    public static final void startGap(final int gap) {
        allocate(4, 0, 0, 0, 0, 0, gap);
    }
    
    public static final void startLapTime(final int lapTime, final boolean isBest) {
        allocate(5, 0, 0, 0, 0, lapTime, isBest ? 1 : 0);
    }
    
    public static final void startEliminated(final int car) {
        allocate(6, 0, 0, 0, 0, 0, car);
    }
    
    public static final void startFinish() {
        allocate(7, 0, 0, 0, 0, 0, 0);
    }
    
    /**
     * Sparks at (x, y): the seed makes every draw of the entry place the same sparks.
     */
    public static final void startSparks(final int x, final int y, final int count, final int spread) {
        allocate(9, x, y, count, AppTHQjuiced2.randomBelow(99999), spread, 0);
    }
    
    private EffectPool(final int n) {
        this.setSlot(n);
    }
    
    /**
     * The 20 entries are created once and reused; each starts with its own index in the slot bits.
     */
    private static final void initPool() {
        EffectPool.pool = new EffectPool[20];
        for (int i = 0; i < 20; ++i) {
            EffectPool.pool[i] = new EffectPool(i);
        }
    }
    
    /**
     * Keeps the existing entries and only empties the active range, so no objects are created
     * after the first call.
     */
    public static final void reset() {
        if (EffectPool.pool == null) {
            initPool();
        }
        EffectPool.count = 0;
    }
    
    /**
     * Walks downward because advance may remove an entry, which shifts only the entries above it.
     * Entries added during the walk go at the end and are first advanced on the next tick.
     */
    public static final void tick(final int now) {
        // The clock restarts at 0 on every state entry, after the entry action that may have called
        // start, so a time below lastTick is counted from that restart.
        final int delta = now - (now < EffectPool.lastTick ? 0 : EffectPool.lastTick);
        int n3 = EffectPool.count;
        while (--n3 >= 0) {
            EffectPool.pool[n3].advance(delta);
        }
        EffectPool.lastTick = now;
    }
    
    public static final void render() {
        int i = EffectPool.count;
        while (--i >= 0) {
            EffectPool.pool[i].draw();
        }
    }
    
    /**
     * Returns the index of the activated entry, or -1 if none could be used.
     */
    private static int allocate(final int type, final int originX, final int originY, final int sparkCount, final int pulses, final int level, final int delay) {
        if (EffectPool.count >= 20) {
            if (isBlocked(type)) {
                return -1;
            }
            // Pool is full: reuse the first replaceable entry, searching from the end.
            int j = EffectPool.count;
            while (--j >= 0) {
                if (EffectPool.pool[j].isFree()) {
                    EffectPool.pool[j].activate(type, originX, originY, sparkCount, pulses, level, delay);
                    return j;
                }
            }
            return -1;
        }
        else {
            EffectPool.pool[EffectPool.count].activate(type, originX, originY, sparkCount, pulses, level, delay);
            // activate leaves the slot bits unchanged, so they are set again to match this
            // position.
            EffectPool.pool[EffectPool.count].setSlot(EffectPool.count);
            ++EffectPool.count;
            return EffectPool.count - 1;
        }
    }
    
    private final void activate(final int type, final int originX, final int originY, final int sparkCount, final int pulses, final int level, final int delay) {
        this.setElapsed(0);
        this.setType(type);
        this.originX = originX;
        this.originY = originY;
        this.sparkCount = sparkCount;
        this.pulses = pulses;
        this.level = level;
        this.delay = delay;
    }
    
    /**
     * Only 16 bits are kept, so elapsed values above 65535 lose their high bits.
     */
    private void setElapsed(final int elapsed) {
        this.state = (this.state & 0xFFFF | elapsed << 16);
    }
    
    public int getElapsed() {
        return this.state >>> 16;
    }
    
    private void setSlot(final int slot) {
        this.state = (this.state & 0xFFFF00FF | slot << 8);
    }
    
    private int getSlot() {
        return this.state >> 8 & 0xFF;
    }
    
    private void setType(final int type) {
        this.state = (this.state & 0xFFFFFF00 | type);
    }
    
    private int getType() {
        return this.state & 0xFF;
    }
    
    private boolean isFree() {
        return isBlocked(this.getType());
    }
    
    private static boolean isBlocked(final int n) {
        return false;
    }
    
    /**
     * Case 2 falls through, so when a countdown step (2 or 3) leaves, a full repaint is asked for:
     * otherwise the race view draws only every second frame and the step would stay one frame longer.
     */
    private void remove() {
        switch (this.getType()) {
            case 2: {}
            case 3: {
                AppTHQjuiced2.markDirty(true);
                break;
            }
            default: {}
        }
        // Shift the following entries down and move this one to the end of the active range.
        final int slot = this.getSlot();
        // The entry is parked just past the new count, so it stays in the array for reuse.
        final EffectPool effectPool = EffectPool.pool[slot];
        int n = slot;
        while (n < EffectPool.count - 1) {
            EffectPool.pool[n] = EffectPool.pool[n + 1];
            EffectPool.pool[n].setSlot(n);
            ++n;
        }
        EffectPool.pool[n] = effectPool;
        EffectPool.pool[n].setSlot(n);
        --EffectPool.count;
    }
    
    private boolean isContinuous() {
        switch (this.getType()) {
            case 1: {
                return false;
            }
            default: {
                return true;
            }
        }
    }
    
    /**
     * Durations are in the same units as the time passed to tick.
     */
    public int getDuration() {
        switch (this.getType()) {
            case 1: {
                return 5000;
            }
            case 2: {}
            case 3: {
                return this.delay;
            }
            case 4: {}
            case 6: {
                return 2000;
            }
            case 5: {
                return 5000;
            }
            case 7: {
                return 6000;
            }
            case 8: {
                return 400;
            }
            case 9: {
                return 300;
            }
            default: {
                return 1000;
            }
        }
    }
    
    /**
     * Elapsed times 256 over duration, capped at 255. For example, 500 of 1000 gives 128.
     */
    private int getScaledProgress() {
        final int progress;
        if ((progress = (this.state >> 16 << 8) / this.getDuration()) > 255) {
            return 255;
        }
        return progress;
    }
    
    /**
     * Type 1 is the only non-continuous type, so it is removed only by its own branch below.
     */
    private void advance(final int delta) {
        final int type = this.getType();
        final int elapsed = this.getElapsed() + delta;
        if (this.isContinuous() && elapsed > this.getDuration()) {
            this.remove();
        }
        this.setElapsed(elapsed);
        switch (type) {
            case 1: {
                // The level counts down from 5 to 0 over the duration. For example, elapsed 2100
                // of 5000 gives 5 - 2 = 3, which starts a repeat lasting 1000.
                final int newLevel = 5 - this.getElapsed() * 5 / this.getDuration();
                if (this.level != newLevel) {
                    if (newLevel <= 3 && newLevel != 0) {
                        startCountdownStep(newLevel, this.getDuration() / 5);
                    }
                    this.level = newLevel;
                }
                if (elapsed >= this.getDuration()) {
                    startGoStep(this.getDuration() / 5);
                    this.remove();
                    AppTHQjuiced2.setPendingAction(66);
                    return;
                }
                break;
            }
            case 5: {
                // Counts ticks. draw uses this count to space out its calls.
                ++this.pulses;
                break;
            }
        }
    }
    
    private void draw() {
        switch (this.getType()) {
            case 2: {
                drawCountdown(this.level, this.getScaledProgress());
                break;
            }
            case 3: {
                drawCountdown(0, this.getScaledProgress());
                break;
            }
            case 4: {
                drawGap(this.delay);
                break;
            }
            case 5: {
                // With delay 1 (a best lap), the lap time is skipped when pulses mod 8 is 0-2, so it
                // blinks on 5 of every 8 ticks. Any other delay draws it every frame.
                if (this.delay != 1 || (this.pulses & 0x7) >= 3) {
                    drawLapTime(this.level);
                    break;
                }
                break;
            }
            case 6: {
                drawEliminated(this.delay);
                break;
            }
            case 7: {
                drawFinish(this.getScaledProgress());
                break;
            }
            case 9: {
                AppTHQjuiced2.drawSparks(this);
                break;
            }
            default: {}
        }
    }
    
    /**
     * The countdown step in the middle of the race view (0, 37, 128, 70): level 3, 2 or 1 red lamps,
     * then three green lamps for "go" (level 0). The lamps dim to half as the step's 0-255 runs out.
     */
    private static void drawCountdown(final int level, final int progress) {
        final Graphics g = AppTHQjuiced2.graphics;
        final int lamps = (level == 0) ? 3 : level;
        AppTHQjuiced2.setRect(158922178630L);
        g.setColor(AppTHQjuiced2.blendRgb((level == 0) ? 0x00FF00 : 0xFF0000, 1118481, progress >> 1));
        for (int i = 0; i < lamps; ++i) {
            AppTHQjuiced2.drawDot(g, 64 + (i * 2 - (lamps - 1)) * 8, 35, 6);
        }
        AppTHQjuiced2.popClip();
    }
    
    /**
     * The player's lap time (startLapTime), centred in the band (0, 40, 128, 12) at the top of the view.
     */
    private static void drawLapTime(final int time) {
        AppTHQjuiced2.setRect(171807080460L);
        AppTHQjuiced2.drawWrappedText(AppTHQjuiced2.graphics, 0, 0, AppTHQjuiced2.clipWidth, AppTHQjuiced2.screenHeight, AppTHQjuiced2.formatTime(time), 0, 0, 3);
        AppTHQjuiced2.popClip();
    }
    
    /**
     * The gap to the leading opponent (startGap), negative when ahead, in the band (0, 52, 128, 12)
     * under the lap time.
     */
    private static void drawGap(final int gap) {
        AppTHQjuiced2.setRect(223346688012L);
        AppTHQjuiced2.drawWrappedText(AppTHQjuiced2.graphics, 0, 0, AppTHQjuiced2.clipWidth, AppTHQjuiced2.screenHeight, AppTHQjuiced2.formatTime(gap), 0, 0, 3);
        AppTHQjuiced2.popClip();
    }
    
    /**
     * The name of the car knocked out (startEliminated), in the band (0, 82, 128, 12) low in the view.
     */
    private static void drawEliminated(final int car) {
        AppTHQjuiced2.setRect(352195706892L);
        AppTHQjuiced2.drawWrappedText(AppTHQjuiced2.graphics, 0, 0, AppTHQjuiced2.clipWidth, AppTHQjuiced2.screenHeight, AppTHQjuiced2.instance.carName(car), 0, 0, 3);
        AppTHQjuiced2.popClip();
    }
    
    /**
     * The player's finish (startFinish): a chequered strip across the top of the race view whose
     * white cells fade to dark over the 6000 ms as the 0-255 ramp rises.
     */
    private static void drawFinish(final int progress) {
        AppTHQjuiced2.setRect(158922178630L);
        // Inputs have 4 fractional bits; the two rows start at y2 = 0 and are 8 pixels high in all.
        AppTHQjuiced2.drawCheckerStrip(AppTHQjuiced2.graphics, 0, 8 << 4, 128 << 4, 0, (255 - progress) << 2);
        AppTHQjuiced2.popClip();
    }
    
    static {
        EffectPool.pool = null;
        EffectPool.count = 0;
        EffectPool.lastTick = -1;
    }
}
