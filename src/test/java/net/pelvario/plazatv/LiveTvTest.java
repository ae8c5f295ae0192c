/*
 * Exercises live TV on the running app with playlists and streams served by TestServer. It covers
 * the paged channel list with groups and logos, watching and zapping, favourites and the last
 * channel, a playlist and XMLTV guide typed in settings, and the refresh of VAVOO links. Playback
 * is observed through awaitPlayer and playing(), and saved channels through the app's
 * private_watch preferences.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.media3.common.Player;

import org.junit.Test;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class LiveTvTest extends AppDriver {
    /**
     * Base of the VAVOO stream links. Tests append a numeric file name to it to build expected
     * URLs.
     */
    private static final String VAVOO = "https://vavoo.to/live2/play3/";

    @Test
    public void listHoldsPersonalHouseAndVavooChannelsInPagesWithGroupsAndLogos() {
        grant();
        // A direct link set in settings becomes channel 01 under the my_live_channel label.
        setting(R.string.live_direct, TestServer.http("/mine.m3u8"));
        click(text(R.string.live_tv));
        assertTrue(screen().contains("01   " + text(R.string.my_live_channel)));
        View erste = find(app().getWindow().getDecorView(), "19   Das Erste", true);
        // The logo is the first child of the row that sits two levels above the channel's text.
        ImageView logo = (ImageView) ((ViewGroup) erste.getParent().getParent()).getChildAt(0);
        assertNotNull(logo.getDrawable());
        // The list is paged, so a channel missing from the first page appears after more_channels.
        assertFalse(screen().contains("Pink BH"));
        click(text(R.string.more_channels));
        assertTrue(screen().contains("Pink BH"));
        click(text(R.string.channel_groups));
        choose(text(R.string.tv_german));
        // Choosing a group filters the list to that group's channels.
        assertTrue(screen().contains("Das Erste") && !screen().contains("RTV 1"));
        click(text(R.string.favorites_label));
        assertTrue(screen().contains(text(R.string.empty_channels)));
    }

    @Test
    public void watchingPausesZapsTracksFavouritesFallsBackAndKeepsTheLastChannel() throws IOException {
        // Three channels in group Test with links relative to the list. Only a and b are served,
        // so channel C cannot play.
        TestServer.serve("/watch/list.m3u", 200, "#EXTM3U\n#EXTINF:-1 group-title=\"Test\",Kanal A\na.mp4\n"
                + "#EXTINF:-1 group-title=\"Test\",Kanal B\nb.mp4\n#EXTINF:-1 group-title=\"Test\",Kanal C\nc.mp4\n");
        TestServer.serve("/watch/a.mp4", 200, film());
        TestServer.serve("/watch/b.mp4", 200, film());
        grant();
        setting(R.string.iptv_list_format, TestServer.http("/watch/list.m3u"));
        click(text(R.string.live_tv));
        click(text(R.string.channel_groups));
        choose("Test");
        click("01   Kanal A");
        // Waiting until ready keeps the next key from arriving before playback has started.
        awaitPlayer(player -> player.getPlaybackState() == Player.STATE_READY);
        // Down zaps to the next channel in the list, and up then OK returns to the first.
        press("down");
        assertEquals(TestServer.http("/watch/b.mp4"), playing());
        press("up", "ok");
        assertEquals(TestServer.http("/watch/a.mp4"), playing());
        // Pause clears play-when-ready. Both track dialogs then report no tracks for this stream.
        click(text(R.string.pause));
        awaitPlayer(player -> !player.getPlayWhenReady());
        click(text(R.string.audio));
        assertTrue(dialogText().contains(text(R.string.no_audio)));
        press("back");
        click(text(R.string.subtitles));
        assertTrue(dialogText().contains(text(R.string.no_subtitles)));
        press("back");
        // Adding a favourite confirms with a toast. The favourites list marks the channel with a
        // star and holds only that channel.
        click(text(R.string.favorite_action));
        assertEquals(text(R.string.favorite_added), toast());
        press("back", "back");
        click(text(R.string.favorites_label));
        assertTrue(screen().contains("01   ★ Kanal A") && !screen().contains("Kanal B"));
        // The recent view shows only the last channel watched.
        click(text(R.string.recent_channel));
        assertTrue(screen().contains("Kanal A") && !screen().contains("Kanal B"));

        click(text(R.string.channel_groups));
        choose("Test");
        click("03   Kanal C");
        // Channel C has no served file, so the player ends in an error and the signal_unavailable
        // text shows.
        awaitPlayer(player -> player.getPlayerError() != null);
        assertTrue(screen().contains(text(R.string.signal_unavailable)));
        press("back");
        click(text(R.string.channel_groups));
        choose("VAVOO");
        click("01   Pink BH");
        // A VAVOO channel plays from a link under the VAVOO base and fails in the same way here.
        awaitPlayer(player -> player.getPlayerError() != null && playing().equals(VAVOO + "2085201572.m3u8"));
        assertTrue(screen().contains(text(R.string.signal_unavailable)));
    }

    @Test
    public void playlistAndGuideTypedInSettingsFillTheListAndPlaylistErrorsShow() {
        // 1_900_000_000_000 ms is 2030-03-17 17:46:40 UTC, inside the first programme's
        // 17:30–18:30 slot. That programme is therefore now, and the next one follows.
        long now = 1_900_000_000_000L;
        SystemClock.setCurrentTimeMillis(now);
        // The first channel has an absolute link and a tvg-id matching the guide. The second has a
        // relative link and still loads, giving two channels.
        TestServer.serve("/iptv/list.m3u", 200, "#EXTM3U\n#EXTINF:-1 tvg-id=\"one\",Prvi\nhttp://127.0.0.1/one.m3u8\n"
                + "#EXTINF:-1 tvg-id=\"two\",Drugi\ntwo.m3u8\n");
        // The second programme has no stop time but is still shown as next.
        TestServer.serve("/iptv/guide.xml", 200, "<tv><programme channel=\"one\" start=\"20300317"
                + "173000 +0000\" stop=\"20300317183000 +0000\"><title>Dnevnik</title></programme>"
                + "<programme channel=\"one\" start=\"20300317183000 +0000\"><title>Film</title></programme></tv>");
        grant();
        setting(R.string.iptv_list_format, TestServer.http("/iptv/list.m3u"));
        setting(R.string.epg_xmltv, TestServer.http("/iptv/guide.xml"));
        click(text(R.string.live_tv));
        // The guide fills in after the list, so the test waits for the combined now and next line.
        await(() -> screen().contains(text(R.string.program_now, "Dnevnik") + "  ·  " + text(R.string.program_next, "Film")));
        assertTrue(screen().contains(text(R.string.loaded_channels, 2)));
        assertTrue(screen().contains("02   Drugi\nIPTV"));
        press("back");
        // A list URL the server does not serve makes the screen show the 404 status text.
        setting(R.string.iptv_list_format, TestServer.http("/iptv/missing.m3u"));
        click(text(R.string.live_tv));
        await(() -> screen().contains(text(R.string.server_http_error, 404)));
    }

    @Test
    public void vavooRefreshCarriesReplacementsIntoFavouritesAndLastChannelAndAnswersARequest() {
        // Favourites and the last channel start on an old link. The index served here lists the
        // same channel under the replacement link.
        String old = VAVOO + "1405126733.m3u8";
        String replacement = VAVOO + "5550001.m3u8";
        TestServer.serve("/live2/index", 200, "[{\"group\":\"Balkans\",\"tvg_id\":\"RTS1.rs\",\"name\":\"RTS 1 (1)\","
                + "\"url\":\"" + replacement + "\"}]");
        TestServer.serve("/live2/play3/5550001.m3u8", 200, "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\ns.ts\n");
        SharedPreferences watch = app().getSharedPreferences("private_watch", 0);
        watch.edit().putStringSet("favorites", Collections.singleton(old)).putString("last_channel", old).commit();
        grant();
        // The refresh after the grant rewrites the last channel and the favourite set to the
        // replacement without live TV being opened.
        await(() -> replacement.equals(watch.getString("last_channel", "")));
        assertEquals(Set.of(replacement), watch.getStringSet("favorites", null));
        click(text(R.string.live_tv));
        click(text(R.string.channel_groups));
        choose("VAVOO");
        // Asking for an update when the links are already current answers with the vavoo_current
        // toast.
        click(text(R.string.vod_catalog_update));
        await(() -> text(R.string.vavoo_current).equals(toast()));
    }
}
