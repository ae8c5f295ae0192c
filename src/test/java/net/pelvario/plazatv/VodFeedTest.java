/*
 * Tests how VodFeed reads a JSON catalogue. Each test has TestServer serve a body at one fixed
 * path, downloads it with VodFeed.download into an AtomicFile snapshot, and checks the entries,
 * videos, sources, subtitles and progress ids that come back. The JSON is written with single
 * quotes, which feed turns into double quotes. entry builds one title/year object, and titles
 * joins entry titles so a whole list is checked in one assertion.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.*;

import android.util.AtomicFile;
import androidx.media3.common.MediaItem.SubtitleConfiguration;
import java.io.IOException;
import java.util.List;
import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VodFeedTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * MP4 starts with a comma so it can be passed as entry's rest and follow the year directly.
     */
    private static final String LINK = TestServer.http("/vod-feed-test.json"), MP4 = ",'url':'https://v.example/a.mp4'";

    /**
     * The snapshot argument is optional; without it each call gets a fresh temporary file, so only
     * the snapshot test shares one file across downloads. Because every apostrophe becomes a
     * double quote, the test JSON cannot hold a literal apostrophe.
     */
    private VodFeed feed(String json, AtomicFile... file) throws Exception {
        TestServer.serve("/vod-feed-test.json", 200, json.replace('\'', '"'));
        return VodFeed.download(LINK, file.length > 0 ? file[0] : new AtomicFile(folder.newFile()));
    }

    private static String entry(String title, int year, String rest) {
        return "{'title':'" + title + "','year':" + year + rest + "}";
    }

    private static String titles(List<VodFeed.Entry> entries) {
        StringBuilder out = new StringBuilder();
        for (VodFeed.Entry e : entries) out.append(e.title).append(';');
        return out.toString();
    }

    @Test
    public void catalogueNeedsVersionOneAndEntryArrays() throws Exception {
        for (String bad : new String[] {"{'version':2,'movies':[]}", "{'movies':[]}", "{'version':1}",
                "{'version':1,'movies':{}}", "{'version':1,'movies':[],'series':'x'}"}) {
            assertThrows(bad, JSONException.class, () -> feed(bad));
        }
        VodFeed feed = feed("{'version':1,'series':[]}");
        assertTrue(feed.entries(false).isEmpty() && feed.entries(true).isEmpty());
    }

    @Test
    public void entriesSkipInvalidOnesAndSortNewestYearThenTitle() throws Exception {
        // The expected result drops the bare 1, the blank title, NoVideo and Old. Within 2010,
        // alpha comes before Beta, so titles are compared without case; a plain code-point order
        // would put 'B' (66) before 'a' (97).
        List<VodFeed.Entry> movies = feed("{'version':1,'movies':[1," + entry("Old", 2004, MP4) + ","
                + entry(" ", 2010, MP4) + "," + entry("NoVideo", 2010, ",'url':'https://v.example/a'") + ","
                + entry("Beta", 2010, MP4 + ",'poster':'ftp://p.example/b.png','thumb':'https://p.example/t.png'")
                + "," + entry("alpha", 2010, MP4) + "," + entry("Zed", 2020, MP4 + ",'thumb':'https://p.example/z.png'")
                + "]}").entries(false);
        assertEquals("Zed;alpha;Beta;", titles(movies));
        // Zed has only a thumb, and it becomes the poster; Beta's ftp poster gives "" even though
        // Beta has an https thumb.
        assertEquals("https://p.example/z.png", movies.get(0).poster);
        assertEquals("", movies.get(2).poster);
        assertEquals("2020", movies.get(0).videos.get(0).group);
    }

    @Test
    public void episodesNeedPositiveNumbersAndInheritTheSeriesYearAndSortBySeasonThenEpisode() throws Exception {
        String end = MP4 + "},{";
        // Season 0 and episode 0 are rejected, and the expected list also omits S1E3 and the whole
        // Faded series.
        List<VodFeed.Entry> series = feed("{'version':1,'series':[" + entry("Show", 2010, ",'episodes':[{"
                + "'season':2,'episode':1,'title':'B','year':2012" + end + "'season':1,'episode':2" + end
                + "'season':1,'episode':1,'title':' Pilot '" + end + "'season':0,'episode':1" + end
                + "'season':1,'episode':0" + end + "'season':1,'episode':3,'year':2004" + MP4 + "}]") + ","
                + entry("Faded", 2011, ",'episodes':[{'season':1,'episode':1,'year':2000" + MP4 + "}]") + "]}")
                .entries(true);
        assertEquals("Show;", titles(series));
        StringBuilder videos = new StringBuilder();
        for (Catalog.Item video : series.get(0).videos) videos.append(video.title).append('/').append(video.group).append(';');
        // The numbers are zero-padded to two digits, " Pilot " is trimmed and joined with a middle
        // dot, and an episode without a year takes the series year 2010, while B keeps its own
        // 2012.
        assertEquals("S01E01 \u00b7 Pilot/2010;S01E02/2010;S02E01 \u00b7 B/2012;", videos.toString());
    }

    @Test
    public void sourcesPutTheItemFirstThenUpToEightDistinctTypedWebSources() throws Exception {
        String s = "{'url':'https://v.example/";
        // Nine sources are listed, and h.webm, the ninth, is absent from the result. The copy of
        // the item's own live.m3u8 is dropped. e.avi, the text/html source and the ftp source are
        // dropped as well.
        List<VodFeed.Entry> movies = feed("{'version':1,'movies':[" + entry("A", 2020,
                ",'url':'https://v.example/live.m3u8','sources':[" + s + "live.m3u8','mime':'video/mp4'},"
                + s + "a.MPD'}," + s + "b.mp4?x.m3u8'}," + s + "c.mkv'}," + s + "d.webm','mime':'Application/VND.Apple.MpegURL'},"
                + s + "e.avi'}," + s + "f.mp4','mime':'text/html'},{'url':'ftp://v.example/g.mp4'}," + s + "h.webm'}]")
                + "," + entry("B", 2019, ",'url':'https://u@v.example/x.mp4','sources':["
                + "{'url':'http:///y.mp4'},{'url':'http://v.example/z.webm'}]") + "]}").entries(false);
        Catalog.Item a = movies.get(0).videos.get(0), b = movies.get(1).videos.get(0);
        StringBuilder out = new StringBuilder(a.url + " " + a.mime);
        for (Catalog.Source v : a.alternatives) out.append(';').append(v.url.substring(18)).append(' ').append(v.mime);
        assertEquals("https://v.example/live.m3u8 application/x-mpegURL;a.MPD application/dash+xml;b.mp4?x.m3u8 video/mp4;"
                + "c.mkv video/x-matroska;d.webm application/x-mpegURL", out.toString());
        assertEquals("http://v.example/z.webm video/webm 0", b.url + " " + b.mime + " " + b.alternatives.size());
    }

    @Test
    public void subtitlesKeepSrtOrVttWithSerbianAsDefaultLanguage() throws Exception {
        StringBuilder out = new StringBuilder();
        for (SubtitleConfiguration sub : feed("{'version':1,'movies':[" + entry("A", 2020, MP4 + ",'subtitles':["
                + "{'url':'https://s.example/a.SRT'},{'url':'https://s.example/b','format':'VTT','language':'en','default':true},"
                + "{'url':'https://s.example/c.ass'},{'url':'file:///d.srt'}]") + "]}").entries(false).get(0).videos.get(0).subtitles) {
            out.append(sub.uri).append(' ').append(sub.mimeType).append(' ').append(sub.language).append(' ')
                    .append(sub.selectionFlags).append(';');
        }
        // .ass and file: subtitles are dropped. A missing language becomes sr, and 'default':true
        // gives selection flag 1, Media3's SELECTION_FLAG_DEFAULT.
        assertEquals("https://s.example/a.SRT application/x-subrip sr 0;https://s.example/b text/vtt en 1;", out.toString());
    }

    @Test
    public void snapshotBelongsToItsLinkAndSurvivesABrokenCatalogue() throws Exception {
        AtomicFile snapshot = new AtomicFile(folder.newFile());
        feed("{'version':1,'movies':[" + entry("Kept", 2020, MP4 + ",'id':'42'") + "," + entry("B", 2019, MP4)
                + "],'series':[" + entry("S", 2020, ",'episodes':[{'season':1,'episode':1,'id':'7'" + MP4 + "}]") + "]}", snapshot);
        VodFeed saved = VodFeed.saved(LINK, snapshot);
        assertEquals("Kept;B;", titles(saved.entries(false)));
        String base = LINK.substring(7);
        assertEquals(base + ":movies:42", saved.entries(false).get(0).videos.get(0).progressId);
        assertEquals("", saved.entries(false).get(1).videos.get(0).progressId);
        assertEquals(base + ":series:7", VodFeed.download(LINK + "?t=1", new AtomicFile(folder.newFile()))
                .entries(true).get(0).videos.get(0).progressId);
        // saved returns null for a different link or an ftp one, so a snapshot is only read back
        // for the link it was made from.
        assertNull(VodFeed.saved(TestServer.http("/other.json"), snapshot));
        assertNull(VodFeed.saved("ftp://v.example/x.json", snapshot));
        TestServer.serve("/vod-feed-test.json", 500, "{}");
        assertThrows(IOException.class, () -> VodFeed.download(LINK, snapshot));
        assertThrows(JSONException.class, () -> feed("{'version':1,'movies':[", snapshot));
        assertThrows(IOException.class, () -> VodFeed.download("https://user@v.example/x.json", snapshot));
        assertEquals("Kept;B;", titles(VodFeed.saved(LINK, snapshot).entries(false)));
    }
}
