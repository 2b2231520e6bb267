import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class FirstLanguageTest {
    /**
     * Started with the JAD's properties (two languages), the boot shows the language list first, before any text is
     * loaded; Deutsch and Select go on to the splash and the loader, and the first menu comes up in German.
     */
    @Test
    public void bootAsksForTheLanguageAndDeutschLeadsToTheGermanMenu() throws Exception {
        Host.launch(Host.JAD);
        Host.waitForState(3);
        assertEquals("languages offered by the JAD", 2, AppTHQjuiced2.languageCount);
        assertEquals("English", AppTHQjuiced2.getLanguageName(0));
        assertEquals("Deutsch", AppTHQjuiced2.getLanguageName(1));

        Host.press(Host.DOWN);
        Host.softKey("SOFT2");
        Host.waitForState(1);
        Host.waitForState(4);
        assertEquals("de", AppTHQjuiced2.getLanguageCode());
        assertEquals("Hauptmen\u00fc", AppTHQjuiced2.getName(3));
        assertEquals("Rennen", AppTHQjuiced2.getItemLabel(0));

        // The boot's language check keeps a language once chosen and asks no more.
        synchronized (AppTHQjuiced2.lock) {
            assertFalse(AppTHQjuiced2.initLanguage());
        }
        assertEquals("de", AppTHQjuiced2.getLanguageCode());
    }
}
