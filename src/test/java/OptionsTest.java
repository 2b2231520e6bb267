import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    /**
     * Options from the main menu: the last item shows the sound state and FIRE flips it, as does the
     * "Sound on/off" toggle. The sound bank is hidden, so nothing plays, but the state still changes.
     */
    @Test
    public void soundItemsTurnSoundOnAndOffAndShowTheState() throws Exception {
        Host.start();
        Host.waitForState(4);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitForState(19);

        assertTrue("sound starts on", AppTHQjuiced2.isSoundOn());
        assertEquals("Sound: on", lastLabel());
        Host.press(Host.UP);                        // wraps to the sound item
        Host.press(Host.FIRE);                      // action 30
        assertFalse(AppTHQjuiced2.isSoundOn());
        assertEquals("Sound: off", lastLabel());
        Host.press(Host.FIRE);                      // action 29
        assertTrue(AppTHQjuiced2.isSoundOn());
        assertEquals("Sound: on", lastLabel());

        Host.press(Host.DOWN);                      // wraps to "Sound on/off"
        Host.press(Host.FIRE);                      // action 32
        assertFalse(AppTHQjuiced2.isSoundOn());
        assertEquals("Sound: off", lastLabel());
        Host.press(Host.FIRE);
        assertTrue(AppTHQjuiced2.isSoundOn());
        assertEquals(19, AppTHQjuiced2.currentState);

        // In a race's pause menu, switching the sound on again picks the race music, once.
        Host.softKey("SOFT1");
        Host.waitForState(4);
        while (AppTHQjuiced2.getSelection() > 0)
            Host.press(Host.UP);
        Host.raceFromMenu();
        Host.softKey("SOFT1");
        Host.waitForState(18);
        while (AppTHQjuiced2.getMenuItem(AppTHQjuiced2.getSelection()) != 45)
            Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertFalse(AppTHQjuiced2.isSoundOn());
        assertFalse(AppTHQjuiced2.instance.gameOver);
        Host.press(Host.FIRE);
        assertTrue(AppTHQjuiced2.isSoundOn());
        assertTrue("race music picked", AppTHQjuiced2.instance.gameOver);
    }

    private static String lastLabel() {
        return AppTHQjuiced2.getItemLabel(AppTHQjuiced2.getItemCount() - 1);
    }
}
