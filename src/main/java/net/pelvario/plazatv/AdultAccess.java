/*
 * Gates adult playlists behind a four- or six-digit PIN kept in shared preferences as a random
 * 16-byte salt and a PBKDF2 hash, together with a failed-attempt counter and a lock expiry time.
 * Until setPin has run, hasPin is false, enabled is false and checkPin always returns WRONG.
 * Playlist sources sit beside the PIN under their own keys, and enabled needs both a PIN and at
 * least one non-empty source, either the general one or one of the per-channel ones.
 */
package net.pelvario.plazatv;

import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Keeps adult playlists behind a PIN that is stored only as a salted PBKDF2 hash. */
final class AdultAccess {
    private static final String SALT = "adult_pin_salt", HASH = "adult_pin_hash";
    private static final String FAILURES = "adult_pin_failures", LOCKED_UNTIL = "adult_pin_locked_until";
    private static final String SOURCE = "adult_playlist";
    private static final int MAX_ATTEMPTS = 5;
    /**
     * Five minutes, 300,000 ms, added to the current time when the fifth consecutive wrong entry
     * locks checking.
     */
    private static final long LOCK_TIME_MS = 5 * 60 * 1000L;
    private final SharedPreferences prefs;

    enum Result { ALLOWED, WRONG, LOCKED }

    enum Channel {
        DORCEL("Dorcel HD"), PRIVATE("Private TV"), HUSTLER("Hustler HD"),
        REDLIGHT("RedLight HD"), PINK("Pink Erotic");

        final String label;
        Channel(String label) { this.label = label; }
    }

    AdultAccess(SharedPreferences prefs) { this.prefs = prefs; }

    boolean hasPin() { return prefs.contains(SALT) && prefs.contains(HASH); }
    String source() { return prefs.getString(SOURCE, ""); }
    boolean enabled() {
        if (!hasPin()) return false;
        if (!source().isEmpty()) return true;
        for (Channel channel : Channel.values())
            if (!source(channel).isEmpty()) return true;
        return false;
    }
    void setSource(String value) { prefs.edit().putString(SOURCE, value).apply(); }
    /**
     * Per-channel keys append the enum constant name, so a renamed constant no longer finds its
     * stored source.
     */
    String source(Channel channel) { return prefs.getString(SOURCE + "_" + channel.name(), ""); }
    void setSource(Channel channel, String value) {
        prefs.edit().putString(SOURCE + "_" + channel.name(), value).apply();
    }
    /**
     * Only exactly four or exactly six digits match; five digits or any other character fails.
     */
    static boolean validPin(String pin) { return pin.matches("[0-9]{4}|[0-9]{6}"); }

    /** Stores a fresh salt and the PIN hash, and clears any failed attempts or lock. */
    void setPin(String pin) {
        byte[] salt = new byte[16];
        // A new salt on every call makes the stored hash differ even when the same PIN is set
        // again.
        new SecureRandom().nextBytes(salt);
        prefs.edit()
                .putString(SALT, encode(salt))
                .putString(HASH, encode(hash(pin, salt)))
                .remove(FAILURES).remove(LOCKED_UNTIL).apply();
    }

    Result checkPin(String pin) {
        // Without a stored PIN, nothing is hashed and the counters are left untouched.
        if (!hasPin()) return Result.WRONG;
        long now = System.currentTimeMillis(), lockedUntil = prefs.getLong(LOCKED_UNTIL, 0L);
        // Entries made during a lock return before hashing, so they neither count nor extend the
        // lock.
        if (now < lockedUntil) return Result.LOCKED;

        byte[] salt = Base64.decode(prefs.getString(SALT, ""), Base64.NO_WRAP);
        byte[] saved = Base64.decode(prefs.getString(HASH, ""), Base64.NO_WRAP);
        // The short-circuit means a malformed PIN is never hashed but still counts as a failure;
        // isEqual compares the whole arrays.
        if (!validPin(pin) || !MessageDigest.isEqual(saved, hash(pin, salt))) {
            // A stored lock time here means an expired lock, so counting restarts at 1. For
            // example, after a lock ends one wrong PIN records 1 and drops the old time, and four
            // more wrong entries lock again.
            int failures = lockedUntil == 0L ? prefs.getInt(FAILURES, 0) + 1 : 1;
            if (failures >= MAX_ATTEMPTS) {
                // The counter is cleared while the lock time is kept, which is what the restart at
                // 1 above relies on.
                prefs.edit().remove(FAILURES).putLong(LOCKED_UNTIL, now + LOCK_TIME_MS).apply();
                return Result.LOCKED;
            }
            prefs.edit().putInt(FAILURES, failures).remove(LOCKED_UNTIL).apply();
            return Result.WRONG;
        }

        // A correct PIN clears both the counter and any expired lock time.
        prefs.edit().remove(FAILURES).remove(LOCKED_UNTIL).apply();
        return Result.ALLOWED;
    }

    private static byte[] hash(String pin, byte[] salt) {
        // 120,000 iterations produce a 256-bit key, so the stored hash is 32 bytes.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 120_000, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException("PIN hashing unavailable", error);
        } finally {
            // Runs in finally so the spec's password copy is wiped even when key generation fails.
            spec.clearPassword();
        }
    }

    private static String encode(byte[] bytes) { return Base64.encodeToString(bytes, Base64.NO_WRAP); }
}
