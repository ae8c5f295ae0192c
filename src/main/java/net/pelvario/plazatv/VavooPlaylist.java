/*
 * Keeps a small channel list for a remote streaming index. A bundled M3U asset fixes titles, ids
 * and order, and a copy saved in an AtomicFile may carry newer stream URLs. channels uses the
 * saved copy only while it matches the asset. refresh fetches the JSON index, maps each bundled
 * entry to a candidate URL, probes candidates for a live playlist and writes the merged list.
 * SNAPSHOT_LOCK serializes reads and writes of the saved copy within the process.
 */
package net.pelvario.plazatv;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

final class VavooPlaylist {
  private static final String FILE = "vavoo_balkans.m3u";
  private static final String INDEX = "https://vavoo.to/live2/index";
  private static final String HLS = "application/x-mpegURL";
  private static final String PINK_PRIMARY = "https://vavoo.to/live2/play3/3013941449.m3u8";
  private static final String PINK_BACKUP = "https://vavoo.to/live2/play3/2085201572.m3u8";
  /**
   * Only numeric play3 playlist URLs on the two named hosts are accepted, both in the index and in
   * decoded lists.
   */
  private static final Pattern MEDIA = Pattern.compile(
          "https://(?:vavoo\\.to|www2\\.vavoo\\.to)/live2/play3/[0-9]{1,20}\\.m3u8");
  /**
   * Takes the trailing "(n)" number from an index entry's name.
   */
  private static final Pattern VARIANT = Pattern.compile("\\(([0-9]+)\\)$");
  /**
   * Reads the variant and an optional id override from an #EXTINF line of the asset.
   */
  private static final Pattern SELECTION =
          Pattern.compile(" vavoo-variant=\"([0-9]+)\"(?: vavoo-id=\"([^\"]+)\")?");
  /**
   * Caps the asset, the saved copy and each probed playlist at 96,000 bytes. The index may be up
   * to 6,000,000 bytes.
   */
  private static final int MAX_BYTES = 96_000;
  private static final int MAX_INDEX_BYTES = 6_000_000;
  private static final Object SNAPSHOT_LOCK = new Object();

  /**
   * Any IOException, including a malformed asset, yields an empty list.
   */
  static List<Catalog.Item> channels(AssetManager assets, Resources resources, AtomicFile store) {
    try {
      return current(bundled(assets), resources, store);
    } catch (IOException e) {
      Log.w("PlazaTV", "Could not load the VAVOO selection", e);
      return Collections.emptyList();
    }
  }

  static Map<String, String> refresh(AssetManager assets, Resources resources, AtomicFile store)
          throws IOException {
    var bundledData = bundled(assets);
    // expected is the list in use, saved or bundled, so replacements are compared with the URLs
    // currently playing. Its order matches the asset's #EXTINF lines.
    var expected = current(bundledData, resources, store);
    // The merged file is rebuilt from the asset's #EXTINF lines alone, each followed by its chosen
    // URL. All other asset lines are dropped.
    var lines = new String(bundledData, StandardCharsets.UTF_8).split("\\r?\\n");
    var index = readIndex();
    // Gives probing a 24-second budget. Candidates reached after it are rejected.
    var deadline = SystemClock.elapsedRealtime() + 24_000;
    var merged = new StringBuilder("#EXTM3U\n");
    var usedUrls = new HashSet<String>();
    // Tracks URLs in use so that two channels never end up on the same stream.
    for (var item : expected) usedUrls.add(item.url);
    var replacements = new HashMap<String, String>();
    var position = 0;
    var complete = false;
    var rejected = false;
    for (var line : lines) {
      if (!line.startsWith("#EXTINF:")) continue;
      if (position >= expected.size()) throw new IOException("Invalid bundled VAVOO selection");
      var item = expected.get(position++);
      var matcher = SELECTION.matcher(line);
      var url = item.url;
      if (matcher.find()) {
        // An explicit id attribute overrides the channel id of the decoded entry.
        var channelId = matcher.group(2) == null ? item.channelId : matcher.group(2);
        var replacement = index.get(key(channelId, matcher.group(1)));
        if (replacement != null) {
          if (!replacement.equals(url)) {
            if (usedUrls.contains(replacement)
                    || SystemClock.elapsedRealtime() >= deadline
                    || !hasLiveManifest(replacement)) {
              // Keep the current URL when the candidate is taken, late or not live.
              rejected = true;
            } else {
              usedUrls.remove(url);
              usedUrls.add(replacement);
              replacements.put(url, replacement);
              url = replacement;
            }
          }
          // Set as soon as any selection line finds an index entry, even when the URL is unchanged
          // or the candidate is rejected.
          complete = true;
        }
      }
      merged.append(line).append('\n').append(url).append('\n');
    }
    if (position != expected.size() || !complete) {
      throw new IOException("Official VAVOO catalogue did not match the selection");
    }
    // Nothing is written when no URL changed. If candidates existed but every one was rejected,
    // the refresh fails instead of reporting no change.
    if (replacements.isEmpty()) {
      if (rejected) throw new IOException("No usable VAVOO replacements");
      return replacements;
    }
    var data = merged.toString().getBytes(StandardCharsets.UTF_8);
    // Decodes the merged text again to confirm it yields the same titles and ids before it
    // replaces the saved copy.
    if (!sameSelection(expected, decode(data, resources))) {
      throw new IOException("Invalid merged VAVOO selection");
    }
    synchronized (SNAPSHOT_LOCK) {
      // Checked under the lock, so an interrupted refresh does not overwrite the snapshot.
      if (Thread.currentThread().isInterrupted()) {
        throw new IOException("VAVOO refresh interrupted");
      }
      var output = store.startWrite();
      try {
        output.write(data);
        store.finishWrite(output);
      } catch (IOException e) {
        // Discards the partial write, leaving the previous saved copy in place.
        store.failWrite(output);
        throw e;
      }
      // The map goes from each old URL to its new URL.
      return replacements;
    }
  }

