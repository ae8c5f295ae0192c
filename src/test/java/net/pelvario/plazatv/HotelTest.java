/*
 * Walks the hotel section of the running app: the room list, a room's detail and its enlarged
 * photo, a wellness gallery, the packages list, and the shortcuts to food and to reception's Wi-Fi
 * text. Back presses return to the hotel menu before each next entry is clicked.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

import java.util.ArrayList;

public class HotelTest extends AppDriver {
    @Test
    public void hotelOffersLeadToRoomsOffersGalleryPackagesFoodAndReception() {
        grant();
        click(text(R.string.hotel));
        assertTrue(screen().contains(text(R.string.indoor_pool)) && screen().contains(text(R.string.wellness)));
        click(text(R.string.rooms));
        for (int room : new int[] {R.string.economy_room, R.string.standard_room, R.string.family_suite, R.string.spa_suite})
            assertTrue(screen().contains(text(room)));
        click(text(R.string.family_suite));
        assertTrue(screen().contains(text(R.string.family_detail)));
        click(text(R.string.enlarge_photo));
        ArrayList<View> photos = new ArrayList<>();
        // Photos are found by content description, which is the room's title. The last match in
        // the view tree is taken as the enlarged photo, and it must carry a drawable.
        app().getWindow().getDecorView().findViewsWithText(photos, text(R.string.family_suite),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertNotNull(((ImageView) photos.get(photos.size() - 1)).getDrawable());
        // The enlarged view offers a way back to the offer text.
        assertTrue(screen().contains(text(R.string.back_to_offer)));
        click(text(R.string.back_to_offer));
        press("back", "back");
        click(text(R.string.wellness));
        // After moving to the second photo, the gallery offers the first.
        click(text(R.string.second_photo));
        assertTrue(screen().contains(text(R.string.first_photo)));
        press("back", "back");
        click(text(R.string.packages));
        for (int offer : new int[] {R.string.full_spa, R.string.private_spa, R.string.events, R.string.long_stays})
            assertTrue(screen().contains(text(offer)));
        press("back");
        click(text(R.string.food_shortcut));
        assertTrue(screen().contains(text(R.string.breakfast)));
        press("back");
        // The reception shortcut shows the Wi-Fi details kept at reception.
        click(text(R.string.reception_wifi));
        assertTrue(screen().contains(text(R.string.wifi_reception)));
    }
}
