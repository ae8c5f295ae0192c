/*
 * Exercises the settings screens through AppDriver: choosing the device home, validating hotel
 * values and source addresses, and switching hotel mode. Each test calls grant() and opens
 * settings through the northwind.example entry. Effects are read back through Robolectric shadows,
 * the "plaza" shared preferences and private fields, not only from the screen text.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;

public class SettingsTest extends AppDriver {
    /**
     * The first press, with no home role available, enables the HomeActivity alias and starts the
     * system home settings. Once the shadow role manager offers ROLE_HOME, the same press opens a
     * dialog whose positive button requests the role. The neutral button only shows the re-enable
     * hint while no other launcher exists. After another launcher is registered, the neutral
     * button disables the alias again.
     */
    @Test
    public void deviceHomeEnablesTheAliasAsksForTheRoleAndRestoresAnotherLauncher() {
        grant();
        click("northwind.example");
        click(text(R.string.device_home));
        PackageManager packages = app().getPackageManager();
        ComponentName alias = new ComponentName(app(), "net.pelvario.plazatv.HomeActivity");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(alias));
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        shadowOf(app().getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_HOME);
        click(text(R.string.device_home));
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(app()).getNextStartedActivity().getAction());
        click(text(R.string.device_home));
        button(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(dialogText().contains(text(R.string.reenable_launcher)));
        press("back");
        // Registers an outside activity with a MAIN, HOME and DEFAULT filter, so the package
        // manager can resolve a second launcher.
        ComponentName other = new ComponentName("com.example.home", "com.example.home.Launcher");
        shadowOf(packages).addActivityIfNotPresent(other);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packages).addIntentFilterForActivity(other, home);
        click(text(R.string.device_home));
        button(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(alias));
    }

    /**
     * Each refused answer keeps the same dialog open with its error text, and the next answer()
     * goes to that dialog. The Telegram field accepts an international phone number as well as a
     * handle. Sixty-one characters exceed the 60 named in the limit message.
     */
    @Test
    public void hotelValuesAndSourceAddressesAreValidatedBeforeTheyAreSaved() {
        grant();
        SharedPreferences prefs = app().getSharedPreferences("plaza", 0);
        click("northwind.example");
        click(text(R.string.hotel_settings));
        click(text(R.string.telegram_settings));
        answer("@@plaza");
        assertTrue(dialogText().contains(text(R.string.invalid_telegram)));
        answer("+381601234567");
        assertEquals("+381601234567", prefs.getString("hotel_telegram", ""));
        click(text(R.string.room_number));
        answer("1".repeat(61));
        assertTrue(dialogText().contains(text(R.string.input_limit, 60)));
        answer("214");
        click(text(R.string.kitchen_hours));
        answer(" 7-22 ");
        click(text(R.string.menu_link));
        answer("ftp://menu.example/");
        assertTrue(dialogText().contains(text(R.string.invalid_http)));
        answer("https://menu.example/");
        assertTrue(screen().contains(text(R.string.room_number) + "\n214") && screen().contains("7-22"));
        assertEquals("https://menu.example/", prefs.getString("hotel_menu", ""));
        press("back");
        click(text(R.string.radio_link));
        // An address with no scheme is refused like the ftp one. A blank answer is then stored,
        // and because getString is given a null default, reading an empty value proves the key was
        // written.
        answer("radio.example/live");
        assertTrue(dialogText().contains(text(R.string.invalid_http)));
        answer("  ");
        assertEquals("", prefs.getString("radio_url", null));
    }

    /**
     * Makes MainActivity the device owner and allows the app's package in lock task mode, which
     * lets hotel mode enter the kiosk. Hotel mode points the watch field at the hotel_watch
     * preferences and hides the apps entry. In hotel mode, background music has no title yet and
     * the licence shows as approved. Disabling hotel mode leaves lock task and returns the field
     * to private_watch.
     */
    @Test
    public void hotelModeSwapsTheWatchStoreEntersTheKioskAndSettingsShowMusicAndLicence() {
        DevicePolicyManager policy = app().getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app(), MainActivity.class);
        shadowOf(policy).setDeviceOwner(admin);
        policy.setLockTaskPackages(admin, new String[] {app().getPackageName()});
        grant();
        click("northwind.example");
        click(text(R.string.enable_hotel));
        assertTrue(shadowOf(app()).isLockTask());
        // assertSame works because getSharedPreferences hands back one instance per name, so the
        // field must hold that exact object.
        assertSame(app().getSharedPreferences("hotel_watch", 0), field("watch"));
        assertFalse(screen().contains(text(R.string.apps)));
        click("northwind.example");
        click(text(R.string.background_music));
        assertEquals("", ((LoungeAudio) field("lounge")).title());
        assertTrue(screen().contains(text(R.string.music_start_off)));
        click(text(R.string.license_title));
        assertTrue(dialogText().contains(text(R.string.license_approved)));
        press("back");
        click(text(R.string.disable_hotel));
        assertFalse(shadowOf(app()).isLockTask());
        assertSame(app().getSharedPreferences("private_watch", 0), field("watch"));
    }
}
