/*
 * Checks VavooPlaylist against the bundled vavoo_balkans.m3u asset and a snapshot held in an
 * AtomicFile in a temporary folder. channels builds the catalogue items from the bundled selection
 * and prefers the snapshot only when it still matches that selection. refresh reads a JSON index
 * served by TestServer, probes each candidate stream playlist and stores accepted replacements. It
 * returns each replacement keyed by the address it replaces.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.*;

import android.app.Application;
import android.util.AtomicFile;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VavooPlaylistTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The four full addresses are the bundled streams that the items' url and alternatives are
     * compared against.
     */
    private static final String PLAY = "https://vavoo.to/live2/play3/";
    private static final String PINK = PLAY + "3013941449.m3u8", PINK_BACKUP = PLAY + "2085201572.m3u8",
            RTS = PLAY + "1405126733.m3u8", HRT = PLAY + "1618033988.m3u8";
    private final Application app = RuntimeEnvironment.getApplication();

    private String bundled() throws IOException {
        try (InputStream in = app.getAssets().open("vavoo_balkans.m3u")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * With null the file stays absent, so there is no snapshot; otherwise the text becomes the
     * base file.
     */
    private AtomicFile store(String text) throws IOException {
        File file = new File(folder.getRoot(), "vavoo.m3u");
        if (text != null) Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return new AtomicFile(file);
    }

    private List<Catalog.Item> channels(AtomicFile store) {
        return VavooPlaylist.channels(app.getAssets(), app.getResources(), store);
    }

    /**
     * Entries come in groups of four: group, tvg_id, name and url. Each group becomes one JSON
     * object once the single quotes are swapped for double quotes, and all of them are served as
     * the index.
     */
    private Map<String, String> refresh(AtomicFile store, String... entries) throws IOException {
        StringBuilder index = new StringBuilder("[");
        for (int i = 0; i < entries.length; i += 4) {
            index.append(i == 0 ? "" : ",").append(String.format("{'group':'%s','tvg_id':'%s','name':'%s','url':'%s'}",
                    entries[i], entries[i + 1], entries[i + 2], entries[i + 3]).replace('\'', '"'));
        }
        TestServer.serve("/live2/index", 200, index + "]");
        return VavooPlaylist.refresh(app.getAssets(), app.getResources(), store);
    }

    private static void live(String id, String body) {
        TestServer.serve("/live2/play3/" + id + ".m3u8", 200, body);
    }

    /**
     * The bundled list has four items, and Pink keeps its backup stream as its only alternative. A
     * snapshot that swaps the two Pink addresses swaps primary and alternative, so their order
     * follows the snapshot.
     */
    @Test
    public void bundledChannelsAreHlsVavooAndPinkFallsBackToItsOtherStream() throws Exception {
        List<Catalog.Item> channels = channels(store(null));
        Catalog.Item hrt = channels.get(3);
        assertEquals(4, channels.size());
        assertEquals("HRT 1 HRT1.hr " + app.getString(R.string.tv_vavoo) + " application/x-mpegURL true 0",
                hrt.title + " " + hrt.channelId + " " + hrt.group + " " + hrt.mime + " " + hrt.linear + " " + hrt.alternatives.size());
        assertEquals(PINK_BACKUP, channels.get(0).alternatives.get(0).url);
        List<Catalog.Item> swapped = channels(store(bundled().replace(PINK, PINK_BACKUP)));
        assertEquals(PINK_BACKUP, swapped.get(0).url);
        assertEquals(PINK, swapped.get(0).alternatives.get(0).url);
    }

    /**
     * Giving RTS another address on the same path makes a valid snapshot. Each bad variant changes
     * something else: an added header attribute, the first group, Pink's host, a channel name, a
     * tvg id, or the dropped last entry. Every one of them brings back the bundled RTS.
     */
    @Test
    public void snapshotIsUsedOnlyWhileValidAndMatchingTheBundledSelection() throws Exception {
        String ok = bundled().replace(RTS, PLAY + "1.m3u8");
        assertEquals(PLAY + "1.m3u8", channels(store(ok)).get(1).url);
        for (String bad : new String[] {ok.replace("#EXTM3U", "#EXTM3U x-tvg-url=\"\""),
                ok.replaceFirst("\"VAVOO\"", "\"News\""), ok.replace(PINK, "https://evil.example/live2/play3/1.m3u8"),
                ok.replace(",RTS 1", ",RTS 2"), ok.replace("N1.rs", "N2.rs"), ok.substring(0, ok.lastIndexOf("#EXTINF"))}) {
            assertEquals(RTS, channels(store(bad)).get(1).url);
        }
    }

    /**
     * 333 is a master playlist and 111 a live media playlist, and both are taken. 222 ends with
     * ENDLIST, so HRT keeps its address. N1 is offered HRT's address, which is already in use, so
     * nothing is taken for N1. Only the two accepted replacements come back, keyed by the old
     * addresses.
     */
    @Test
    public void refreshTakesOnlyLiveUnusedStreamsAndStoresThem() throws Exception {
        live("333", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nv.m3u8");
        live("111", "#EXTM3U\n#EXTINF:4,\ns.ts");
        live("222", "#EXTM3U\n#EXTINF:4,\ns.ts\n#EXT-X-ENDLIST");
        live("1618033988", "#EXTM3U\n#EXTINF:4,\ns.ts");
        AtomicFile store = store(null);
        Map<String, String> replaced = refresh(store, "Balkans", "Pink1.ba", "Pink (1)", PLAY + "333.m3u8",
                "Balkans", "rts1.RS", "RTS 1 (1)", PLAY + "111.m3u8", "Balkans", "N1.rs", "N1 (2)", HRT,
                "Balkans", "HRT1.hr", "HRT 1 (1)", PLAY + "222.m3u8");
        assertEquals(Map.of(PINK, PLAY + "333.m3u8", RTS, PLAY + "111.m3u8"), replaced);
        List<Catalog.Item> channels = channels(store);
        assertEquals(PLAY + "333.m3u8 " + PINK_BACKUP + " " + PLAY + "111.m3u8 " + HRT, channels.get(0).url + " "
                + channels.get(0).alternatives.get(0).url + " " + channels.get(1).url + " " + channels.get(3).url);
    }

    /**
     * The first index offers HRT twice, RTS in another group, N1 under a different name pattern
     * and Pink over http, and the whole refresh fails. Pink listed twice with its current address
     * gives an empty result without error. An unserved candidate and one lacking the #EXTM3U
     * header give no usable replacement, and the store file is never written.
     */
    @Test
    public void refreshFailsWithoutAnUnambiguousMatchOrAUsableCandidate() throws Exception {
        for (String id : new String[] {"901", "902", "903", "904"}) live(id, "#EXTM3U\n#EXTINF:4,\ns.ts");
        AtomicFile store = store(null);
        IOException error = assertThrows(IOException.class, () -> refresh(store,
                "Balkans", "HRT1.hr", "HRT 1 (1)", PLAY + "901.m3u8", "Balkans", "HRT1.hr", "HRT (1)", PLAY + "902.m3u8",
                "Sports", "RTS1.rs", "RTS 1 (1)", PLAY + "903.m3u8", "Balkans", "N1.rs", "N1 2", PLAY + "904.m3u8",
                "Balkans", "Pink1.ba", "Pink (1)", "http://vavoo.to/live2/play3/903.m3u8"));
        assertEquals("Official VAVOO catalogue did not match the selection", error.getMessage());
        assertTrue(refresh(store, "Balkans", "Pink1.ba", "Pink (1)", PINK, "Balkans", "Pink1.ba", "Pink BH (1)", PINK)
                .isEmpty());
        live("905", "#EXTINF:4,\ns.ts");
        error = assertThrows(IOException.class, () -> refresh(store, "Balkans", "RTS1.rs", "RTS 1 (1)",
                PLAY + "404404.m3u8", "Balkans", "N1.rs", "N1 (2)", PLAY + "905.m3u8"));
        assertEquals("No usable VAVOO replacements", error.getMessage());
        assertFalse(store.getBaseFile().exists());
    }
}
