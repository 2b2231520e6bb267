import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {
    /**
     * Started with the JAD's properties (Multi-Language-Options: en,de): Options, Language lists both
     * by name, DOWN moves to Deutsch and Select reloads the texts, so the menus come back in German.
     */
    @Test
    public void languageListFromTheJadSwitchesTheMenusToGerman() throws Exception {
        Host.start(Host.JAD);
        Host.waitForState(4);
        assertEquals("Main menu", AppTHQjuiced2.getName(3));
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitForState(19);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitForState(3);

        assertEquals("languages offered by the JAD", 2, AppTHQjuiced2.languageCount);
        assertEquals("English", AppTHQjuiced2.getLanguageName(0));
        assertEquals("Deutsch", AppTHQjuiced2.getLanguageName(1));
        Host.press(Host.DOWN);
        assertEquals(1, AppTHQjuiced2.selectedLanguage);
        assertEquals("command label follows the highlighted language", "W\u00e4hlen", AppTHQjuiced2.getSelectText());
        Host.press(Host.FIRE);
        Host.waitForState(1);
        Host.waitForState(4);

        assertEquals("de", AppTHQjuiced2.getLanguageCode());
        assertEquals("Hauptmen\u00fc", AppTHQjuiced2.getName(3));
        assertEquals("Optionen", AppTHQjuiced2.getItemLabel(3));
        assertEquals("pause bar", "Pausiert", AppTHQjuiced2.getPausedText());
    }
}
