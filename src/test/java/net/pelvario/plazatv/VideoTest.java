/*
 * Drives the video section through AppDriver. It covers direct and listed films with seeking,
 * resume and restart, and a JSON VOD catalogue served by TestServer with paging, posters, series
 * and failing sources. It also covers the balkanteka browser, with external-player launch, source
 * choices and catalogue updates. Player state is polled with awaitPlayer, and private fields such
 * as player and vodPosters are read through field().
 */
package net.pelvario.plazatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.media3.common.Player;

import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoTest extends AppDriver {
    /**
     * The vod_direct setting adds a "my video" entry. Wing It! plays past 2 s, "right" seeks past
     * 12 s and "ok" pauses, after which the movies list shows a resume point of 0:1. Reopening the
     * film continues past 12 s. Choosing from_start after "ok" restarts it below 3 s and playing.
     */
    @Test
    public void filmsPlaySeekResumeAndRestartAndVideoListsItsOwnEntries() {
        grant();
        setting(R.string.vod_direct, TestServer.http("/my/video.mp4"));
        click(text(R.string.kids_video));
        assertTrue(screen().contains(text(R.string.my_video) + "\n" + text(R.string.direct_video)));
        assertTrue(screen().contains(text(R.string.open_jellyfin)) && screen().contains(text(R.string.open_kodi)));
        click("Wing It!");
        awaitPlayer(player -> player.getCurrentPosition() >= 2_000);
        press("right");
        awaitPlayer(player -> player.getCurrentPosition() >= 12_000);
        press("ok");
        awaitPlayer(player -> !player.getPlayWhenReady());
        click(text(R.string.movies));
        assertTrue(screen().contains(text(R.string.resume_at, "0:1")));
        click("Wing It!");
        awaitPlayer(player -> player.getPlaybackState() == Player.STATE_READY);
        assertTrue(((androidx.media3.exoplayer.ExoPlayer) field("player")).getCurrentPosition() >= 12_000);
        press("ok");
        click(text(R.string.from_start));
        awaitPlayer(player -> player.getCurrentPosition() < 3_000 && player.getPlayWhenReady());
        press("back", "back");
        click(text(R.string.media_credits));
        assertTrue(screen().contains(text(R.string.music_credits)));
    }

    @Test
    public void vodCatalogueUpdatesPagesPlaysMarksWatchedAndHidesFailedSources() throws IOException {
        // Broken's url and its single source are both unserved and answer 404. Forty-five films
        // follow, and the one series lists episode 2 before episode 1.
        StringBuilder movies = new StringBuilder("{\"title\":\"Broken\",\"year\":2021,\"url\":\"" + TestServer.http("/vod/x.mp4")
                + "\",\"sources\":[{\"url\":\"" + TestServer.http("/vod/y.mp4") + "\"}]}");
        for (int i = 1; i <= 45; i++)
            movies.append(String.format(",{\"title\":\"Film %02d\",\"year\":2020,\"url\":\"%s\",\"poster\":\"%s\"}",
                    i, TestServer.http("/vod/film.mp4"), TestServer.http("/vod/poster.png")));
        TestServer.serve("/vod/catalog.json", 200, "{\"version\":1,\"movies\":[" + movies + "],\"series\":[{\"title\":\"Serija\","
                + "\"year\":2022,\"episodes\":[{\"season\":1,\"episode\":2,\"url\":\"" + TestServer.http("/vod/film.mp4")
                + "\"},{\"season\":1,\"episode\":1,\"title\":\"Pilot\",\"url\":\"" + TestServer.http("/vod/film.mp4") + "\"}]}]}");
        TestServer.serve("/vod/film.mp4", 200, film());
        TestServer.serve("/vod/poster.png", 200, app().getAssets().open("station_logos/das_erste.png").readAllBytes());
        grant();
        setting(R.string.vod_catalog_url, TestServer.http("/vod/catalog.json"));
        click(text(R.string.kids_video));
        click(text(R.string.vod_catalog_update));
        await(() -> text(R.string.vod_catalog_updated).equals(toast()));
        click(text(R.string.vod_catalog_movies));
        // With Broken and 45 films there are 46 entries; the first page ends at Film 39, and the
        // next page reaches Film 45.
        assertTrue(screen().contains("Film 39") && !screen().contains("Film 40"));
        // The poster ImageView is the first child of the title's grandparent row. A bitmap width
        // of 80 identifies the poster.png image.
        View poster = ((ViewGroup) find(app().getWindow().getDecorView(), "Film 01", true).getParent().getParent()).getChildAt(0);
        await(() -> ((BitmapDrawable) ((ImageView) poster).getDrawable()).getBitmap().getWidth() == 80);
        // The same view given another poster and then its own again keeps its own when the other arrives late.
        TestServer.serve("/vod/wide.png", 200, app().getResources().openRawResource(R.drawable.pelvario_mark).readAllBytes());
        AtomicInteger posted = new AtomicInteger();
        // Counts the messages posted through this handler. Waiting for one post and then 100 ms
        // gives a late result time to land, and width 80 then shows the view kept the poster it
        // asked for last.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptime) {
                posted.incrementAndGet();
                return super.sendMessageAtTime(message, uptime);
            }
        };
        VodPosters posters = field("vodPosters");
        posters.load(TestServer.http("/vod/wide.png"), (ImageView) poster, handler);
        posters.load(TestServer.http("/vod/poster.png"), (ImageView) poster, handler);
        await(() -> posted.get() == 1);
        pass(100);
        assertEquals(80, ((BitmapDrawable) ((ImageView) poster).getDrawable()).getBitmap().getWidth());
        click(text(R.string.vod_catalog_next));
        assertTrue(screen().contains("Film 45") && screen().contains(text(R.string.vod_catalog_previous)));
        press("back");
        click(text(R.string.vod_catalog_series));
        click("Serija");
        // An episode with a title shows its code, the title and the series year; one without a
        // title shows only its code.
        assertTrue(screen().contains("S01E01 · Pilot\n2022") && screen().contains("S01E02"));
        click("S01E01 · Pilot");
        awaitPlayer(player -> player.getPlaybackState() == Player.STATE_READY);
        // Three right presses seek to the end. STATE_ENDED then marks the episode watched in the
        // movies screen.
        press("right", "right", "right");
        awaitPlayer(player -> player.getPlaybackState() == Player.STATE_ENDED);
        click(text(R.string.movies));
        assertTrue(screen().contains(text(R.string.vod_catalog_watched)));
        press("back", "back");
        click(text(R.string.vod_catalog_movies));
        click("Broken");
        // Both of Broken's addresses fail. The error arrives while the source address is playing,
        // so the failed url was followed by its source, and afterwards Broken is hidden from the
        // list.
        awaitPlayer(player -> player.getPlayerError() != null && playing().endsWith("/vod/y.mp4"));
        press("back");
        assertFalse(screen().contains("Broken"));
    }

    @Test
    public void balkantekaBrowsesYearsCollectionsSeasonsSourcesAndTheWebPlayer() {
        grant();
        click(text(R.string.kids_video));
        click(text(R.string.balkanteka_domestic));
        click(text(R.string.movies));
        await(() -> screen().contains("Sunčana reka"));
        click(text(R.string.balkanteka_years));
        choose("2011");
        assertTrue(screen().contains("Stari most") && !screen().contains("Sunčana reka"));
        click(text(R.string.balkanteka_years));
        choose(text(R.string.balkanteka_all_years));
        click("Sunčana reka");
        click(text(R.string.play));
        Intent kodi = shadowOf(app()).getNextStartedActivity();
        assertEquals("org.xbmc.kodi.Splash", kodi.getComponent().getClassName());
        assertTrue(kodi.getDataString().startsWith("plugin://plugin.video.balkanteka2/?action=list_link_groups_for_item"
                + "&content_type=domaci&category_id=filmovi&subfolder_name=2019&file_name=suncana-reka.json"));
        ((View) find(app().getWindow().getDecorView(), text(R.string.play), true).getParent()).performLongClick();
        pass(300);
        choose(text(R.string.balkanteka_primary_source) + " · MP4Upload (1)");
        assertEquals("https://www.mp4upload.com/embed-sr7f3k2q9x.html", shadowOf((WebView) TvSet.find(app().getWindow().getDecorView(), view -> view instanceof WebView)).getLastLoadedUrl());
        assertTrue(screen().contains(text(R.string.balkanteka_choose_source)));
        press("back");
        ((View) find(app().getWindow().getDecorView(), text(R.string.play), true).getParent()).performLongClick();
        pass(300);
        choose(text(R.string.balkanteka_direct_source, 2));
        assertEquals("https://media.example/balkanteka/suncana-reka/index.m3u8", playing());
        press("back", "back", "back");
        click(text(R.string.balkanteka_collections));
        click("Dunav kolekcija");
        assertTrue(screen().contains("Dunav 2\n2012") && screen().contains("Dunav\n2008"));
        press("back", "back");
        click(text(R.string.balkanteka_series));
        click("Grad na Savi");
        click(text(R.string.balkanteka_season, 2));
        assertTrue(screen().contains("S02E02 · Epizoda 2"));
    }

    /** An edition's archive with the given number of films, published with its checksum. */
    private static void publish(String part, String edition, String name, int films) throws Exception {
        // Paths and contents alternate, so there are two slots per film. Film i fills indexes 2i−2
        // and 2i−1, for example 0 and 1 for film 1.
        String[] entries = new String[films * 2];
        for (int i = 1; i <= films; i++) {
            entries[2 * i - 2] = "filmovi/2015/" + name + i + ".json";
            entries[2 * i - 1] = "{'title':'" + name + " " + i + "','link_groups':{'glavni':'https://media.example/" + i + ".mp4'}}";
        }
        byte[] zip = BalkantekaTest.zip(entries);
        BalkantekaTest.serve(part, edition, zip, BalkantekaTest.md5(zip));
    }

    @Test
    public void balkantekaUpdateFromTheCatalogueServerReplacesTheCatalogue() throws Exception {
        publish("dom", "domaci", "Domaci", 41);
        publish("str", "strani", "Strani", 1);
        grant();
        click(text(R.string.kids_video));
        click(text(R.string.vod_catalog_update));
        await(() -> toast() != null);
        assertEquals(text(R.string.vod_catalog_updated), toast());
        assertFalse(screen().contains(text(R.string.balkanteka_update_details)));
        click(text(R.string.balkanteka_domestic));
        click(text(R.string.movies));
        assertTrue(screen().contains(text(R.string.balkanteka_title_count, 41)));
        click(text(R.string.vod_catalog_next));
        assertTrue(screen().contains("Domaci 9") && !screen().contains("Domaci 10"));
    }
}
