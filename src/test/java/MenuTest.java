/*
 * The letter prefixes fix the run order. Each test waits for state 4 and finds its item by id
 * rather than by position, since it inherits the highlight the earlier test left. The last test
 * calls the layout helpers directly, without keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and its text screens from the keys and the soft keys (left SOFT1 = BACK, right SOFT2 = OK). One start for both. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /**
     * Maps the highlighted position to its item id, so checks do not depend on where an item sits
     * in the list.
     */
    private static int highlighted() {
        return AppTHQjuiced2.getMenuItem(AppTHQjuiced2.getSelection());
    }

    @Test
    public void a_aChoiceLeadsToItsStateAndBackReturnsToTheMenu() throws Exception {
        Host.waitForState(4);
        assertEquals(0, AppTHQjuiced2.getSelection());
        Host.press(Host.UP);
        assertEquals("up wraps to the last item", AppTHQjuiced2.getItemCount() - 1, AppTHQjuiced2.getSelection());
        Host.press(Host.DOWN);
        assertEquals("down wraps to the first item", 0, AppTHQjuiced2.getSelection());

        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        assertEquals("Help", 42, highlighted());
        Host.press(Host.FIRE);
        Host.waitForState(21);
        Host.softKey("SOFT1");
        Host.waitForState(4);
        assertEquals("the menu keeps its highlight", 42, highlighted());

        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        assertEquals("About", 48, highlighted());
        // The OK soft key acts like FIRE on the highlighted item, so About opens its state 14, and
        // FIRE there returns to the menu.
        Host.softKey("SOFT2");
        Host.waitForState(14);
        Host.press(Host.FIRE);
        Host.waitForState(4);
    }

    @Test
    public void b_helpScrollsWithUpDownShowsItsArrowsAndPagesOnWithMore() throws Exception {
        Host.waitForState(4);
        // The previous test leaves the highlight on About, so the loop walks down until Help comes
        // round.
        while (highlighted() != 42)
            Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitForState(21);
        assertTrue("more text below (down arrow)", TextPanel.hasMoreBelow());
        assertFalse("at the top (no up arrow)", TextPanel.canScrollUp());

        Host.press(Host.DOWN);
        assertEquals(1, TextPanel.scrollLine);
        assertTrue("up arrow once scrolled", TextPanel.canScrollUp());
        Host.press(Host.UP);
        assertEquals(0, TextPanel.scrollLine);

        Host.softKey("SOFT2");
        assertEquals("More turns a page", TextPanel.linesPerPage, TextPanel.scrollLine);
        Host.softKey("SOFT1");
        Host.waitForState(4);
    }

    /** A line that ends in a run of spaces keeps the spaces; the next line starts with the next word, whole. */
    @Test
    public void c_wrappedLinesBreakBetweenWords() {
        String text = "Fire   boost";
        int font = AppTHQjuiced2.pickFont(-1, text, 0, 0, 0);
        for (int width = 1; width < 100; width++) {
            // For each width from 1 to 99, the line length must be at most 7 ('Fire' plus its
            // three spaces) or the whole 12-character string; any length in between would be a
            // break inside 'boost'.
            int length = AppTHQjuiced2.measureLineLength(font, width, text, 0);
            assertTrue("width " + width + ": " + length, length <= 7 || length == text.length());
        }
    }
}
