/*
 * Starts a quick race, reads the options it chose and quits through the pause menu. It then runs
 * Race with its own set-up, to show that the quick race leaves behind neither its option values
 * nor its loaded track.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickRaceTest {
    /**
     * Quick race from the first menu: action 10 picks track, layout and car model at random and sets one lap, one
     * opponent; the race loads that track and drives. After it, Race and its set-up work as before.
     */
    @Test
    public void quickRaceDrivesARandomTrackThenRaceSetsUpAsBefore() throws Exception {
        Host.start();
        Host.waitForState(4);
        // Quick race is the second item, one DOWN from the first.
        Host.press(Host.DOWN);
        assertEquals("Quick race", AppTHQjuiced2.getItemLabel(AppTHQjuiced2.getSelection()));
        Host.press(Host.FIRE);
        Host.waitForState(23);
        Host.press(Host.FIRE);
        Host.waitForState(25);

        AppTHQjuiced2 app = AppTHQjuiced2.instance;
        assertEquals(32, AppTHQjuiced2.actionState);
        assertEquals("one lap, one opponent, difficulty 1", "1 1 1", app.optiLaps + " " + app.optiOpponents + " " + app.optiDifficulty);
        assertTrue("layout and track picked", app.optiLayout < 3 && app.optiTrackNumber < 4 && app.optiCarModel < 4);
        assertEquals("the picked track is the one loaded", AppTHQjuiced2.packIndex(app.optiLayout, app.optiTrackNumber), app.loadedTrack);
        assertEquals("player and two opponents", 3, app.raceCarCount);
        // The edge array is kept so that its identity can be compared with the one the set-up's
        // race loads later.
        int[][] quickTrack = app.leftEdge;

        Host.softKey("SOFT1");
        Host.waitForState(18);
        // In the pause menu, UP wraps round to Quit race (id 57).
        Host.press(Host.UP);
        assertEquals("Quit race", 57, AppTHQjuiced2.getMenuItem(AppTHQjuiced2.getSelection()));
        Host.press(Host.FIRE);
        Host.waitForState(4);

        // Back at the menu the highlight is still on Quick race, so UP selects Race.
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitForState(9);
        assertEquals(16, AppTHQjuiced2.actionState);
        assertEquals("set-up starts from its own values", 0, app.optiLaps + app.optiOpponents + app.optiDifficulty);
        Host.press(Host.FIRE);
        Host.waitForState(23);
        assertEquals("first track, normal layout", 0, app.loadedTrack);
        assertNotSame("the set-up's track was loaded", quickTrack, app.leftEdge);
    }
}