  private static Map<String, String> readIndex() throws IOException {
    var connection = (HttpURLConnection) URI.create(INDEX).toURL().openConnection();
    try {
      connection.setConnectTimeout(8_000);
      connection.setReadTimeout(8_000);
      // Redirects are not followed here, and any status other than 200 fails.
      connection.setInstanceFollowRedirects(false);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("VAVOO index unavailable");
      }
      try (var input = connection.getInputStream()) {
        var array = new JSONArray(new String(read(input, MAX_INDEX_BYTES), StandardCharsets.UTF_8));
        return parseIndex(array);
      }
    } catch (JSONException e) {
      // JSON errors become IOException, so callers handle a single exception type.
      throw new IOException("Invalid VAVOO index", e);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Keeps entries of the "Balkans" group that have an id, an accepted URL and a "(n)" suffix. A
   * key that appears with different URLs is removed entirely, while repeats with the same URL are
   * kept.
   */
  private static Map<String, String> parseIndex(JSONArray array) {
    var result = new HashMap<String, String>();
    var duplicates = new HashSet<String>();
    for (var i = 0; i < array.length(); i++) {
      var item = array.optJSONObject(i);
      if (item == null || !"Balkans".equals(item.optString("group"))) continue;
      var channelId = item.optString("tvg_id");
      var url = item.optString("url");
      var matcher = VARIANT.matcher(item.optString("name"));
      if (channelId.isEmpty() || !MEDIA.matcher(url).matches() || !matcher.find()) continue;
      var key = key(channelId, matcher.group(1));
      var previous = result.put(key, url);
      if (previous != null && !previous.equals(url)) duplicates.add(key);
    }
    result.keySet().removeAll(duplicates);
    return result;
  }

  private static String key(String channelId, String variant) {
    // The id is lower-cased so matching ignores case. "Pink1.ba" with variant "2" gives
    // "pink1.ba:2".
    return channelId.toLowerCase(Locale.ROOT) + ":" + variant;
  }

  /**
   * Follows redirects by hand for at most four requests, and each Location must resolve to an http
   * or https URI with a host and no user info. A 200 counts as live only for a body that starts
   * with #EXTM3U, has no #EXT-X-ENDLIST and lists segments or variants. Any error, or running out
   * of requests, gives false.
   */
  private static boolean hasLiveManifest(String initial) {
    try {
      var uri = URI.create(initial);
      for (var redirects = 0; redirects < 4; redirects++) {
        var connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
          connection.setConnectTimeout(3_000);
          connection.setReadTimeout(3_000);
          connection.setInstanceFollowRedirects(false);
          var status = connection.getResponseCode();
          if (status == HttpURLConnection.HTTP_OK) {
            try (var input = connection.getInputStream()) {
              var body = new String(read(input, MAX_BYTES), StandardCharsets.UTF_8).trim();
              return body.startsWith("#EXTM3U")
                      && !body.contains("#EXT-X-ENDLIST")
                      && (body.contains("#EXTINF:") || body.contains("#EXT-X-STREAM-INF:"));
            }
          }
          var location = connection.getHeaderField("Location");
          // A status outside 300–399, or a missing Location, ends the check.
          if (status < HttpURLConnection.HTTP_MULT_CHOICE
                  || status > 399 || location == null) return false;
          uri = uri.resolve(location);
          if (uri.getHost() == null || uri.getRawUserInfo() != null) return false;
          var scheme = uri.getScheme();
          if (!"http".equals(scheme) && !"https".equals(scheme)) return false;
        } finally {
          connection.disconnect();
        }
      }
    } catch (IOException | IllegalArgumentException ignored) {
    }
    return false;
  }

