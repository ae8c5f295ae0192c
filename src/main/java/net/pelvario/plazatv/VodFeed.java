/*
 * Fetches a JSON VOD catalog over HTTP, or reads it back from a local snapshot, and turns it into
 * two sorted lists of entries, one for movies and one for series. download and saved share
 * readJson and parse. download writes the raw text to the AtomicFile only after parse succeeds,
 * with a first line holding the link that saved later checks. Parsing filters items by year, title
 * and accepted web address. It builds playback items from a primary url plus alternates drawn from
 * the first eight sources, attaches subtitles from the first sixteen entries, and drops entries
 * left with no videos.
 */
package net.pelvario.plazatv;

import android.net.Uri;
import android.util.AtomicFile;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VodFeed {
    /**
     * Upper bound on the characters buffered from the catalog text, checked chunk by chunk in
     * readJson.
     */
    private static final int MAX_CHARACTERS = 8_000_000;
    /**
     * Items below this year are skipped, and a missing year reads as 0, so it is skipped too.
     */
    private static final int MIN_YEAR = 2005;
    /**
     * Filled only by parse on a fresh instance; entries hands these lists out directly.
     */
    private final List<Entry> movies = new ArrayList<>();
    private final List<Entry> series = new ArrayList<>();

    /**
     * Throws IOException for a rejected link or any status other than 200. Because the snapshot is
     * saved only after parse returns, a malformed response never replaces an earlier cache.
     */
    static VodFeed download(String link, AtomicFile cacheFile)
            throws IOException, JSONException {
        URI uri = webAddress(link);
        if (uri == null) {
            throw new IOException("Invalid VOD catalog URL");
        }
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("VOD catalog unavailable");
            }
            try (InputStream stream = connection.getInputStream()) {
                String input = readJson(new BufferedReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8)));
                // The id prefix is authority plus path, without query or scheme, and it scopes
                // item ids to this catalog.
                VodFeed feed = parse(new JSONObject(input),
                        uri.getAuthority() + uri.getPath());
                saveSnapshot(link, input, cacheFile);
                return feed;
            }
        } finally {
            // disconnect runs on every path, including failures after the status check and parse
            // errors.
            connection.disconnect();
        }
    }

    /**
     * Returns null when the link is not an accepted web address or the snapshot belongs to a
     * different link. A missing cache file surfaces as an IOException from openRead.
     */
    static VodFeed saved(String link, AtomicFile cacheFile)
            throws IOException, JSONException {
        URI uri = webAddress(link);
        if (uri == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                cacheFile.openRead(), StandardCharsets.UTF_8))) {
            // The first line of the snapshot holds the catalog link it was saved for.
            if (!link.equals(reader.readLine())) {
                return null;
            }
            // The link line has already been consumed, so readJson sees only the JSON body.
            return parse(new JSONObject(readJson(reader)),
                    uri.getAuthority() + uri.getPath());
        }
    }

    /**
     * Reads to end of stream in 8,192-char chunks and throws before appending a chunk that would
     * push the total past MAX_CHARACTERS, so no more than that is ever held.
     */
    private static String readJson(BufferedReader reader) throws IOException {
        StringBuilder input = new StringBuilder();
        char[] buffer = new char[8_192];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            if (input.length() + count > MAX_CHARACTERS) {
                throw new IOException("VOD catalog is too large");
            }
            input.append(buffer, 0, count);
        }
        return input.toString();
    }

    /**
     * Writes the link line and then the JSON into AtomicFile's temporary stream, and sync forces
     * the bytes to disk before finishWrite commits them. On any write error failWrite discards the
     * partial file and the exception is rethrown.
     */
    private static void saveSnapshot(String link, String input, AtomicFile cacheFile)
            throws IOException {
        FileOutputStream output = cacheFile.startWrite();
        try {
            output.write((link + '\n').getBytes(StandardCharsets.UTF_8));
            output.write(input.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
            cacheFile.finishWrite(output);
        } catch (IOException exception) {
            cacheFile.failWrite(output);
            throw exception;
        }
    }

    /**
     * true selects series and false selects movies; the internal list is returned, not a copy.
     */
    List<Entry> entries(boolean showTv) {
        return showTv ? series : movies;
    }

    private static VodFeed parse(JSONObject root, String id) throws JSONException {
        // Only version 1 is accepted, and a missing version reads as 0 and is rejected.
        if (root.optInt("version") != 1) {
            throw new JSONException("Unsupported VOD catalog version");
        }
        // Rejects a key that is present but not an array, and a root with neither key. One absent
        // list is allowed and stays empty, e.g. {"version":1,"movies":[]} passes with no series.
        if (root.has("movies") && root.optJSONArray("movies") == null
                || root.has("series") && root.optJSONArray("series") == null
                || (!root.has("movies") && !root.has("series"))) {
            throw new JSONException("Invalid VOD catalog entries");
        }
        VodFeed feed = new VodFeed();
        // Separate suffixes keep movie and series item ids apart.
        readEntries(root.optJSONArray("movies"), false, feed.movies, id + ":movies");
        readEntries(root.optJSONArray("series"), true, feed.series, id + ":series");
        return feed;
    }

    /**
     * Appends one Entry per object with a year of at least MIN_YEAR, a nonblank title and at least
     * one playable video, then sorts the whole output list.
     */
    private static void readEntries(JSONArray items, boolean series,
            List<Entry> output, String id) {
        if (items == null) {
            return;
        }
        for (int position = 0; position < items.length(); position++) {
            JSONObject item = items.optJSONObject(position);
            if (item == null || item.optInt("year") < MIN_YEAR) {
                continue;
            }
            String title = item.optString("title").trim();
            if (title.isEmpty()) {
                continue;
            }
            int year = item.optInt("year");
            List<Catalog.Item> videos;
            if (series) {
                // Episodes without their own year fall back to the series year.
                videos = episodes(item.optJSONArray("episodes"), year, id);
            } else {
                // A movie becomes a single item whose category is its year as text, e.g. 2019
                // gives "2019".
                Catalog.Item movie = media(item, title,
                        Integer.toString(year), id);
                videos = movie == null ? Collections.emptyList()
                        : Collections.singletonList(movie);
            }
            // thumb is used only when poster is absent. An unusable address leaves the poster as
            // an empty string.
            URI poster = webAddress(item.optString("poster", item.optString("thumb")));
            if (!videos.isEmpty()) {
                output.add(new Entry(title, year, videos,
                        poster == null ? "" : poster.toString()));
            }
        }
        // Newest first, then alphabetically.
        Collections.sort(output, (left, right) -> {
            // Comparing right before left puts larger years first, e.g. 2021 before 2018. Equal
            // years fall back to case-insensitive title order.
            int byYear = Integer.compare(right.year, left.year);
            return byYear != 0 ? byYear
                    : left.title.compareToIgnoreCase(right.title);
        });
    }

    /**
     * Keeps episodes with positive season and episode numbers and an effective year of at least
     * MIN_YEAR, orders them by season and then episode, and turns each into a playback item,
     * dropping any without a playable source.
     */
    private static List<Catalog.Item> episodes(JSONArray items,
            int fallbackYear, String id) {
        if (items == null) {
            return Collections.emptyList();
        }
        List<JSONObject> sorted = new ArrayList<>();
        for (int position = 0; position < items.length(); position++) {
            JSONObject item = items.optJSONObject(position);
            if (item == null || item.optInt("season") <= 0
                    || item.optInt("episode") <= 0
                    || item.optInt("year", fallbackYear) < MIN_YEAR) {
                continue;
            }
            sorted.add(item);
        }
        Collections.sort(sorted, (left, right) -> {
            int bySeason = Integer.compare(left.optInt("season"),
                    right.optInt("season"));
            return bySeason != 0 ? bySeason
                    : Integer.compare(left.optInt("episode"),
                            right.optInt("episode"));
        });
        List<Catalog.Item> videos = new ArrayList<>();
        for (JSONObject item : sorted) {
            // Zero-padded to two digits, e.g. season 2 episode 10 gives S02E10, and a nonblank
            // episode title is appended after a dot separator.
            String title = String.format(Locale.ROOT, "S%02dE%02d",
                    item.optInt("season"), item.optInt("episode"));
            String name = item.optString("title").trim();
            if (!name.isEmpty()) {
                title += " · " + name;
            }
            Catalog.Item video = media(item, title,
                    Integer.toString(item.optInt("year", fallbackYear)), id);
            if (video != null) {
                videos.add(video);
            }
        }
        return videos;
    }

    /**
     * The item's own url comes first if usable, and then valid entries from the first eight of
     * sources are added, skipping any url already collected. The first variant becomes the main
     * url and mime and the rest are passed on as alternates. Returns null when nothing playable
     * remains.
     */
    private static Catalog.Item media(JSONObject item, String title,
            String category, String id) {
        List<Catalog.Source> variants = new ArrayList<>();
        Catalog.Source primary = source(item);
        if (primary != null) {
            variants.add(primary);
        }
        JSONArray extras = item.optJSONArray("sources");
        for (int source = 0; extras != null
                && source < Math.min(extras.length(), 8); source++) {
            JSONObject value = extras.optJSONObject(source);
            Catalog.Source variant = value == null ? null : source(value);
            boolean duplicate = false;
            for (Catalog.Source existing : variants) {
                if (variant != null && existing.url.equals(variant.url)) {
                    duplicate = true;
                }
            }
            if (variant != null && !duplicate) {
                variants.add(variant);
            }
        }
        if (variants.isEmpty()) {
            return null;
        }
        Catalog.Source best = variants.get(0);
        // A blank id stays empty. Otherwise it is scoped as catalog id, kind and item id, e.g.
        // host/path:movies:42.
        String sourceId = item.optString("id").trim();
        if (!sourceId.isEmpty()) {
            sourceId = id + ':' + sourceId;
        }
        return new Catalog.Item(title, category, best.url, best.mime,
                false, "", "", subtitles(item.optJSONArray("subtitles")),
                variants.subList(1, variants.size()), sourceId);
    }

    private static Catalog.Source source(JSONObject item) {
        return mediaSource(webAddress(item.optString("url")), item.optString("mime"));
    }

    /**
     * With no declared mime, the type is inferred from the path suffix, e.g. /a/B.M3U8 gives
     * application/x-mpegURL. A declared mime must be one of the listed types, and both HLS
     * spellings are normalised to that same value. Anything else yields null.
     */
    static Catalog.Source mediaSource(URI uri, String declaredMime) {
        if (uri == null) {
            return null;
        }
        String path = uri.getPath().toLowerCase(Locale.ROOT);
        String mime = declaredMime.toLowerCase(Locale.ROOT);
        if (mime.isEmpty()) {
            if (path.endsWith(".m3u8")) {
                mime = "application/x-mpegURL";
            } else if (path.endsWith(".mpd")) {
                mime = "application/dash+xml";
            } else if (path.endsWith(".mp4")) {
                mime = "video/mp4";
            } else if (path.endsWith(".mkv")) {
                mime = "video/x-matroska";
            } else if (path.endsWith(".webm")) {
                mime = "video/webm";
            } else {
                return null;
            }
        } else if ("application/x-mpegurl".equals(mime)
                || "application/vnd.apple.mpegurl".equals(mime)) {
            mime = "application/x-mpegURL";
        } else if (!"application/dash+xml".equals(mime)
                && !"video/mp4".equals(mime)
                && !"video/x-matroska".equals(mime)
                && !"video/webm".equals(mime)) {
            return null;
        }
        return new Catalog.Source(uri.toString(), mime);
    }

    /**
     * Looks at no more than the first sixteen entries. A subtitle is kept only with an accepted
     * web address and an SRT or VTT type, found by path suffix or format field. language defaults
     * to "sr" when absent, and default true sets the default selection flag.
     */
    private static List<MediaItem.SubtitleConfiguration> subtitles(JSONArray items) {
        if (items == null) {
            return Collections.emptyList();
        }
        List<MediaItem.SubtitleConfiguration> output = new ArrayList<>();
        for (int position = 0; position < Math.min(items.length(), 16); position++) {
            JSONObject item = items.optJSONObject(position);
            URI uri = item == null ? null : webAddress(item.optString("url"));
            if (uri == null) {
                continue;
            }
            String path = uri.getPath().toLowerCase(Locale.ROOT);
            String format = item.optString("format").toLowerCase(Locale.ROOT);
            String mime;
            if (path.endsWith(".srt") || "srt".equals(format)) {
                mime = "application/x-subrip";
            } else if (path.endsWith(".vtt") || "vtt".equals(format)) {
                mime = "text/vtt";
            } else {
                continue;
            }
            output.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(uri.toString()))
                    .setMimeType(mime)
                    .setLanguage(item.optString("language", "sr"))
                    .setSelectionFlags(item.optBoolean("default")
                            ? C.SELECTION_FLAG_DEFAULT : 0)
                    .build());
        }
        return output;
    }

    static URI webAddress(String value) {
        try {
            URI uri = URI.create(value.trim());
            String scheme = uri.getScheme();
            return ("https".equalsIgnoreCase(scheme)
                    || "http".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && uri.getUserInfo() == null
                    ? uri : null;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * One catalog row holds a title, a year, its playable items and a poster address or empty
     * string. The items are a single movie or a series' ordered episodes.
     */
    static final class Entry {
        final String title;
        final int year;
        final List<Catalog.Item> videos;
        final String poster;

        Entry(String title, int year, List<Catalog.Item> videos, String poster) {
            this.title = title;
            this.year = year;
            this.videos = videos;
            this.poster = poster;
        }
    }
}
