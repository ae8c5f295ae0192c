/*
 * Checks the home screen on the running app: its six cards, the language and apps controls, and
 * the lounge music that starts with home and can be muted. It also shows that a home intent
 * delivered during playback releases the player and returns to home.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class HomeTest extends AppDriver {
    @Test
    public void homeShowsCardsAndControlsAndTheHomeKeyReturnsFromPlayback() {
        grant();
        for (int card : new int[] {R.string.hotel, R.string.food, R.string.guest_info, R.string.live_tv,
                R.string.kids_video, R.string.guest_entertainment})
            assertNotNull(find(app().getWindow().getDecorView(), text(card), true));
        assertTrue(screen().contains(text(R.string.language) + " · Srpski"));
        assertTrue(screen().contains(text(R.string.apps)));
        LoungeAudio lounge = field("lounge");
        // Lounge audio plays a named track as soon as home opens, and home shows that title.
        assertFalse(lounge.title().isEmpty());
        assertTrue(screen().contains(lounge.title()));
        click(text(R.string.audio_mute));
        assertTrue(lounge.isMuted());
        assertTrue(screen().contains(text(R.string.audio_unmute)));
        // The entry labelled with the host name opens the settings screen.
        click("northwind.example");
        assertTrue(screen().contains(text(R.string.settings_intro)));

        press("back");
        click(text(R.string.kids_video));
        click("Wing It!");
        assertNotNull(field("player"));
        // The home intent reaches the same activity. After 300 ms the player field is cleared,
        // home is shown, and the pause control is gone.
        tv.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        pass(300);
        assertNull(field("player"));
        assertTrue(screen().contains(text(R.string.home_welcome)));
        assertFalse(screen().contains(text(R.string.pause)));
    }
}
