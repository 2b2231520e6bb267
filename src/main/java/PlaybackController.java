/*
 * Drives playback of one Track through a small state code and leaves the actual output to
 * subclasses through the abstract hooks. play applies the scaled level and starts output. For a
 * looping track it also schedules a PlaybackTask on the timer after getDelayMicros, and halt
 * cancels that task and calls onStop. stop keeps state 4 for a looping track of nonzero type, so
 * resume can replay it later at the kept volume.
 */
import java.util.Timer;

public abstract class PlaybackController
{
    private PlaybackTask task;
    private Timer timer;
    public Track track;
    /**
     * 0 after pause or stop, 2 after play or a changed volume, 4 when stop kept a looping track
     * for resume; getPosition and restartIfPlaying also test 3 and 1.
     */
    private int state;
    /**
     * The last unscaled level given to setLevel; halt sets it back to 0.
     */
    private int savedLevel;
    private int startTime;
    private int pauseDelay;
    public int volume;
    
    public PlaybackController() {
        // A daemon timer, so it does not keep the program alive.
        this.timer = new Timer(true);
    }
    
    public abstract boolean shouldContinue();
    
    public abstract long getDelayMicros();
    
    public abstract void applyVolume(final int level);
    
    public abstract Object getSource();
    
    public abstract void onPlay();
    
    public abstract void onStop();
    
    public abstract void onTrackSet();
    
    public abstract boolean isReady();
    
    public abstract long getElapsedTime();
    
    public final void setTrack(final Track track) {
        if (track != null) {
            this.onPlay();
        }
        this.track = track;
        this.onTrackSet();
    }
    
    public final void stop(final boolean flag) {
        if (this.track == null) {
            return;
        }
        int newState = 0;
        if (this.track.type != 0 && this.track.loops && this.state != 3 && this.state != 0) {
            newState = 4;
        }
        // pause runs before state is overwritten, so a state of 4 skips halt there.
        this.pause();
        this.state = newState;
        if (flag) {
            this.onPlay();
        }
    }
    
    public final void resume() {
        if (this.state != 4 || this.track == null) {
            return;
        }
        // A type 1 track resumes only while AppTHQjuiced2.e_2() returns true; otherwise state
        // stays 4.
        if (this.track.type == 1 && !AppTHQjuiced2.e_2()) {
            return;
        }
        this.play(0, this.volume);
    }
    
    public final void setVolume(final int level) {
        // Same level as last applied: applyVolume is not called, and state follows the level, so
        // level 0 leaves state 0.
        if (this.savedLevel == level) {
            this.volume = level;
            this.state = ((level == 0) ? 0 : 2);
            return;
        }
        if (this.state == 4) {
            // resume plays at volume, so the new level is kept there too.
            this.savedLevel = level;
            this.volume = level;
            return;
        }
        this.state = 2;
        this.setLevel(level);
        this.volume = level;
    }
    
    public final boolean play(final int pauseDelay, final int volume) {
        this.volume = volume;
        // With no source, the track is set again, which calls onPlay when it is non-null.
        if (this.getSource() == null) {
            this.setTrack(this.track);
        }
        this.state = 2;
        this.setLevel(volume);
        final boolean started = this.startPlayback();
        this.startTime = AppTHQjuiced2.n_3();
        this.pauseDelay = pauseDelay;
        return started;
    }
    
    public final boolean startPlayback() {
        try {
            final boolean shouldContinue = this.shouldContinue();
            if (this.track.loops) {
                // Example: 2,500,000 microseconds gives a delay of 2500 ms.
                final long delayMillis = this.getDelayMicros() / 1000L;
                this.task = new PlaybackTask(this);
                this.timer.schedule(this.task, delayMillis);
            }
            return shouldContinue;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    public final void halt() {
        try {
            this.savedLevel = 0;
            if (this.task != null) {
                this.task.cancel();
                this.task = null;
            }
            this.onStop();
        }
        catch (Exception ex) {}
    }
    
    public final boolean isPlaying() {
        return this.getSource() != null && (this.state == 4 || (this.state != 0 && this.track.loops) || this.isReady());
    }
    
    public final void pause() {
        if (this.state == 4) {
            this.state = 0;
            return;
        }
        this.state = 0;
        this.halt();
    }
    
    public final int getPosition() {
        if (this.state == 0) {
            return 0;
        }
        // In state 3, once more than half of pauseDelay has passed since play (pauseDelay 1000
        // gives 500), the position reads as 0.
        if (this.state == 3 && AppTHQjuiced2.n_3() > this.startTime + (this.pauseDelay >> 1)) {
            return 0;
        }
        return this.track.position;
    }
    
    public final int scaleVolume(final int level) {
        // Example: level 8 with a factor of 3 gives 24 >> 2 = 6.
        return level * AppTHQjuiced2.a_11(this.track.type) >> 2;
    }
    
    public final void setLevel(final int level) {
        this.applyVolume(this.scaleVolume(this.savedLevel = level));
    }
    
    public final void restartIfPlaying() {
        if (this.state == 2 || this.state == 1) {
            // Read before pause, because pause reaches halt, which zeroes savedLevel.
            final int savedLevel = this.savedLevel;
            this.pause();
            this.play(0, savedLevel);
        }
    }
    
    public final boolean isActive() {
        return this.state != 0 && this.state != 4 && !this.isReady();
    }
}
