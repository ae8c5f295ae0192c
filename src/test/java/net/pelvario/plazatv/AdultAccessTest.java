/*
 * Tests AdultAccess against real Robolectric preferences: which strings count as a PIN, how wrong
 * attempts are counted, the five-minute lock, and when the adult section counts as enabled. Each
 * test builds one AdultAccess over the "adult" preferences file and reads that file back to see
 * what was stored. Attempts are counted only after setPin, so every test of the lock sets a PIN
 * first.
 */
package net.pelvario.plazatv;

import static net.pelvario.plazatv.AdultAccess.Result.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdultAccessTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("adult", Context.MODE_PRIVATE);
    private final AdultAccess access = new AdultAccess(prefs);

    /**
     * Four wrong answers, then a fifth that is also wrong (the tests set "1234"), which returns
     * LOCKED instead of WRONG; the caller must have set a PIN first.
     */
    private void lock() {
        for (int i = 1; i < 5; i++) assertEquals(WRONG, access.checkPin("x"));
        assertEquals(LOCKED, access.checkPin("0000"));
    }

    @Test
    public void onlyFourOrSixAsciiDigitsAreAPin() {
        assertTrue(AdultAccess.validPin("0123") && AdultAccess.validPin("987654"));
        // Five and seven digits, a letter, no digits, the empty string and non-ASCII digits are
        // all rejected.
        for (String pin : new String[] {"12345", "1234567", "12a4", "abcd", "", "١٢٣٤"})
            assertFalse(pin, AdultAccess.validPin(pin));
    }

    @Test
    public void withoutPinEveryAttemptIsWrongAndUncounted() {
        for (int i = 0; i < 6; i++) assertEquals(WRONG, access.checkPin("1234"));
        // Nothing was written, so without a PIN the failures are not stored.
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void rightPinResetsFailuresAndFifthWrongInARowLocks() {
        access.setPin("1234");
        // The malformed "12a" counts as the first of the four wrong answers.
        for (int i = 0; i < 4; i++) assertEquals(WRONG, access.checkPin(i == 0 ? "12a" : "4321"));
        // The right PIN resets the count, so the next four wrong answers do not lock.
        assertEquals(ALLOWED, access.checkPin("1234"));
        for (int i = 0; i < 4; i++) assertEquals(WRONG, access.checkPin("4321"));
        // The fifth wrong answer in a row locks, even though it is a well-formed six-digit PIN.
        assertEquals(LOCKED, access.checkPin("987654"));
        Map<String, ?> locked = prefs.getAll();
        assertEquals(LOCKED, access.checkPin("1234"));
        // While locked, even the right PIN gets LOCKED and leaves the stored state unchanged, so
        // the lock is neither extended nor counted further.
        assertEquals(locked, prefs.getAll());
    }

    @Test
    public void lockLastsFiveMinutesThenCountingRestartsAtOne() {
        access.setPin("1234");
        long start = SystemClock.uptimeMillis();
        lock();
        // One millisecond before the five minutes are up, the lock still holds.
        SystemClock.setCurrentTimeMillis(start + 5 * 60_000 - 1);
        assertEquals(LOCKED, access.checkPin("1234"));
        // Two more milliseconds put the clock one millisecond past the end of the lock.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 2);
        // A stored count of 4 would lock on the next wrong answer; getting WRONG shows that
        // counting restarts at one once the lock has expired.
        prefs.edit().putInt("adult_pin_failures", 4).commit();
        assertEquals(WRONG, access.checkPin("x"));
        assertEquals(ALLOWED, access.checkPin("1234"));
    }

    @Test
    public void setPinClearsALock() {
        access.setPin("1234");
        lock();
        access.setPin("123456");
        assertEquals(ALLOWED, access.checkPin("123456"));
    }

    @Test
    public void enabledNeedsPinAndAGeneralOrChannelSource() {
        // A source alone does not enable the section; it also needs a PIN, and an empty general
        // source disables it again until a channel source is set.
        access.setSource("http://a.example/list.m3u");
        assertFalse(access.enabled());
        access.setPin("1234");
        assertTrue(access.enabled());
        access.setSource("");
        assertFalse(access.enabled());
        access.setSource(AdultAccess.Channel.PINK, "http://a.example/pink");
        assertTrue(access.enabled());
    }
}
