/*
 * Downloads an XMLTV guide, keeps the programmes of the requested channels near the current time,
 * and turns them into "now / next" text. load opens the connection, detects gzip and caps the size
 * before parse builds a start-sorted programme list per channel. forChannel scans that list. A
 * TvGuide is not changed after construction, and empty() answers "" for every channel.
 */
package net.pelvario.plazatv;

import android.content.res.Resources;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;

final class TvGuide {
  private static final long HOUR = 60 * 60 * 1000L;
  private static final int MAX_BYTES = 24 * 1024 * 1024;
  private final Map<String, List<Program>> schedule;

  private TvGuide(Map<String, List<Program>> schedule) {
    this.schedule = schedule;
  }

  static TvGuide empty() {
    return new TvGuide(Collections.emptyMap());
  }

  /**
   * Depends on the list being sorted by start. The loop stops at the first programme that starts
   * after now, and current ends as the last earlier one still running. With 10–11, 11–12, 12–13
   * and now 11:30, current is 11–12 and next is 12–13.
   */
  String forChannel(String channelId, long now, Resources resources) {
    var programs = schedule.get(channelId);
    if (programs == null) return "";
    Program current = null;
    Program next = null;
    for (var program : programs) {
      if (program.start <= now) {
        if (program.end > now) current = program;
      } else {
        next = program;
        break;
      }
    }
    // When nothing is on air, only the next text is returned, with no leading separator.
    var currentText = current == null ? "" : resources.getString(R.string.program_now, current.title);
    if (next == null) return currentText;
    return currentText
            + (currentText.isEmpty() ? "" : "  \u00b7  ")
            + resources.getString(R.string.program_next, next.title);
  }

  static TvGuide load(String endpoint, Set<String> channelIds) throws Exception {
    var connection = (HttpURLConnection) URI.create(endpoint).toURL().openConnection();
    try {
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(8000);
      try (var buffered = new BufferedInputStream(connection.getInputStream())) {
        // Detect the GZIP magic bytes without consuming them.
        buffered.mark(2);
        var first = buffered.read();
        var second = buffered.read();
        var compressed = first == 31 && second == 139;
        buffered.reset();
        var input = compressed ? new GZIPInputStream(buffered) : buffered;
        // The cap wraps the inflated stream, so the 24 MiB limit applies to the XML itself, not to
        // the compressed download.
        try (var limited = new LimitedInput(input)) {
          return parse(limited, channelIds, System.currentTimeMillis());
        }
      }
    } finally {
      connection.disconnect();
    }
  }

  private static TvGuide parse(InputStream input, Set<String> channelIds, long now)
          throws Exception {
    var parser = Xml.newPullParser();
    // DOCTYPE declarations are not processed.
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
    // A null encoding lets the parser take it from the XML declaration or the stream.
    parser.setInput(input, null);
    Map<String, List<Program>> result = new HashMap<>();
    // Matches XMLTV's 14-digit timestamp followed by a space and a numeric offset. Lenient mode is
    // off, so out-of-range fields fail instead of rolling over.
    var formatter = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
    formatter.setLenient(false);
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    String channelId = "";
    String title = "";
    var start = 0L;
    var end = 0L;
    var include = false;
    for (int event; (event = parser.next()) != XmlPullParser.END_DOCUMENT; ) {
      if (event == XmlPullParser.START_TAG && "programme".equals(parser.getName())) {
        channelId = parser.getAttributeValue(null, "channel");
        start = date(formatter, parser.getAttributeValue(null, "start"));
        end = date(formatter, parser.getAttributeValue(null, "stop"));
        // A stop that is missing, unreadable or not after the start becomes one hour after the
        // start.
        if (end <= start) end = start + HOUR;
        // Keeps programmes that end within the last hour or later and start less than 48 hours
        // from now.
        include = channelIds.contains(channelId)
                && end > now - HOUR
                && start < now + 2 * 24 * HOUR;
        title = "";
      } else if (include
              && event == XmlPullParser.START_TAG
              && "title".equals(parser.getName())
              && title.isEmpty()) {
        // Only the first non-empty title of a programme is kept, and later title elements are
        // ignored.
        title = parser.nextText().trim();
      } else if (event == XmlPullParser.END_TAG && "programme".equals(parser.getName())) {
        // Programmes with no non-blank title are dropped.
        if (include && !title.isEmpty()) {
          result.computeIfAbsent(channelId, ignored -> new ArrayList<>())
                  .add(new Program(title, start, end));
        }
        include = false;
      }
    }
    for (var programs : result.values()) {
      // forChannel breaks at the first future start, which is only correct once each list is
      // ordered.
      Collections.sort(programs, (left, right) -> Long.compare(left.start, right.start));
    }
    return new TvGuide(result);
  }

  private static long date(SimpleDateFormat formatter, String value) {
    // Returns 0 for a missing value or one shorter than 14 characters.
    if (value == null || value.length() < 14) return 0;
    var trimmed = value.trim();
    // A bare timestamp without an offset is read as UTC.
    if (trimmed.length() == 14) trimmed += " +0000";
    // The ParsePosition form returns null instead of throwing, and text after a valid match is
    // ignored.
    var date = formatter.parse(trimmed, new ParsePosition(0));
    return date == null ? 0 : date.getTime();
  }

  private static final class Program {
    final String title;
    final long start;
    final long end;

    Program(String title, long start, long end) {
      this.title = title;
      this.start = start;
      this.end = end;
    }
  }

  /**
   * Counts bytes passed through both read methods and throws once more than MAX_BYTES have gone
   * by, which aborts parse and load.
   */
  private static final class LimitedInput extends FilterInputStream {
    private int consumed;

    LimitedInput(InputStream input) {
      super(input);
    }

    @Override
    public int read() throws IOException {
      var value = in.read();
      if (value != -1) count(1);
      return value;
    }

    @Override
    public int read(byte[] output, int offset, int length) throws IOException {
      var count = in.read(output, offset, length);
      if (count > 0) count(count);
      return count;
    }

    private void count(int read) throws IOException {
      consumed += read;
      if (consumed > MAX_BYTES) throw new IOException("XMLTV dokument je prevelik.");
    }
  }
}