  private static byte[] bundled(AssetManager assets) throws IOException {
    try (var bundled = assets.open(FILE)) {
      return read(bundled, MAX_BYTES);
    }
  }

  private static List<Catalog.Item> current(
          byte[] bundledData, Resources resources, AtomicFile store) throws IOException {
    // The asset is decoded outside the lock, and only the saved copy is read under it.
    var bundled = decode(bundledData, resources);
    synchronized (SNAPSHOT_LOCK) {
      // A missing or invalid saved copy throws, and the asset list is used instead.
      try (var input = store.openRead()) {
        var saved = decode(read(input, MAX_BYTES), resources);
        // A saved copy whose titles or ids differ from the asset's, in content or order, is
        // ignored.
        return sameSelection(bundled, saved) ? saved : bundled;
      } catch (IOException ignored) {
      }
    }
    return bundled;
  }

  /**
   * Compares titles and channel ids position by position. URLs are allowed to differ.
   */
  private static boolean sameSelection(List<Catalog.Item> expected, List<Catalog.Item> actual) {
    if (expected.size() != actual.size()) return false;
    for (var i = 0; i < expected.size(); i++) {
      var left = expected.get(i);
      var right = actual.get(i);
      if (!left.title.equals(right.title) || !left.channelId.equals(right.channelId)) return false;
    }
    return true;
  }

  private static List<Catalog.Item> decode(byte[] bytes, Resources resources) throws IOException {
    try (var reader = new BufferedReader(new StringReader(
            new String(bytes, StandardCharsets.UTF_8)))) {
      if (!"#EXTM3U".equals(reader.readLine())) {
        throw new IOException("Invalid VAVOO list header");
      }
      var raw = Catalog.parse(reader, URI.create(""), resources);
      // Lists of more than 40 channels are rejected.
      if (raw.size() > 40) throw new IOException("Too many VAVOO channels");
      var result = new ArrayList<Catalog.Item>();
      var group = resources.getString(R.string.tv_vavoo);
      for (var item : raw) {
        // A single entry outside the VAVOO group or with an unaccepted URL rejects the whole list.
        if (!"VAVOO".equals(item.group) || !MEDIA.matcher(item.url).matches()) {
          throw new IOException("Invalid VAVOO channel");
        }
        List<Catalog.Source> alternatives = Collections.emptyList();
        if ("Pink1.ba".equals(item.channelId)) {
          // Pink1.ba gets the other of the two fixed URLs as its alternative: the primary when it
          // is on the backup, otherwise the backup.
          var fallback = PINK_BACKUP.equals(item.url) ? PINK_PRIMARY : PINK_BACKUP;
          alternatives = Collections.singletonList(new Catalog.Source(fallback, HLS));
        }
        result.add(new Catalog.Item(item.title, group, item.url, HLS, true, item.channelId,
                "", Collections.emptyList(), alternatives, ""));
      }
      return result;
    }
  }

  private static byte[] read(InputStream input, int limit) throws IOException {
    var output = new ByteArrayOutputStream();
    var buffer = new byte[4096];
    for (int count; (count = input.read(buffer)) != -1; ) {
      // Checked before each write, so a stream of exactly limit bytes passes and one byte more
      // fails.
      if (output.size() + count > limit) throw new IOException("VAVOO list is too large");
      output.write(buffer, 0, count);
    }
    return output.toByteArray();
  }
}
