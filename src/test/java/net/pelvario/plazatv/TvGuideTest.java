/*
 * Builds XMLTV documents, serves them through TestServer and checks the now/next text that
 * TvGuide.forChannel gives at chosen instants. The same expectations are run on a plain body and a
 * gzip body, and a separate test covers the limit on decompressed size. The clock is pinned to N
 * before each test, so load time is always N.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.*;

import android.content.res.Resources;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvGuideTest {
    /**
     * N is a fixed instant in epoch milliseconds; M is one minute and H one hour, both in
     * milliseconds.
     */
    private static final long N = 1_800_000_000_000L, M = 60_000L, H = 60 * M;
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    @Before
    public void setClock() {
        SystemClock.setCurrentTimeMillis(N);
    }

    /**
     * Formats an instant as a fourteen-digit UTC wall time followed by " +0000". For example, N +
     * 2 * H gives the UTC time two hours after N.
     */
    private static String stamp(long t) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(t)) + " +0000";
    }

    /**
     * A null stop leaves the stop attribute out. The title text is inserted raw, so a caller can
     * pass blank titles or several title elements.
     */
    private static String show(String channel, long start, String stop, String title) {
        return "<programme channel=\"" + channel + "\" start=\"" + stamp(start) + "\"" + (stop == null ? "" : " stop=\"" + stop + "\"")
                + ">" + title + "</programme>";
    }

    private static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        }
        return out.toByteArray();
    }

    /**
     * Loads with channels a to d only, so the x programme must be dropped.
     */
    private TvGuide load(String path, byte[] body) throws Exception {
        TestServer.serve(path, 200, body);
        return TvGuide.load(TestServer.http(path), Set.of("a", "b", "c", "d"));
    }

    private String now(String title) {
        return res.getString(R.string.program_now, title);
    }

    private String next(String title) {
        return res.getString(R.string.program_next, title);
    }

    @Test
    public void scheduleRulesFromPlainAndGzipXmltv() throws Exception {
        byte[] xml = ("<?xml version=\"1.0\"?><tv>"
                + show("a", N - 2 * H, stamp(N + 2 * H), "<title>Long</title>")
                + show("a", N - 30 * M, stamp(N + 30 * M), "<title>Short</title>")
                + show("a", N + H, stamp(N + 2 * H), "<title>Later</title>")
                + show("b", N, null, "<title>NoStop</title>")
                + show("b", N + 3 * H, "20271399000000 +0000", "<title>BadStop</title>")
                + show("c", N - 3 * H, stamp(N - H), "<title>Ended</title>")
                + show("c", N + 47 * H, stamp(N + 48 * H), "<title>Near</title>")
                + show("c", N + 48 * H, stamp(N + 49 * H), "<title>Far</title>")
                + show("d", N - 10 * M, stamp(N + 10 * M), "<title> </title>")
                + show("d", N + 10 * M, stamp(N + 20 * M), "<title>First</title><title>Second</title>")
                + show("x", N - 10 * M, stamp(N + 10 * M), "<title>Hidden</title>")
                + "</tv>").getBytes(StandardCharsets.UTF_8);
        // On a, Short is reported as now although Long also spans N. On b, NoStop has no stop and
        // counts as running until N + H. BadStop carries an invalid month, yet it still counts as
        // now from N + 3H up to N + 4H − 1. On c, Ended stopped before the pinned clock and is
        // gone. Far, starting exactly 48 hours after N, never shows as next. On d, the blank title
        // is skipped and the first of two titles is used.
        for (TvGuide guide : new TvGuide[] {load("/tvguidetest/plain.xml", xml), load("/tvguidetest/gz.xml", gzip(xml))}) {
            assertEquals(now("Short") + "  \u00b7  " + next("Later"), guide.forChannel("a", N, res));
            assertEquals(now("NoStop") + "  \u00b7  " + next("BadStop"), guide.forChannel("b", N + H - 1, res));
            assertEquals(next("BadStop"), guide.forChannel("b", N + H, res));
            assertEquals(now("BadStop"), guide.forChannel("b", N + 4 * H - 1, res));
            assertEquals("", guide.forChannel("b", N + 4 * H, res));
            assertEquals(next("Near"), guide.forChannel("c", N - 2 * H, res));
            assertEquals(now("Near"), guide.forChannel("c", N + 47 * H, res));
            assertEquals(next("First"), guide.forChannel("d", N, res));
            assertEquals("", guide.forChannel("x", N, res));
        }
    }

    @Test
    public void decompressedXmlOverTwentyFourMebibytesFails() throws Exception {
        // Exactly 24 MiB: the kept programme, then a comment of filler closed by the tail, so the
        // document stays well-formed. One extra byte goes over the limit, while gzip keeps the
        // bytes actually sent small.
        String head = "<tv>" + show("a", N, null, "<title>Kept</title>") + "<!--", tail = "--></tv>";
        byte[] xml = new byte[24 * 1024 * 1024];
        java.util.Arrays.fill(xml, (byte) 'x');
        System.arraycopy(head.getBytes(StandardCharsets.UTF_8), 0, xml, 0, head.length());
        System.arraycopy(tail.getBytes(StandardCharsets.UTF_8), 0, xml, xml.length - tail.length(), tail.length());
        assertEquals(now("Kept"), load("/tvguidetest/max.xml", gzip(xml)).forChannel("a", N, res));
        byte[] over = java.util.Arrays.copyOf(xml, xml.length + 1);
        over[over.length - 1] = '\n';
        Exception error = assertThrows(Exception.class, () -> load("/tvguidetest/over.xml", gzip(over)));
        assertEquals("XMLTV dokument je prevelik.", error.getMessage());
    }
}
