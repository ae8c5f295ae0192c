/*
 * Holds the hotel's fixed data, mostly as Android resource ids, and builds contact links for
 * guests. Offer bundles six resource ids for a room or facility. ROOMS, POOL and SPA are shared
 * static instances. The ROOMS entries pass 0 as alternatePhoto, while POOL and SPA pass a second
 * drawable. telegramRecipient turns user input into a bare Telegram username or phone number.
 * messageLink places its recipient argument into the link path without encoding it, so it relies
 * on values shaped like those telegramRecipient returns.
 */
package net.pelvario.plazatv;

import android.content.res.Resources;
import android.net.Uri;

import java.util.Calendar;
import java.util.TimeZone;

/** Stalni podaci o hotelu: kontakt, sobe, bazen i spa. */
final class HotelContent {
    static final String PHONE = "+381 60 000 0000";
    static final String PHONE_URI = "tel:+381600000000";

    /**
     * These are string resource ids, not text. POOL and SPA reuse them as their note and summary,
     * so a change here also changes those offers.
     */
    static final int RECEPTION_HOURS = R.string.reception_hours;
    static final int SPA_HOURS = R.string.spa_hours;
    static final int POOL_SEASON = R.string.pool_season;

    /**
     * Only the economy room carries a rate summary and a price-check note. The other rooms use
     * price_on_request as their note.
     */
    static final Offer[] ROOMS = {
            new Offer(R.string.economy_room, R.string.economy_rate, R.string.economy_detail,
                    R.string.check_room_price, R.drawable.hotel_economic, 0),
            new Offer(R.string.standard_room, R.string.standard_summary, R.string.standard_detail,
                    R.string.price_on_request, R.drawable.hotel_standard, 0),
            new Offer(R.string.family_suite, R.string.family_summary, R.string.family_detail,
                    R.string.price_on_request, R.drawable.hotel_family, 0),
            new Offer(R.string.spa_suite, R.string.spa_suite_summary, R.string.spa_suite_detail,
                    R.string.price_on_request, R.drawable.hotel_suite, 0)};

    static final Offer POOL = new Offer(R.string.indoor_pool, R.string.pool_summary,
            R.string.pool_detail, POOL_SEASON, R.drawable.hotel_pool_main, R.drawable.hotel_pool_roof);

    static final Offer SPA = new Offer(R.string.wellness, SPA_HOURS, R.string.wellness_detail,
            R.string.wellness_note, R.drawable.hotel_wellness, R.drawable.hotel_sauna);

    static final String GUEST_PORTAL = "https://www.hotel.example/gost/";

    private HotelContent() {
    }

    /** Recepcija radi od 10 do 20 h po beogradskom vremenu. */
    static boolean receptionOpen(long nowMillis) {
        // The calendar is pinned to the Belgrade zone, so the hour follows local time, including
        // daylight saving, whatever zone the device uses. For example, 08:30 UTC in summer (UTC+2)
        // gives hour 10, which counts as open.
        Calendar belgrade = Calendar.getInstance(TimeZone.getTimeZone("Europe/Belgrade"));
        belgrade.setTimeInMillis(nowMillis);
        int hour = belgrade.get(Calendar.HOUR_OF_DAY);
        // The upper bound is exclusive, so the window runs from 10:00 to 19:59. Hour 20 counts as
        // closed.
        return hour >= 10 && hour < 20;
    }

    /**
     * Returns an empty string for blank input. Otherwise it returns a bare username, or the
     * username or phone number taken from a Telegram link. Any other input throws with a localized
     * message. The value must not be null, because trim is called on it directly.
     */
    static String telegramRecipient(String value, Resources resources) {
        String recipient = value.trim();
        if (recipient.isEmpty()) return "";
        // Only one leading @ is removed, so "@hotel_desk" becomes "hotel_desk". The pattern then
        // needs 5 to 32 characters, starting with a letter and using only letters, digits and
        // underscores.
        if (recipient.startsWith("@")) recipient = recipient.substring(1);
        if (recipient.matches("[A-Za-z][A-Za-z0-9_]{3,31}")) return recipient;

        // Prihvata i t.me link sa korisničkim imenom ili brojem telefona.
        Uri link = Uri.parse(recipient);
        // The link must use https, the Telegram short host, and exactly one path segment. A link
        // to a channel post has two segments and is rejected.
        if ("https".equalsIgnoreCase(link.getScheme())
                && "t.me".equalsIgnoreCase(link.getHost())
                && link.getPathSegments().size() == 1) {
            String segment = link.getLastPathSegment();
            if (segment != null
                    && segment.matches("(?:[A-Za-z][A-Za-z0-9_]{3,31}|\\+[1-9][0-9]{6,14})")) {
                return segment;
            }
        }
        // This throw also covers links with other schemes or hosts, and segments that match
        // neither pattern.
        throw new IllegalArgumentException(resources.getString(R.string.invalid_telegram));
    }

    static String messageLink(boolean telegram, String telegramRecipient, String name, String room, Resources resources) {
        // An empty room is replaced by a placeholder string, so the draft never shows a blank
        // room. A space is appended to the end of the draft.
        String visibleRoom = room.isEmpty() ? resources.getString(R.string.room_placeholder) : room;
        String draft = resources.getString(R.string.message_draft, name, visibleRoom) + " ";
        // appendQueryParameter percent-encodes the draft. encodedPath inserts the recipient as-is.
        // When telegram is false, the WhatsApp host and a fixed number are used, and
        // telegramRecipient is ignored.
        Uri.Builder link = new Uri.Builder().scheme("https")
                .authority(telegram ? "t.me" : "wa.me")
                .encodedPath("/" + (telegram ? telegramRecipient : "381600000000"))
                .appendQueryParameter("text", draft);
        return link.build().toString();
    }

    /**
     * An immutable set of resource ids (title, summary, description, note and two drawables)
     * describing one bookable room or facility.
     */
    static final class Offer {
        final int title;
        final int summary;
        final int description;
        final int note;
        final int photo;
        final int alternatePhoto;

        Offer(int title, int summary, int description, int note, int photo, int alternatePhoto) {
            this.title = title;
            this.summary = summary;
            this.description = description;
            this.note = note;
            this.photo = photo;
            this.alternatePhoto = alternatePhoto;
        }
    }
}
