/*
 * Base class for the app-level tests. Before each test it starts MainActivity with touch mode off,
 * as on the TV set. Its helpers act the way a user would: they find text through TvSet, click it
 * or type into the open dialog, then let app time pass so handlers, dialogs and the player can
 * react. Private app fields such as the licence and the player are read by reflection. Tests start
 * on the licence screen, so they call grant() before doing anything else.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Starts the app as the TV set does (no touch mode, the remote's keys) and drives it as a user
 * would: through the licence screen with a grant handed to the app's own DeviceLicense, then by
 * clicking what the screen shows and answering dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    /**
     * Rebuilt for every test by startTv.
     */
    ActivityController<MainActivity> tv;

    @Before
    public void startTv() {
        // Must be set before the activity is built, so that it starts with key focus rather than
        // touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        tv = Robolectric.buildActivity(MainActivity.class).setup();
    }

    MainActivity app() {
        return tv.get();
    }

    /** What the licence server hands out; the app takes it up on its next licence tick. */
    void grant(DeviceLicense.State state) {
        long now = System.currentTimeMillis() / 1000;
        // An approved grant is leased for a day; any other state gets a lease that ends at once.
        // Expiry is 30 days out, so now=1000 gives a lease of 87400 and an expiry of 2593000.
        long lease = state == DeviceLicense.State.APPROVED ? now + 86_400 : now;
        DeviceLicense license = field("license");
        license.accept(new DeviceLicense.Grant(state, now, now + 30 * 86_400, lease, "test"));
        // Lets 5.1 s of app time pass, for the app's next licence tick to take up the grant.
        pass(5_100);
    }

    void grant() {
        grant(DeviceLicense.State.APPROVED);
    }

    /** From home: types a value into a settings entry's dialog and comes back home. */
    void setting(int entry, String value) {
        click("northwind.example");
        click(text(entry));
        answer(value);
        press("back");
    }

    /** Lets the player work (its own thread included) until the condition holds, for at most 20 s. */
    void awaitPlayer(Predicate<ExoPlayer> condition) {
        await(() -> {
            ExoPlayer player = field("player");
            // The player works on its own playback looper, which has to be idled each try for its
            // state to move; while the player field is still null, the wait goes on.
            if (player != null) shadowOf(player.getPlaybackLooper()).idle();
            return player != null && condition.test(player);
        });
    }

    /** A bundled clip, for the test's own servers to stream. */
    byte[] film() throws IOException {
        return app().getResources().openRawResource(R.raw.film_wing).readAllBytes();
    }

    String playing() {
        // Fails with a NullPointerException if nothing has been loaded into the player.
        return ((ExoPlayer) field("player")).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    <T> T field(String name) {
        return get(app(), name);
    }

    /** A private field of the app or one of its parts. */
    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's own class, not its superclasses; a
            // missing name becomes an AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    String text(int id, Object... arguments) {
        return app().getString(id, arguments);
    }

    /** The visible texts of the screen, one a line, the focused one marked [*]. */
    String screen() {
        return String.join("\n", TvSet.texts(app()));
    }

    String dialogText() {
        Dialog dialog = TvSet.dialog();
        // No dialog gives an empty string, so the callers' contains checks just fail.
        return dialog == null ? "" : String.join("\n", TvSet.texts(dialog.getWindow().getDecorView(),
                new java.util.ArrayList<>()));
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    void press(String... keys) {
        for (String key : keys) {
            TvSet.press(app(), key);
            pass(200);
        }
    }

    /** Clicks the entry, card or button whose text is the given one (or, failing that, holds it). */
    void click(String text) {
        // An exact match is tried first so that a short text is not matched inside a longer one; a
        // substring match is the fallback.
        View view = find(app().getWindow().getDecorView(), text, true);
        if (view == null) view = find(app().getWindow().getDecorView(), text, false);
        assertNotNull(text + " not in\n" + screen(), view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        pass(300);
    }

    static View find(View view, String text, boolean exact) {
        return TvSet.find(view, candidate -> candidate instanceof TextView && (exact
                ? ((TextView) candidate).getText().toString().equals(text)
                : ((TextView) candidate).getText().toString().contains(text)));
    }

    /** The text of the QR code on the screen. */
    String qr() {
        // The description is the qr_accessibility string with an empty argument, used here as a
        // prefix to find the code's image.
        String label = text(R.string.qr_accessibility, "");
        ImageView image = (ImageView) TvSet.find(app().getWindow().getDecorView(), view -> view instanceof ImageView
                && String.valueOf(view.getContentDescription()).startsWith(label));
        assertNotNull("no QR code on\n" + screen(), image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies the ARGB pixels row by row, the layout RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                    bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    AlertDialog dialog() {
        Dialog dialog = TvSet.dialog();
        assertNotNull("no dialog", dialog);
        return (AlertDialog) dialog;
    }

    /** Picks an item of the open list dialog. */
    void choose(String item) {
        AlertDialog dialog = dialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        // A missing item fails with the full list of what the dialog offers.
        int index = Arrays.asList(items).indexOf(item);
        if (index < 0) throw new AssertionError(item + " not in " + Arrays.toString(items));
        shadowOf(dialog).clickOnItem(index);
        pass(300);
    }

    /** Types into the open dialog's field and sends it. */
    void answer(String value) {
        TvSet.type(dialog(), value);
        pass(300);
    }

    void button(int which) {
        dialog().getButton(which).performClick();
        pass(300);
    }

    void pass(long milliseconds) {
        try {
            TvSet.pass(milliseconds);
        } catch (InterruptedException error) {
            throw new AssertionError(error);
        }
    }

    /** Lets time pass until the app shows what the test waits for, for at most 20 s. */
    void await(BooleanSupplier condition) {
        // At most 200 tries of 100 ms each, that is 20 s of app time; the condition is checked
        // once more before failing, so a last-moment success still passes.
        for (int tries = 0; tries < 200 && !condition.getAsBoolean(); tries++) pass(100);
        if (!condition.getAsBoolean()) throw new AssertionError("timed out on\n" + screen() + "\n" + dialogText());
    }
}
