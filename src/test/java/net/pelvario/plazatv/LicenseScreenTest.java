/*
 * Checks the licence gate on the running app: the device code shown at start, retrying an offline
 * check, and what losing the licence closes after a grant.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.regex.Pattern;

public class LicenseScreenTest extends AppDriver {
    @Test
    public void startShowsDeviceCodeAndRetryChecksAgain() {
        // The device line must end in four groups of six uppercase hex digits joined by hyphens.
        // MULTILINE lets $ match at the end of that line.
        assertTrue(screen(), Pattern.compile(Pattern.quote(text(R.string.license_device, ""))
                + "[0-9A-F]{6}(-[0-9A-F]{6}){3}$", Pattern.MULTILINE).matcher(screen()).find());
        await(() -> screen().contains(text(R.string.license_offline)));
        long nextCheck = field("nextLicenseCheck");
        // Down then OK triggers the retry, which moves the next scheduled check later while the
        // state stays offline.
        press("down", "ok");
        await(() -> (long) field("nextLicenseCheck") > nextCheck);
        assertTrue(screen().contains(text(R.string.license_offline)));
        assertTrue(screen().contains(text(R.string.license_retry)));
    }

    @Test
    public void grantOpensHomeAndLosingItClosesPlayerAndMusic() {
        grant();
        assertTrue(screen().contains(text(R.string.home_welcome)));
        LoungeAudio lounge = field("lounge");
        assertFalse(lounge.title().isEmpty());
        click(text(R.string.kids_video));
        click("Wing It!");
        assertNotNull(field("player"));

        // A blocked state closes the running player and the lounge music, leaving an empty title,
        // and shows the blocked text.
        grant(DeviceLicense.State.BLOCKED);
        assertNull(field("player"));
        assertEquals("", lounge.title());
        assertTrue(screen().contains(text(R.string.license_blocked)));
    }
}
