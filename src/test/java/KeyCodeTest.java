import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyCodeTest {
    @BeforeClass
    public static void startAtTheFirstMenu() throws Exception {
        Host.start();
        Host.waitForState(4);
    }

    /** Types a key code as a user does: '*', digits and '#' are their own key codes. */
    private static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++)
            Host.press(keys.charAt(i));
    }

    /** The colour the canvas paints at (x, y), counted from the right/bottom edge when negative. */
    private static int pixel(int x, int y) {
        int w = AppTHQjuiced2.canvas.getWidth(), h = AppTHQjuiced2.canvas.getHeight();
        Image image = Image.createImage(w, h);
        AppTHQjuiced2.canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x < 0 ? w + x : x, y < 0 ? h + y : y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** /$check fits every English text (green panel) but not every German one (red panel). */
    @Test
    public void code1927ShowsGreenInEnglishAndRedInGerman() throws Exception {
        type("*1927#");
        assertEquals(0x00FF00, pixel(-2, 2));
        type("*1927#");
        assertTrue("typed again: cleared", pixel(-2, 2) != 0x00FF00);

        // Options, Language, Deutsch: the texts load again in German
        Host.switchToSecondLanguage();
        assertEquals("de", AppTHQjuiced2.getLanguageCode());
        type("*1927#");
        assertEquals(0xFF0000, pixel(-2, 2));
    }

    /** The character set panel lists the glyphs of the font, and goes after the last font. */
    @Test
    public void code872ShowsTheCharacterSet() throws Exception {
        type("*872#");
        assertEquals(0x666666, pixel(-2, -2));
        assertTrue(AppTHQjuiced2.charSet.indexOf('\u00fc') >= 0 && AppTHQjuiced2.charSet.indexOf('\u00ba') < 0);
        type("*872#");
        type("*872#");
        assertTrue("after font 1: cleared", pixel(-2, -2) != 0x666666);
    }
}
