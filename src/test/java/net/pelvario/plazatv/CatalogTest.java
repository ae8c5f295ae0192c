/*
 * Tests Catalog's M3U handling on in-memory text resolved against a fixed base URI. parse turns
 * #EXTINF lines and URLs into items and reports failures as PlaylistException with resource
 * strings. loadPlaylist fetches from TestServer and resolves against the served URL. httpUrl
 * validates user-typed addresses, and withReserveSources adds reserve streams to channels that
 * share a channel id.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.*;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    private List<Catalog.Item> parse(String text) throws Exception {
        return Catalog.parse(new BufferedReader(new StringReader(text)), URI.create("http://catalog.example/l/a.m3u"), res);
    }

    private String failure(String text) {
        return assertThrows(Catalog.PlaylistException.class, () -> parse(text)).getMessage();
    }

    @Test
    public void titleFollowsUnquotedCommaAndGroupComesFromTagOrExtgrpAfterExtinf() throws Exception {
        // The leading BOM is skipped, and the comma inside the quoted tvg-name does not end the
        // attributes. An #EXTGRP counts only between its #EXTINF and the URL: Two gets Sport,
        // while Three, whose #EXTGRP comes before its #EXTINF, falls back to IPTV.
        List<Catalog.Item> items = parse("\ufeff#EXTINF:-1 tvg-name=\"A, B\" tvg-id=\"a.id\" group-title=\"News\",Channel One\n"
                + "http://x.example/1\n#EXTGRP:Early\n#EXTINF:-1,Two\n#EXTGRP:Sport\nhttp://x.example/2\n"
                + "#EXTGRP:Early\n#EXTINF:-1,Three\nhttp://x.example/3\n");
        assertEquals("Channel One", items.get(0).title);
        assertEquals("News", items.get(0).group);
        assertEquals("a.id", items.get(0).channelId);
        assertTrue(items.get(0).linear);
        assertEquals("Sport", items.get(1).group);
        assertEquals("IPTV", items.get(2).group);
    }

    @Test
    public void relativeEntriesNeedTitleAndRepeatedUrlKeepsPlaceWithLaterMetadata() throws Exception {
        // Traced: ch/1 resolves with Rel's title. ch/2 is relative and untitled, so it is dropped,
        // while the untitled absolute URL is kept. Stale's ftp URL is dropped and its title does
        // not carry over to ch/3, which is dropped. Again repeats ch/1's resolved URL, so it
        // updates the first item in place and leaves two items.
        List<Catalog.Item> items = parse("#EXTINF:-1,Rel\nch/1.m3u8\nch/2.m3u8\nhttp://x.example/a\n"
                + "#EXTINF:-1,Stale\nftp://x.example/f\nch/3.m3u8\n#EXTINF:-1 group-title=\"G\",Again\nhttp://catalog.example/l/ch/1.m3u8\n");
        assertEquals(2, items.size());
        assertEquals("http://catalog.example/l/ch/1.m3u8", items.get(0).url);
        assertEquals("Again", items.get(0).title);
        assertEquals("G", items.get(0).group);
        // The untitled item is named by its position, 2.
        assertEquals(res.getString(R.string.unnamed_channel, 2), items.get(1).title);
    }

    @Test
    public void hlsTagsAndListsWithoutUsableUrlsFail() {
        // HLS media tags give the HLS warning; a list whose only URL is ftp counts as empty.
        assertEquals(res.getString(R.string.direct_hls_warning), failure("#EXTM3U\n#EXT-X-VERSION:3\nseg.ts\n"));
        assertEquals(res.getString(R.string.playlist_empty), failure("#EXTM3U\n#EXTINF:-1,X\nftp://x.example/f\n"));
    }

    @Test
    public void sizeCapCountsEveryCharAndLineBreakUpToFourMillion() throws Exception {
        // The padding is a comment line of 3,999,980 chars and url adds 20, exactly 4,000,000 with
        // line breaks counted, which passes; one more char fails.
        char[] pad = new char[3_999_980];
        Arrays.fill(pad, 'x');
        pad[0] = '#';
        String url = "\nhttp://x.example/1\n";
        assertEquals(1, parse(new String(pad) + url).size());
        assertEquals(res.getString(R.string.large_playlist), failure(new String(pad) + "x" + url));
    }

    @Test
    public void readingStopsSilentlyAtThreeThousandUrls() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3_000; i++) text.append("http://x.example/").append(i).append('\n');
        // The HLS tag after the 3,000th URL raises no error, so reading stopped before it.
        List<Catalog.Item> items = parse(text + "#EXT-X-VERSION:3\nhttp://x.example/last\n");
        assertEquals(3_000, items.size());
    }

    @Test
    public void loadPlaylistResolvesAgainstServedUrlAndReportsHttpStatus() throws Exception {
        TestServer.serve("/catalogtest/l/a.m3u", 200, "#EXTINF:-1,Rel\nch/1.m3u8\n");
        assertEquals(TestServer.http("/catalogtest/l/ch/1.m3u8"),
                Catalog.loadPlaylist(TestServer.http("/catalogtest/l/a.m3u"), res).get(0).url);
        // A 300 status is reported with its code instead of being followed.
        TestServer.serve("/catalogtest/moved.m3u", 300, "");
        assertEquals(res.getString(R.string.server_http_error, 300), assertThrows(Catalog.PlaylistException.class,
                () -> Catalog.loadPlaylist(TestServer.http("/catalogtest/moved.m3u"), res)).getMessage());
    }

    @Test
    public void httpUrlAcceptsOnlyHttpSchemesWithHost() {
        // Surrounding spaces are trimmed, but the upper-case scheme is kept as typed.
        assertEquals("HTTPS://catalog.example/a", Catalog.httpUrl(" HTTPS://catalog.example/a ", res));
        for (String bad : new String[] {"ftp://x.example/a", "file:///a", "/relative", "http:///a", "http://a b"}) {
            IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> Catalog.httpUrl(bad, res));
            assertEquals(res.getString(R.string.invalid_http), error.getMessage());
        }
        // A syntax error such as the space keeps the underlying exception as the cause.
        assertNotNull(assertThrows(IllegalArgumentException.class, () -> Catalog.httpUrl("http://a b", res)).getCause());
    }

    @Test
    public void reserveIsAppendedLastByChannelIdUnlessItIsTheOwnUrlOrTheIdIsEmpty() {
        // A already has one alternative, s0, so the reserve must come after it.
        Catalog.Item a = new Catalog.Item("A", "G", "u1", null, false, "a", "", List.of(),
                List.of(new Catalog.Source("s0", null)), "");
        Catalog.Item b = new Catalog.Item("B", "G", "u2", null, false, "b");
        Catalog.Item c = new Catalog.Item("C", "G", "u3", null, false, "c");
        Catalog.Item d = new Catalog.Item("D", "G", "u4", null, false, "");
        // r1 matches A by id and carries a mime type. The second reserve is B's own URL, so B is
        // left as it was. The reserve with an empty id matches nothing, and C and D have no
        // reserve.
        List<Catalog.Item> out = Catalog.withReserveSources(List.of(a, b, c, d), List.of(
                new Catalog.Item("R", "R", "r1", "video/mp4", false, "a"), new Catalog.Item("R", "R", "u2", null, false, "b"),
                new Catalog.Item("R", "R", "r0", null, false, "")));
        assertEquals("u1", out.get(0).url);
        assertEquals("A", out.get(0).title);
        assertTrue(out.get(0).linear);
        assertEquals(2, out.get(0).alternatives.size());
        assertEquals("s0", out.get(0).alternatives.get(0).url);
        assertEquals("r1", out.get(0).alternatives.get(1).url);
        assertEquals("video/mp4", out.get(0).alternatives.get(1).mime);
        // Unchanged items are the very same instances, not copies.
        assertSame(b, out.get(1));
        assertSame(c, out.get(2));
        assertSame(d, out.get(3));
    }
}
