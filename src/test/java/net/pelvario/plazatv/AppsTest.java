/*
 * Makes the package manager report one launchable app and no other, then checks the apps screen:
 * its installed and download labels, launching, the QR code for the store download and the
 * positive button that opens a project page. It then turns on hotel mode and checks that apps
 * vanish from home and the kids video screen, while settings can still launch them.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;

public class AppsTest extends AppDriver {
    @Test
    public void appsShowInstalledOrDownloadAndLaunchOnlyFromSettingsInHotelMode() {
        ComponentName kodi = new ComponentName("org.xbmc.kodi", "org.xbmc.kodi.Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(kodi);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Without a MAIN/LAUNCHER filter the activity would not count as a launchable installed
        // app.
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(kodi, launcher);
        grant();
        click(text(R.string.apps));
        assertTrue(screen().contains("Kodi\n" + text(R.string.installed)));
        assertTrue(screen().contains("YouTube\n" + text(R.string.download_app)));
        click("Kodi");
        assertEquals(kodi, shadowOf(app()).getNextStartedActivity().getComponent());
        click("YouTube");
        assertTrue(dialogText().contains(text(R.string.download_hint)));
        // The neutral button of the download hint shows the store page as a QR code.
        button(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.youtube.tv", qr());
        press("back");
        click("SmartTube");
        // For this entry, the positive button opens a web page in another activity instead.
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://smarttubeapp.github.io/", shadowOf(app()).getNextStartedActivity().getDataString());

        press("back");
        click("northwind.example");
        // Hotel mode is switched on from the settings screen.
        click(text(R.string.enable_hotel));
        assertFalse(screen().contains(text(R.string.apps)));
        click(text(R.string.kids_video));
        assertFalse(screen().contains(text(R.string.open_kodi)));
        press("back");
        click("northwind.example");
        click(text(R.string.apps));
        click("Kodi");
        assertEquals(kodi, shadowOf(app()).getNextStartedActivity().getComponent());
        press("back", "back");
        click(text(R.string.live_tv));
        assertFalse(screen().contains("RTS Planeta"));
        // In hotel mode that channel is not listed in live TV, and nothing else was launched.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
