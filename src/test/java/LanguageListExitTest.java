import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LanguageListExitTest {
    /** Exit on the language list that the boot shows ends the MIDlet (opcode -1), as its label says. */
    @Test
    public void exitOnTheBootLanguageListEndsTheMidlet() throws Exception {
        Host.launch(Host.JAD);
        Host.waitForState(3);
        Host.softKey("SOFT1");
        assertEquals(0, AppTHQjuiced2.currentState);
        assertNull("notifyDestroyed reached the host", MIDletBridge.getMIDletContext(AppTHQjuiced2.instance));
    }
}
