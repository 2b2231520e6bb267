/*
 * Drives the game through Host key presses and state waits, checking that a time trial against a
 * set target retires the player once the clock passes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTimeLimitTest {
    /** Time trial against a 2 s target: the player is retired when the time runs out, and the results say so. */
    @Test
    public void aTimeTrialRetiresThePlayerWhenTheTargetTimeRunsOut() throws Exception {
        Host.start();
        Host.waitForState(4);
        // Sets best time 0 to 2000 ms, making it the target.
        AppTHQjuiced2.bestTimes[0] = 2000;
        Host.press(Host.FIRE);
        Host.waitForState(9);
        // Steps the menu choice right before confirming, which the mode assertion below checks.
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.waitForState(23);
        assertEquals("time trial", 1, AppTHQjuiced2.instance.raceMode);
        Host.press(Host.FIRE);
        Host.waitForState(25);

        Host.waitForState(26);
        Racer me = AppTHQjuiced2.playerCar;
        assertTrue("retired", me.retired);
        assertTrue("over the target", me.raceClock > 2000);
        assertEquals("before the lap was done", 1, me.lapNumber);
        Host.waitForState(27);
        assertEquals(AppTHQjuiced2.getName(178), AppTHQjuiced2.instance.buildResultsText());
    }
}
