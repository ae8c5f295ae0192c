/*
 * Unit tests for RadioDirectory on the app resources: loading the bundled station list, the short
 * badge drawn from a title, and the details line of country and genre.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.*;

import android.content.res.Resources;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioDirectoryTest {
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /**
     * Only the title affects the badge; country, genre and URL are fixed.
     */
    private static String badge(String title) {
        return new RadioDirectory.Station(title, "RS", RadioDirectory.Genre.POP, "u").badge();
    }

    @Test
    public void loadSkipsHeaderAndReadsTabSeparatedFields() {
        // The bundled list has a header line and six tab-separated stations, each with title,
        // country, genre and URL.
        List<RadioDirectory.Station> stations = RadioDirectory.load(res);
        assertEquals(6, stations.size());
        RadioDirectory.Station first = stations.get(0);
        assertEquals("Primer FM", first.title);
        assertEquals("RS", first.country);
        assertEquals(RadioDirectory.Genre.POP, first.genre);
        assertEquals("https://radio.example/primer-fm.mp3", first.url);
        assertEquals(RadioDirectory.Genre.CLASSICAL, stations.get(4).genre);
        assertEquals("Radio Narodna", stations.get(5).title);
    }

    @Test
    public void badgeIsFirstFourCodePointsOfFirstWordAfterRadio() {
        // The first word after a leading Radio is taken, cut to four code points and upper-cased,
        // so Sarajevo gives SARA.
        assertEquals("SARA", badge("Radio Sarajevo 202"));
        // A title that is only Radio keeps that word, giving RADI.
        assertEquals("RADI", badge("Radio"));
        // A title made only of spaces and punctuation falls back to FM.
        assertEquals("FM", badge(" · - "));
        // Characters outside the basic plane take two chars but count as one code point each.
        // Three stay whole, and five are cut to four.
        assertEquals("\uD835\uDC00\uD835\uDC01\uD835\uDC02", badge("\uD835\uDC00\uD835\uDC01\uD835\uDC02 Live"));
        assertEquals("\uD835\uDC00\uD835\uDC01\uD835\uDC02\uD835\uDC03", badge("\uD835\uDC00\uD835\uDC01\uD835\uDC02\uD835\uDC03\uD835\uDC04 FM"));
    }

    @Test
    public void detailsNameTheCountryInTheGivenLocaleAndTheGenreLabel() {
        // The country code RS is named in the given locale, German here. It is joined to the genre
        // label by two spaces, a middle dot and two spaces.
        assertEquals("Serbien  \u00b7  " + res.getString(R.string.radio_news),
                new RadioDirectory.Station("X", "RS", RadioDirectory.Genre.NEWS, "u").details(res, Locale.GERMAN));
    }
}
