/*
 * Covers three entry points on the running app: the bundled Balkanteka film and series categories,
 * the VAVOO channel block with its count, and the adult channel list guarded by a PIN and a
 * configured source. Each test walks menus by label and checks the screen text.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JoinedPartsTest extends AppDriver {
    @Test
    public void balkantekaEntriesOpenTheBundledCategories() {
        grant();
        click(text(R.string.kids_video));
        click(text(R.string.balkanteka_domestic));
        click(text(R.string.movies));
        // The category fills in after the screen opens, so the test waits for a domestic title. A
        // foreign one must not be listed there.
        await(() -> screen().contains("Sunčana reka"));
        assertFalse(screen().contains("Northern Lights"));
        press("back", "back");
        click(text(R.string.balkanteka_foreign));
        click(text(R.string.balkanteka_series));
        assertTrue(screen().contains("Harbor Stories"));
        press("back", "back");
        click(text(R.string.balkanteka_all));
        click(text(R.string.movies));
        // The all category lists both domestic and foreign films.
        assertTrue(screen().contains("Northern Lights") && screen().contains("Stari most"));
        press("back", "back");
        assertTrue(screen().contains(text(R.string.balkanteka_update_details)));
    }

    @Test
    public void vavooBlockIsListedUnderItsGroupWithItsCount() {
        grant();
        click(text(R.string.live_tv));
        click(text(R.string.channel_groups));
        choose("VAVOO");
        // The group heading joins the group name and its channel count of 4 with a spaced middle
        // dot.
        assertTrue(screen().contains(text(R.string.channel_group_value, "VAVOO") + " · "
                + text(R.string.vavoo_count, 4)));
        // A channel row shows a two-digit number, three spaces and the name, with the group on the
        // next line.
        assertTrue(screen().contains("04   HRT 1\nVAVOO"));
        assertTrue(screen().contains(text(R.string.vod_catalog_update)));
    }

    @Test
    public void adultButtonNeedsPinAndSourceAndItsPinOpensTheList() {
        grant();
        click(text(R.string.live_tv));
        // Without a PIN and a source, live TV shows no adult button.
        assertFalse(screen().contains(text(R.string.adult_title)));
        press("back");
        click("northwind.example");
        click(text(R.string.adult_settings));
        // The PIN is typed twice when set. A channel is then given a stream link served by the
        // test server.
        answer("4321");
        answer("4321");
        click("Dorcel HD");
        answer(TestServer.http("/dorcel.m3u8"));
        press("back", "back");
        click(text(R.string.live_tv));
        click(text(R.string.adult_title));
        // The same PIN opens the list, which offers the configured channel.
        answer("4321");
        assertTrue(screen().contains(text(R.string.watch_channel_prompt)));
        assertTrue(screen().contains("Dorcel HD"));
    }
}
