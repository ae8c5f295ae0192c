/*
 * Drives the app from its hotel settings to an events request and checks the reception offer while
 * reception is open. While it is open, the Telegram QR link carries the room number and the
 * request text, and WhatsApp offers its own link. Once the pinned clock passes 20:00 local time,
 * only the closed hint is shown, even after going back.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.SystemClock;

import org.junit.Test;

import java.time.ZoneId;
import java.time.ZonedDateTime;

public class ReceptionTest extends AppDriver {
    /**
     * Gives epoch milliseconds for a wall-clock time on one fixed day in the Belgrade zone, so the
     * opening-hours checks do not depend on the machine's zone.
     */
    private static long belgrade(int hour, int minute, int second) {
        return ZonedDateTime.of(2030, 7, 1, hour, minute, second, 0, ZoneId.of("Europe/Belgrade"))
                .toInstant().toEpochMilli();
    }

    @Test
    public void requestOffersContactCodesWhileOpenAndClosesAtTwenty() {
        SystemClock.setCurrentTimeMillis(belgrade(12, 0, 0));
        grant();
        click("northwind.example");
        click(text(R.string.hotel_settings));
        click(text(R.string.telegram_settings));
        answer("@plaza_desk");
        click(text(R.string.room_number));
        answer("214");
        press("back", "back");
        click(text(R.string.hotel));
        click(text(R.string.packages));
        click(text(R.string.events));
        assertTrue(screen().contains(text(R.string.call_reception)));
        click("Telegram");
        Uri telegram = Uri.parse(qr());
        assertTrue(telegram.toString().startsWith("https://t.me/plaza_desk?text="));
        assertTrue(telegram.getQueryParameter("text").contains("214"));
        assertTrue(telegram.getQueryParameter("text").contains(text(R.string.events_request)));
        press("back");
        click("WhatsApp");
        assertTrue(qr().startsWith("https://wa.me/381600000000?text="));

        // At 19:59:59 a 500 ms pass still shows the steps; the next 1.5 s crosses 20:00:00, so the
        // closed hint appears.
        SystemClock.setCurrentTimeMillis(belgrade(19, 59, 59));
        pass(500);
        assertTrue(screen().contains(text(R.string.whatsapp_steps)));
        pass(1_500);
        assertTrue(screen().contains(text(R.string.contact_closed_hint)));
        press("back");
        assertTrue(screen().contains(text(R.string.contact_closed_hint)));
    }
}
