package net.pelvario.plazatv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Stand-in for the TV set that Plaza TV runs on, its screen and its remote; not part of the app.
 * It starts MainActivity under Robolectric and takes it through its lifecycle, then reads the
 * remote's keys from standard input, one per line: up, down, left, right, ok, back; any other line
 * is typed into the open dialog's field and sent with the keyboard's Enter. After each key it lets
 * time pass, prints the visible texts of the screen, of an open dialog and of a new toast, and
 * writes a PNG of the window to target/tv/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvSet {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(TvSet.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void watch() throws Exception {
        // A TV has no touch screen: the remote moves the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // The app reads Robolectric's simulated clock (robolectric.properties): set it to now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ActivityController<MainActivity> tv = Robolectric.buildActivity(MainActivity.class).setup();
        File screens = new File("target/tv");
        screens.mkdirs();
        BufferedReader remote = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String toast = null;
        for (int count = 0; ; count++) {
            pass(1500);
            System.out.println("--- screen " + count);
            texts(tv.get()).forEach(System.out::println);
            Dialog dialog = dialog();
            if (dialog != null) {
                System.out.println("--- dialog");
                texts(dialog.getWindow().getDecorView(), new ArrayList<>()).forEach(System.out::println);
            }
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast))
                System.out.println("--- toast\n" + (toast = ShadowToast.getTextOfLatestToast()));
            try (OutputStream png = new FileOutputStream(new File(screens, "screen-" + count + ".png"))) {
                picture(tv.get(), dialog).compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            String line = remote.readLine();
            if (line == null) break;
            System.out.println("> " + line);
            press(tv.get(), line.trim());
        }
        tv.pause().stop().destroy();
    }

    /** The dialog on top, or null. */
    static Dialog dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    /** One key of the remote, down and up, to the dialog on top or else the activity. */
    static void press(Activity activity, String key) {
        Dialog dialog = dialog();
        int code;
        switch (key) {
            case "up": code = KeyEvent.KEYCODE_DPAD_UP; break;
            case "down": code = KeyEvent.KEYCODE_DPAD_DOWN; break;
            case "left": code = KeyEvent.KEYCODE_DPAD_LEFT; break;
            case "right": code = KeyEvent.KEYCODE_DPAD_RIGHT; break;
            case "ok": code = KeyEvent.KEYCODE_DPAD_CENTER; break;
            case "back": code = KeyEvent.KEYCODE_BACK; break;
            default:
                type(dialog, key);
                return;
        }
        View window = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        if (!send(activity, dialog, new KeyEvent(KeyEvent.ACTION_DOWN, code)) && code != KeyEvent.KEYCODE_BACK) {
            // What the system does with an arrow that nothing took: focus moves to the next view.
            View focused = window.findFocus();
            int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                    : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
            View next = focused == null ? null : focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        send(activity, dialog, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static boolean send(Activity activity, Dialog dialog, KeyEvent event) {
        return dialog != null ? dialog.dispatchKeyEvent(event) : activity.dispatchKeyEvent(event);
    }

    /** Types into the open dialog's field and sends it with Enter. */
    static void type(Dialog dialog, String text) {
        EditText field = dialog == null ? null
                : (EditText) find(dialog.getWindow().getDecorView(), view -> view instanceof EditText);
        if (field == null) {
            System.out.println("(no field to type into)");
            return;
        }
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The first shown view, depth first, that matches. */
    static View find(View view, Predicate<View> match) {
        if (!view.isShown()) return null;
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** Lets the simulated clock run while background threads finish and post their results. */
    static void pass(long milliseconds) throws InterruptedException {
        for (long passed = 0; passed < milliseconds; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    static List<String> texts(View view, List<String> texts) {
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add((view.isFocused() ? "[*] " : "") + ((TextView) view).getText());
        else if (view.isFocused()) texts.add("[*] (" + view.getClass().getSimpleName() + ")");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }

    private static Bitmap picture(Activity activity, Dialog dialog) {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        return bitmap;
    }
}
