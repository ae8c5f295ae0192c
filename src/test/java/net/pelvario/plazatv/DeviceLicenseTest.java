/*
 * Tests DeviceLicense: its device code, how it reads a stored grant, a refused licence request,
 * and how state changes as the device clock passes the lease and the expiry. Grants are given to
 * accept as Grant(state, server now, expires, lease, token), and a new DeviceLicense over the same
 * context reads what the previous one stored.
 */
package net.pelvario.plazatv;

import static net.pelvario.plazatv.DeviceLicense.State.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceLicenseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceLicense license = new DeviceLicense(context);

    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private void advance(long ms) {
        // Moves Robolectric's clock forward, which the licence sees as elapsed time.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + ms);
    }

    @Test
    public void deviceCodeIsFourHexGroupsAndStaysTheSame() {
        // Four dash-separated groups of six upper-case hex digits, and a second instance reads the
        // same code.
        assertTrue(license.displayCode().matches("[0-9A-F]{6}(-[0-9A-F]{6}){3}"));
        assertEquals(license.displayCode(), new DeviceLicense(context).displayCode());
    }

    @Test
    public void malformedOrUnsignedStoredGrantReadsOffline() {
        String payload = "{\"v\":2,\"device\":\"" + license.displayCode().replace("-", "")
                + "\",\"status\":\"approved\",\"now\":1000,\"expires\":100000,\"lease\":2000}";
        // A well-formed payload for this device with a signature that does not verify.
        String forged = b64(payload.getBytes()) + "." + b64(new byte[384]);
        license.accept(new DeviceLicense.Grant(APPROVED, 1000, 100000, 2000, forged));
        // The tokens are: no dot, an extra trailing part, an oversized token, and the forged one;
        // each, stored directly, must read back as OFFLINE.
        for (String token : new String[] {"abc", forged + ".", "a." + "b".repeat(4095), forged}) {
            context.getSharedPreferences("device_license", Context.MODE_PRIVATE).edit()
                    .putString("grant", token).commit();
            DeviceLicense restored = new DeviceLicense(context);
            assertEquals(OFFLINE, restored.state());
            assertFalse(restored.allowed());
        }
    }

    @Test
    public void refusedRequestThrowsAndLeavesStateOffline() {
        // The licence endpoint answers 403, so request throws and the state stays OFFLINE.
        TestServer.serve("/plaza-tv-licence/index.php", 403, "");
        assertThrows(Exception.class, license::request);
        assertEquals(OFFLINE, license.state());
    }

    @Test
    public void grantHoldsUntilLeaseThenExpiryWinsOverLease() {
        // Server time 1000 gives a lease 6 s and an expiry 10 s away. At 5.9 s it is approved, at
        // 6.0 s offline, and at 10 s expired, so expiry outranks the ended lease.
        license.accept(new DeviceLicense.Grant(APPROVED, 1000, 1010, 1006, "t"));
        advance(5_900);
        assertEquals(APPROVED, license.state());
        assertTrue(license.allowed());
        advance(100);
        assertEquals(OFFLINE, license.state());
        assertFalse(license.allowed());
        advance(4_000);
        assertEquals(EXPIRED, license.state());
        // A blocked grant replaces the expired state and allows nothing.
        license.accept(new DeviceLicense.Grant(BLOCKED, 1000, 1000, 1000, "t"));
        assertEquals(BLOCKED, license.state());
        assertFalse(license.allowed());
    }
}
