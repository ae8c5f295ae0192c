/*
 * Walks the music screen on the running app: lounge tracks and radio stations listed with badges,
 * stopping, playing a track, muting, loading the whole lounge playlist, and a custom radio link
 * that fails. LoungeAudio is observed through its title, its mute state and its engine field.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;

public class MusicTest extends AppDriver {
    @Test
    public void musicPlaysLoungeTracksAndRadioMutesStopsAndReportsAFailedStream() {
        grant();
        // The custom radio link points at a path the test server does not serve, so playing it
        // later fails.
        setting(R.string.radio_link, TestServer.http("/radio/gone.mp3"));
        click(text(R.string.guest_entertainment));
        click(text(R.string.music));
        LoungeAudio lounge = field("lounge");
        assertTrue(screen().contains("Dunav Jazz") && screen().contains("Klasika Dunav"));
        // Each radio row starts with an image before its title.
        ViewGroup primer = (ViewGroup) find(app().getWindow().getDecorView(), "Primer FM", true).getParent();
        assertTrue(primer.getChildAt(0) instanceof ImageView);
        click(text(R.string.stop_music));
        assertEquals("", lounge.title());
        click("Easy Lemon");
        await(() -> screen().contains(text(R.string.audio_now, "Easy Lemon")));
        click(text(R.string.audio_mute));
        assertTrue(lounge.isMuted() && screen().contains(text(R.string.audio_unmute)));
        click(text(R.string.hotel_lounge));
        // Choosing the hotel lounge loads every entry of TRACKS into the player at once.
        assertEquals(LoungeAudio.TRACKS.size(), ((ExoPlayer) get(lounge, "engine")).getMediaItemCount());
        click(text(R.string.radio_custom));
        // A failed radio stream shows radio_unavailable as a toast and leaves no title playing.
        await(() -> text(R.string.radio_unavailable).equals(toast()));
        assertEquals("", lounge.title());
    }
}
