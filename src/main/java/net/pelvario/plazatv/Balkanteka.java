/*
 * Builds an in-memory catalog of titles from two zip archives, one per Edition, each holding JSON
 * files under category folders. load reads a saved snapshot of both archives and falls back to
 * archives bundled in the app assets. refresh downloads both archives, checks each against a
 * published MD5 checksum, parses them and only then replaces the snapshot. parse feeds each
 * archive through addArchive, which turns JSON entries into Titles with their playback options,
 * seasons or collection members, then sorts every category by newest year and then by name; titles
 * filters a category by edition.
 */
package net.pelvario.plazatv;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads the Kodi catalog archives into titles grouped by category and edition. */
final class Balkanteka {
    /**
     * Each folder name is matched against the first path segment of an archive entry; forFolder
     * returns null for anything else, and such entries are skipped.
     */
    enum Category {
        MOVIES("filmovi", R.string.movies),
        SERIES("serije", R.string.balkanteka_series),
        ANIMATED_MOVIES("crtani-filmovi", R.string.balkanteka_animated_movies),
        ANIMATED_SERIES("crtane-serije", R.string.balkanteka_animated_series),
        COLLECTIONS("kolekcije", R.string.balkanteka_collections);

        final String folder;
        final int label;
        Category(String folder, int label) { this.folder = folder; this.label = label; }
        static Category forFolder(String value) {
            for (Category category : values()) if (category.folder.equals(value)) return category;
            return null;
        }
    }

    /**
     * The ordinal indexes the per-edition byte arrays in load, refresh and parse, so constant
     * order fixes the snapshot layout; filePart names the files and fills the plugin content_type.
     */
    enum Edition {
        DOMESTIC("domaci", R.string.balkanteka_domestic),
        FOREIGN("strani", R.string.balkanteka_foreign);

        final String filePart;
        final int label;
        Edition(String filePart, int label) { this.filePart = filePart; this.label = label; }
    }

    /**
     * Movies carry their playback in movie; series use an empty movie and fill seasons;
     * collections use an empty movie and list their member titles in collection.
     */
    static final class Title {
        final String name, poster, summary;
        final int year;
        final Edition edition;
        final Playback movie;
        /**
         * Keyed by season number in ascending order, with each list sorted by episode number.
         */
        final Map<Integer, List<Episode>> seasons;
        final List<Title> collection;

        Title(String name, int year, String poster, String summary, Edition edition, Playback movie,
                Map<Integer, List<Episode>> seasons, List<Title> collection) {
            this.name = name; this.year = year; this.poster = poster; this.summary = summary;
            this.edition = edition; this.movie = movie; this.seasons = seasons;
            this.collection = collection;
        }
    }

    static final class Episode {
        final int number;
        final String title;
        final Playback video;
        Episode(int number, String title, Playback video) {
            this.number = number; this.title = title; this.video = video;
        }
    }

    static final class Embed {
        /**
         * slot is the index into SERVERS of the link group the embed came from, 0 being the main
         * group.
         */
        final String url; final int slot;
        Embed(String url, int slot) { this.url = url; this.slot = slot; }
    }

    /**
     * Holds the first direct stream with any alternatives inside it, page embeds, and a plugin
     * address; any one of the three makes available true.
     */
    static final class Playback {
        static final Playback EMPTY = new Playback(null, Collections.emptyList(), null);
        final Catalog.Item direct; final List<Embed> embeds; final Uri kodi;
        Playback(Catalog.Item direct, List<Embed> embeds, Uri kodi) {
            this.direct = direct; this.embeds = embeds; this.kodi = kodi;
        }
        boolean available() { return direct != null || !embeds.isEmpty() || kodi != null; }
    }

    private static final String[] SERVERS = {"glavni", "alternativni_1", "alternativni_2"};
    /**
     * 16,000,000-byte cap on one archive, whether read from the snapshot, the assets or the
     * network.
     */
    private static final int MAX_ZIP = 16_000_000;
    /**
     * Matches a four-digit year alone or followed by a hyphen or en dash and more text: "2010 -
     * 2014" yields 2010, while "2010s" does not match.
     */
    private static final Pattern YEAR = Pattern.compile("^(\\d{4})(?:\\s*[-\u2013].*)?$");
    /**
     * Captures a 6 to 32 character alphanumeric id from paths such as "/embed-abc123.html" or
     * "/abc123/".
     */
    private static final Pattern MP4UPLOAD_ID = Pattern.compile("/(?:embed-)?([A-Za-z0-9]{6,32})(?:\\.html)?/?");
    private final Map<Category, List<Title>> sections = new EnumMap<>(Category.class);

