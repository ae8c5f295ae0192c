/*
 * Drives the adult section end to end as a user would. It first sets the PIN through the settings
 * dialogs, checking the length and mismatch messages. It then saves a playlist and a link, opens
 * the section from live TV with the PIN, and plays a channel. Along the way it checks FLAG_SECURE,
 * the return to live TV on pause, and the lockout after wrong PINs.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.Test;

public class AdultTest extends AppDriver {
    private boolean secure() {
        // The window is secure when FLAG_SECURE is set on its layout attributes.
        return (app().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void adultChannelsNeedAPinShowLinksAndPlaylistPlaySecurelyAndLeaveOnPause() {
        // The playlist repeats the saved link's URL under the name "Twin" and adds five numbered
        // channels; the section must show the saved name, not "Twin", and stop before "X5".
        StringBuilder list = new StringBuilder("#EXTM3U\n#EXTINF:-1,Twin\n" + TestServer.http("/adult/private.mp4") + "\n");
        for (int i = 1; i <= 5; i++) list.append("#EXTINF:-1,X").append(i).append('\n').append(TestServer.http("/adult/" + i)).append('\n');
        TestServer.serve("/adult/list.m3u", 200, list.toString());
        grant();
        click("northwind.example");
        click(text(R.string.adult_settings));
        // Three digits are refused; next, a PIN and a mismatched confirmation show the mismatch
        // message, and answering the PIN again completes the setting.
        answer("123");
        assertTrue(dialogText().contains(text(R.string.adult_pin_length)));
        answer("4321");
        answer("1234");
        assertTrue(dialogText().contains(text(R.string.adult_pin_mismatch)));
        answer("4321");
        assertTrue(secure());
        click(text(R.string.adult_playlist));
        answer(TestServer.http("/adult/list.m3u"));
        click("Private TV");
        answer(TestServer.http("/adult/private.mp4"));
        assertTrue(screen().contains("Private TV\n" + text(R.string.link_saved)));
        press("back", "back");
        // Leaving the adult settings clears FLAG_SECURE again.
        assertFalse(secure());
        click(text(R.string.live_tv));
        click(text(R.string.adult_title));
        answer("4321");
        await(() -> screen().contains("X4"));
        assertTrue(screen().contains("Private TV") && !screen().contains("Twin") && !screen().contains("X5"));
        click("Private TV");
        assertEquals(TestServer.http("/adult/private.mp4"), playing());
        assertTrue(secure());
        // A pause and resume must take the app out of the adult section back to live TV,
        // unsecured.
        tv.pause().resume();
        pass(300);
        assertTrue(screen().contains(text(R.string.live_tv)) && !secure());

        click(text(R.string.adult_title));
        // Four wrong PINs show the wrong message; the fifth locks, so even the right PIN
        // afterwards gets the locked message.
        for (int i = 0; i < 4; i++) answer("0000");
        assertTrue(dialogText().contains(text(R.string.adult_pin_wrong)));
        answer("0000");
        answer("4321");
        assertTrue(dialogText().contains(text(R.string.adult_pin_locked)));
    }
}
