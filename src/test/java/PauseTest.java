/*
 * Pauses the MIDlet in three ways: hiding its canvas, freezing the whole VM, and the host's
 * pauseApp. Each time the canvas must carry a single Resume command labelled from the game's
 * texts, and running it must restart the game. The race case also checks that both clocks stand
 * still while paused and go on from there. The last test by name order destroys the MIDlet and
 * checks that neither ticks nor a repaint move its clock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/** The MIDP-level pause: each way in, the pause bar with Resume as the only command, and Resume. One start for all. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /**
     * Reaches the emulator's display layer for this MIDlet, to read the commands the host shows
     * for the canvas and to run one.
     */
    private static DisplayAccess host() {
        return MIDletBridge.getMIDletAccess(AppTHQjuiced2.instance).getDisplayAccess();
    }

    /** Checks that the game is paused and Resume is the canvas's only command, then resumes through it as the host does. */
    private static void resumeWithTheOnlyCommand() throws Exception {
        // Gives the tick and paint threads time to act on the pause before it is checked.
        Thread.sleep(300);
        assertTrue("paused", AppTHQjuiced2.isPaused());
        java.util.Vector commands = host().getCurrentUI().getCommandsUI();
        assertEquals("only one command while paused", 1, commands.size());
        Command resume = ((CommandUI) commands.elementAt(0)).getCommand();
        assertEquals(AppTHQjuiced2.getResumeText(), resume.getLabel());
        // The command goes through the host's commandAction, the same route as a soft-key press,
        // not through a direct call into the game.
        host().commandAction(resume, AppTHQjuiced2.canvas);
        assertTrue("running again", !AppTHQjuiced2.isPaused());
    }

    private static void hideAndShowTheCanvas() throws Exception {
        // Making another displayable current hides the canvas; the sleep lets that register before
        // the canvas is shown again.
        Display.getDisplay(AppTHQjuiced2.instance).setCurrent(new Form(""));
        Thread.sleep(300);
        Display.getDisplay(AppTHQjuiced2.instance).setCurrent(AppTHQjuiced2.canvas);
    }

    /** Hiding pauses; the pause texts follow a language picked after an earlier pause. */
    @Test
    public void a_hidingTheCanvasPausesInTheCurrentLanguage() throws Exception {
        Host.waitForState(4);
        hideAndShowTheCanvas();
        resumeWithTheOnlyCommand();

        Host.switchToSecondLanguage();
        hideAndShowTheCanvas();
        assertEquals("Pausiert", AppTHQjuiced2.getPausedText());
        assertEquals("Weiter", AppTHQjuiced2.getResumeText());
        resumeWithTheOnlyCommand();
    }

    /** Stops the whole VM for 4 s, as a phone does that suspends the game without calling pauseApp. */
    @Test
    public void b_stalledTicksPause() throws Exception {
        Host.waitForState(4);
        // On Linux, /proc/self resolves to this JVM's process id. The shell stops every thread
        // with SIGSTOP, waits 4 s and sends SIGCONT, so the tick gap alone has to bring on the
        // pause.
        String pid = new java.io.File("/proc/self").getCanonicalFile().getName();
        Runtime.getRuntime().exec(new String[] {"sh", "-c", "kill -STOP " + pid + "; sleep 4; kill -CONT " + pid});
        Thread.sleep(5000);
        resumeWithTheOnlyCommand();
    }

    @Test
    public void c_pauseAppThenResumeDuringARace() throws Exception {
        Host.waitForState(4);
        while (AppTHQjuiced2.getSelection() > 0)
            Host.press(Host.UP);
        Host.raceFromMenu();
        Thread.sleep(1000);

        MIDletBridge.getMIDletAccess(AppTHQjuiced2.instance).pauseApp();
        Thread.sleep(300);
        int raceClock = AppTHQjuiced2.playerCar.raceClock, clock = AppTHQjuiced2.getClockTime();
        // Gas and a key press during the pause must leave both clocks where they stood.
        Host.press(Host.FIRE);
        Host.press(Host.UP);
        Thread.sleep(1500);
        assertEquals("race clock stands while paused", raceClock, AppTHQjuiced2.playerCar.raceClock);
        assertEquals("clock stands while paused", clock, AppTHQjuiced2.getClockTime());
        assertEquals(25, AppTHQjuiced2.currentState);

        resumeWithTheOnlyCommand();
        Thread.sleep(1000);
        assertEquals(25, AppTHQjuiced2.currentState);
        assertTrue("race clock goes on", AppTHQjuiced2.playerCar.raceClock > raceClock);
        int advanced = AppTHQjuiced2.getClockTime() - clock;
        // The clock should have run about the 1 s slept after resuming; more than 1500 ms would
        // mean the paused 1.5 s was counted as well.
        assertTrue("clock goes on from where it stood: " + advanced, advanced > 500 && advanced < 1500);
    }

    @Test
    public void d_destroyAppStopsTheClockAndTheTicks() throws Exception {
        MIDletBridge.getMIDletAccess(AppTHQjuiced2.instance).destroyApp(true);
        int ticks = AppTHQjuiced2.tickCount, clock = AppTHQjuiced2.getClockTime();
        Thread.sleep(1000);
        assertEquals("no ticks", ticks, AppTHQjuiced2.tickCount);
        AppTHQjuiced2.canvas.repaint();
        Thread.sleep(300);
        assertEquals("clock stopped", clock, AppTHQjuiced2.getClockTime());
    }
}
