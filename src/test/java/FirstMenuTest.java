/*
 * Boots through Host.start, which picks the first language, and checks what a user first meets:
 * the splash lasting before the loader, then a main menu whose title, item labels and soft-key
 * label are all filled in, and a DOWN press that moves the highlight without leaving state 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstMenuTest {
    /** Start as a user would: splash for at least 3 s, loading, then the main menu (state 4) with its texts. */
    @Test
    public void startShowsTheSplashThenAReadableMenuWhoseHighlightMoves() throws Exception {
        Host.start();
        Host.waitForState(1);
        long splash = System.currentTimeMillis();
        Host.waitForState(13);
        // The bound sits 100 ms under 3 s to allow for the 20 ms polling steps of waitFor.
        assertTrue("splash shown for at least 3 s", System.currentTimeMillis() - splash >= 2900);
        Host.waitForState(4);

        assertNotNull("menu title", AppTHQjuiced2.getName(3));
        assertTrue("menu has items", AppTHQjuiced2.getItemCount() > 0);
        for (int i = 0; i < AppTHQjuiced2.getItemCount(); i++) {
            String label = AppTHQjuiced2.getItemLabel(i);
            assertTrue("label of item " + i + ": " + label, label != null && label.length() > 0);
        }
        assertNotNull("soft-key label", AppTHQjuiced2.getLeftSoftLabel());

        assertEquals(0, AppTHQjuiced2.getSelection());
        Host.press(Host.DOWN);
        assertEquals(1, AppTHQjuiced2.getSelection());
        assertEquals(4, AppTHQjuiced2.currentState);
    }
}