    /**
     * An unknown category gives an empty list, a null edition returns the stored list itself, and
     * an edition returns a new filtered list.
     */
    List<Title> titles(Category category, Edition edition) {
        List<Title> all = sections.get(category);
        if (all == null) return Collections.emptyList();
        if (edition == null) return all;
        List<Title> list = new ArrayList<>();
        for (Title title : all) if (title.edition == edition) list.add(title);
        return list;
    }

    /** Reads the saved snapshot; if it is missing or unreadable, falls back to the bundled archives. */
    static Balkanteka load(AssetManager assets, AtomicFile snapshot) throws IOException, JSONException {
        // Snapshot layout is, per edition in ordinal order, an int length followed by that many
        // bytes; a missing file fails openRead and leads to the assets.
        try (DataInputStream in = new DataInputStream(snapshot.openRead())) {
            byte[][] data = new byte[Edition.values().length][];
            for (int i = 0; i < data.length; i++) {
                int length = in.readInt();
                // Lengths outside 1 to MAX_ZIP are treated as corruption before any array is
                // allocated.
                if (length < 1 || length > MAX_ZIP) throw new IOException("Invalid catalog snapshot");
                data[i] = new byte[length];
                in.readFully(data[i]);
            }
            // The catch also covers parse errors, so a snapshot that reads fully but does not
            // parse still falls back to the bundled archives.
            return parse(data);
        } catch (IOException | JSONException ignored) {
        }

        // Failures opening or parsing the bundled archives propagate; there is no further
        // fallback.
        byte[][] fallback = new byte[Edition.values().length][];
        for (Edition edition : Edition.values()) {
            try (InputStream in = assets.open("data_kodi_" + edition.filePart + "-2005-plus.zip")) {
                fallback[edition.ordinal()] = read(in, MAX_ZIP);
            }
        }
        return parse(fallback);
    }

