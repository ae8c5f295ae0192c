/*
 * Unit tests for HotelContent's static helpers, run against the real app resources. They cover
 * reception hours judged in Belgrade time, parsing of a Telegram recipient, and the message link
 * built from a draft. Error texts and expected drafts come from the same string resources the app
 * uses.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.*;

import android.content.res.Resources;
import android.net.Uri;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HotelContentTest {
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /**
     * Builds the instant for the 15th of the given month at that local Belgrade time, so both
     * winter and summer offsets are exercised.
     */
    private static boolean open(int month, int hour, int minute) {
        return HotelContent.receptionOpen(ZonedDateTime.of(2025, month, 15, hour, minute, 0, 0,
                ZoneId.of("Europe/Belgrade")).toInstant().toEpochMilli());
    }

    @Test
    public void receptionIsOpenFromTenToTwentyBelgradeTimeInWinterAndSummer() {
        // January and July fall on either side of the daylight saving change. In both, opening at
        // 10:00 is inclusive and closing at 20:00 is exclusive.
        for (int month : new int[] {1, 7}) {
            assertTrue(open(month, 10, 0));
            assertFalse(open(month, 9, 59));
            assertTrue(open(month, 19, 59));
            assertFalse(open(month, 20, 0));
        }
    }

    @Test
    public void telegramRecipientAcceptsNamesAndTmeLinksOnly() {
        // Blank input yields an empty recipient rather than an error.
        assertEquals("", HotelContent.telegramRecipient("  ", res));
        // Surrounding spaces and one leading @ are removed.
        assertEquals("recepcija", HotelContent.telegramRecipient(" @recepcija ", res));
        assertEquals("recepcija_2", HotelContent.telegramRecipient("recepcija_2", res));
        assertEquals("recepcija", HotelContent.telegramRecipient("https://t.me/recepcija", res));
        // The t.me host matches in any letter case, and a + number is kept as the recipient.
        assertEquals("+381601234567", HotelContent.telegramRecipient("https://T.ME/+381601234567", res));
        // Rejected inputs are a doubled @, the three-letter name, plain http, and a link with an
        // extra path segment. Each throws with the invalid_telegram message.
        for (String bad : new String[] {"@@recepcija", "abc", "http://t.me/recepcija", "https://t.me/a/recepcija"}) {
            assertEquals(res.getString(R.string.invalid_telegram), assertThrows(IllegalArgumentException.class,
                    () -> HotelContent.telegramRecipient(bad, res)).getMessage());
        }
    }

    @Test
    public void messageLinkCarriesTheWholeDraftInOneTextParameter() {
        Uri telegram = Uri.parse(HotelContent.messageLink(true, "recepcija", "Peškir & sapun", "12 B", res));
        assertEquals("t.me", telegram.getHost());
        assertEquals("/recepcija", telegram.getPath());
        // The draft, with its & and spaces, is encoded into the single text parameter and does not
        // split into more parameters.
        assertEquals(Set.of("text"), telegram.getQueryParameterNames());
        // The text is the formatted draft followed by one space.
        assertEquals(res.getString(R.string.message_draft, "Peškir & sapun", "12 B") + " ", telegram.getQueryParameter("text"));
        // With false the link targets wa.me. An empty recipient falls back to a fixed number path,
        // and an empty room becomes room_placeholder in the draft.
        Uri whatsApp = Uri.parse(HotelContent.messageLink(false, "", "Taksi", "", res));
        assertEquals("https", whatsApp.getScheme());
        assertEquals("wa.me", whatsApp.getHost());
        assertEquals("/381600000000", whatsApp.getPath());
        assertEquals(res.getString(R.string.message_draft, "Taksi", res.getString(R.string.room_placeholder)) + " ",
                whatsApp.getQueryParameter("text"));
    }
}
