/*
 * Choosing English in the home language picker recreates home with English text. The licence is
 * granted again for the recreated screen before it is checked.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest extends AppDriver {
    @Test
    public void englishFromThePickerRecreatesHomeInEnglish() {
        grant();
        assertTrue(screen().contains("Dobro došli"));
        click(text(R.string.language) + " · Srpski");
        choose("English");
        grant();
        assertTrue(screen(), screen().contains("Welcome\n"));
        assertTrue(screen().contains("Language · English"));
    }
}