    static Balkanteka refresh(AtomicFile snapshot) throws IOException, JSONException {
        byte[][] data = new byte[Edition.values().length][];
        for (Edition edition : Edition.values()) {
            String base = "https://catalog.example/archive-"
                    + (edition == Edition.DOMESTIC ? "dom" : "str") + "/main/data/"
                    + edition.filePart + "/";
            // The checksum file is capped at 128 bytes and trimmed, and it is compared without
            // case against the lowercase hex digest.
            String expected = new String(download(base + "checksum_kodi_" + edition.filePart
                    + ".txt", 128), StandardCharsets.US_ASCII).trim();
            byte[] archive = download(base + "data_kodi_" + edition.filePart + ".zip", MAX_ZIP);
            // A mismatch aborts before anything is written, leaving the previous snapshot in
            // place.
            if (!expected.equalsIgnoreCase(md5(archive))) throw new IOException("Catalog checksum mismatch");
            data[edition.ordinal()] = archive;
        }
        // Parsing comes before writing so archives that fail to parse never replace a working
        // snapshot.
        Balkanteka parsed = parse(data);
        // AtomicFile writes to a separate file; finishWrite commits it, while failWrite discards
        // it and keeps the old snapshot.
        FileOutputStream output = snapshot.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(output);
            for (byte[] archive : data) {
                out.writeInt(archive.length);
                out.write(archive);
            }
            out.flush();
            snapshot.finishWrite(output);
        } catch (IOException error) {
            snapshot.failWrite(output);
            throw error;
        }
        return parsed;
    }

    private static Balkanteka parse(byte[][] data) throws IOException, JSONException {
        Balkanteka catalog = new Balkanteka();
        for (Edition edition : Edition.values()) catalog.addArchive(data[edition.ordinal()], edition);
        // Sorting happens after both archives are added, so the two editions are interleaved
        // within each category.
        for (List<Title> titles : catalog.sections.values()) Collections.sort(titles, Balkanteka::compare);
        return catalog;
    }

    private static int compare(Title left, Title right) {
        // Year descending, then name ignoring case: 2012 sorts before 2008, and within one year
        // "alpha" sorts before "Beta".
        int year = Integer.compare(right.year, left.year);
        return year == 0 ? left.name.compareToIgnoreCase(right.name) : year;
    }

    private void addArchive(byte[] bytes, Edition edition) throws IOException, JSONException {
        int entries = 0, titles = 0;
        long total = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Every entry counts, directories included, against the 12,000 limit.
                if (++entries > 12_000) throw new IOException("Catalog has too many files");
                if (entry.isDirectory()) continue;
                // Each entry may decompress to at most 3,000,000 bytes, and the running total to
                // 64,000,000, which bounds memory even when the compressed archive is small.
                byte[] data = read(zip, 3_000_000);
                total += data.length;
                if (total > 64_000_000) throw new IOException("Catalog is too large");
                // Backslashes are normalised; only paths with at least a folder and a .json file
                // name are used, and the first segment picks the category.
                String[] parts = entry.getName().replace('\\', '/').split("/");
                if (parts.length < 2 || !parts[parts.length - 1].endsWith(".json")) continue;
                Category category = Category.forFolder(parts[0]);
                if (category == null) continue;
                JSONObject item = new JSONObject(new String(data, StandardCharsets.UTF_8));
                // A plugin address is built only for "category/subfolder/file.json" outside
                // collections, with a subfolder that is not empty, "." or "..", or for
                // "kolekcije/file.json"; for example "filmovi/2010/x.json" gives folder "2010" and
                // file "x.json".
                KodiItem kodi = parts.length == 3 && category != Category.COLLECTIONS
                        && !parts[1].isEmpty() && !".".equals(parts[1]) && !"..".equals(parts[1])
                        ? new KodiItem(edition, category, parts[1], parts[2], false)
                        : parts.length == 2 && category == Category.COLLECTIONS
                        ? new KodiItem(edition, category, parts[1], "", true) : null;
                // The segment before the file name serves as the year fallback; for collection
                // entries this is the category folder itself.
                Title title = readTitle(item, category, parts[parts.length - 2], edition, kodi);
                if (title == null) continue;
                List<Title> list = sections.get(category);
                if (list == null) { list = new ArrayList<>(); sections.put(category, list); }
                list.add(title); titles++;
            }
        }
        // An archive with no accepted titles fails the whole parse, which for load means falling
        // back to the assets.
        if (titles == 0) throw new IOException("Catalog does not contain titles");
    }

    private static Title readTitle(JSONObject item, Category category, String folder,
            Edition edition, KodiItem kodi) {
        String name = item.optString("title").trim();
        // Entries without a title are dropped.
        if (name.isEmpty()) return null;
        int year = firstYear(item, folder);
        List<Title> collection = Collections.emptyList();
        if (category == Category.COLLECTIONS) {
            collection = collection(item.optJSONArray("movies"), edition, kodi);
            if (collection.isEmpty()) return null;
            // Members are already sorted newest first, so a collection takes the year of its
            // newest member.
            year = collection.get(0).year;
        }
        // Only years 2005 to 2100 are kept; the 0 returned when no year is found is dropped too.
        if (year < 2005 || year > 2100) return null;
        // A thumb that webAddress rejects leaves the poster as an empty string.
        URI poster = VodFeed.webAddress(item.optString("thumb"));
        // Base of the item ids; episodes extend it with ":season:number".
        String prefix = category.folder + ":" + year + ":" + name;
        boolean series = category == Category.SERIES || category == Category.ANIMATED_SERIES;
        return new Title(name, year, poster == null ? "" : poster.toString(),
                item.optString("plot").trim(), edition,
                series || category == Category.COLLECTIONS ? Playback.EMPTY
                        : video(item, name, year, prefix, kodi == null ? null : kodi.address(name, null, null)),
                series ? seasons(item, year, prefix, kodi) : Collections.emptyMap(), collection);
    }

    /**
     * Members are read as movies with an empty folder fallback, so their year comes only from
     * their own JSON; titles starting with a slash or backslash get no plugin address.
     */
    private static List<Title> collection(JSONArray array, Edition edition, KodiItem kodi) {
        if (array == null) return Collections.emptyList();
        List<Title> titles = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            String title = item.optString("title");
            KodiItem link = kodi == null || title.startsWith("/") || title.startsWith("\\") ? null :
                    new KodiItem(edition, Category.COLLECTIONS, kodi.folder, title, true);
            Title value = readTitle(item, Category.MOVIES, "", edition, link);
            if (value != null) titles.add(value);
        }
        Collections.sort(titles, Balkanteka::compare);
        return titles;
    }

    private static int firstYear(JSONObject item, String fallback) {
        // Tries year, then year_info, then the folder name; the first match wins, and 0 is
        // returned when none matches.
        for (String value : new String[]{item.optString("year"), item.optString("year_info"), fallback}) {
            Matcher matcher = YEAR.matcher(value.trim());
            if (matcher.matches()) return Integer.parseInt(matcher.group(1));
        }
        return 0;
    }

    private static Map<Integer, List<Episode>> seasons(JSONObject item, int year, String prefix,
            KodiItem kodi) {
        JSONObject value = item.optJSONObject("seasons");
        Map<Integer, List<Episode>> seasons = new TreeMap<>();
        if (value == null) return seasons;
        for (Iterator<String> keys = value.keys(); keys.hasNext();) {
            String key = keys.next();
            // Only keys of one to three digits count; JSON key order does not matter because the
            // TreeMap sorts seasons.
            if (!key.matches("[0-9]{1,3}")) continue;
            int season = Integer.parseInt(key);
            JSONArray episodes = value.optJSONObject(key) == null
                    ? null : value.optJSONObject(key).optJSONArray("episodes");
            if (episodes == null) continue;
            List<Episode> list = new ArrayList<>();
            for (int i = 0; i < episodes.length(); i++) {
                JSONObject episode = episodes.optJSONObject(i);
                if (episode == null) continue;
                // A missing episode_number falls back to the position i + 1; numbers below 1 are
                // skipped.
                int number = episode.optInt("episode_number", i + 1);
                if (number < 1) continue;
                // Season 1, episode 3 gives "S01E03", and with the name "Pilot" becomes "S01E03 ·
                // Pilot".
                String title = String.format(Locale.ROOT, "S%02dE%02d", season, number);
                String episodeName = episode.optString("title").trim();
                if (!episodeName.isEmpty()) title += " \u00b7 " + episodeName;
                Uri uri = null;
                String episodeNumber = episode.optString("episode_number");
                // The raw episode_number string is passed on, so episodes numbered by position get
                // no plugin address.
                if (kodi != null && !episodeNumber.isEmpty()) uri = kodi.address(
                        episodeName.isEmpty() ? title : episodeName, key, episodeNumber);
                list.add(new Episode(number, title, video(episode, title, year,
                        prefix + ":" + season + ":" + number, uri)));
            }
            if (list.isEmpty()) continue;
            // Duplicate numbers are kept, in file order, because the sort is stable.
            Collections.sort(list, (left, right) -> Integer.compare(left.number, right.number));
            seasons.put(season, list);
        }
        return seasons;
    }

    private static Playback video(JSONObject item, String title, int year, String idBase, Uri kodi) {
        // Each of the three server groups may hold one string or an array, of which only the first
        // 8 entries are read.
        JSONObject groups = item.optJSONObject("link_groups");
        if (groups == null || groups.length() == 0) return Playback.EMPTY;
        Map<String, Catalog.Source> direct = new LinkedHashMap<>();
        Map<String, Embed> embeds = new LinkedHashMap<>();
        for (int slot = 0; slot < SERVERS.length; slot++) {
            String serverName = SERVERS[slot];
            JSONArray list = groups.optJSONArray(serverName);
            if (list == null) addSource(direct, embeds, groups.optString(serverName), slot);
            else for (int i = 0; i < Math.min(list.length(), 8); i++)
                addSource(direct, embeds, list.optString(i), slot);
        }
        // When there are links but no direct ones, or only a plugin address, the Playback still
        // counts as available through embeds or the address.
        if (kodi == null && direct.isEmpty() && embeds.isEmpty()) return Playback.EMPTY;
        Catalog.Item best = null;
        if (!direct.isEmpty()) {
            List<Catalog.Source> values = new ArrayList<>(direct.values());
            // The first direct source in insertion order, main server first, becomes the primary
            // stream and the rest become its alternatives.
            Catalog.Source first = values.remove(0);
            best = new Catalog.Item(title, Integer.toString(year), first.url, first.mime,
                    false, "", "", Collections.emptyList(), values, "balkanteka:" + idBase);
        }
        return new Playback(best, new ArrayList<>(embeds.values()), kodi);
    }

    private static void addSource(Map<String, Catalog.Source> direct, Map<String, Embed> embeds,
            String rawUrl, int slot) {
        // Addresses that webAddress rejects are ignored.
        URI uri = VodFeed.webAddress(rawUrl);
        if (uri == null) return;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        // Links on this host are rewritten to the canonical embed page and de-duplicated by that
        // URL, keeping the first slot; paths without a matching id are dropped.
        if ("www.mp4upload.com".equals(host) || "mp4upload.com".equals(host)) {
            Matcher match = MP4UPLOAD_ID.matcher(uri.getPath());
            if (match.matches()) {
                String embed = "https://www.mp4upload.com/embed-" + match.group(1) + ".html";
                if (!embeds.containsKey(embed)) embeds.put(embed, new Embed(embed, slot));
            }
            return;
        }
        // Links on listeamed.net are skipped.
        if ("listeamed.net".equals(host) || host.endsWith(".listeamed.net")) return;
        // A repeated direct URL replaces the stored source but keeps its original position in the
        // LinkedHashMap.
        Catalog.Source source = VodFeed.mediaSource(uri, "");
        if (source != null) direct.put(source.url, source);
    }

    private static byte[] download(String url, int limit) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try {
            // 8 seconds to connect and 12 seconds per read before a timeout.
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            // Any status other than 200 counts as failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Catalog source unavailable");
            try (InputStream input = connection.getInputStream()) { return read(input, limit); }
        } finally { connection.disconnect(); }
    }

    private static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1;) {
            // The limit is checked before each chunk is appended, so no more than limit bytes are
            // ever buffered.
            if (output.size() + count > limit) throw new IOException("Catalog entry is too large");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private static String md5(byte[] bytes) throws IOException {
        try {
            StringBuilder value = new StringBuilder(32);
            // Two lowercase hex digits per byte: 0x0f becomes "0f" and 0xa0 becomes "a0".
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                value.append(Character.forDigit((b & 0xff) >>> 4, 16));
                value.append(Character.forDigit(b & 0x0f, 16));
            }
            return value.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("Missing catalog checksum capability", error);
        }
    }

    /** Builds the Kodi plugin address that identifies a catalog item, optionally down to an episode. */
    private static final class KodiItem {
        final Edition edition; final Category category; final String folder, file;
        final boolean inCollection;

        KodiItem(Edition edition, Category category, String folder, String file, boolean inCollection) {
            this.edition = edition; this.category = category; this.folder = folder; this.file = file;
            this.inCollection = inCollection;
        }

        /**
         * Every address carries the edition, category, folder, file and item title; the season and
         * episode parameters are added only when both are given, for example "1" and "3".
         */
        Uri address(String itemTitle, String season, String episode) {
            Uri.Builder builder = new Uri.Builder().scheme("plugin").authority("plugin.video.balkanteka2")
                    .path("/").appendQueryParameter("action", "list_link_groups_for_item")
                    .appendQueryParameter("content_type", edition.filePart)
                    .appendQueryParameter("category_id", category.folder)
                    .appendQueryParameter("subfolder_name", folder)
                    .appendQueryParameter("file_name", file)
                    .appendQueryParameter("item_title", itemTitle);
            // Members of collections are flagged so the address refers to the movie inside its
            // collection file.
            if (inCollection) builder.appendQueryParameter("is_collection_movie", "true");
            if (season != null && episode != null) builder.appendQueryParameter("season_num_str", season)
                    .appendQueryParameter("episode_num_str", episode);
            return builder.build();
        }
    }
}
