import java.util.TimerTask;

/**
 * The periodic tick: each run adds one pending tick and asks the canvas for a repaint, and the
 * paint then runs one pass of game logic.
 */
final class TickTask extends TimerTask {
    public void run() {
        AppTHQjuiced2.addPendingTick();
        AppTHQjuiced2.canvas.requestRepaint();
    }
}
