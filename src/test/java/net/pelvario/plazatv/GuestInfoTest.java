/*
 * Walks the guest information menu on the running app: reception, emergency numbers, transport,
 * the hotel's address and public transport, then the local guide's city and nature pages. Each
 * step clicks a visible label and checks the screen, a dialog, or the decoded content of the QR
 * code shown. Enough back presses follow each step to reach the next menu.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GuestInfoTest extends AppDriver {
    @Test
    public void guestInfoCoversReceptionEmergencyTransportAndTheLocalGuide() {
        grant();
        click(text(R.string.guest_info));
        click(text(R.string.reception));
        // The reception page shows the closed-hours hint text.
        assertTrue(screen().contains(text(R.string.contact_closed_hint)));
        press("back");
        click(text(R.string.guest_emergency));
        assertTrue(screen().contains("112") && screen().contains("192") && screen().contains("193"));
        click(text(R.string.guest_ambulance));
        // The ambulance entry opens a dialog naming it, with its number after a middle dot.
        assertTrue(dialogText().contains(text(R.string.guest_ambulance) + " · 194"));
        press("back", "back");
        click(text(R.string.guest_transport));
        click("Delfin Taxi");
        // A transport entry's QR code holds a tel: URI for its number.
        assertEquals("tel:+381641640749", qr());
        press("back");
        click(text(R.string.guide_hotel_address));
        click(text(R.string.guide_map_qr));
        // The map QR holds a map search link whose query begins with the hotel.
        assertTrue(qr().startsWith("https://www.google.com/maps/search/?api=1&query=Hotel"));
        press("back", "back");
        click(text(R.string.guest_public_transport));
        assertTrue(screen().contains(text(R.string.guide_train)));
        press("back", "back");
        click(text(R.string.local_guide));
        click(text(R.string.guest_city_title));
        assertTrue(screen().contains(text(R.string.guest_city_emperors)));
        click(text(R.string.guest_city_source));
        assertEquals("https://www.serbia.travel/sr-lat/sirmijum/", qr());
        press("back", "back");
        click(text(R.string.guide_nature));
        click(text(R.string.guide_reserve));
        assertTrue(screen().contains(text(R.string.guide_reserve_detail)));
        click(text(R.string.guide_map_qr));
        // The reserve's map link ends with the visitor centre's name, with spaces percent-encoded
        // as %20.
        assertTrue(qr().endsWith("query=Vizitorski%20centar%20Zasavica"));
    }
}
