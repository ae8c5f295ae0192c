/*
 * Decides whether this device may use the app by fetching a signed grant from a license server,
 * checking it against an embedded RSA public key, and then working out the current state from the
 * grant's server-side times plus the realtime elapsed since the grant was accepted. The
 * constructor derives a stable device code from the Android ID, or from a stored random fallback,
 * picks a boot identifier, and restores any saved grant from SharedPreferences. request() posts a
 * fresh nonce and returns a verified Grant without storing it. Only accept() makes that grant
 * current and persists it with its time anchor. state(), allowed() and expiry() read whichever
 * grant is currently held.
 */
package net.pelvario.plazatv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class DeviceLicense {
    enum State { CHECKING, OFFLINE, TRIAL, APPROVED, EXPIRED, BLOCKED }

    private static final String URL = "https://licence-server.example/plaza-tv-licence/index.php?check=1";
    private static final String PUBLIC_KEY =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAtqnmpwb2HKWF" +
            "ZowF1g/ABzpExNul2dy67BT2q0wJqtxeWc9kgc77NimT8QBNF7iBreWp" +
            "US4/69Tb0lmaO8LnVHX8hk9hWhlZUUs+uQ+IT/rfjAd21gWSpq+E7DDi" +
            "vVI47Wo1rS4UfLb9QrMeS/6lW/IYTmC3+dIWp/szko3xJZ3uNH972fkF" +
            "+qoxCK0aa7ST/o34Qrz1IkYzKKHiZhTlU+bz/nOypHVDyrJmOtnNvUJ1" +
            "H68OZwATbpS9fzIoyFFf7Rda7DgoZgDzCAxJy96QRlWsJ6T7u7g9v2tx" +
            "n67gcw8azCwStUOhx/8x5Sndt/h6eugJYw/C5omYwSdCNxqVm2K6IvvJ" +
            "iZnd3glj2S0LzoYAplSQu+JY69kHVT2Ar0P7C0FTKib2p6X7f9jI8r45" +
            "Z2cwjIhnILYsAABuGWXAUTbkymAYNFD/fA1say0wYwROaSay3SLl6bc9" +
            "Ttg6lN9YsOoxxUmYXNjN4poDwo+cByj2UlAFBGdmYGvhdRsuOLQ3AgMB" +
            "AAE=";
    /**
     * Largest allowed gap, in seconds, between a grant's server time and its lease end, because
     * state() adds elapsed milliseconds divided by 1000 to grant.now; 172800 seconds is 48 hours.
     */
    private static final long MAX_LEASE = 172_800L;
    private static final int LICENSE_PROTOCOL = 2;
    /**
     * Serves as the boot key when the boot count cannot be read, so a saved allowed grant then
     * only survives within the same process.
     */
    private static final String PROCESS = UUID.randomUUID().toString();

    private final SharedPreferences store;
    private final String device;
    private final String boot;
    /**
     * Null until a grant is restored or accepted, and state() reports null as OFFLINE.
     */
    private Grant grant;
    /**
     * SystemClock.elapsedRealtime() in milliseconds at acceptance, or -1 if a restored grant had
     * no stored anchor.
     */
    private long anchor;

    DeviceLicense(Context context) {
        store = context.getSharedPreferences("device_license", Context.MODE_PRIVATE);
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // A random UUID is kept in preferences when ANDROID_ID is missing, so the device code
        // stays the same across launches.
        if (id == null || id.isEmpty()) {
            id = store.getString("fallback_id", "");
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString();
                store.edit().putString("fallback_id", id).apply();
            }
        }
        device = deviceCode(id);
        int boots = Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.BOOT_COUNT, -1);
        // -1 is the default passed to getInt, meaning the boot count was unavailable.
        boot = boots < 0 ? PROCESS : Integer.toString(boots);
        try {
            // A null nonce skips the nonce check, because the nonce from the original request is
            // not kept. Denied grants (EXPIRED, BLOCKED) are restored regardless of boot. Any
            // parse or signature failure is swallowed and leaves the grant null.
            Grant saved = verify(store.getString("grant", ""), null);
            // An allowed grant is only restored within the same boot, as its anchor is elapsed realtime.
            if (!saved.allowed() || boot.equals(store.getString("boot", ""))) {
                grant = saved;
                anchor = store.getLong("anchor", -1);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Relies on device always being the 24 characters from deviceCode, and shows it as four groups
     * of six joined by hyphens.
     */
    String displayCode() {
        return device.substring(0, 6) + "-" + device.substring(6, 12) + "-" +
                device.substring(12, 18) + "-" + device.substring(18);
    }

    /**
     * A denied grant reports its own state directly. For allowed grants, server time is estimated
     * as grant.now plus whole seconds since anchor. For example, with now=1000, lease=1600 and
     * expires=5000, 300 s elapsed gives 1300, which returns grant.state. At 600 s it gives 1600,
     * which is OFFLINE until renewed, and reaching 5000 gives EXPIRED. A negative elapsed or a
     * missing anchor also gives OFFLINE.
     */
    State state() {
        if (grant == null) return State.OFFLINE;
        if (!grant.allowed()) return grant.state;
        long elapsed = SystemClock.elapsedRealtime() - anchor;
        if (anchor < 0 || elapsed < 0) return State.OFFLINE;
        long now = grant.now + elapsed / 1000;
        if (now >= grant.expires) return State.EXPIRED;
        return now < grant.lease ? grant.state : State.OFFLINE;
    }

    boolean allowed() {
        State current = state();
        return current == State.TRIAL || current == State.APPROVED;
    }

    long expiry() {
        return grant == null ? 0 : grant.expires;
    }

    /**
     * Posts the device code, a 16-byte hex nonce and the protocol number as JSON. Only an HTTP 200
     * body is read, capped at 4096 bytes to match verify's length limit. The returned grant must
     * echo this nonce, so an earlier signed response does not pass for this request.
     */
    Grant request() throws Exception {
        byte[] randomBytes = new byte[16];
        new SecureRandom().nextBytes(randomBytes);
        String nonce = hex(randomBytes);
        byte[] body = new JSONObject()
                .put("device", device)
                .put("nonce", nonce)
                .put("protocol", LICENSE_PROTOCOL)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(URL).openConnection();
        try {
            // Redirects are not followed, so any 3xx response ends in the non-200 IOException
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("License server response");
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (output.size() + read > 4096) {
                        throw new IOException("License response too large");
                    }
                    output.write(buffer, 0, read);
                }
                return verify(new String(output.toByteArray(), StandardCharsets.US_ASCII),
                        nonce);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The anchor is taken at acceptance, so time between the server signing the grant and this
     * call is not counted. Token, boot and anchor are saved together so the constructor can
     * restore them.
     */
    void accept(Grant result) {
        anchor = SystemClock.elapsedRealtime();
        grant = result;
        store.edit()
                .putString("grant", result.token)
                .putString("boot", boot)
                .putLong("anchor", anchor)
                .apply();
    }

    /**
     * Expects base64url(JSON) "." base64url(signature). The -1 split limit keeps empty trailing
     * parts, so "a.b." yields three parts and is rejected. The signature is checked over the raw
     * JSON bytes before anything is parsed.
     */
    private Grant verify(String value, String nonce) throws Exception {
        String[] parts = value.split("\\.", -1);
        if (parts.length != 2 || value.length() > 4096) {
            throw new IOException("Invalid license format");
        }
        byte[] json = Base64.decode(parts[0], Base64.URL_SAFE);
        byte[] signature = Base64.decode(parts[1], Base64.URL_SAFE);
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(json);
        if (!verifier.verify(signature)) throw new IOException("Invalid license signature");
        JSONObject data = new JSONObject(new String(json, StandardCharsets.UTF_8));
        if (data.getInt("v") != LICENSE_PROTOCOL || !device.equals(data.getString("device")) ||
                (nonce != null && !nonce.equals(data.getString("nonce")))) {
            throw new IOException("License is for a different request");
        }
        // An unknown status string makes valueOf throw IllegalArgumentException.
        State result = State.valueOf(data.getString("status").toUpperCase(Locale.ROOT));
        long now = data.getLong("now");
        long expires = data.getLong("expires");
        long lease = data.getLong("lease");
        Grant parsed = new Grant(result, now, expires, lease, value);
        // Allowed grants need now < lease <= expires, with lease at most MAX_LEASE ahead; for
        // example, now=1000 accepts a lease up to 173800. Denied grants must be EXPIRED or BLOCKED
        // with lease equal to now. CHECKING and OFFLINE from the server are rejected.
        if (now <= 0 || parsed.allowed() && (lease <= now || lease > expires ||
                lease - now > MAX_LEASE) || !parsed.allowed() &&
                (lease != now || result != State.EXPIRED && result != State.BLOCKED)) {
            throw new IOException("Invalid license validity");
        }
        return parsed;
    }

    /**
     * Hashes a fixed prefix plus the ID with SHA-256 and keeps the first 12 bytes as 24 uppercase
     * hex characters.
     */
    private static String deviceCode(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                    ("net.pelvario.plazatv/1/" + value).getBytes(StandardCharsets.UTF_8));
            return hex(hash).substring(0, 24).toUpperCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Writes two lowercase hex characters per byte, high nibble first. The & 0xff stops sign
     * extension, so byte -1 becomes "ff".
     */
    private static String hex(byte[] data) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] result = new char[data.length * 2];
        for (int i = 0; i < data.length; ++i) {
            result[i * 2] = alphabet[(data[i] & 0xff) >> 4];
            result[i * 2 + 1] = alphabet[data[i] & 0x0f];
        }
        return new String(result);
    }

    /**
     * Immutable result of verify. token keeps the whole signed string so accept() can persist it
     * and the constructor can verify it again.
     */
    static final class Grant {
        final State state;
        final long now;
        final long expires;
        final long lease;
        final String token;

        Grant(State state, long now, long expires, long lease, String token) {
            this.state = state;
            this.now = now;
            this.expires = expires;
            this.lease = lease;
            this.token = token;
        }

        boolean allowed() {
            return state == State.TRIAL || state == State.APPROVED;
        }
    }
}
