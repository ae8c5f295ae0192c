/*
 * Checks Balkanteka, which reads a snapshot file of length-prefixed zip archives of JSON titles,
 * domestic first and foreign second. zip() and snapshot() build these files in the temporary
 * folder, and load() reads them with the app's assets as the fallback. The tests cover year rules,
 * season merging, collections, link handling, the fallback to the bundled archives, and refresh.
 * Refresh downloads both archives and their MD5 checksums from TestServer and writes the snapshot
 * file only when both are accepted.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.*;

import android.util.AtomicFile;
import java.io.*;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.*;
import net.pelvario.plazatv.Balkanteka.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BalkantekaTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Used as the second (foreign) archive everywhere; its one 2020 title "N" shows up whenever
     * both editions are listed.
     */
    private static final byte[] FOREIGN = zip("filmovi/2020/n.json", "{'title':'N'}");
    /**
     * A main link group with one link on the host whose links the links test shows being skipped
     * as direct sources.
     */
    private static final String LISTEAMED = ",'link_groups':{'glavni':'https://listeamed.net/x'}";

    static byte[] zip(String... pathsAndJson) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < pathsAndJson.length; i += 2) {
                zip.putNextEntry(new ZipEntry(pathsAndJson[i]));
                // Single quotes turn into double quotes, so the JSON can be written inline in Java
                // strings.
                zip.write(pathsAndJson[i + 1].replace('\'', '"').getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return bytes.toByteArray();
    }

    private File snapshot(byte[]... archives) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (byte[] archive : archives) {
            // Each archive is preceded by its length as a big-endian int, the framing load
            // expects.
            out.writeInt(archive.length);
            out.write(archive);
        }
        return Files.write(folder.newFile().toPath(), bytes.toByteArray()).toFile();
    }

    private static Balkanteka load(File file) throws Exception {
        return Balkanteka.load(RuntimeEnvironment.getApplication().getAssets(), new AtomicFile(file));
    }

    private List<Title> domestic(Category category, String... pathsAndJson) throws Exception {
        // The given archive goes first as the domestic edition, FOREIGN second, and only domestic
        // titles are returned.
        return load(snapshot(zip(pathsAndJson), FOREIGN)).titles(category, Edition.DOMESTIC);
    }

    private static String names(List<Title> titles) {
        StringBuilder out = new StringBuilder();
        for (Title title : titles) out.append(title.name).append(' ').append(title.year).append(';');
        return out.toString();
    }

    @Test
    public void yearComesFromYearThenYearInfoThenFolderWithin2005To2100() throws Exception {
        // Traced: "2019 - 2021" gives 2019; "x" fails, so year_info "2012–2013" gives 2012 over
        // folder 2010; C takes folder 2012; D (2004), E (2101) and the blank-titled F are dropped.
        // Newest comes first, and equal years sort by name ignoring case (b before C).
        assertEquals("A 2019;b 2012;C 2012;", names(domestic(Category.MOVIES,
                "filmovi/2019/a.json", "{'title':'A','year':'2019 - 2021'}",
                "filmovi/2010/b.json", "{'title':'b','year':'x','year_info':'2012\u20132013'}",
                "filmovi/2012/c.json", "{'title':'C'}", "filmovi/2004/d.json", "{'title':'D'}",
                "filmovi/2101/e.json", "{'title':'E'}", "filmovi/2015/f.json", "{'title':' '}")));
    }

    @Test
    public void seasonsMergeByNumberAndSortEpisodesWithKodiAddressesForNumberedOnes() throws Exception {
        String link = ",'link_groups':{'glavni':'http://v/e.mp4'}}";
        // Keys "1" and "01" are the same season number; season 3 is empty and season 1000 is out
        // of range, so neither appears. Episode 0 is dropped, and episode 9 is not in the expected
        // output either.
        Title show = domestic(Category.SERIES, "serije/2020/s.json", "{'title':'S','seasons':{"
                + "'1':{'episodes':[{'episode_number':9" + link + "]},"
                + "'01':{'episodes':[{'episode_number':3,'title':'Treca'" + link + ",{'episode_number':1" + link + "]},"
                + "'2':{'episodes':[{'title':'Bez broja'" + link + ",{'episode_number':0" + link + "]},"
                + "'3':{'episodes':[]},'1000':{'episodes':[{'episode_number':1" + link + "]}}}").get(0);
        StringBuilder out = new StringBuilder(show.seasons.keySet().toString());
        for (List<Episode> season : show.seasons.values()) for (Episode e : season) out.append(';').append(e.title);
        // Untitled episodes are named SxxEyy; titled ones add the title after a middle dot, and
        // the unnumbered one in season 2 is placed as episode 1.
        assertEquals("[1, 2];S01E01;S01E03 \u00b7 Treca;S02E01 \u00b7 Bez broja", out.toString());
        // The Kodi address carries the season zero-padded as "01" and the episode unpadded, with
        // the title, or SxxEyy when there is none, as item_title.
        assertTrue(show.seasons.get(1).get(1).video.kodi.toString().endsWith("&item_title=Treca&season_num_str=01&episode_num_str=3"));
        assertTrue(show.seasons.get(1).get(0).video.kodi.toString().endsWith("&item_title=S01E01&season_num_str=01&episode_num_str=1"));
        Playback unnumbered = show.seasons.get(2).get(0).video;
        assertNull(unnumbered.kodi);
        // An unnumbered episode gets no Kodi address; its progress id is built from the folder,
        // year, title, season and its position 1.
        assertEquals("balkanteka:serije:2020:S:2:1", unnumbered.direct.progressId);
    }

    @Test
    public void collectionsTakeTheNewestMemberYearAndNeedOneUsableMember() throws Exception {
        // K's own year 2030 is ignored. Old (1999) and NoYear are dropped, E's only member is too
        // old, so E is dropped. K takes its newest member year, 2012, and members sort newest
        // first.
        List<Title> collections = domestic(Category.COLLECTIONS, "kolekcije/k.json", "{'title':'K','year':'2030','movies':["
                + "{'title':'M1','year':'2008'" + LISTEAMED + "},{'title':'M2','year':'2012'},{'title':'Old','year':'1999'},"
                + "{'title':'NoYear'},{'title':'/x','year':'2010'" + LISTEAMED + "}]}",
                "kolekcije/e.json", "{'title':'E','movies':[{'title':'Old','year':'2000'}]}");
        assertEquals("K 2012;", names(collections));
        List<Title> members = collections.get(0).collection;
        assertEquals("M2 2012;/x 2010;M1 2008;", names(members));
        // Collection members point at the collection's JSON file as subfolder and are flagged with
        // is_collection_movie=true.
        assertTrue(members.get(2).movie.kodi.toString().endsWith(
                "&category_id=kolekcije&subfolder_name=k.json&file_name=M1&item_title=M1&is_collection_movie=true"));
        assertTrue(members.get(2).movie.available());
        // Both members carry the same link group, yet only M1 is expected to be available.
        assertFalse(members.get(1).movie.available());
    }

    @Test
    public void linksCollapseMp4UploadSkipListeamedAndMergeDirectSources() throws Exception {
        // Traced: the first link is skipped; both forms of the abc123 embed collapse into one
        // embed in slot 0; xyz789/ is rewritten to its embed page in slot 1; the a/b path is
        // dropped. The repeated a.mp4 is merged, .avi is left out, and .m3u8 and .mkv remain as
        // alternatives.
        Playback playback = domestic(Category.MOVIES, "filmovi/2019/l.json", "{'title':'L','link_groups':{"
                + "'glavni':['https://cdn.listeamed.net/a.mp4','https://www.mp4upload.com/embed-abc123.html',"
                + "'http://v/a.mp4','http://v/b.m3u8','http://v/c.avi'],"
                + "'alternativni_1':['https://mp4upload.com/abc123','http://v/a.mp4',"
                + "'https://www.mp4upload.com/xyz789/','https://www.mp4upload.com/a/b'],"
                + "'alternativni_2':'http://v/c.mkv'}}").get(0).movie;
        StringBuilder out = new StringBuilder(playback.direct.url + " " + playback.direct.mime);
        for (Catalog.Source s : playback.direct.alternatives) out.append(';').append(s.url);
        for (Embed e : playback.embeds) out.append(';').append(e.url).append(' ').append(e.slot);
        out.append(';').append(playback.kodi);
        assertEquals("http://v/a.mp4 video/mp4;http://v/b.m3u8;http://v/c.mkv;"
                + "https://www.mp4upload.com/embed-abc123.html 0;https://www.mp4upload.com/embed-xyz789.html 1;plugin://plugin.video.balkanteka2/?action=list_link_groups_"
                + "for_item&content_type=domaci&category_id=filmovi&subfolder_name=2019&file_name=l.json&item_title=L", out.toString());
    }

    @Test
    public void missingOrInvalidSnapshotFallsBackToTheBundledArchives() throws Exception {
        // A missing file, a zero-length first archive, a single archive, and a domestic archive
        // with no movies folder all make load fall back to the bundled archives.
        File[] snapshots = {new File(folder.getRoot(), "none"), snapshot(new byte[0], FOREIGN), snapshot(FOREIGN),
                snapshot(zip("other/2019/a.json", "{'title':'A'}"), FOREIGN)};
        for (File file : snapshots) {
            assertEquals("Northern Lights 2020;Sun\u010dana reka 2019;Stari most 2011;",
                    names(load(file).titles(Category.MOVIES, null)));
        }
    }

    @Test
    public void refreshNeedsMatchingChecksumsAndWritesTheSnapshotLoadReads() throws Exception {
        // empty holds no usable title, so it is refused even with a matching checksum.
        byte[] domestic = zip("filmovi/2019/a.json", "{'title':'Fresh'}"), empty = zip("other/a.json", "{}");
        File file = snapshot(zip("filmovi/2019/a.json", "{'title':'Old'}"), FOREIGN);
        byte[] before = Files.readAllBytes(file.toPath());
        // The checksum is served upper-case with a trailing newline, so the comparison must ignore
        // case and surrounding whitespace.
        serve("dom", "domaci", domestic, md5(domestic).toUpperCase() + "\n");
        // The first pass serves a wrong checksum for the foreign archive; the second serves a
        // matching checksum for an unusable one. Both must throw.
        for (byte[] foreign : new byte[][] {FOREIGN, empty}) {
            serve("str", "strani", foreign, md5(empty));
            assertThrows(IOException.class, () -> Balkanteka.refresh(new AtomicFile(file)));
        }
        // Failed refreshes leave the snapshot file byte for byte as it was.
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
        serve("str", "strani", FOREIGN, md5(FOREIGN));
        assertEquals("N 2020;Fresh 2019;", names(Balkanteka.refresh(new AtomicFile(file)).titles(Category.MOVIES, null)));
        // Reading the file back gives the same titles as refresh returned, so refresh wrote a
        // snapshot that load accepts.
        assertEquals("N 2020;Fresh 2019;", names(load(file).titles(Category.MOVIES, null)));
    }

    static void serve(String archive, String edition, byte[] zip, String checksum) {
        String base = "/archive-" + archive + "/main/data/" + edition + "/";
        TestServer.serve(base + "data_kodi_" + edition + ".zip", 200, zip);
        TestServer.serve(base + "checksum_kodi_" + edition + ".txt", 200, checksum);
    }

    static String md5(byte[] data) throws Exception {
        // BigInteger with signum 1 keeps the digest positive, and %032x pads it back to 32 hex
        // digits when it starts with zero bytes.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
