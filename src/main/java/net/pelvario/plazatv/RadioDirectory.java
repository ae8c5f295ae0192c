/*
 * Reads a bundled tab-separated radio list into an unmodifiable list of stations and gives each
 * station a short badge text, a "country · genre" caption and a genre colour. load builds every
 * Station from one line. Station and Genre then supply the display text, the string resources and
 * the colours.
 */
package net.pelvario.plazatv;

import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class RadioDirectory {
  static List<Station> load(Resources resources) {
    var stations = new ArrayList<Station>();
    try (var reader = new BufferedReader(new InputStreamReader(resources
            .openRawResource(R.raw.radio_stations), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // The limit of 4 keeps any tabs after the third one inside the URL field.
        var fields = line.split("\t", 4);
        // Lines with fewer than four fields, or a country field that is not two characters long,
        // are skipped without notice.
        if (fields.length == 4 && fields[1].length() == 2) {
          stations.add(
                  new Station(fields[0], fields[1], Genre.valueOf(fields[2].toUpperCase(Locale.ROOT)),
                          fields[3]));
        }
      }
    } catch (IOException | IllegalArgumentException e) {
      // An unknown genre makes valueOf throw, which ends the loop at that line. Stations read
      // before it are still returned.
      Log.e("PlazaRadio", "Radio directory could not be loaded", e);
    }
    return Collections.unmodifiableList(stations);
  }

  private RadioDirectory() {
  }

  static final class Station {
    final String title;
    final String country;
    final Genre genre;
    final String url;

    Station(String title, String country, Genre genre, String url) {
      this.title = title;
      this.country = country;
      this.genre = genre;
      this.url = url;
    }

    String badge() {
      // Drops a leading "Radio " and any separators before the first letter or digit, then splits
      // on runs of non-letters and non-digits, so "Radio Sarajevo 202" gives "SARA" and "(Naxi)
      // Radio" gives "NAXI". A title without letters or digits yields an empty word and "FM".
      var words = title.replaceFirst("(?i)^radio\\s+", "").replaceFirst("^[^\\p{L}\\p{N}]+", "")
              .split("[^\\p{L}\\p{N}]+");
      if (words[0].isEmpty()) return "FM";
      var first = words[0];
      // Counts code points rather than chars, so a surrogate pair is never cut. At most four code
      // points are kept, and "Jazz" stays whole.
      var end = first.offsetByCodePoints(0, Math.min(4, first.codePointCount(0, first.length())));
      return first.substring(0, end).toUpperCase(Locale.ROOT);
    }

    String details(Resources resources, Locale locale) {
      // The two-letter field is used as a region code, and its name is shown in the requested
      // locale.
      var region = new Locale("", country).getDisplayCountry(locale);
      return region + "  \u00b7  " + resources.getString(genre.label);
    }
  }

  enum Genre {
    POP(R.string.radio_pop), HITS(R.string.radio_hits), EXYU(R.string.radio_exyu), FOLK(
            R.string.radio_folk), ROCK(R.string.radio_rock), DECADES(R.string.radio_decades), DANCE(
            R.string.radio_dance), RAP(R.string.radio_rap), JAZZ(R.string.radio_jazz), CHILL(
            R.string.radio_chill), CLASSICAL(R.string.radio_classical), NEWS(
            R.string.radio_news), TALK(R.string.radio_talk), SPORT(R.string.radio_sport), COUNTRY(
            R.string.radio_country), BLUES(R.string.radio_blues), INDIE(R.string.radio_indie), LATIN(
            R.string.radio_latin);

    final int label;

    Genre(int label) {
      this.label = label;
    }

    /**
     * Sorts genres into five opaque ARGB colours. POP, HITS, DECADES, DANCE and LATIN fall to the
     * default.
     */
    int badgeColor() {
      switch (this) {
        case NEWS:
        case TALK:
        case SPORT:
          return 0xff24496a;
        case ROCK:
        case INDIE:
        case RAP:
          return 0xff634051;
        case FOLK:
        case EXYU:
        case COUNTRY:
          return 0xff664732;
        case JAZZ:
        case CLASSICAL:
        case CHILL:
        case BLUES:
          return 0xff264d49;
        default:
          return 0xff43466c;
      }
    }
  }
}
