import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceFinishTest {
    /**
     * A race (one lap, one opponent) driven to the line: the lap is counted and kept as the track's best lap,
     * the finish ranks both cars by time, and the results screen shows the player's place and time.
     */
    @Test
    public void aRaceDrivenToTheLineCountsTheLapAndRanksTheCars() throws Exception {
        Host.start();
        Host.waitForState(4);
        Host.raceFromMenu();

        // Gas and left: the car keeps to the inside of the round first track.
        AppTHQjuiced2.canvas.keyPressed(Host.UP);
        AppTHQjuiced2.canvas.keyPressed(Host.LEFT);
        Host.waitForState(26);
        AppTHQjuiced2.canvas.keyReleased(Host.LEFT);
        AppTHQjuiced2.canvas.keyReleased(Host.UP);
        Racer me = AppTHQjuiced2.playerCar;
        assertTrue(me.finished);
        assertEquals("one lap done", 2, me.lapNumber);
        assertEquals("best lap kept", me.lapTimes[1], AppTHQjuiced2.bestLapTimes[0]);

        Host.waitForState(27);
        Racer other = AppTHQjuiced2.cars[1];
        assertEquals("two places", 1, me.place + other.place);
        assertEquals("the faster car ranks first", me.resultTime < other.resultTime ? 0 : 1, me.place);
        String results = AppTHQjuiced2.instance.buildResultsText();
        assertTrue(results, results.contains(AppTHQjuiced2.getName(179 + me.place)));
        assertTrue(results, results.contains(AppTHQjuiced2.formatTime(me.resultTime)));
        Host.press(Host.FIRE);
        Host.waitForState(4);
    }
}
