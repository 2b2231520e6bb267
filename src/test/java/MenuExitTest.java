/*
 * Drives the Exit item from the main menu: its confirmation state 12 is left once with the BACK
 * soft key and then accepted with the OK soft key. After that the MIDlet must be in state 0,
 * detached from the host, with its tick counter frozen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuExitTest {
    /** Exit asks first; No goes back, Yes runs opcode -1: destroyApp stops the ticks, notifyDestroyed ends the MIDlet. */
    @Test
    public void exitAsksThenDestroysTheMidlet() throws Exception {
        Host.start();
        Host.waitForState(4);
        // From the first item, UP wraps to the last one, which is Exit.
        Host.press(Host.UP);
        assertEquals("Exit", 58, AppTHQjuiced2.getMenuItem(AppTHQjuiced2.getSelection()));
        Host.press(Host.FIRE);
        Host.waitForState(12);
        Host.softKey("SOFT1");
        Host.waitForState(4);

        Host.press(Host.FIRE);
        Host.waitForState(12);
        Host.softKey("SOFT2");
        assertEquals(0, AppTHQjuiced2.currentState);
        assertNull("notifyDestroyed reached the host", MIDletBridge.getMIDletContext(AppTHQjuiced2.instance));
        int ticks = AppTHQjuiced2.tickCount;
        Thread.sleep(1000);
        assertEquals("destroyApp stopped the ticks", ticks, AppTHQjuiced2.tickCount);
    }
}
