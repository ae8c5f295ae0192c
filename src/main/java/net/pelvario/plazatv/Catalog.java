/*
 * Builds the lists of playable items the app shows: channel entries and film loops fixed in code,
 * a film list, and channel lists parsed from an M3U playlist fetched over HTTP. Every entry is an
 * Item holding a title, a group label tested by belongsTo, a URL, an optional MIME type, a linear
 * flag and optional extra Source URLs. withReserveSources merges a second list into a channel list
 * by matching channel ids and appends the reserve URL as an alternative. loadPlaylist checks the
 * address with httpUrl, downloads the text and hands it to parse, which pairs each #EXTINF header
 * with the next URL line and reports failures as PlaylistException.
 */
package net.pelvario.plazatv;

import android.content.res.AssetManager;
import android.content.res.Resources;

import androidx.media3.common.MediaItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Catalog {
    /**
     * Immutable entry, but the two lists are stored exactly as passed in, so a caller that later
     * changes a list changes the item too.
     */
    static final class Item {
        final String title;
        final String group;
        final String url;
        final String mime;
        final boolean linear;
        final String channelId;
        final String alternateGroup;
        final List<MediaItem.SubtitleConfiguration> subtitles;
        /**
         * Extra URLs for the same entry, appended by withReserveSources; the empty list from the
         * shorter constructors means no alternatives.
         */
        final List<Source> alternatives;
        final String progressId;

        /**
         * The shorter constructors each chain to the next with one empty default: channel id "",
         * alternate group "", no subtitles, then no alternatives and progress id "".
         */
        Item(String title, String group, String url, String mime, boolean linear) {
            this(title, group, url, mime, linear, "");
        }

        Item(String title, String group, String url, String mime, boolean linear, String channelId) {
            this(title, group, url, mime, linear, channelId, "");
        }

        Item(String title, String group, String url, String mime, boolean linear, String channelId, String alternateGroup) {
            this(title, group, url, mime, linear, channelId, alternateGroup, Collections.emptyList());
        }

        Item(String title, String group, String url, String mime, boolean linear, String channelId, String alternateGroup,
             List<MediaItem.SubtitleConfiguration> subtitles) {
            this(title, group, url, mime, linear, channelId, alternateGroup, subtitles, Collections.emptyList(), "");
        }

        Item(String title, String group, String url, String mime, boolean linear, String channelId, String alternateGroup,
             List<MediaItem.SubtitleConfiguration> subtitles, List<Source> alternatives, String progressId) {
            this.title = title;
            this.group = group;
            this.url = url;
            this.mime = mime;
            this.linear = linear;
            this.channelId = channelId;
            this.alternateGroup = alternateGroup;
            this.subtitles = subtitles;
            this.alternatives = alternatives;
            this.progressId = progressId;
        }

        /**
         * Entries with a progress id share a key across URLs, for example progressId "42" gives
         * "position:vod:42"; otherwise the URL itself keys the position, so "u" gives
         * "position:u".
         */
        String positionKey() {
            return progressId.isEmpty() ? "position:" + url : "position:vod:" + progressId;
        }

        /**
         * Joins the primary URL and every alternative URL with newlines, so the key changes
         * whenever withReserveSources appends a source, for example "a\nb" for primary a and one
         * reserve b.
         */
        String sourceKey() {
            StringBuilder key = new StringBuilder(url);
            for (Source alternative : alternatives) key.append('\n').append(alternative.url);
            return key.toString();
        }

        /**
         * Lets one entry appear under two groups, as the TDI item does in both the Serbian and
         * music groups through its alternate group.
         */
        boolean belongsTo(String requestedGroup) {
            return group.equals(requestedGroup) || alternateGroup.equals(requestedGroup);
        }
    }

    /**
     * One alternative stream: a URL plus its MIME type, which may be null as it is for many items.
     */
    static final class Source {
        final String url;
        final String mime;
        Source(String url, String mime) {
            this.url = url;
            this.mime = mime;
        }
    }

    /**
     * Returns the given channel list unchanged, and the two methods below return empty lists; none
     * of the three reads the assets or resources.
     */
    static List<Item> ownerRegionalChannels(AssetManager assets, Resources resources, List<Item> channels) {
        return channels;
    }

    static List<Item> ownerAdultChannels(AssetManager assets, Resources resources) {
        return Collections.emptyList();
    }

    static List<Item> ownerReserveChannels(AssetManager assets, Resources resources) {
        return Collections.emptyList();
    }

    /** Attaches reserve sources to channels carrying the same non-empty channel id. */
    static List<Item> withReserveSources(List<Item> channels, List<Item> reserves) {
        // Only reserves with a non-empty id are indexed, and a later reserve with the same id
        // replaces an earlier one in the map.
        Map<String, Item> reserveByChannel = new LinkedHashMap<>();
        for (Item reserve : reserves) if (!reserve.channelId.isEmpty()) reserveByChannel.put(reserve.channelId, reserve);
        List<Item> result = new ArrayList<>(channels.size());
        for (Item channel : channels) {
            // A channel with an empty id finds nothing here, because empty ids were never put into
            // the map.
            Item reserve = reserveByChannel.get(channel.channelId);
            // A reserve pointing at the channel's own URL adds nothing, so the original item is
            // kept as is.
            if (reserve == null || reserve.url.equals(channel.url)) {
                result.add(channel);
                continue;
            }
            // Copies the existing alternatives before appending, so the original channel's list is
            // not changed.
            List<Source> alternatives = new ArrayList<>(channel.alternatives);
            alternatives.add(new Source(reserve.url, reserve.mime));
            // The rebuilt item keeps every other field of the channel but always sets linear to
            // true.
            result.add(new Item(channel.title, channel.group, channel.url, channel.mime, true,
                    channel.channelId, channel.alternateGroup, channel.subtitles, alternatives, channel.progressId));
        }
        return result;
    }

    /**
     * Group labels come from string resources, so every channel in a section shares one localized
     * group name and can be selected by belongsTo.
     */
    static List<Item> houseChannels(Resources r, String packageName) {
        List<Item> channels = new ArrayList<>();
        String serbia = r.getString(R.string.tv_serbia);
        String balkan = r.getString(R.string.tv_balkans);
        String world = r.getString(R.string.tv_world);
        String german = r.getString(R.string.tv_german);
        String russian = r.getString(R.string.tv_russian);
        String usa = r.getString(R.string.tv_usa);
        String turkish = r.getString(R.string.tv_turkey);
        String music = r.getString(R.string.tv_music);

        // Serbian channels.
        channels.add(live("RTV 1 · Vojvodina", serbia, "http://212.200.230.50:1935/RTV/rtv1/playlist.m3u8"));
        channels.add(live("RTV 2 · Vojvodina", serbia, "http://212.200.230.50:1935/RTV/rtv2/playlist.m3u8"));
        channels.add(live("RTV Novi Pazar", serbia, "https://tv.rtvnp.rs/stream.m3u8"));
        channels.add(live("TV Kragujevac", serbia, "https://edge-rs-03.maksnet.tv/rtvkg/uzivo/playlist.m3u8"));
        channels.add(live("Novosadska TV", serbia, "https://live.novosadska.tv/hls/mystream.m3u8"));
        channels.add(live("Pannon TV", serbia, "https://stream.nmih.hu:4102/live.m3u8"));
        channels.add(live("TV AS · Šabac", serbia, "https://stream.toobimedia.org/public/assabac.m3u8"));
        channels.add(live("TV Pirot", serbia, "https://edge-rs-01.maksnet.tv/tvpirot/uzivo/playlist.m3u8"));
        channels.add(live("TV Pi Kanal", serbia, "https://stream.pikanal.rs/pikanal/pgm.m3u8"));
        channels.add(live("TV Jefimija", serbia, "https://live.jefimija.eu/hls/stream.m3u8"));
        channels.add(live("TV Hram", serbia, "https://vod1.laki.eu/live/hram/index.m3u8"));
        // Built directly rather than through live so it can take the music label as its alternate
        // group and also show up under the music group.
        channels.add(new Item("TDI Radio TV", serbia, "https://peer2.tdiradio.com/static/streaming-playlists/hls/8f5d84ce-e8ac-4109-9975-9665f5605557/master.m3u8", "application/x-mpegURL", true, "", music));

        // Western Balkan channels.
        channels.add(live("BN Televizija", balkan, "https://stream2.rtvbn.tv:8080/live_1935/bnstream/index.m3u8"));
        channels.add(live("TVCG MNE", balkan, "https://rtcg-live-open.morescreens.com/RTCG_1_004/playlist.m3u8"));
        channels.add(live("TV Nikšić", balkan, "https://tv.rtv-niksic.me/hls/stream.m3u8"));
        channels.add(live("TV Jadran", balkan, "https://tvjadran.stream.agatin.hr:3412/live/tvjadranlive.m3u8"));
        channels.add(live("TV Banovina", balkan, "https://pool.alter-media.hr:1936/live/myStream/playlist.m3u8?DVR="));

        // German public TV.
        channels.add(live("Das Erste", german, "https://daserste-live.ard-mcdn.de/daserste/live/hls/int/master.m3u8"));
        channels.add(live("tagesschau24", german, "https://tagesschau.akamaized.net/hls/live/2020115/tagesschau/tagesschau_1/master.m3u8"));
        channels.add(live("ARD alpha", german, "https://mcdn.br.de/br/fs/ard_alpha/hls/de/master.m3u8"));
        channels.add(live("BR Fernsehen", german, "https://mcdn.br.de/br/fs/bfs_sued/hls/de/master.m3u8"));
        channels.add(live("NDR Fernsehen", german, "https://mcdn.ndr.de/ndr/hls/ndr_fs/ndr_hh/master.m3u8"));
        channels.add(live("WDR Fernsehen", german, "https://wdr-live.ard-mcdn.de/wdr/live/hls/de/master.m3u8"));
        channels.add(live("DW Deutsch", german, "https://dwamdstream103.akamaized.net/hls/live/2015526/dwstream103/index.m3u8"));
        channels.add(live("KiKA", german, "https://kikahls.akamaized.net/hls/live/2022690/livetvkika_ww/master.m3u8"));
        channels.add(live("hr-fernsehen", german, "https://hrhls.akamaized.net/hls/live/2024525/hrhls/index.m3u8"));
        channels.add(live("SR Fernsehen", german, "https://srfs.akamaized.net/hls/live/689649/srfsgeo/index.m3u8"));

        // Russian-language channels.
        channels.add(live("Настоящее Время", russian, "https://rferl-ingest.akamaized.net/hls/live/2121657/tvmc05/playlist_0720.m3u8"));
        channels.add(live("РБК", russian, "https://online-video.rbc.ru/online2/rbctv.m3u8"));
        channels.add(live("DW на русском", russian, "https://dwamdstream110.akamaized.net/hls/live/2017971/dwstream110/master.m3u8"));

        // Turkish TRT channels.
        channels.add(live("TRT 1", turkish, "https://tv-trt1.medya.trt.com.tr/master.m3u8"));
        channels.add(live("TRT Haber", turkish, "https://tv-trthaber.medya.trt.com.tr/master.m3u8"));
        channels.add(live("TRT Türk", turkish, "https://tv-trtturk.medya.trt.com.tr/master.m3u8"));
        channels.add(live("TRT Avaz", turkish, "https://tv-trtavaz.medya.trt.com.tr/master.m3u8"));
        channels.add(live("TRT 2", turkish, "https://tv-trt2.medya.trt.com.tr/master.m3u8"));
        channels.add(live("TRT Çocuk", turkish, "https://tv-trtcocuk.medya.trt.com.tr/master.m3u8"));
        channels.add(live("TRT Müzik", turkish, "https://tv-trtmuzik.medya.trt.com.tr/master.m3u8"));

        // International news channels.
        channels.add(live("DW English", world, "https://dwamdstream102.akamaized.net/hls/live/2015525/dwstream102/index.m3u8"));
        channels.add(live("France 24 Español", world, "https://live.france24.com/hls/live/2037220-b/F24_ES_HI_HLS/master_5000.m3u8"));
        channels.add(live("France 24 English", world, "https://live.france24.com/hls/live/2037218/F24_EN_HI_HLS/master_5000.m3u8"));
        channels.add(live("Rai News 24", world, "https://d3k8wzt41aflvx.cloudfront.net/RAINEWS24/Live.m3u8"));
        channels.add(live("RTVE 24 Horas", world, "https://rtvelivestream.rtve.es/rtvesec/24h/24h_main_dvr.m3u8"));
        channels.add(live("TRT World", world, "https://tv-trtworld.medya.trt.com.tr/master.m3u8"));
        channels.add(live("Al Jazeera Arabic", world, "https://live-hls-web-aja.getaj.net/AJA/index.m3u8"));

        // U.S. news channels.
        channels.add(live("CBS News 24/7", usa, "https://news20e7hhcb.airspace-cdn.cbsivideo.com/index.m3u8"));
        channels.add(live("Scripps News", usa, "https://content.uplynk.com/channel/4bb4901b934c4e029fd4c1abfc766c37.m3u8"));
        channels.add(live("Bloomberg TV", usa, "https://bloomberg.com/media-manifest/streams/us.m3u8"));
        channels.add(live("Bloomberg Originals", usa, "https://bloomberg.com/media-manifest/streams/qt.m3u8"));

        // Music channels.
        channels.add(live("California Music Channel", music, "https://cmc-cmctv-cineverse.amagi.tv/playlist.m3u8"));
        channels.add(live("Clubbing TV UK", music, "https://a-cdn.klowdtv.com/live3/clubbingtv_720p/playlist.m3u8"));
        channels.add(live("Vevo Latino", music, "https://amg00056-amg00056c13-rakuten-es-3246.playouts.now.amagi.tv/playlist.m3u8"));
        channels.add(live("Soy Plancha TV", music, "https://59ef525c24caa.streamlock.net/vmtv/soyplancha/playlist.m3u8"));
        channels.add(live("Vintage Music", music, "https://59ef525c24caa.streamlock.net/vmtv/tvvintage/playlist.m3u8"));

        // Films bundled as raw resources, played as looping channels.
        channels.add(new Item("Caminandes: Llamigos", r.getString(R.string.loop_film),
                LoungeAudio.rawUri(packageName, R.raw.film_llamigos), null, true));
        channels.add(new Item("Wing It!", r.getString(R.string.loop_film),
                LoungeAudio.rawUri(packageName, R.raw.film_wing), null, true));

        // Openly licensed and public-domain film loops.
        addOpenVideos(channels, r, true);
        return channels;
    }

    /**
     * Shorthand for HLS streams: fixes the MIME type to the HLS playlist type, sets linear to true
     * and leaves every optional field at its default.
     */
    private static Item live(String title, String group, String url) {
        return new Item(title, group, url, "application/x-mpegURL", true);
    }

    /**
     * Two bundled raw films are grouped under the offline label; the streamed films use online,
     * animation or short-film labels.
     */
    static List<Item> films(Resources r, String packageName) {
        List<Item> films = new ArrayList<>();
        String offline = r.getString(R.string.offline_film);
        String online = r.getString(R.string.online_film);
        films.add(new Item("Caminandes: Llamigos", offline, LoungeAudio.rawUri(packageName, R.raw.film_llamigos), null, false));
        films.add(new Item("Wing It!", offline, LoungeAudio.rawUri(packageName, R.raw.film_wing), null, false));
        films.add(new Item("Big Buck Bunny", r.getString(R.string.animation_desc), "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8", "application/x-mpegURL", false));
        films.add(new Item("Spring", online, "https://video.blender.org/object-storage/web_videos/3d95fb3d-c866-42c8-9db1-fe82f48ccb95-480.mp4", null, false));
        films.add(new Item("Tears of Steel", r.getString(R.string.short_film_desc), "https://demo.unified-streaming.com/k8s/features/stable/video/tears-of-steel/tears-of-steel.ism/.m3u8", "application/x-mpegURL", false));
        // With loopGroup false, each open video is grouped by its credit line and marked not
        // linear.
        addOpenVideos(films, r, false);
        return films;
    }

    /**
     * Shared by both lists, so the same six videos appear once as loop channels and once as films,
     * depending on loopGroup.
     */
    private static void addOpenVideos(List<Item> videos, Resources r, boolean loopGroup) {
        // A null group tells openVideo to fall back to the credit string as the group label.
        String group = loopGroup ? r.getString(R.string.open_video_loops) : null;
        String parkCredit = "National Park Service · " + r.getString(R.string.public_domain_video);
        videos.add(openVideo("Glass Half", "https://video.blender.org/object-storage/web_videos/64222c8a-c4c7-4b3b-9850-7fb2078edcf6-480.mp4",
                "Blender Foundation · CC BY 3.0", group));
        videos.add(openVideo("The Daily Dweebs", "https://video.blender.org/object-storage/web_videos/7b2eff2a-35f2-4403-9d88-d0dd6e4b5ba1-480.mp4",
                "Blender Foundation · CC BY 4.0", group));
        videos.add(openVideo("Sintel", "https://video.blender.org/object-storage/web_videos/0eb052d0-fd51-43e6-aa33-ecdbf77a5d40-480.mp4",
                "Blender Foundation · CC BY 3.0", group));
        videos.add(openVideo("Elephants Dream", "https://video.blender.org/object-storage/web_videos/cccc3e60-0291-4ecc-aa56-39b2e2c7d0d5-480.mp4",
                "Blender Foundation · CC BY 2.5", group));
        videos.add(openVideo(r.getString(R.string.yellowstone_bison), "https://www.nps.gov/nps-audiovideo/legacy/yell/133BECA7-155D-451F-67202E8948C60B4E/yell-Bison00132MTS_1280x720.mp4",
                parkCredit, group));
        videos.add(openVideo(r.getString(R.string.yellowstone_geyser), "https://www.nps.gov/nps-audiovideo/legacy/yell/797E8220-155D-451F-678680BB083DE339/yell-UGBasin341A4346MOV1_1280x720.mp4",
                parkCredit, group));
    }

    /**
     * One flag drives two fields: a non-null override sets the group and also makes the item
     * linear; a null override uses the credit as group and linear false.
     */
    private static Item openVideo(String title, String url, String credit, String groupOverride) {
        return new Item(title, groupOverride != null ? groupOverride : credit, url, "video/mp4", groupOverride != null);
    }

    static String httpUrl(String value, Resources resources) {
        URI uri;
        try {
            uri = URI.create(value.trim());
        } catch (IllegalArgumentException error) {
            // URI syntax errors are rethrown with the localized message, keeping the original
            // exception as the cause.
            throw new IllegalArgumentException(resources.getString(R.string.invalid_http), error);
        }
        // getHost is null for opaque or host-less URIs, so a scheme check alone would let such
        // values through.
        if (uri.getHost() == null || (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))) {
            throw new IllegalArgumentException(resources.getString(R.string.invalid_http));
        }
        return uri.toString();
    }

    /** Loads an external playlist and validates each channel URL. */
    static List<Item> loadPlaylist(String address, Resources resources) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(httpUrl(address, resources)).toURL().openConnection();
        // Eight-second limits apply to connecting and to each read separately, not to the whole
        // download.
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(8_000);
        try {
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 fails with the status code put into a localized
            // message.
            if (status < 200 || status >= 300) {
                throw new PlaylistException(resources.getString(R.string.server_http_error, status));
            }
            // The base is taken from the connection instead of the typed address, so relative
            // entries resolve against the URL the connection ended up at.
            URI base = URI.create(connection.getURL().toString());
            // The body is always decoded as UTF-8, whatever charset the server declares.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                return parse(reader, base, resources);
            }
        } finally {
            // Runs after both success and failure, including errors thrown by parse.
            connection.disconnect();
        }
    }

    /**
     * Captures the quoted value of a group-title attribute, ignoring case and allowing spaces
     * around the equals sign; the quotes are not part of the capture.
     */
    private static final Pattern GROUP = Pattern.compile("(?i)\\bgroup-title\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern CHANNEL_ID = Pattern.compile("(?i)\\btvg-id\\s*=\\s*\"([^\"]*)\"");
    /**
     * Matches a comma followed by an even number of quotes to the end of the line, which is a
     * comma outside any quoted value; in #EXTINF:-1 group-title="A, B",News the first comma is
     * skipped and the title becomes "News".
     */
    private static final Pattern COMMA = Pattern.compile(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
    /**
     * Reaching the channel cap ends reading quietly with the channels collected so far, while
     * going over the character cap fails the whole parse.
     */
    private static final int MAX_CHANNELS = 3_000;
    private static final int MAX_CHARS = 4_000_000;

    /**
     * The title, group and id from an #EXTINF line stay pending until the next URL line uses or
     * drops them; comment lines in between leave them as they are.
     */
    static List<Item> parse(BufferedReader reader, URI base, Resources resources) throws IOException {
        LinkedHashMap<String, Item> items = new LinkedHashMap<>();
        String title = "", group = "", channelId = "", line;
        int chars = 0;
        // The cap is checked before each read, so at most MAX_CHANNELS distinct URLs are kept and
        // any lines after that point are never read.
        while ((line = reader.readLine()) != null && items.size() < MAX_CHANNELS) {
            // Counts each line plus one for its newline, before trimming, so the limit applies to
            // the raw text read.
            chars += line.length() + 1;
            if (chars > MAX_CHARS) throw new PlaylistException(resources.getString(R.string.large_playlist));
            // Removes the byte-order mark that can open a UTF-8 file, which would otherwise hide a
            // leading #EXTINF or URL.
            line = line.replace("\ufeff", "").trim();
            // #EXT-X- tags belong to a single HLS media or master playlist rather than a channel
            // list, so such input is rejected.
            if (line.startsWith("#EXT-X-"))
                throw new PlaylistException(resources.getString(R.string.direct_hls_warning));
            if (line.startsWith("#EXTINF:")) {
                Matcher comma = COMMA.matcher(line);
                title = comma.find() ? line.substring(comma.end()).trim() : "";
                Matcher groupMatch = GROUP.matcher(line);
                group = groupMatch.find() ? groupMatch.group(1).trim() : "";
                Matcher idMatch = CHANNEL_ID.matcher(line);
                channelId = idMatch.find() ? idMatch.group(1).trim() : "";
            } else if (line.startsWith("#EXTGRP:")) {
                // Eight is the length of "#EXTGRP:", so only the text after the tag is kept.
                group = line.substring(8).trim();
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                try {
                    URI uri = URI.create(line);
                    // Relative entries are only accepted when an #EXTINF title precedes them.
                    if (!title.isEmpty() || uri.isAbsolute()) {
                        // Resolving against the base and checking again means an entry with any
                        // scheme other than http or https is dropped through the catch below.
                        String url = httpUrl(base.resolve(uri).toString(), resources);
                        // Untitled absolute URLs get a numbered name from the count so far, for
                        // example "3" when two channels are already stored.
                        if (title.isEmpty()) title = resources.getString(R.string.unnamed_channel, items.size() + 1);
                        if (group.isEmpty()) group = "IPTV";
                        // Keyed by URL, so a repeated URL replaces the earlier entry's data but
                        // keeps the earlier position in the order.
                        items.put(url, new Item(title, group, url, null, true, channelId));
                    }
                } catch (IllegalArgumentException ignored) {
                }
                // Cleared after every URL line, even one that was skipped or invalid, so one
                // header never carries over to a later entry.
                title = ""; group = ""; channelId = "";
            }
        }
        // Fails when no valid entry was found, including input made only of comments or blank
        // lines.
        if (items.isEmpty()) throw new PlaylistException(resources.getString(R.string.playlist_empty));
        return new ArrayList<>(items.values());
    }

    /**
     * Extends IOException so callers of loadPlaylist catch playlist errors together with network
     * errors; every message comes from localized resources.
     */
    static final class PlaylistException extends IOException {
        PlaylistException(String message) { super(message); }
    }
}
