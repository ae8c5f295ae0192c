/*
 * Runs one TV-launcher activity that builds every screen in code. The methods layout or page swap
 * in a fresh root view, helpers such as addEntry and addHomeCard fill it, and each screen passes
 * Runnables that rebuild the previous screen as its back action. Only the license screen appears
 * until DeviceLicense allows the device; licenseTick and applyLicense then switch to the home
 * screen, start kiosk mode and refresh the channel sources. Catalogs, playlists, guides and feeds
 * load on single-thread executors and post their results to the main-thread Handler clock, where
 * generation counters, the licensed flag and "root == pending" checks drop results for screens the
 * user has already left. Video plays either in an ExoPlayer set up by beginPlayback and
 * preparePlayer, which falls back through alternative sources and keeps resume positions in the
 * per-mode watch preferences, or in BalkantekaWebPlayer for embedded pages.
 */
package net.pelvario.plazatv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public final class MainActivity extends Activity {
    /**
     * Name of the main settings store. attachBaseContext reads it through the base context before
     * onCreate has assigned prefs, so both places must use this same name.
     */
    private static final String PREFS = "plaza";
    private static final String LOCALE_SETTING = "locale";
    /**
     * Parallel to LANGUAGE_NAMES: the stored locale setting is the tag, and the dialog shows the
     * name at the same index. Index 0 is the default both when nothing is stored and when the
     * stored tag is not in this list.
     */
    private static final String[] LANGUAGE_TAGS = {"sr-Latn", "en", "de", "ru"};
    private static final String[] LANGUAGE_NAMES = {
            "Srpski",
            "English",
            "Deutsch",
            "Русский"
    };
    /**
     * Package candidates for one app. appIntent tries them in order and the first installed one
     * wins. openApp builds its store link from element 0 only.
     */
    private static final String[] SMARTTUBE = {
            "org.smarttube.stable",
            "org.smarttube.beta",
            "app.smarttube.fdroid"
    };
    /**
     * KODI[0] is also used to build the explicit splash component in launchBalkantekaKodi and to
     * check lock-task permission in kodiBlockedByHotelMode.
     */
    private static final String[] KODI = {"org.xbmc.kodi"};
    private static final String[] JELLYFIN = {"org.jellyfin.androidtv"};
    private static final String[] RTS = {
            "com.morescreens.atv.rts",
            "com.morescreens.rts"
    };
    private static final String[] YOUTUBE = {
            "com.google.android.youtube.tv",
            "com.google.android.youtube"
    };
    /**
     * Opaque ARGB colours shared by every screen: WHITE for titles, MUTED for secondary text, GOLD
     * for accents and focus strokes, INK for backgrounds.
     */
    private static final int WHITE = 0xfff9f6ef;
    private static final int MUTED = 0xffb9c6d3;
    private static final int GOLD = 0xfff3c47c;
    private static final int INK = 0xff0a1424;

    /**
     * The screen currently shown. It decides what onBackPressed and dispatchKeyEvent do, whether
     * FLAG_SECURE is set, and whether a late background result may still redraw the view.
     */
    private enum Screen {
        HOME, LIVE, VOD, APPS, GAMES, SETTINGS, HOTEL, PLAYER, VOD_WEB, GAME, AUDIO, LICENSE, ADULT, ADULT_SETTINGS
    }

    /**
     * Declaration order is the order of the filter buttons in showLive. GROUP is never applied
     * directly by its button; chooseGroup asks for a group first.
     */
    private enum ChannelFilter {
        ALL(R.string.all_channels), FAVORITES(R.string.favorites_label), RECENT(R.string.recent_channel),
        GROUP(R.string.channel_groups);
        final int label;

        ChannelFilter(int label) {
            this.label = label;
        }
    }

    /**
     * Callback for the ask dialog. Throwing IllegalArgumentException keeps the dialog open and
     * shows the exception message under the field.
     */
    private interface InputAction {
        void accept(String value);
    }

    /**
     * Each executor has its own single queue. General catalog, playlist, feed and adult-source
     * work runs in order on network. License checks and VAVOO refreshes have separate queues, so a
     * slow task on one does not delay the others. All three are shut down in onDestroy.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final ExecutorService licenseNetwork = Executors.newSingleThreadExecutor();
    private final ExecutorService vavooNetwork = Executors.newSingleThreadExecutor();

    /**
     * Main-thread handler. Every background result is posted here, and the periodic Runnables
     * below run on it as well.
     */
    private final Handler clock = new Handler(Looper.getMainLooper());
    /**
     * Started with a 5 s delay in onStart and removed in onStop. Every 5 s it re-applies the
     * current license state and starts a network check once elapsed realtime reaches
     * nextLicenseCheck. Because nextLicenseCheck starts at 0, the first tick always checks.
     */
    private final Runnable licenseTick = new Runnable() {
        @Override
        public void run() {
            applyLicense();
            if (SystemClock.elapsedRealtime() >= nextLicenseCheck) {
                checkLicense();
            }
            clock.postDelayed(this, 5_000);
        }
    };
    /**
     * Polls reception hours once a second while the activity is started. updateReception redraws
     * only when the open/closed state flips.
     */
    private final Runnable receptionCheck = new Runnable() {
        @Override
        public void run() {
            updateReception();
            clock.postDelayed(this, 1_000);
        }
    };
    private FrameLayout root;
    private LinearLayout body;
    private ExoPlayer player;
    private PlayerView playerView;
    private TextView pause;
    private TextView videoPosition;
    private View listFocus;
    private SharedPreferences prefs;
    private SharedPreferences watch;
    private LoungeAudio lounge;
    private TextView audioStatus;
    private TextView audioMute;
    /**
     * Incremented by each refreshIptv call. A background result carries the value it started with
     * and is dropped if a newer refresh has begun since.
     */
    private int iptvGeneration;
    /**
     * True between onStart and onStop. Toasts and lounge audio are gated on it.
     */
    private boolean foreground;
    /**
     * Last observed reception open state, compared on each receptionCheck tick.
     */
    private boolean receptionState;
    private Screen screen = Screen.HOME;
    private String lastChannel;
    /**
     * Full live list: playlist channels first, then the custom live channel, regional channels and
     * VAVOO channels, as assembled by baseChannels and refreshIptv.
     */
    private List<Catalog.Item> channels;
    private List<Catalog.Item> movies;
    /**
     * The list currently being played and the position in it. Channel zapping in dispatchKeyEvent
     * moves playingIndex within this list.
     */
    private List<Catalog.Item> playing;
    private int playingIndex;
    /**
     * Which address of the current item plays: 0 means item.url, and n means
     * item.alternatives.get(n - 1).
     */
    private int sourceIndex;
    private LinearLayout playerControls;
    private TextView playerTitle;
    private TextView playerStatus;
    /**
     * Captured in onStop before the player is released, so onStart can rebuild it at the same
     * position and with the same play/pause state.
     */
    private boolean resumeAfterStop;
    private long pausedAt;
    /**
     * Rebuilds the current page when reception opens or closes. layout clears it, so only pages
     * that set it again after building react to the change.
     */
    private Runnable receptionRefresh;
    /**
     * In-memory copy of the last VOD feed, valid only for lastVodFeedAddress. openVodFeed skips
     * the disk read when the address matches.
     */
    private VodFeed lastVodFeed;
    private String lastVodFeedAddress = "";
    private String activeGroup;
    /**
     * Source keys of feed videos that failed for permanent reasons. Feed lists hide them, a source
     * that reaches READY is removed, and a successful catalog update clears the set.
     */
    private final Set<String> unavailableVod = new HashSet<>();
    /**
     * AND of permanentVodFailure over every source tried for the current item. It starts true, so
     * an item is marked unavailable only when every failure looked permanent.
     */
    private boolean confirmedVodFailure;
    private boolean lockedTask;
    /**
     * Set for playback started from a catalog or feed (the four-argument play). Only then do
     * errors fall back through alternatives, mark the item unavailable, and a finished item get
     * its watched flag.
     */
    private boolean providerPlayback;
    private boolean licensed;
    private boolean checkingLicense;
    private DeviceLicense license;
    /**
     * The license state the license screen was last built for, compared in applyLicense so the
     * screen is not rebuilt on every 5 s tick.
     */
    private DeviceLicense.State shownLicenseState;
    /**
     * Elapsed-realtime milliseconds at which licenseTick should start the next network check.
     */
    private long nextLicenseCheck;
    private final VodPosters vodPosters = new VodPosters();
    private Runnable vodReturn;
    /**
     * vavooFeedback records that the user asked for a refresh and wants a toast. vavooRefreshing
     * blocks a second refresh while one is running.
     */
    private boolean vavooFeedback;
    private boolean vavooRefreshing;
    /**
     * True when the apps page was opened from Settings. In hotel mode this is the only case where
     * openApp launches an installed app, and it also decides where Back returns from the apps
     * page.
     */
    private boolean appsFromSettings;
    private TextView balkantekaPlay;
    private TextView balkantekaTime;
    private SeekBar balkantekaTimeline;
    private LinearLayout balkantekaControls;
    private BalkantekaWebPlayer balkantekaWebPlayer;
    private Balkanteka balkanteka;
    /**
     * Back action of the current HOTEL-type page, set by hotelPage and run by onBackPressed and by
     * the empty-list back entry in addFeedNavigation.
     */
    private Runnable hotelBack;
    /**
     * Stored as one Runnable instance so removeCallbacks can cancel the exact callback posted
     * earlier.
     */
    private final Runnable hideBalkantekaControls = this::hideBalkantekaControls;
    private DefaultMediaSourceFactory vavooMediaSources;
    /**
     * State of the embedded web player as reported by its progress callback. balkantekaDuration is
     * in milliseconds and is 0 while unknown.
     */
    private boolean balkantekaPlaying;
    private long balkantekaDuration;
    private boolean balkantekaDragging;
    private Runnable returnFromBalkantekaWeb;
    /**
     * Subset of channels that publishVavooSelection replaces in place after an update.
     */
    private List<Catalog.Item> vavooChannels = Collections.emptyList();
    /**
     * Reposts itself every 5 s only while a player exists and playback came from VOD. Each tick
     * saves the resume position and shows position and duration once the duration is known. It
     * stops when the player is released or a live channel plays.
     */
    private final Runnable videoProgress = new Runnable() {
        @Override
        public void run() {
            if (player != null && playbackParent == Screen.VOD) {
                rememberPosition();
                long duration = player.getDuration();
                if (duration > 0) {
                    videoPosition.setText(time(player.getCurrentPosition()) + " / " + time(duration));
                }
                clock.postDelayed(this, 5_000);
            }
        }
    };
    /**
     * The screen playback was started from; it selects controls, key handling, error recovery and
     * the close target.
     */
    private Screen playbackParent;
    /**
     * Programme guide for the loaded playlist. It is empty until an EPG download finishes.
     */
    private TvGuide guide = TvGuide.empty();
    /**
     * Status text shown under the live TV heading. When it is empty, the default prompt is used.
     */
    private String playlistMessage = "";
    private List<RadioDirectory.Station> stations;
    private ChannelFilter liveFilter = ChannelFilter.ALL;
    private StationLogos stationLogos;
    /**
     * Request code shared by the home-role request and the home-settings intent, so
     * onActivityResult can refresh Settings after either returns.
     */
    private static final int HOME_SETTINGS_REQUEST = 10;

    /**
     * Runs before onCreate. It reads the stored language tag straight from the base context and
     * wraps that context with the tag's locale, so every getString in this activity uses the
     * chosen language. showLanguagePicker calls recreate so this runs again after a change.
     */
    @Override
    protected void attachBaseContext(Context base) {
        String language = base.getSharedPreferences(PREFS, MODE_PRIVATE)
                .getString(LOCALE_SETTING, LANGUAGE_TAGS[0]);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(language));
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }

    /**
     * Order matters here. prefs must exist before AdultAccess and loadWatchState. reserveChannels
     * must be loaded before loadVavooChannels, which merges it in. vavooChannels must be set
     * before baseChannels, which appends them. The activity starts on the license screen; the
     * first network check happens in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        adultAccess = new AdultAccess(prefs);
        receptionState = HotelContent.receptionOpen(System.currentTimeMillis());
        // The second callback reports a radio that cannot play. Its toast is shown only while the
        // activity is in the foreground.
        lounge = new LoungeAudio(this, this::updateAudioStatus, () -> {
            if (foreground)
                Toast.makeText(this, R.string.radio_unavailable, Toast.LENGTH_SHORT).show();
        });
        // Lounge audio stays disallowed until applyLicense sees an allowed license.
        lounge.allow(false);
        license = new DeviceLicense(this);
        stations = RadioDirectory.load(getResources());
        stationLogos = new StationLogos(getAssets());
        loadWatchState();
        reserveChannels = Catalog.ownerReserveChannels(getAssets(), getResources());
        vavooChannels = loadVavooChannels();
        channels = baseChannels();
        showLicense(DeviceLicense.State.CHECKING);
    }

    /**
     * Allows only one request at a time through checkingLicense. applyLicense runs first so an
     * offline state is shown as CHECKING during the request. Any exception from request() counts
     * as no grant. The next check is then due in 60 s, while a grant pushes it to 15 min.
     */
    private void checkLicense() {
        if (checkingLicense || isDestroyed()) return;
        checkingLicense = true;
        applyLicense();
        licenseNetwork.execute(() -> {
            DeviceLicense.Grant grant = null;
            try {
                grant = license.request();
            } catch (Exception ignored) {
            }
            DeviceLicense.Grant received = grant;
            // Applied on the main thread, so the license fields are only ever written there.
            clock.post(() -> {
                if (isDestroyed()) return;
                checkingLicense = false;
                if (received != null) license.accept(received);
                // Example: a failed request finished at elapsed 100 000 ms schedules the next
                // check at 160 000 ms; a granted one schedules it at 1 000 000 ms.
                nextLicenseCheck = SystemClock.elapsedRealtime()
                        + (received == null ? 60_000 : 15 * 60_000);
                if (foreground) applyLicense();
            });
        });
    }

    /**
     * Handles state changes only once. While still allowed and already licensed it returns at
     * once. The first allowed call shows home, starts kiosk mode and refreshes the channel
     * sources. Losing the license closes dialogs, playback and music before the license screen is
     * shown.
     */
    private void applyLicense() {
        if (license.allowed()) {
            if (licensed) return;
            licensed = true;
            lounge.allow(foreground);
            if (backgroundMusic()) lounge.playLounge();
            showHome();
            activateKioskIfManaged();
            refreshIptv();
            refreshVavoo(false);
            return;
        }
        if (licensed) {
            licensed = false;
            if (activeDialog != null)
                activeDialog.dismiss();
            releasePlayer();
            lounge.stop();
            lounge.allow(false);
        }
        DeviceLicense.State state = license.state();
        // OFFLINE while a request is still in flight is shown as CHECKING, so the screen does not
        // claim the device is offline before the answer arrives.
        if (checkingLicense && state == DeviceLicense.State.OFFLINE) state = DeviceLicense.State.CHECKING;
        // Rebuilding is skipped when the right state is already shown, so the 5 s tick does not
        // reset the screen and move focus back to the retry button.
        if (screen != Screen.LICENSE || shownLicenseState != state)
            showLicense(state);
    }

    /**
     * Builds the license screen with the device code and a retry button. Retry calls checkLicense,
     * which does nothing while a check is already running.
     */
    private void showLicense(DeviceLicense.State state) {
        layout(Screen.LICENSE, false);
        shownLicenseState = state;
        gap(body, 26);
        body.addView(label("Plaza TV · Northwind", 20, GOLD, true));
        gap(body, 12);
        body.addView(label(getString(R.string.license_title), 38, WHITE, true));
        gap(body, 10);
        body.addView(label(getString(licenseStatus(state)), 19, WHITE, false));
        gap(body, 20);
        body.addView(label(getString(R.string.license_device, license.displayCode()), 20, GOLD, true));
        gap(body, 7);
        body.addView(label(getString(R.string.license_contact), 16, MUTED, false));
        gap(body, 16);
        LinearLayout actions = row();
        TextView check = button(getString(R.string.license_retry), this::checkLicense);
        addInline(actions, check);
        body.addView(actions);
        focus(check);
    }

    /**
     * Maps a license state to its status text. OFFLINE and any state not listed fall to the
     * default.
     */
    private int licenseStatus(DeviceLicense.State state) {
        switch (state) {
            case CHECKING:
                return R.string.license_checking;
            case BLOCKED:
                return R.string.license_blocked;
            case EXPIRED:
                return R.string.license_expired;
            case TRIAL:
                return R.string.license_trial;
            case APPROVED:
                return R.string.license_approved;
            default:
                return R.string.license_offline;
        }
    }

    /**
     * expiry() is taken as seconds since the epoch; multiplying by the long 1000L gives
     * milliseconds as a long. The date is formatted in the app language, not the system locale.
     */
    private void showLicenseDetails() {
        DateFormat format = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT,
                Locale.forLanguageTag(LANGUAGE_TAGS[selectedLanguage()]));
        String expiry = format.format(new Date(license.expiry() * 1000L));
        info(getString(R.string.license_title),
                getString(licenseStatus(license.state())) + "\n"
                        + getString(R.string.license_valid_until, expiry) + "\n\n"
                        + getString(R.string.license_device, license.displayCode()));
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) applyFullscreen();
    }

    /**
     * Called when the activity is already running and receives an intent, for example a Home press
     * while it is the home app. Playback is dropped and homeSelection is cleared, so the home
     * screen focuses its first card again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasCategory(Intent.CATEGORY_HOME)) {
            releasePlayer();
            lounge.allow(foreground);
            homeSelection = null;
            // Before licensing, the license screen stays.
            if (licensed) showHome();
        }
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode. It is reapplied after each
     * setContentView and whenever the window regains focus.
     */
    private void applyFullscreen() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private boolean hotel() {
        return prefs.getBoolean("hotel_mode", false);
    }

    private static final String LAST_CHANNEL = "last_channel";

    /**
     * Hotel and private modes keep separate stores for favorites, last channel, resume positions
     * and watched flags, so toggleHotel must call this after switching. The live filter and group
     * are reset with the store.
     */
    private void loadWatchState() {
        watch = getSharedPreferences(hotel() ? "hotel_watch" : "private_watch", MODE_PRIVATE);
        lastChannel = watch.getString(LAST_CHANNEL, "");
        liveFilter = ChannelFilter.ALL;
        activeGroup = null;
    }

    /**
     * Pins the task only in hotel mode, when the device policy permits lock-task mode for this
     * package, and only once, tracked by lockedTask.
     */
    private void activateKioskIfManaged() {
        DevicePolicyManager policy = getSystemService(DevicePolicyManager.class);
        if (hotel() && !lockedTask && policy != null && policy.isLockTaskPermitted(getPackageName())) {
            startLockTask();
            lockedTask = true;
        }
    }

    /**
     * Classifies an error as permanent for unsupported containers, HTTP 404 or 410, and a wrong
     * content type. Any other cause, such as a timeout or a 5xx status, returns false, so the item
     * is not hidden from feed lists.
     */
    private static boolean permanentVodFailure(PlaybackException error) {
        if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED) return true;
        if (error.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
            int status = ((HttpDataSource.InvalidResponseCodeException) error.getCause()).responseCode;
            return status == 404 || status == 410;
        }
        return error.getCause() instanceof HttpDataSource.InvalidContentTypeException;
    }

    /**
     * Starts a new screen on a fresh root. References that pointed into the old view tree are
     * cleared so late callbacks do not touch detached views. The two adult screens get
     * FLAG_SECURE, which keeps them out of screenshots and recordings; every other screen clears
     * it.
     */
    private void layout(Screen next, boolean withBackdrop) {
        screen = next;
        if (next == Screen.ADULT || next == Screen.ADULT_SETTINGS)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // With listFocus null, the first entry or card added to the new screen becomes the default
        // focus target.
        listFocus = null;
        receptionRefresh = null;
        audioStatus = null;
        audioMute = null;
        root = new FrameLayout(this);
        root.setBackgroundColor(INK);

        if (withBackdrop) {
            ImageView backdrop = new ImageView(this);
            backdrop.setImageResource(R.drawable.plaza_room);
            backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
            backdrop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            root.addView(backdrop, match());

            // Horizontal gradient, nearly opaque on the left and mostly transparent on the right,
            // so text stays readable over the backdrop photo.
            View readableScene = new View(this);
            readableScene.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] {0xf509172a, 0xc709172a, 0x4609172a}));
            root.addView(readableScene, match());

            View shade = new View(this);
            shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {0x000a1424, 0x250a1424, 0xfc0a1424}));
            root.addView(shade, match());
        }

        ScrollView scrollView = new ScrollView(this);
        // The body column wraps its content and scrolls when the list is taller than the screen.
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        root.addView(scrollView, match());
        body = column();
        body.setPadding(dp(43), dp(27), dp(43), dp(24));
        scrollView.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        applyFullscreen();
    }

    /**
     * The brand bar's badge is the focusable settings entry on home. Focus links join it to the
     * third card of the first row, the guest info card, in both directions.
     */
    private void showHome() {
        layout(Screen.HOME, true);
        View firstHomeTile = brandBar();
        gap(body, 28);
        TextView welcome = label(getString(R.string.home_welcome), 42, WHITE, false);
        welcome.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        body.addView(welcome);
        gap(body, 24);
        LinearLayout firstRow = row();
        addHomeCard(firstRow, R.string.hotel, R.drawable.home_hotel,
                getString(R.string.home_hotel_caption), this::showHotel);
        addHomeCard(firstRow, R.string.food, R.drawable.home_food,
                getString(R.string.home_food_caption), () -> showFood(this::showHome));
        addHomeCard(firstRow, R.string.guest_info, R.drawable.home_info,
                getString(R.string.home_info_caption), this::showGuestInfo);
        // Index 2 is the third card, because addHotelCard adds cards to the row without spacer
        // views.
        View lastInfoCard = firstRow.getChildAt(2);
        lastInfoCard.setId(View.generateViewId());
        lastInfoCard.setNextFocusUpId(firstHomeTile.getId());
        firstHomeTile.setNextFocusDownId(lastInfoCard.getId());
        firstRow.setMinimumHeight(dp(114));
        body.addView(firstRow);
        gap(body, 12);
        LinearLayout row = row();
        addHomeCard(row, R.string.live_tv, R.drawable.home_live,
                getString(R.string.home_live_caption), () -> showLive(null));
        addHomeCard(row, R.string.kids_video, R.drawable.home_video,
                getString(R.string.home_video_caption), this::showVod);
        addHomeCard(row, R.string.guest_entertainment, R.drawable.home_games,
                getString(R.string.home_entertainment_caption), this::showEntertainment);
        row.setMinimumHeight(dp(114));
        body.addView(row);
        gap(body, 16);
        LinearLayout controls = row();
        controls.setGravity(Gravity.CENTER_VERTICAL);
        addInline(controls, button(getString(R.string.language) + " · "
                        + LANGUAGE_NAMES[selectedLanguage()], this::showLanguagePicker));
        // In hotel mode guests do not get the apps shortcut; it remains reachable through
        // Settings.
        if (!hotel()) addInline(controls, button(getString(R.string.apps), () -> showApps(false)));
        audioStatus = label("", 14, GOLD, true);
        audioStatus.setPadding(dp(14), 0, 0, 0);
        // The status label takes the remaining width with weight 1, which pushes the mute button
        // to the right edge.
        controls.addView(audioStatus, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addMuteButton(controls);
        body.addView(controls);
        // Must run after both audioStatus and audioMute exist, since it fills both.
        updateAudioStatus();
        // listFocus is the first card or the one remembered in homeSelection, as chosen by
        // addHomeCard.
        focus(listFocus);
    }

    /**
     * Returns the index of the stored tag in LANGUAGE_TAGS. Example: "de" gives 2; a missing or
     * unknown tag gives 0.
     */
    private int selectedLanguage() {
        String stored = prefs.getString(LOCALE_SETTING, LANGUAGE_TAGS[0]);
        for (int index = 0; index < LANGUAGE_TAGS.length; index++)
            if (LANGUAGE_TAGS[index].equals(stored)) return index;
        return 0;
    }

    /**
     * Picking the current language just closes the dialog. Any other choice stores the tag and
     * recreates the activity so attachBaseContext applies it.
     */
    private void showLanguagePicker() {
        present(new AlertDialog.Builder(this)
                .setTitle(R.string.select_language)
                .setSingleChoiceItems(LANGUAGE_NAMES, selectedLanguage(), (dialog, index) -> {
                    dialog.dismiss();
                    if (index == selectedLanguage()) return;
                    prefs.edit().putString(LOCALE_SETTING, LANGUAGE_TAGS[index]).apply();
                    recreate();
                })
                .setNegativeButton(R.string.back, null)
                .create());
    }

    /**
     * Builds one icon card and adds it to the row with an equal share of the width. Clicks on the
     * home screen remember the card's title, so returning home refocuses it.
     */
    private void addHomeCard(LinearLayout parent, int label, int image,
                             String caption, Runnable action) {
        String title = getString(label);
        LinearLayout card = column();
        card.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(9), dp(13), dp(9), dp(8));
        FrameLayout iconFrame = new FrameLayout(this);
        iconFrame.setBackground(shape(0xff0b1a2b, 0x446e8293, 13));
        iconFrame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        iconFrame.addView(photo(image, null, ImageView.ScaleType.FIT_CENTER),
                new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER));
        card.addView(iconFrame, new LinearLayout.LayoutParams(dp(46), dp(46)));
        gap(card, 5);
        TextView labelView = label(title, 17, WHITE, true);
        labelView.setGravity(Gravity.CENTER);
        labelView.setMaxLines(2);
        card.addView(labelView);
        if (caption != null) {
            TextView captionView = label(caption, 12, GOLD, false);
            captionView.setGravity(Gravity.CENTER);
            captionView.setMaxLines(1);
            captionView.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(captionView);
        }
        card.setContentDescription(caption == null ? title : title + ". " + caption);
        decorate(card, () -> {
            // Only clicks made on the home screen are remembered. The same card builder is used on
            // other pages, and those clicks must not change home focus.
            if (screen == Screen.HOME) homeSelection = title;
            action.run();
        });
        addHotelCard(parent, card);
        // Example: homeSelection holds the food title; the first card sets listFocus because it is
        // null, then the food card matches and replaces it.
        if (listFocus == null || title.equals(homeSelection)) listFocus = card;
    }

    /**
     * Standard non-backdrop page: brand bar, serif heading and optional intro line.
     */
    private void page(Screen next, String title, String intro) {
        layout(next, false);
        brandBar();
        gap(body, 10);
        TextView heading = label(title, 38, WHITE, false);
        heading.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        body.addView(heading);
        if (!intro.isEmpty()) body.addView(label(intro, 15, MUTED, false));
        gap(body, 14);
    }

    /**
     * The badge is focusable and opens Settings only on the home screen; on other pages it is a
     * plain logo. The badge is returned so showHome can link focus to it.
     */
    private View brandBar() {
        LinearLayout row = row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(photo(R.drawable.plaza_mark, "Plaza", ImageView.ScaleType.FIT_CENTER),
                new LinearLayout.LayoutParams(dp(45), dp(45)));
        TextView wordmark = label("PLAZA TV", 13, GOLD, true);
        wordmark.setLetterSpacing(0.17f);
        wordmark.setPadding(dp(9), 0, 0, 0);
        row.addView(wordmark);
        // Zero-width spacer with weight 1 that pushes the separator and badge to the right.
        row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        View separator = new View(this);
        separator.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x007fbee5, 0x667fbee5, 0x007fbee5}));
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(dp(1), dp(34));
        separatorParams.rightMargin = dp(7);
        row.addView(separator, separatorParams);
        LinearLayout badge = pelvaRioBadge();
        if (screen == Screen.HOME) {
            badge.setId(View.generateViewId());
            badge.setFocusable(true);
            badge.setContentDescription("northwind.example · " + getString(R.string.settings));
            badge.setOnClickListener(view -> showSettings());
            StateListDrawable surface = new StateListDrawable();
            surface.addState(new int[] {android.R.attr.state_focused},
                    shape(0x64152840, GOLD, 10));
            surface.addState(new int[] {}, shape(0, 0, 10));
            badge.setBackground(surface);
        }
        row.addView(badge,
                new LinearLayout.LayoutParams(dp(108), dp(52)));
        body.addView(row);
        return badge;
    }

    /**
     * Builds the badge with the mark image above the domain text.
     */
    private LinearLayout pelvaRioBadge() {
        LinearLayout badge = column();
        badge.setGravity(Gravity.CENTER);
        int markWidth = dp(50);
        int markHeight = dp(26);
        ImageView mark = photo(R.drawable.pelvario_mark, null, ImageView.ScaleType.MATRIX);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mark.setCropToPadding(true);

        // Fits a 154 × 77 unit area into the 50 × 26 dp box and centres it. Example at density 1:
        // the scale is min(0.3247, 0.3377) = 0.3247, the scaled height is 25.0, so the mark is
        // shifted down 0.5 px.
        float scale = Math.min(markWidth / 154f, markHeight / 77f);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((markWidth - 154 * scale) / 2f,
                (markHeight - 77 * scale) / 2f);
        mark.setImageMatrix(matrix);

        // Tone the mark with a fixed colour matrix so it stays legible at this small size.
        float[] premiumContrast = new float[] {
                0.78f, 0f, 0f, 0f, 24f,
                0f, 0.72f, 0f, 0f, 60f,
                0f, 0f, 0.62f, 0f, 94f,
                0f, 0f, 0f, 1f, 0f};
        mark.setColorFilter(new ColorMatrixColorFilter(premiumContrast));
        badge.addView(mark, new LinearLayout.LayoutParams(markWidth, markHeight));

        TextView domain = label("northwind.example", 12, 0xfff1f7ff, true);
        domain.setSingleLine(true);
        domain.setLetterSpacing(0.02f);
        domain.setShadowLayer(dp(2), 0, dp(1), 0xd5000a14);
        LinearLayout.LayoutParams domainParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        domainParams.topMargin = dp(1);
        badge.addView(domain, domainParams);
        return badge;
    }

    /**
     * Rebuilds the whole live page. A check mark is added to the active filter's button. The
     * channel source is reserveChannels for the reserve group and the live list otherwise. The
     * filtered list is rendered in pages of 60 by addChannelPage.
     */
    private void showLive(String focusedStream) {
        String subtitle = playlistMessage.isEmpty()
                ? getString(R.string.watch_channel_prompt) : playlistMessage;
        page(Screen.LIVE, getString(R.string.live_tv), subtitle);

        LinearLayout filters = row();
        TextView selected = null;
        for (ChannelFilter filter : ChannelFilter.values()) {
            String title = getString(filter.label);
            if (filter == liveFilter) title = "✓ " + title;
            TextView button = button(title, () -> {
                if (filter == ChannelFilter.GROUP) {
                    chooseGroup();
                    return;
                }
                liveFilter = filter;
                showLive(null);
            });
            addInline(filters, button);
            if (filter == liveFilter) selected = button;
        }
        // External app shortcut hidden in hotel mode.
        if (!hotel())
            addInline(filters, button("RTS Planeta", () -> openApp("RTS Planeta", RTS)));
        // The update button appears only while the VAVOO group is shown.
        if (liveFilter == ChannelFilter.GROUP && getString(R.string.tv_vavoo).equals(activeGroup))
            addInline(filters, button(getString(R.string.vod_catalog_update), this::refreshVavooNow));
        // Adult channels are offered only after adult access is enabled; opening them still
        // requires the PIN.
        if (adultAccess.enabled())
            addInline(filters, button(getString(R.string.adult_title), this::openAdultChannels));
        body.addView(filters);
        gap(body, 12);

        Set<String> favoriteUrls = watch.getStringSet("favorites", Collections.emptySet());
        List<Catalog.Item> source = liveFilter == ChannelFilter.GROUP
                && getString(R.string.tv_reserve).equals(activeGroup)
                ? reserveChannels : channels;
        List<Catalog.Item> visible = new ArrayList<>();
        for (Catalog.Item channel : source) {
            // A channel is skipped unless ALL is active or the active filter's own test passes.
            // Example: with RECENT, only the channel whose url equals lastChannel stays.
            if (liveFilter != ChannelFilter.ALL
                    && !(liveFilter == ChannelFilter.FAVORITES && favoriteUrls.contains(channel.url))
                    && !(liveFilter == ChannelFilter.RECENT && channel.url.equals(lastChannel))
                    && !(liveFilter == ChannelFilter.GROUP && channel.belongsTo(activeGroup)))
                continue;
            visible.add(channel);
        }
        if (liveFilter == ChannelFilter.GROUP) {
            // activeGroup is non-null here because GROUP is only set by selectLiveGroup, and
            // loadWatchState resets the filter to ALL together with the group.
            String group = getString(R.string.channel_group_value, activeGroup);
            if (activeGroup.equals(getString(R.string.tv_vavoo)))
                group += " · " + getString(R.string.vavoo_count, visible.size());
            body.addView(label(group, 14, GOLD, true));
            gap(body, 8);
        }
        if (visible.isEmpty())
            body.addView(label(getString(R.string.empty_channels), 16, MUTED, false));
        addChannelPage(visible, favoriteUrls, 0, focusedStream);
        // Without a stream to restore, a narrowed list focuses its active filter button. Otherwise
        // focus goes to the restored channel, the first channel, or the first filter button when
        // the list is empty.
        if (focusedStream == null && liveFilter != ChannelFilter.ALL && selected != null)
            focus(selected);
        else focus(listFocus == null ? filters.getChildAt(0) : listFocus);
    }

    /**
     * Collects group names in first-seen order without duplicates, including alternate groups. The
     * reserve pseudo-group is added last when reserve channels exist.
     */
    private void chooseGroup() {
        Set<String> groups = new LinkedHashSet<>();
        for (Catalog.Item channel : channels) {
            groups.add(channel.group);
            if (!channel.alternateGroup.isEmpty()) groups.add(channel.alternateGroup);
        }
        if (!reserveChannels.isEmpty())
            groups.add(getString(R.string.tv_reserve));
        String[] values = groups.toArray(new String[0]);
        present(new AlertDialog.Builder(this)
                .setTitle(getString(R.string.choose_group))
                .setItems(values, (dialog, index) -> selectLiveGroup(values[index]))
                .setNegativeButton(getString(R.string.back), null)
                .create());
    }

    private void selectLiveGroup(String group) {
        liveFilter = ChannelFilter.GROUP;
        activeGroup = group;
        showLive(null);
    }

    private void refreshVavooNow() {
        refreshVavoo(true);
    }

    private void openAdultChannels() {
        unlockAdult(this::showAdultChannels);
    }

    /**
     * Adds up to 60 channels starting at start. Numbers come from the list index, so page two
     * starts at 61. A "more" entry loads the next page on demand. When focusedStream lies beyond
     * this page, the next pages are added right away until the stream's entry exists.
     */
    private void addChannelPage(List<Catalog.Item> channels, Set<String> favoriteUrls,
                                int start, String focusedStream) {
        int end = Math.min(start + 60, channels.size());
        for (int index = start; index < end; index++) {
            Catalog.Item channel = channels.get(index);
            String info = guide.forChannel(channel.channelId, System.currentTimeMillis(), getResources());
            // Example: index 6 gives "07"; index 122 gives "123", since %02d only pads to two
            // digits.
            String number = String.format(Locale.ROOT, "%02d", index + 1);
            String title = number + "   " + (favoriteUrls.contains(channel.url) ? "★ " : "") + channel.title;
            String detail = info.isEmpty() ? channel.group : info;
            int selectedIndex = index;
            View view = addEntry(title, detail, stationLogos.find(channel.title),
                    () -> play(channels, selectedIndex, Screen.LIVE));
            // Only the entry for the stream being returned to takes listFocus over the default
            // first entry.
            if (channel.url.equals(focusedStream)) listFocus = view;
        }
        if (end >= channels.size()) return;
        View more = addEntry(getString(R.string.more_channels),
                getString(R.string.channels_remaining, channels.size() - end), () -> {
                    // The "more" entry is the last child when it is clicked, because nothing else
                    // is added below the list. It removes itself, and the child count then marks
                    // where the new page begins.
                    body.removeViewAt(body.getChildCount() - 1);
                    int page = body.getChildCount();
                    addChannelPage(channels, favoriteUrls, end, null);
                    focus(body.getChildAt(page));
                });
        // Example: the focused stream is at index 130. The first page covers 0–59, so "more" is
        // dropped and 60–119 is added; the recursion repeats and adds 120–179, where listFocus is
        // set.
        for (int i = end; focusedStream != null && i < channels.size(); i++)
            if (channels.get(i).url.equals(focusedStream)) {
                body.removeView(more);
                addChannelPage(channels, favoriteUrls, end, focusedStream);
                return;
            }
    }

    private static final int MOVIES_PER_PAGE = 40;

    /**
     * Rebuilds the video page. It offers the remote feed when a catalog address is set, the
     * Balkanteka folders and update, then the built-in films plus an optional direct video. Each
     * film shows a resume time read from its "position:" key. External media apps are offered
     * outside hotel mode only.
     */
    private void showVod() {
        String subtitle = getString(R.string.films_intro);
        page(Screen.VOD, getString(R.string.kids_video), subtitle);
        String catalog = prefs.getString("vod_catalog_url", "");
        if (!catalog.isEmpty()) {
            addEntry(getString(R.string.vod_catalog_movies), getString(R.string.vod_catalog_intro),
                    () -> openVodFeed(catalog, false));
            addEntry(getString(R.string.vod_catalog_series), getString(R.string.vod_catalog_intro),
                    () -> openVodFeed(catalog, true));
            addEntry(getString(R.string.vod_catalog_update), "", () -> updateVodFeed(catalog, this::showVod));
        }
        addEntry(getString(R.string.balkanteka_domestic), "Balkanteka 2", this::showDomesticBalkantekaFolders);
        addEntry(getString(R.string.balkanteka_foreign), "Balkanteka 2", this::showForeignBalkantekaFolders);
        addEntry(getString(R.string.balkanteka_all), "Balkanteka 2", this::showAllBalkantekaFolders);
        addEntry(getString(R.string.vod_catalog_update), balkantekaUpdateStatus(), this::updateBalkantekaFromVod);
        // The film list is rebuilt on every visit, and the optional direct video is added to this
        // fresh list, so it appears once.
        movies = Catalog.films(getResources(), getPackageName());
        String address = prefs.getString("vod_url", "");
        if (!address.isEmpty())
            movies.add(new Catalog.Item(getString(R.string.my_video),
                    getString(R.string.direct_video), address, null, false));
        for (int index = 0; index < movies.size(); index++) {
            Catalog.Item movie = movies.get(index);
            long position = watch.getLong("position:" + movie.url, 0);
            String resume = position > 0 ? "   •   "
                    + getString(R.string.resume_at, time(position)) : "";
            int selectedIndex = index;
            addEntry(movie.title, movie.group + resume, () -> play(movies, selectedIndex, Screen.VOD));
        }
        if (!hotel()) {
            addEntry(getString(R.string.open_jellyfin), getString(R.string.jellyfin_details),
                    () -> openApp("Jellyfin", JELLYFIN));
            addEntry(getString(R.string.open_kodi), getString(R.string.kodi_details),
                    () -> openApp("Kodi", KODI));
        }
        addEntry(getString(R.string.media_credits), "Blender Studio · Kevin MacLeod",
                () -> showCredits(this::showVod));
        focus(listFocus);
    }

    private void showDomesticBalkantekaFolders() {
        showBalkantekaFolders(Balkanteka.Edition.DOMESTIC);
    }

    private void showForeignBalkantekaFolders() {
        showBalkantekaFolders(Balkanteka.Edition.FOREIGN);
    }

    private void showAllBalkantekaFolders() {
        showBalkantekaFolders(null);
    }

    private void updateBalkantekaFromVod() {
        updateBalkanteka(this::showVod);
    }

    /**
     * Shows the five category cards for one edition; null means all editions. An empty View fills
     * the third slot of the second row so its cards keep the same width as those in the first row.
     */
    private void showBalkantekaFolders(Balkanteka.Edition edition) {
        String title = edition == null ? getString(R.string.balkanteka_all) : getString(edition.label);
        hotelPage(this::showVod, title, "Balkanteka 2");
        // Every category opened here returns to this same folder page.
        Runnable returnAction = () -> showBalkantekaFolders(edition);
        LinearLayout first = row();
        addVodCategory(first, Balkanteka.Category.MOVIES, R.drawable.home_video, edition, returnAction);
        addVodCategory(first, Balkanteka.Category.SERIES, R.drawable.home_live, edition, returnAction);
        addVodCategory(first, Balkanteka.Category.COLLECTIONS, R.drawable.vod_collection, edition, returnAction);
        first.setMinimumHeight(dp(106));
        body.addView(first);
        gap(body, 14);
        LinearLayout second = row();
        addVodCategory(second, Balkanteka.Category.ANIMATED_MOVIES, R.drawable.vod_anim, edition, returnAction);
        addVodCategory(second, Balkanteka.Category.ANIMATED_SERIES, R.drawable.vod_anim, edition, returnAction);
        addHotelCard(second, new View(this));
        second.setMinimumHeight(dp(106));
        body.addView(second);
        focus(listFocus);
    }

    private void addVodCategory(LinearLayout row, Balkanteka.Category category, int image,
                                Balkanteka.Edition edition, Runnable parent) {
        addHomeCard(row, category.label, image, null,
                () -> openBalkanteka(category, edition, parent));
    }

    /**
     * The stored value is wall-clock milliseconds of the last successful update; 0 means none,
     * which shows the generic hint instead of a date.
     */
    private String balkantekaUpdateStatus() {
        long updated = prefs.getLong(BALKANTEKA_UPDATED, 0);
        if (updated == 0) return getString(R.string.balkanteka_update_details);
        Date when = new Date(updated);
        return getString(R.string.balkanteka_last_update,
                android.text.format.DateFormat.getDateFormat(this).format(when) + " "
                        + android.text.format.DateFormat.getTimeFormat(this).format(when));
    }

    /**
     * Same file for load and refresh. AtomicFile replaces it as a whole, so a failed write leaves
     * the previous catalog readable.
     */
    private AtomicFile balkantekaSnapshot() {
        return new AtomicFile(new File(getFilesDir(), "balkanteka-catalog.dat"));
    }

    /**
     * Loads the catalog once and keeps it in the balkanteka field. Later calls render at once. The
     * loaded catalog is cached even if the user has left, but it is drawn only while the loading
     * page is still the current root.
     */
    private void openBalkanteka(Balkanteka.Category category, Balkanteka.Edition edition,
                                Runnable returnAction) {
        if (balkanteka != null) {
            showBalkantekaTitles(category, edition, returnAction, 0, 0);
            return;
        }
        String title = getString(category.label);
        hotelPage(returnAction, title, getString(R.string.loading));
        FrameLayout pending = root;
        network.execute(() -> {
            try {
                Balkanteka loaded = Balkanteka.load(getAssets(), balkantekaSnapshot());
                clock.post(() -> {
                    if (isDestroyed() || !licensed) return;
                    balkanteka = loaded;
                    if (root == pending) showBalkantekaTitles(category, edition, returnAction, 0, 0);
                });
            } catch (IOException | JSONException error) {
                Log.w("PlazaTV", "Cannot load Balkanteka catalog", error);
                clock.post(() -> {
                    if (isDestroyed() || root != pending || !licensed) return;
                    // On failure the loading page becomes an error page with an update entry that
                    // returns to the same category list.
                    hotelPage(returnAction, title, getString(R.string.vod_catalog_unavailable));
                    focus(addEntry(getString(R.string.vod_catalog_update), "",
                            () -> updateBalkanteka(returnAction)));
                });
            }
        });
    }

    /**
     * Downloads a fresh catalog. On success it replaces the cache, clears the unavailable set,
     * since keys may now point to new sources, and records the update time. The return page and
     * the toast appear only if the user is still on the loading page.
     */
    private void updateBalkanteka(Runnable returnAction) {
        hotelPage(returnAction, getString(R.string.vod_catalog_update), getString(R.string.loading));
        FrameLayout pending = root;
        network.execute(() -> {
            Balkanteka loaded = null;
            try {
                loaded = Balkanteka.refresh(balkantekaSnapshot());
            } catch (IOException | JSONException error) {
                Log.w("PlazaTV", "Cannot update Balkanteka catalog", error);
            }
            final Balkanteka result = loaded;
            clock.post(() -> {
                if (isDestroyed() || !licensed) return;
                if (result != null) {
                    balkanteka = result;
                    unavailableVod.clear();
                    prefs.edit().putLong(BALKANTEKA_UPDATED, System.currentTimeMillis()).apply();
                }
                if (root == pending) {
                    returnAction.run();
                    Toast.makeText(this,
                            result != null ? R.string.vod_catalog_updated
                                    : R.string.balkanteka_update_failed,
                            Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * year 0 means all years. start is clamped to the first index of the last page. Example: 95
     * titles and start 120 give (94 / 40) × 40 = 80, showing 80–94. An empty list gives 0 through
     * integer division of −1 by 40.
     */
    private void showBalkantekaTitles(Balkanteka.Category category, Balkanteka.Edition edition,
                                      Runnable returnAction, int year, int start) {
        List<Balkanteka.Title> titles = balkanteka.titles(category, edition);
        List<Balkanteka.Title> visible = new ArrayList<>();
        for (Balkanteka.Title title : titles)
            if (year == 0 || title.year == year) visible.add(title);
        String title = getString(category.label);
        String scope = year == 0 ? getString(R.string.vod_catalog_intro) : Integer.toString(year);
        hotelPage(returnAction, title,
                (edition == null ? "Balkanteka 2" : getString(edition.label)) + " · " + scope);
        // The count is of titles left after the year filter, while the year chooser receives the
        // unfiltered list.
        addEntry(getString(R.string.balkanteka_years),
                getString(R.string.balkanteka_title_count, visible.size()),
                () -> chooseBalkantekaYear(titles, category, edition, returnAction));
        int safeStart = Math.min(start, Math.max(0, (visible.size() - 1) / MOVIES_PER_PAGE * MOVIES_PER_PAGE));
        int to = Math.min(safeStart + MOVIES_PER_PAGE, visible.size());
        // Return action for a title's detail page, so Back lands on this same page and year.
        Runnable again = () -> showBalkantekaTitles(category, edition, returnAction, year, safeStart);
        for (int index = safeStart; index < to; index++)
            addBalkantekaTitle(visible.get(index), again);
        addFeedNavigation(safeStart, to, visible.size(),
                target -> showBalkantekaTitles(category, edition, returnAction, year, target));
        focus(listFocus);
    }

    /**
     * The detail line is the year, followed by resume or watched text when the title has a direct
     * source.
     */
    private void addBalkantekaTitle(Balkanteka.Title title, Runnable returnAction) {
        String year = Integer.toString(title.year);
        if (title.movie.direct != null) year = resumeDetail(title.movie.direct, year);
        addPosterEntry(title.name, title.poster, year,
                () -> showBalkantekaTitle(title, returnAction));
    }

    /**
     * Year 0 goes first and is labelled "all years"; the remaining years follow in catalog order
     * without duplicates.
     */
    private void chooseBalkantekaYear(List<Balkanteka.Title> titles, Balkanteka.Category category,
                                      Balkanteka.Edition edition, Runnable returnAction) {
        Set<Integer> years = new LinkedHashSet<>();
        years.add(0);
        for (Balkanteka.Title title : titles) years.add(title.year);
        Integer[] values = years.toArray(new Integer[0]);
        String[] labels = new String[values.length];
        labels[0] = getString(R.string.balkanteka_all_years);
        for (int index = 1; index < values.length; index++)
            labels[index] = values[index].toString();
        present(new AlertDialog.Builder(this)
                .setTitle(R.string.balkanteka_years)
                .setItems(labels, (dialog, index) -> showBalkantekaTitles(
                        category, edition, returnAction, values[index], 0))
                .setNegativeButton(R.string.back, null)
                .create());
    }

    /**
     * A title is a collection, a season set or a single movie, in that order of checks. If none of
     * these added an entry, listFocus is still null; the page then says there is no stream and
     * offers only Back.
     */
    private void showBalkantekaTitle(Balkanteka.Title title, Runnable returnAction) {
        hotelPage(returnAction, title.name, Integer.toString(title.year));
        if (!title.summary.isEmpty()) body.addView(label(title.summary, 16, MUTED, false));
        if (!title.collection.isEmpty()) {
            Runnable again = () -> showBalkantekaTitle(title, returnAction);
            for (Balkanteka.Title film : title.collection)
                addBalkantekaTitle(film, again);
        } else if (!title.seasons.isEmpty()) {
            for (Map.Entry<Integer, List<Balkanteka.Episode>> season : title.seasons.entrySet())
                addEntry(getString(R.string.balkanteka_season, season.getKey()), "", () ->
                        showBalkantekaEpisodes(title, season.getKey(), season.getValue(), returnAction, 0));
        } else if (title.movie.available()) {
            addBalkantekaPlaybackEntry(getString(R.string.play),
                    title.movie.direct == null ? "" : resumeDetail(title.movie.direct, ""),
                    title.name, title.movie, () -> showBalkantekaTitle(title, returnAction));
        }
        if (listFocus == null) {
            body.addView(label(getString(R.string.balkanteka_no_stream), 16, GOLD, false));
            focus(addEntry(getString(R.string.back), "", returnAction));
        } else focus(listFocus);
    }

    /**
     * Shows one page of a season's episodes; Back returns to the title page. Episodes without a
     * usable stream are listed but only show a toast.
     */
    private void showBalkantekaEpisodes(Balkanteka.Title title, int season,
                                        List<Balkanteka.Episode> episodes, Runnable returnAction,
                                        int start) {
        Runnable again = () -> showBalkantekaTitle(title, returnAction);
        hotelPage(again, title.name, getString(R.string.balkanteka_season, season));
        int to = Math.min(start + MOVIES_PER_PAGE, episodes.size());
        for (int index = start; index < to; index++) {
            Balkanteka.Episode episode = episodes.get(index);
            Balkanteka.Playback playback = episode.video;
            if (playback.available()) {
                String detail = playback.direct == null ? "" : resumeDetail(playback.direct, "");
                addBalkantekaPlaybackEntry(episode.title, detail, episode.title, playback,
                        () -> showBalkantekaEpisodes(title, season, episodes, returnAction, start));
            } else {
                addEntry(episode.title, getString(R.string.balkanteka_no_stream), () ->
                        Toast.makeText(this, R.string.balkanteka_no_stream, Toast.LENGTH_SHORT).show());
            }
        }
        // listFocus is still null only when this page range holds no episodes.
        if (listFocus == null) addEntry(getString(R.string.back), "", again);
        addFeedNavigation(start, to, episodes.size(),
                target -> showBalkantekaEpisodes(title, season, episodes, returnAction, target));
        focus(listFocus);
    }

    /**
     * A click plays through the KODI app when the entry has such a link and lock-task rules allow
     * it. If that launch fails, or there is no link, the source chooser opens. A long click always
     * opens the chooser.
     */
    private void addBalkantekaPlaybackEntry(String title, String detail, String playbackTitle,
                                            Balkanteka.Playback playback, Runnable returnAction) {
        addEntry(title, detail, () -> {
            if (playback.kodi != null && !kodiBlockedByHotelMode()
                    && launchBalkantekaKodi(playback.kodi)) return;
            chooseBalkantekaSource(playbackTitle, playback, returnAction);
        }).setOnLongClickListener(view -> {
            chooseBalkantekaSource(playbackTitle, playback, returnAction);
            return true;
        });
    }

    /**
     * names and actions are filled in step, so the dialog index picks the matching action. Order:
     * the KODI link, the direct address and its alternatives as numbered sources, then embeds.
     * Each direct source plays as a one-item list.
     */
    private void chooseBalkantekaSource(String title, Balkanteka.Playback playback,
                                        Runnable returnAction) {
        List<String> names = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (playback.kodi != null) {
            names.add(getString(R.string.balkanteka_kodi));
            actions.add(() -> playBalkantekaInKodi(playback.kodi));
        }
        if (playback.direct != null) {
            List<Catalog.Source> sources = new ArrayList<>();
            sources.add(new Catalog.Source(playback.direct.url, playback.direct.mime));
            sources.addAll(playback.direct.alternatives);
            for (int index = 0; index < sources.size(); index++) {
                Catalog.Source source = sources.get(index);
                names.add(getString(R.string.balkanteka_direct_source, index + 1));
                Catalog.Item item = new Catalog.Item(playback.direct.title, playback.direct.group,
                        source.url, source.mime, false, "", "", playback.direct.subtitles,
                        Collections.emptyList(), playback.direct.progressId);
                actions.add(() -> play(Collections.singletonList(item), 0, Screen.VOD, returnAction));
            }
        }
        for (int index = 0; index < playback.embeds.size(); index++) {
            Balkanteka.Embed embed = playback.embeds.get(index);
            // Slot 0 is labelled the primary source; other slots are labelled as backups with
            // their slot number.
            String source = embed.slot == 0 ? getString(R.string.balkanteka_primary_source)
                    : getString(R.string.balkanteka_backup_source, embed.slot);
            names.add(source + " · MP4Upload (" + (index + 1) + ")");
            // The second Runnable lets the web player's source button reopen this chooser.
            actions.add(() -> showBalkantekaWeb(title, embed.url, returnAction,
                    () -> chooseBalkantekaSource(title, playback, returnAction)));
        }
        present(new AlertDialog.Builder(this)
                .setTitle(R.string.balkanteka_choose_source)
                .setItems(names.toArray(new String[0]),
                        (dialog, index) -> actions.get(index).run())
                .setNegativeButton(R.string.back, null)
                .create());
    }

    /**
     * If the explicit launch fails, openApp either starts the app normally or offers download
     * options.
     */
    private void playBalkantekaInKodi(Uri stream) {
        if (kodiBlockedByHotelMode()) {
            Toast.makeText(this, R.string.balkanteka_kodi_locked, Toast.LENGTH_LONG).show();
            return;
        }
        if (!launchBalkantekaKodi(stream)) openApp("Kodi", KODI);
    }

    /**
     * Limits this only while the task is locked. Then the KODI package must itself be lock-task
     * permitted, otherwise launching it would leave the pinned task.
     */
    private boolean kodiBlockedByHotelMode() {
        if (!lockedTask) return false;
        DevicePolicyManager policy = getSystemService(DevicePolicyManager.class);
        return policy == null || !policy.isLockTaskPermitted(KODI[0]);
    }

    /**
     * Targets the app's splash activity by explicit component with the stream as data. Returns
     * false when the app is missing or refuses the launch.
     */
    private boolean launchBalkantekaKodi(Uri stream) {
        Intent play = new Intent(Intent.ACTION_VIEW, stream)
                .setClassName(KODI[0], KODI[0] + ".Splash");
        try {
            startActivity(play);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    /**
     * Replaces the screen with an embedded web player. Lounge audio stops and the screen stays on
     * until closeBalkantekaWeb. The video frame blocks descendant focus, so remote keys reach the
     * controls instead of the page. A full-screen tap layer brings back the controls.
     * BalkantekaWebPlayer reports progress through updateBalkantekaControls.
     */
    private void showBalkantekaWeb(String title, String address, Runnable returnAction,
                                   Runnable sourceAction) {
        lounge.allow(false);
        layout(Screen.VOD_WEB, false);
        // layout adds its scroll view; it is removed because this screen stacks its own layers
        // directly on root.
        root.removeAllViews();
        returnFromBalkantekaWeb = returnAction;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root.setBackgroundColor(Color.BLACK);

        FrameLayout video = new FrameLayout(this);
        video.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        video.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        root.addView(video, match());
        View focusSink = new View(this);
        focusSink.setOnClickListener(view -> showBalkantekaControls(true));
        focusSink.setFocusable(false);
        focusSink.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(focusSink, match());
        TextView status = label(getString(R.string.loading), 15, WHITE, true);
        status.setPadding(dp(18), dp(10), dp(18), dp(10));
        status.setBackground(shape(0xe614263b, 0, 12));
        root.addView(status, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        LinearLayout controls = column();
        controls.setPadding(dp(24), dp(12), dp(24), dp(15));
        controls.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xa508111c, 0xff080f18}));
        TextView controlTitle = label(title, 18, WHITE, true);
        controlTitle.setSingleLine(true);
        controlTitle.setEllipsize(TextUtils.TruncateAt.END);
        controls.addView(controlTitle);

        LinearLayout timeline = row();
        timeline.setGravity(Gravity.CENTER_VERTICAL);
        balkantekaTimeline = new SeekBar(this);
        balkantekaTimeline.setId(View.generateViewId());
        balkantekaTimeline.setContentDescription(getString(R.string.balkanteka_seek));
        // Progress is in units of 1/10 000 of the duration. Example: for a 600 000 ms video,
        // progress 2 500 means 150 000 ms.
        balkantekaTimeline.setMax(10_000);
        balkantekaTimeline.setEnabled(false);
        balkantekaTimeline.setFocusableInTouchMode(true);
        balkantekaTimeline.setProgressTintList(ColorStateList.valueOf(GOLD));
        balkantekaTimeline.setSecondaryProgressTintList(ColorStateList.valueOf(0xff7d91aa));
        balkantekaTimeline.setThumbTintList(ColorStateList.valueOf(GOLD));
        StateListDrawable focusableTimeline = new StateListDrawable();
        focusableTimeline.addState(new int[] {android.R.attr.state_focused},
                shape(0x44203c58, GOLD, 10));
        focusableTimeline.addState(new int[] {}, shape(0, 0, 10));
        balkantekaTimeline.setBackground(focusableTimeline);
        balkantekaTimeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!fromUser) return;
                // Maps seek-bar progress to milliseconds. Example: duration 600 000 ms and
                // progress 5 000 give 300 000 ms.
                long target = balkantekaDuration * progress / bar.getMax();
                balkantekaTime.setText(time(target) + " / " + time(balkantekaDuration));
                showBalkantekaControls(false);
                // While the user drags, only the label follows; the seek happens once in
                // onStopTrackingTouch. Key presses seek at once.
                if (!balkantekaDragging && balkantekaWebPlayer != null)
                    balkantekaWebPlayer.seek(target);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                balkantekaDragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                balkantekaDragging = false;
                if (balkantekaWebPlayer != null)
                    balkantekaWebPlayer.seek(balkantekaDuration * bar.getProgress() / bar.getMax());
            }
        });
        timeline.addView(balkantekaTimeline, new LinearLayout.LayoutParams(0, dp(44), 1));
        balkantekaTime = label("0:00 / --:--", 14, WHITE, true);
        balkantekaTime.setPadding(dp(12), 0, 0, 0);
        timeline.addView(balkantekaTime);
        controls.addView(timeline);

        LinearLayout actions = row();
        balkantekaPlay = button(getString(R.string.play), this::toggleBalkantekaPlayback);
        balkantekaPlay.setId(View.generateViewId());
        balkantekaTimeline.setNextFocusDownId(balkantekaPlay.getId());
        addInline(actions, balkantekaPlay);
        // Closes the web player, rebuilds the list page it came from, then shows the source
        // chooser over that page.
        addInline(actions, button(getString(R.string.balkanteka_choose_source), () -> {
            closeBalkantekaWeb();
            returnAction.run();
            sourceAction.run();
        }));
        addInline(actions, button(getString(R.string.back), this::leaveBalkantekaWeb));
        // Up from any action button lands on the timeline.
        for (int index = 0; index < actions.getChildCount(); index++) {
            View action = actions.getChildAt(index);
            action.setNextFocusUpId(balkantekaTimeline.getId());
            action.setFocusableInTouchMode(true);
        }
        controls.addView(actions);
        root.addView(controls, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        balkantekaControls = controls;

        balkantekaWebPlayer = new BalkantekaWebPlayer(video, status, address,
                this::updateBalkantekaControls);
        showBalkantekaControls(true);
    }

    /**
     * Opens the address in any app that handles it and shows a toast when none does.
     */
    private void openBalkantekaLink(String address) {
        if (!openLink(address, null))
            Toast.makeText(this, R.string.balkanteka_no_browser, Toast.LENGTH_SHORT).show();
    }

    /**
     * Progress callback from the web player. It does nothing once the controls are closed. The
     * play/pause text changes only on a state change. The timeline moves only while the duration
     * is known and the controls are visible, and not during a drag.
     */
    private void updateBalkantekaControls(long position, long duration, long buffered,
                                          boolean playing) {
        if (balkantekaControls == null) return;
        boolean changedState = playing != balkantekaPlaying;
        balkantekaPlaying = playing;
        if (changedState)
            balkantekaPlay.setText(playing ? R.string.pause : R.string.play);

        balkantekaDuration = duration;
        balkantekaTimeline.setEnabled(duration > 0);
        if (duration > 0 && balkantekaControls.getVisibility() == View.VISIBLE) {
            long max = balkantekaTimeline.getMax();
            // One key press steps 10 s. Example: for a 600 000 ms video, 10 000 × 10 000 / 600 000
            // = 166 units, about 9.96 s. The step is at least 1.
            balkantekaTimeline.setKeyProgressIncrement(Math.max(1, (int) (10_000 * max / duration)));
            balkantekaTimeline.setSecondaryProgress((int) Math.min(max, buffered * max / duration));
            if (!balkantekaDragging) {
                balkantekaTimeline.setProgress((int) Math.min(max, position * max / duration));
                balkantekaTime.setText(time(position) + " / " + time(duration));
            }
        }
        // On a play/pause change, hidden controls reappear with Play focused; visible ones just
        // restart their hide timer.
        if (changedState)
            showBalkantekaControls(balkantekaControls.getVisibility() != View.VISIBLE);
    }

    private void toggleBalkantekaPlayback() {
        if (balkantekaWebPlayer == null) return;
        balkantekaWebPlayer.togglePlayback(balkantekaPlaying);
        showBalkantekaControls(false);
    }

    /**
     * The hide timer restarts on every call and is set only while playing, so paused video keeps
     * its controls on screen.
     */
    private void showBalkantekaControls(boolean focusPlay) {
        if (balkantekaControls == null) return;
        balkantekaControls.setVisibility(View.VISIBLE);
        if (focusPlay) focus(balkantekaPlay);
        clock.removeCallbacks(hideBalkantekaControls);
        if (balkantekaPlaying)
            clock.postDelayed(hideBalkantekaControls, 5_000);
    }

    /**
     * Focus moves to root first, so it does not stay on a view that is about to be hidden. A drag
     * in progress postpones hiding.
     */
    private void hideBalkantekaControls() {
        if (balkantekaControls == null || balkantekaDragging) return;
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        balkantekaControls.setVisibility(View.GONE);
    }

    /**
     * The return action is read before closeBalkantekaWeb clears it.
     */
    private void leaveBalkantekaWeb() {
        Runnable parent = returnFromBalkantekaWeb;
        closeBalkantekaWeb();
        if (parent != null) parent.run();
    }

    /**
     * Returns at once when no web player is open, so calling it again is harmless. It resets all
     * web-player state, and lounge audio comes back only if the activity is in the foreground and
     * licensed.
     */
    private void closeBalkantekaWeb() {
        if (balkantekaWebPlayer == null) return;
        balkantekaWebPlayer.close();
        balkantekaWebPlayer = null;
        clock.removeCallbacks(hideBalkantekaControls);
        balkantekaControls = null;
        balkantekaTimeline = null;
        balkantekaPlay = null;
        balkantekaTime = null;
        balkantekaDuration = 0;
        balkantekaPlaying = false;
        balkantekaDragging = false;
        returnFromBalkantekaWeb = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        lounge.allow(foreground && licensed);
    }

    /**
     * Uses the in-memory feed when it matches the address. Otherwise it reads only the saved
     * snapshot, without downloading, and offers an update when no snapshot can be read.
     */
    private void openVodFeed(String address, boolean series) {
        String title = getString(series ? R.string.vod_catalog_series : R.string.vod_catalog_movies);
        if (address.equals(lastVodFeedAddress) && lastVodFeed != null) {
            showFeedEntries(title, lastVodFeed.entries(series), series, 0);
            return;
        }
        hotelPage(this::showVod, title, getString(R.string.loading));
        FrameLayout pending = root;
        network.execute(() -> {
            VodFeed loaded = null;
            try {
                loaded = VodFeed.saved(address, vodSnapshot());
            } catch (IOException | JSONException ignored) {
            }
            VodFeed result = loaded;
            clock.post(() -> {
                if (isDestroyed() || root != pending || !licensed) return;
                if (result != null) {
                    lastVodFeed = result;
                    lastVodFeedAddress = address;
                }
                // Uses the cache only if it belongs to this address, whether it was just read or
                // set earlier.
                VodFeed feed = address.equals(lastVodFeedAddress) ? lastVodFeed : null;
                if (feed == null) {
                    hotelPage(this::showVod, title, getString(R.string.vod_catalog_unsaved));
                    focus(addEntry(getString(R.string.vod_catalog_update), "",
                            () -> updateVodFeed(address, () -> openVodFeed(address, series))));
                } else showFeedEntries(title, feed.entries(series), series, 0);
            });
        });
    }

    /**
     * Downloads the feed and saves the snapshot. The result is kept in memory only if the address
     * is still the configured catalog, since Settings may change during the download.
     */
    private void updateVodFeed(String address, Runnable returnAction) {
        hotelPage(this::showVod, getString(R.string.vod_catalog_update), getString(R.string.loading));
        FrameLayout pending = root;
        network.execute(() -> {
            VodFeed loaded = null;
            try {
                loaded = VodFeed.download(address, vodSnapshot());
            } catch (IOException | JSONException ignored) {
            }
            VodFeed result = loaded;
            clock.post(() -> {
                if (isDestroyed() || !licensed) return;
                if (result != null && address.equals(prefs.getString("vod_catalog_url", ""))) {
                    lastVodFeed = result;
                    lastVodFeedAddress = address;
                    unavailableVod.clear();
                }
                if (root == pending) {
                    returnAction.run();
                    Toast.makeText(this, result == null ? R.string.vod_catalog_unavailable
                            : R.string.vod_catalog_updated, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private AtomicFile vodSnapshot() {
        return new AtomicFile(new File(getFilesDir(), "vod-catalog.json"));
    }

    /**
     * Keeps an entry if any of its videos is not marked unavailable. The unfiltered list goes into
     * the return action, so each visit filters again with the current set.
     */
    private void showFeedEntries(String title, List<VodFeed.Entry> feedEntries, boolean series, int start) {
        List<VodFeed.Entry> entries = new ArrayList<>();
        for (VodFeed.Entry entry : feedEntries) {
            for (Catalog.Item video : entry.videos)
                if (!unavailableVod.contains(video.sourceKey())) {
                    entries.add(entry);
                    break;
                }
        }
        hotelPage(this::showVod, title, getString(entries.isEmpty()
                ? R.string.vod_catalog_empty : R.string.vod_catalog_intro));
        int safeStart = Math.min(start, Math.max(0, (entries.size() - 1) / MOVIES_PER_PAGE * MOVIES_PER_PAGE));
        Runnable again = () -> showFeedEntries(title, feedEntries, series, safeStart);
        int to = Math.min(entries.size(), safeStart + MOVIES_PER_PAGE);
        for (int index = safeStart; index < to; index++) {
            VodFeed.Entry entry = entries.get(index);
            String year = Integer.toString(entry.year);
            // For movies the resume or watched note comes from the entry's first video.
            if (!series) year = resumeDetail(entry.videos.get(0), year);
            addPosterEntry(entry, year, () -> {
                // A movie plays all its videos as one list starting at the first. A series opens
                // its episode list.
                if (series) showFeedEpisodes(entry, again, 0);
                else play(entry.videos, 0, Screen.VOD, again);
            });
        }
        addFeedNavigation(safeStart, to, entries.size(), target -> showFeedEntries(title, feedEntries, series, target));
        focus(listFocus);
    }

    private void addPosterEntry(VodFeed.Entry entry, String detail, Runnable action) {
        addPosterEntry(entry.title, entry.poster, detail, action);
    }

    /**
     * Adds a row with a placeholder image. vodPosters then loads the poster into that view, using
     * clock for main-thread delivery.
     */
    private void addPosterEntry(String titleText, String posterAddress, String detail,
                                Runnable action) {
        LinearLayout row = row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(5), dp(10), dp(5));
        ImageView poster = photo(R.drawable.home_video, null, ImageView.ScaleType.FIT_CENTER);
        poster.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(dp(66), dp(94));
        posterParams.rightMargin = dp(16);
        row.addView(poster, posterParams);

        LinearLayout texts = column();
        TextView title = label(titleText, 19, WHITE, true);
        title.setMaxLines(2);
        texts.addView(title);
        texts.addView(label(detail, 13, MUTED, false));
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.setContentDescription(titleText + ". " + detail);
        decorate(row, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(108));
        params.bottomMargin = dp(8);
        body.addView(row, params);
        if (listFocus == null) listFocus = row;
        vodPosters.load(posterAddress, poster, clock);
    }

    /**
     * A saved resume position wins over the watched flag. Example: position 754 000 ms gives "base
     * · " plus the resume text for 12:34.
     */
    private String resumeDetail(Catalog.Item item, String base) {
        long position = savedPosition(item);
        if (position > 0)
            return base + " · " + getString(R.string.resume_at, time(position));
        if (watch.getBoolean("watched:" + item.positionKey(), false))
            return base + " · " + getString(R.string.vod_catalog_watched);
        return base;
    }

    /**
     * Episode indexes refer to the filtered list, which is also the play list, so playback and
     * paging skip unavailable episodes.
     */
    private void showFeedEpisodes(VodFeed.Entry entry, Runnable returnAction, int start) {
        hotelPage(returnAction, entry.title, Integer.toString(entry.year));
        List<Catalog.Item> episodes = new ArrayList<>();
        for (Catalog.Item episode : entry.videos)
            if (!unavailableVod.contains(episode.sourceKey())) episodes.add(episode);
        int safeStart = Math.min(start, Math.max(0, (episodes.size() - 1) / MOVIES_PER_PAGE * MOVIES_PER_PAGE));
        int to = Math.min(episodes.size(), safeStart + MOVIES_PER_PAGE);
        for (int index = safeStart; index < to; index++) {
            Catalog.Item episode = episodes.get(index);
            int selected = index;
            addEntry(episode.title, resumeDetail(episode, episode.group), () ->
                    play(episodes, selected, Screen.VOD, () -> showFeedEpisodes(entry, returnAction, safeStart)));
        }
        addFeedNavigation(safeStart, to, episodes.size(), target -> showFeedEpisodes(entry, returnAction, target));
        focus(listFocus);
    }

    /**
     * Adds Next and Previous entries as needed. Previous goes back one full page: start 80 gives
     * 40. When nothing focusable was added, a Back entry appears, using the hotelBack set by the
     * page being built.
     */
    private void addFeedNavigation(int start, int end, int total, VodPage page) {
        if (end < total) addEntry(getString(R.string.vod_catalog_next), "", () -> page.show(end));
        if (start > 0) addEntry(getString(R.string.vod_catalog_previous), "",
                () -> page.show(start - MOVIES_PER_PAGE));
        if (listFocus == null) focus(addEntry(getString(R.string.back), "", hotelBack));
    }

    private interface VodPage {
        void show(int start);
    }

    /**
     * Two rows of three; an empty View fills the last slot so all cards share the same width.
     */
    private void showApps(boolean fromSettings) {
        appsFromSettings = fromSettings;
        page(Screen.APPS, getString(R.string.apps), getString(R.string.apps_intro));
        LinearLayout row = row();
        View first = appEntry(row, "SmartTube", R.string.youtube_client,
                R.drawable.brand_smarttube, SMARTTUBE);
        appEntry(row, "YouTube", R.string.official_youtube, R.drawable.brand_youtube, YOUTUBE);
        appEntry(row, "RTS Planeta", R.string.rts_details, R.drawable.brand_rts, RTS);
        body.addView(row);
        gap(body, 12);
        row = row();
        appEntry(row, "Kodi", R.string.media_center, R.drawable.brand_kodi, KODI);
        appEntry(row, "Jellyfin", R.string.personal_library, R.drawable.brand_jellyfin, JELLYFIN);
        addHotelCard(row, new View(this));
        body.addView(row);
        focus(first);
    }

    private View appEntry(LinearLayout row, String name, int description, int icon,
                          String[] packages) {
        String status = appIntent(packages) == null
                ? getString(R.string.download_app) : getString(R.string.installed);
        return addIconCard(row, name, status, getString(description), icon,
                () -> openApp(name, packages));
    }

    /**
     * Returns the first package that has a TV launcher intent, falling back to a normal launch
     * intent; null means none is installed.
     */
    private Intent appIntent(String[] packages) {
        PackageManager pm = getPackageManager();
        for (String packageName : packages) {
            Intent intent = pm.getLeanbackLaunchIntentForPackage(packageName);
            if (intent == null) intent = pm.getLaunchIntentForPackage(packageName);
            if (intent != null) return intent;
        }
        return null;
    }

    /**
     * An installed app starts directly only outside hotel mode, or from the apps page opened via
     * Settings. Otherwise a dialog offers a QR code or a download. The QR page returns to the
     * live, video or apps page, depending on where the request came from.
     */
    private void openApp(String name, String[] packages) {
        Intent app = appIntent(packages);
        if (app != null && (!hotel() || screen == Screen.APPS && appsFromSettings)) {
            try {
                startActivity(app);
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
            }
        }
        String play = "https://play.google.com/store/apps/details?id=" + packages[0];
        String download;
        switch (name) {
            case "SmartTube":
                download = "https://smarttubeapp.github.io/";
                break;
            case "Kodi":
                download = "https://kodi.tv/download/android/";
                break;
            case "Jellyfin":
                download = "https://github.com/jellyfin/jellyfin-androidtv/releases/latest";
                break;
            default:
                download = play;
                break;
        }
        Runnable returnAction = screen == Screen.VOD ? this::showVod
                : screen == Screen.LIVE ? () -> showLive(null)
                : () -> showApps(appsFromSettings);
        String officialDownload = download;
        Runnable showQr = () -> showQr(name, officialDownload,
                getString(R.string.download_scan), returnAction);
        present(new AlertDialog.Builder(this)
                .setTitle(name)
                .setMessage(R.string.download_hint)
                .setNegativeButton(R.string.back, null)
                .setNeutralButton(R.string.download_qr, (dialog, which) -> showQr.run())
                .setPositiveButton(R.string.official_download, (dialog, which) -> {
                    // For one app name the store attempt is skipped. For the others the store app
                    // is tried first, then any handler for the download link, and finally the QR
                    // page.
                    if ("SmartTube".equals(name) || !openLink(play, "com.android.vending"))
                        if (!openLink(officialDownload, null)) showQr.run();
                })
                .create());
    }

    /**
     * Opens an address, limited to packageName when given. Returns false if no matching activity
     * exists or the launch is refused.
     */
    private boolean openLink(String address, String packageName) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        if (packageName != null) link.setPackage(packageName);
        try {
            startActivity(link);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    /**
     * Background music is on unless it was explicitly turned off.
     */
    private boolean backgroundMusic() {
        return prefs.getBoolean("background_music", true);
    }

    /**
     * Builds the music page: lounge controls, then a tile grid of stations, the optional custom
     * radio and the built-in tracks.
     */
    private void showAudio() {
        page(Screen.AUDIO, getString(R.string.music), getString(R.string.music_intro));
        audioStatus = label("", 15, GOLD, true);
        body.addView(audioStatus);
        updateAudioStatus();
        gap(body, 8);
        LinearLayout controls = row();
        addInline(controls, button(getString(R.string.hotel_lounge), lounge::playLounge));
        addMuteButton(controls);
        addInline(controls, button(getString(R.string.stop_music), lounge::stop));
        body.addView(controls);
        gap(body, 9);
        GridLayout catalog = new GridLayout(this);
        // Column count from screen width. Example: 960 dp gives (960 − 86) / 133 = 6, clamped to
        // 5; 300 dp gives 1, raised to 2.
        int columns = Math.max(2, Math.min(5, (getResources()
                .getConfiguration().screenWidthDp - 86) / 133));
        catalog.setColumnCount(columns);
        body.addView(catalog, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Locale current = Locale.forLanguageTag(LANGUAGE_TAGS[selectedLanguage()]);
        for (RadioDirectory.Station station : stations) {
            addAudioTile(catalog, station.title, station.details(getResources(), current),
                    station.badge(), station.genre.badgeColor(),
                    () -> lounge.playRadio(station.title, station.url));
        }
        String custom = prefs.getString("radio_url", "");
        if (!custom.isEmpty()) {
            String title = getString(R.string.radio_custom);
            addAudioTile(catalog, title, getString(R.string.radio_live),
                    "FM", 0xff24496a, () -> lounge.playRadio(title, custom));
        }
        for (LoungeAudio.Track track : LoungeAudio.TRACKS) {
            addAudioTile(catalog, track.title, getString(track.genre) + " · Kevin MacLeod",
                    "♪", 0xff264d49, () -> lounge.playTrack(track));
        }
        gap(body, 9);
        addEntry(getString(R.string.media_credits), "Kevin MacLeod · Blender Studio",
                () -> showCredits(this::showAudio));
        focus(catalog.getChildAt(0));
    }

    /**
     * Uses the station logo found by title when there is one, otherwise a coloured text badge.
     * Width 0 with column weight 1 makes every tile in a row equally wide.
     */
    private void addAudioTile(GridLayout catalog, String title, String detail, String badge,
                              int badgeColor, Runnable action) {
        LinearLayout tile = column();
        tile.setPadding(dp(6), dp(6), dp(6), dp(6));
        tile.setGravity(Gravity.CENTER);
        Bitmap logo = stationLogos.find(title);
        View mark;
        if (logo == null) {
            TextView fallback = label(badge, 16, WHITE, true);
            fallback.setGravity(Gravity.CENTER);
            fallback.setBackground(shape(badgeColor, 0x559aafc3, 10));
            mark = fallback;
        } else mark = stationLogo(logo);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        tile.addView(mark, new LinearLayout.LayoutParams(
                logo == null ? dp(58) : dp(90), dp(38)));
        gap(tile, 4);
        TextView name = label(title, 14, WHITE, true);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(name, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tile.setContentDescription(title + ". " + detail);
        decorate(tile, action);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
        params.width = 0;
        params.height = dp(90);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        catalog.addView(tile, params);
    }

    /**
     * Also keeps the button in audioMute, so updateAudioStatus can flip its text when the mute
     * state changes.
     */
    private void addMuteButton(LinearLayout row) {
        audioMute = button(getString(lounge.isMuted()
                ? R.string.audio_unmute : R.string.audio_mute), lounge::toggleMute);
        addInline(row, audioMute);
    }

    /**
     * Called by LoungeAudio at any time, including on screens without audio views, hence the null
     * checks. The status hides while nothing is playing and shows connecting or now-playing text
     * otherwise.
     */
    private void updateAudioStatus() {
        if (lounge == null) return;
        if (audioMute != null)
            audioMute.setText(lounge.isMuted() ? R.string.audio_unmute : R.string.audio_mute);
        if (audioStatus == null) return;
        String title = lounge.title();
        audioStatus.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
        if (!title.isEmpty())
            audioStatus.setText(getString(lounge.isConnecting()
                    ? R.string.audio_connecting : R.string.audio_now, title));
    }

    /**
     * Static credits page with a Back button that runs returnAction.
     */
    private void showCredits(Runnable returnAction) {
        hotelPage(returnAction, getString(R.string.media_credits), "");
        body.addView(label(getString(R.string.music_credits), 18, WHITE, false));
        gap(body, 14);
        body.addView(label(getString(R.string.film_credits), 18, WHITE, false));
        gap(body, 14);
        body.addView(label("Glass Half, Sintel · Blender Foundation · CC BY 3.0\n"
                + "The Daily Dweebs · Blender Foundation · CC BY 4.0\n"
                + "Elephants Dream · Blender Foundation / Netherlands Media Art Institute · CC BY 2.5\n"
                + "Yellowstone · National Park Service · " + getString(R.string.public_domain_video),
                16, WHITE, false));
        gap(body, 14);
        body.addView(label("The #OO Radio · rynothebearded.com", 15, MUTED, false));
        gap(body, 20);
        View back = hotelButton(body, getString(R.string.back), returnAction);
        focus(back);
    }

    private void showGames() {
        page(Screen.GAMES, getString(R.string.games), getString(R.string.games_intro));
        addEntry(getString(R.string.merge_game), getString(R.string.merge_desc), () -> showGame(true));
        addEntry(getString(R.string.tic_game), getString(R.string.tic_desc), () -> showGame(false));
        // Each offline game opens on a GAME screen, so Back returns to the games list.
        for (OfflineGameBoard.Game offline : OfflineGameBoard.Game.values()) {
            addEntry(getString(offline.title), getString(offline.hint), () -> {
                page(Screen.GAME, getString(offline.title), getString(offline.hint));
                OfflineGameBoard board = new OfflineGameBoard(this, offline);
                body.addView(board, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(298)));
                focus(board);
            });
        }
        focus(listFocus);
    }

    private void showGame(boolean merge) {
        page(Screen.GAME, getString(merge ? R.string.merge_game : R.string.tic_game),
                merge ? getString(R.string.merge_instructions) : getString(R.string.tic_instructions));
        // The board receives the watch preferences of the current mode.
        GameBoard board = new GameBoard(this, merge, watch);
        body.addView(board, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(280)));
        focus(board);
    }

    /**
     * Built as a HOTEL page so Back goes home; the music and games screens return here.
     */
    private void showEntertainment() {
        hotelPage(this::showHome, getString(R.string.guest_entertainment), "");
        LinearLayout row = row();
        addHomeCard(row, R.string.music, R.drawable.home_music, null, this::showAudio);
        addHomeCard(row, R.string.games, R.drawable.home_games,
                getString(R.string.guest_offline_games), this::showGames);
        row.setMinimumHeight(dp(114));
        body.addView(row);
        focus(listFocus);
    }

    private void showGuestInfo() {
        hotelPage(this::showHome, getString(R.string.guest_info), "Glavna 1, 11000 Primerovo");
        LinearLayout row = row();
        View first = addIconCard(row, getString(R.string.reception), receptionCaption(),
                getString(R.string.guest_reception_card), R.drawable.home_reception,
                () -> showReception(this::showGuestInfo));
        addIconCard(row, getString(R.string.guest_emergency), "112 · 192 · 193 · 194",
                getString(R.string.guest_emergency_card), R.drawable.info_emergency,
                this::showEmergencyNumbers);
        body.addView(row);
        gap(body, 12);
        row = row();
        addIconCard(row, getString(R.string.guest_transport), "", getString(R.string.guest_transport_card),
                R.drawable.info_taxi, this::showGuestTransport);
        addIconCard(row, getString(R.string.local_guide), "",
                getString(R.string.guest_guide_card), R.drawable.home_explore,
                () -> showLocalGuide(null));
        body.addView(row);
        // Set after the page is built, because layout clears it. The reception caption then
        // updates when reception opens or closes.
        receptionRefresh = this::showGuestInfo;
        focus(first);
    }

    private void showEmergencyNumbers() {
        hotelPage(this::showGuestInfo, getString(R.string.guest_emergency),
                getString(R.string.guest_emergency_intro));
        LinearLayout row = row();
        View first = addEmergencyCard(row, R.string.guest_emergency_all, "112",
                R.string.guest_emergency_all_detail);
        addEmergencyCard(row, R.string.guest_ambulance, "194",
                R.string.guest_ambulance_detail);
        body.addView(row);
        gap(body, 12);
        row = row();
        addEmergencyCard(row, R.string.guest_police, "192", R.string.guest_police_detail);
        addEmergencyCard(row, R.string.guest_fire, "193", R.string.guest_fire_detail);
        body.addView(row);
        gap(body, 12);
        body.addView(label("Glavna 1, 11000 Primerovo", 16, WHITE, true));
        focus(first);
    }

    /**
     * Card with a large number; a click shows the number and the hotel address in a dialog.
     */
    private View addEmergencyCard(LinearLayout row, int nameRes, String number,
                                  int detailRes) {
        String name = getString(nameRes);
        LinearLayout card = column();
        card.setMinimumHeight(dp(106));
        card.setPadding(dp(16), dp(9), dp(16), dp(9));
        card.addView(label(number, 34, GOLD, true));
        card.addView(label(name, 17, WHITE, true));
        card.addView(label(getString(detailRes), 13, MUTED, false));
        card.setContentDescription(name + " " + number);
        decorate(card, () -> info(name + " · " + number,
                getString(R.string.guest_emergency_intro) + "\n\n"
                        + "Glavna 1, 11000 Primerovo"));
        addHotelCard(row, card);
        return card;
    }

    private void showGuestTransport() {
        hotelPage(this::showGuestInfo, getString(R.string.guest_transport),
                getString(R.string.guest_transport_intro));
        addTaxiContact("Crveni Taxi", "+381 22 636 616", "+38122636616");
        addTaxiContact("Crveni Taxi · Viber", "+381 65 263 6616", "+381652636616");
        addTaxiContact("Delfin Taxi", "+381 64 164 0749", "+381641640749");
        addEntry(getString(R.string.guide_hotel_address), "Glavna 1, 11000 Primerovo",
                () -> showGuidePlace(LocalGuide.HOTEL, this::showGuestTransport));
        addEntry(getString(R.string.guest_public_transport),
                getString(R.string.guest_public_transport_detail), () ->
                        showGuideSection(LocalGuide.Section.PRACTICAL, null,
                                this::showGuestTransport));
        focus(listFocus);
    }

    /**
     * Encodes a tel: URI in the QR code, so a phone can dial the number by scanning it.
     */
    private void addTaxiContact(String company, String number, String phoneNumber) {
        addEntry(company, number, () -> showQr(company, "tel:" + phoneNumber,
                getString(R.string.guest_taxi_qr, number), this::showGuestTransport));
    }

    /**
     * The first two sections go in the top row and the rest in the second. icons is indexed by
     * section ordinal, so every section needs an entry here. A selected section regains focus when
     * the user comes back from it.
     */
    private void showLocalGuide(LocalGuide.Section selected) {
        hotelPage(this::showGuestInfo, getString(R.string.local_guide),
                getString(R.string.guide_intro));
        View first = addEntry(getString(R.string.guest_city_title),
                getString(R.string.guest_city_teaser), this::showCityStory);
        LinearLayout firstRow = row();
        LinearLayout secondRow = row();
        int[] icons = {
                R.drawable.guide_city,
                R.drawable.guide_nature,
                R.drawable.guide_dining,
                R.drawable.guide_practical
        };
        for (LocalGuide.Section section : LocalGuide.Section.values()) {
            LinearLayout row = section.ordinal() < 2 ? firstRow : secondRow;
            View card = addIconCard(row, getString(section.title), "",
                    getString(section.hint), icons[section.ordinal()],
                    () -> showGuideSection(section, null));
            if (section == selected) first = card;
        }
        body.addView(firstRow);
        gap(body, 12);
        body.addView(secondRow);
        focus(first);
    }

    private void showCityStory() {
        hotelPage(() -> showLocalGuide(null),
                getString(R.string.guest_city_title), getString(R.string.guest_city_location));
        int[] paragraphs = {
                R.string.guest_city_history,
                R.string.guest_city_emperors,
                R.string.guest_city_today
        };
        for (int paragraph : paragraphs) {
            body.addView(label(getString(paragraph), 17, WHITE, false));
            gap(body, 14);
        }
        addEntry(getString(R.string.guide_city), getString(R.string.guide_city_hint),
                () -> showGuideSection(LocalGuide.Section.CITY, null, this::showCityStory));
        addEntry(getString(R.string.guest_city_source), "serbia.travel",
                () -> showQr(getString(R.string.guest_city_source),
                        "https://www.serbia.travel/sr-lat/sirmijum/",
                        getString(R.string.website_scan), this::showCityStory));
        focus(listFocus);
    }

    private void showGuideSection(LocalGuide.Section section, LocalGuide.Place selected) {
        showGuideSection(section, selected, () -> showLocalGuide(section));
    }

    /**
     * Lists the section's places. Focus goes to the first place or to the one being returned to.
     */
    private void showGuideSection(LocalGuide.Section section, LocalGuide.Place selected,
                                  Runnable returnAction) {
        hotelPage(returnAction, getString(section.title), "");
        body.addView(label(getString(section.note), 16, GOLD, false));
        gap(body, 12);
        View first = null;
        for (LocalGuide.Place place : section.places) {
            View entry = addEntry(getString(place.title), place.address,
                    () -> showGuidePlace(place,
                            () -> showGuideSection(section, place, returnAction)));
            if (first == null || place == selected) first = entry;
        }
        focus(first);
    }

    /**
     * Shows place details with a map QR button; Back returns through returnAction.
     */
    private void showGuidePlace(LocalGuide.Place place, Runnable returnAction) {
        String title = getString(place.title);
        hotelPage(returnAction, title, place.address);
        body.addView(label(getString(place.detail), 20, WHITE, false));
        gap(body, 20);
        LinearLayout row = row();
        View map = button(getString(R.string.guide_map_qr),
                () -> showQr(title, place.mapUrl(),
                        getString(R.string.guide_map_hint),
                        () -> showGuidePlace(place, returnAction)));
        addInline(row, map);
        addInline(row, button(getString(R.string.back), returnAction));
        body.addView(row);
        focus(map);
    }

    private void showHotel() {
        hotelPage(this::showHome, getString(R.string.hotel_offers), getString(R.string.hotel_offers_intro));
        LinearLayout row = row();
        View first = addPhotoCard(row, getString(R.string.rooms), getString(R.string.rooms_types),
                R.drawable.hotel_standard, this::showRooms);
        addPhotoCard(row, getString(HotelContent.POOL.title), getString(HotelContent.POOL.summary),
                HotelContent.POOL.photo, () -> showOffer(HotelContent.POOL, this::showHotel));
        addPhotoCard(row, getString(HotelContent.SPA.title), getString(HotelContent.SPA.summary),
                HotelContent.SPA.photo, () -> showOffer(HotelContent.SPA, this::showHotel));
        body.addView(row);
        gap(body, 12);
        row = row();
        addServiceCard(row, getString(R.string.food), getString(R.string.food_shortcut),
                () -> showFood(this::showHotel));
        addServiceCard(row, getString(R.string.packages), getString(R.string.packages_shortcut),
                this::showPackages);
        addServiceCard(row, getString(R.string.reception_wifi), getString(HotelContent.RECEPTION_HOURS),
                () -> showReception(this::showHotel));
        body.addView(row);
        focus(first);
    }

    /**
     * Sets the back action before building the page. onBackPressed and addFeedNavigation read it
     * while the screen is HOTEL.
     */
    private void hotelPage(Runnable backAction, String title, String intro) {
        hotelBack = backAction;
        page(Screen.HOTEL, title, intro);
    }

    private void showRooms() {
        showRooms(null);
    }

    /**
     * selectedOffer restores focus to the room card the user came back from; null focuses the
     * first card.
     */
    private void showRooms(HotelContent.Offer selectedOffer) {
        hotelPage(this::showHotel, getString(R.string.rooms), getString(R.string.rooms_intro));
        LinearLayout row = row();
        View first = null;
        for (HotelContent.Offer offer : HotelContent.ROOMS) {
            View card = addPhotoCard(row, getString(offer.title), getString(offer.summary),
                    offer.photo, () -> showOffer(offer, () -> showRooms(offer)));
            if (offer == selectedOffer) first = card;
        }
        body.addView(row);
        focus(first == null ? row.getChildAt(0) : first);
    }

    /**
     * Photo and details share the row 12 : 9. The second-photo button appears only when an
     * alternate photo resource is set, where 0 means none.
     */
    private void showOffer(HotelContent.Offer offer, Runnable returnAction) {
        String title = getString(offer.title);
        hotelPage(returnAction, title, getString(offer.summary));
        Runnable again = () -> showOffer(offer, returnAction);
        LinearLayout row = row();
        ImageView photo = photo(offer.photo, title, ImageView.ScaleType.CENTER_CROP);
        photo.setBackground(shape(INK, 0, 12));
        photo.setClipToOutline(true);
        row.addView(photo, new LinearLayout.LayoutParams(0, dp(245), 12));

        LinearLayout details = column();
        details.setPadding(dp(20), dp(6), 0, 0);
        details.addView(label(getString(offer.description), 19, WHITE, false));
        gap(details, 11);
        details.addView(label(getString(offer.note), 13, MUTED, false));
        gap(details, 17);
        View first = hotelButton(details, getString(R.string.enlarge_photo),
                () -> showGallery(offer, false, again));
        if (offer.alternatePhoto != 0)
            hotelButton(details, getString(R.string.second_photo),
                    () -> showGallery(offer, true, again));
        hotelButton(details, getString(R.string.ask_reception), () -> showRequest(title, again));
        row.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 9));
        body.addView(row);
        focus(first);
    }

    private void showGallery(HotelContent.Offer offer, boolean alternate, Runnable returnAction) {
        String title = getString(offer.title);
        hotelPage(returnAction, title, "");
        LinearLayout row = row();
        row.addView(photo(alternate ? offer.alternatePhoto : offer.photo, title,
                ImageView.ScaleType.FIT_CENTER), new LinearLayout.LayoutParams(0, dp(315), 1));
        LinearLayout actions = column();
        actions.setPadding(dp(16), 0, 0, 0);
        View first = hotelButton(actions, getString(R.string.back_to_offer), returnAction);
        if (offer.alternatePhoto != 0)
            hotelButton(actions, getString(alternate ? R.string.first_photo : R.string.second_photo),
                    () -> showGallery(offer, !alternate, returnAction));
        row.addView(actions, new LinearLayout.LayoutParams(dp(194), ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(row);
        focus(first);
    }

    /**
     * Lists ordering options. Most open the guest portal QR; the menu QR appears only when a menu
     * link is saved. receptionRefresh redraws the page so the open or closed hint stays current.
     */
    private void showFood(Runnable returnAction) {
        String kitchen = prefs.getString("hotel_kitchen", "");
        String menu = prefs.getString("hotel_menu", "");
        String reception = receptionCaption();
        hotelPage(returnAction, getString(R.string.food), kitchen.isEmpty() ? reception
                : getString(R.string.kitchen_status, kitchen) + "  ·  " + reception);
        Runnable again = () -> showFood(returnAction);
        Runnable portal = () -> showContactQr(getString(R.string.guest_portal),
                HotelContent.GUEST_PORTAL,
                getString(R.string.guest_portal_steps), again);
        addEntry(getString(R.string.order_portal), getString(receptionOpen()
                ? R.string.order_portal_hint : R.string.contact_closed_hint), portal);
        if (!menu.isEmpty()) addEntry(getString(R.string.open_menu),
                getString(R.string.open_menu_hint), () -> showQr(getString(R.string.menu), menu,
                        getString(R.string.menu_scan), again));
        addEntry(getString(R.string.breakfast), getString(R.string.breakfast_detail), portal);
        addEntry(getString(R.string.refreshments), getString(R.string.refreshments_detail), portal);
        addEntry(getString(R.string.group_food), getString(R.string.group_food_detail), portal);
        body.addView(label(getString(R.string.check_order), 15, MUTED, false));
        receptionRefresh = again;
        focus(listFocus);
    }

    private void showPackages() {
        hotelPage(this::showHotel, getString(R.string.packages), getString(R.string.packages_intro));
        addEntry(getString(R.string.full_spa), getString(R.string.full_spa_detail),
                () -> showRequest(getString(R.string.full_spa_request), this::showPackages));
        addEntry(getString(R.string.private_spa), getString(R.string.private_spa_detail),
                () -> showRequest(getString(R.string.private_spa), this::showPackages));
        addEntry(getString(R.string.events), getString(R.string.events_detail),
                () -> showRequest(getString(R.string.events_request), this::showPackages));
        addEntry(getString(R.string.long_stays), getString(R.string.long_stays_detail),
                () -> showRequest(getString(R.string.long_stays_request), this::showPackages));
        focus(listFocus);
    }

    /**
     * When reception is closed, only an explanation and Back are shown; contact options are added
     * only while it is open.
     */
    private void showReception(Runnable returnAction) {
        hotelPage(returnAction, getString(R.string.reception), receptionCaption());
        body.addView(label("Glavna 1, 11000 Primerovo", 18, WHITE, false));
        gap(body, 8);
        body.addView(label(getString(R.string.guest_reception_detail), 16, WHITE, false));
        gap(body, 8);
        String network = prefs.getString("hotel_wifi", "");
        body.addView(label(network.isEmpty() ? getString(R.string.wifi_reception)
                : getString(R.string.network_status, network), 15, MUTED, false));
        gap(body, 14);
        Runnable again = () -> showReception(returnAction);
        receptionRefresh = again;
        if (!receptionOpen()) {
            body.addView(label(getString(R.string.contact_closed_hint), 16, MUTED, false));
            gap(body, 14);
            focus(hotelButton(body, getString(R.string.back), returnAction));
            return;
        }
        addEntry(getString(R.string.write_reception), getString(R.string.write_reception_detail),
                () -> showRequest(getString(R.string.reception), again));
        addEntry(getString(R.string.call_reception), "+381 11 555 0100",
                () -> showContactQr(getString(R.string.reception_call_title),
                        "tel:+381115550100", getString(R.string.scan_or_call,
                                "+381 11 555 0100"), again));
        addEntry(getString(R.string.website), "hotel.example",
                () -> showContactQr(getString(R.string.website_title),
                        "https://www.hotel.example/", getString(R.string.website_scan), again));
        focus(listFocus);
    }

    /**
     * While reception is closed, the request becomes the closed page. Otherwise it offers a
     * messaging link when one is configured, a second messaging draft and a call QR, all carrying
     * the request title and room number.
     */
    private void showRequest(String requestTitle, Runnable returnAction) {
        if (!receptionOpen()) {
            showClosed(returnAction);
            return;
        }
        hotelPage(returnAction, getString(R.string.send_request), requestTitle);
        String telegram = prefs.getString("hotel_telegram", "");
        String room = prefs.getString("hotel_room", "");
        Runnable again = () -> showRequest(requestTitle, returnAction);
        receptionRefresh = again;
        if (!telegram.isEmpty())
            addEntry("Telegram", getString(R.string.telegram_scan),
                    () -> showContactQr("Telegram", HotelContent.messageLink(
                                    true, telegram, requestTitle, room, getResources()),
                            getString(R.string.telegram_steps), again));
        addEntry("WhatsApp", "+381 11 555 0100  ·  " + getString(R.string.whatsapp_draft_hint),
                () -> showContactQr("WhatsApp", HotelContent.messageLink(
                                false, "", requestTitle, room, getResources()),
                        getString(R.string.whatsapp_steps), again));
        addEntry(getString(R.string.call_reception), getString(HotelContent.RECEPTION_HOURS),
                () -> showContactQr(getString(R.string.reception_call_title),
                        "tel:+381115550100",
                        getString(R.string.scan_or_call, "+381 11 555 0100"), again));
        body.addView(label(getString(R.string.reception_confirms), 14, MUTED, false));
        focus(listFocus);
    }

    private boolean receptionOpen() {
        return HotelContent.receptionOpen(System.currentTimeMillis());
    }

    private String receptionCaption() {
        return getString(receptionOpen() ? HotelContent.RECEPTION_HOURS : R.string.reception_closed);
    }

    /**
     * Runs the page's refresh only when the open state actually flips, not on every one-second
     * tick.
     */
    private void updateReception() {
        boolean open = receptionOpen();
        if (open == receptionState) return;
        receptionState = open;
        if (receptionRefresh != null) receptionRefresh.run();
    }

    private void showClosed(Runnable returnAction) {
        hotelPage(returnAction, getString(R.string.reception), getString(R.string.reception_closed));
        body.addView(label(getString(R.string.contact_closed_hint), 16, MUTED, false));
        gap(body, 16);
        focus(hotelButton(body, getString(R.string.back), returnAction));
    }

    /**
     * receptionRefresh is set after showQr, because showQr rebuilds the page through layout, which
     * clears it. Once reception closes, the QR page switches to the closed notice.
     */
    private void showContactQr(String title, String address, String instructions,
                               Runnable returnAction) {
        if (!receptionOpen()) {
            showClosed(returnAction);
            return;
        }
        showQr(title, address, instructions, returnAction);
        receptionRefresh = () -> showClosed(returnAction);
    }

    /**
     * QR image of fixed size on the left, with instructions and a Back button on the right.
     */
    private void showQr(String title, String address, String instructions, Runnable returnAction) {
        hotelPage(returnAction, title, "");
        LinearLayout row = row();
        ImageView image = new ImageView(this);
        int size = dp(262);
        image.setImageBitmap(QrImage.create(address, size));
        image.setContentDescription(getString(R.string.qr_accessibility, title));
        row.addView(image, new LinearLayout.LayoutParams(size, size));
        LinearLayout details = column();
        details.setPadding(dp(27), dp(10), 0, 0);
        details.addView(label(instructions, 20, WHITE, false));
        gap(details, 22);
        View back = hotelButton(details, getString(R.string.back), returnAction);
        row.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body.addView(row);
        focus(back);
    }

    private ImageView photo(int resource, String description, ImageView.ScaleType scale) {
        ImageView view = new ImageView(this);
        view.setImageResource(resource);
        view.setContentDescription(description);
        view.setScaleType(scale);
        return view;
    }

    private View hotelButton(LinearLayout parent, String label, Runnable action) {
        TextView view = button(label, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
        params.bottomMargin = dp(8);
        parent.addView(view, params);
        return view;
    }

    private View addPhotoCard(LinearLayout row, String title, String subtitle, int photoId,
                              Runnable action) {
        LinearLayout card = column();
        card.setPadding(dp(8), dp(8), dp(8), dp(10));
        ImageView view = photo(photoId, title, ImageView.ScaleType.CENTER_CROP);
        view.setBackground(shape(INK, 0, 7));
        view.setClipToOutline(true);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(112)));
        gap(card, 6);
        card.addView(label(title, 17, WHITE, true));
        card.addView(label(subtitle, 13, MUTED, false));
        card.setContentDescription(title + ". " + subtitle);
        decorate(card, action);
        addHotelCard(row, card);
        return card;
    }

    private void addServiceCard(LinearLayout row, String title, String subtitle, Runnable action) {
        View card = tile(title, subtitle, action);
        card.setMinimumHeight(dp(67));
        addHotelCard(row, card);
    }

    private View addIconCard(LinearLayout row, String title, String status, String description,
                             int iconId, Runnable action) {
        LinearLayout card = row();
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setMinimumHeight(dp(104));
        card.setPadding(dp(14), dp(12), dp(12), dp(12));
        ImageView icon = photo(iconId, null, ImageView.ScaleType.FIT_CENTER);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        icon.setBackground(shape(INK, 0, 12));
        icon.setPadding(dp(9), dp(9), dp(9), dp(9));
        card.addView(icon, new LinearLayout.LayoutParams(dp(59), dp(59)));
        LinearLayout text = column();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = dp(12);
        text.addView(label(title, 18, WHITE, true));
        if (!status.isEmpty()) text.addView(label(status, 13, GOLD, true));
        text.addView(label(description, 13, MUTED, false));
        card.addView(text, params);
        card.setContentDescription(title + ". "
                + (status.isEmpty() ? "" : status + ". ") + description);
        decorate(card, action);
        addHotelCard(row, card);
        return card;
    }

    /**
     * Every card gets an equal weight-1 share of the row; cards after the first get a 12 dp left
     * margin.
     */
    private void addHotelCard(LinearLayout row, View card) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        if (row.getChildCount() != 0) params.leftMargin = dp(12);
        row.addView(card, params);
    }

    /**
     * Tracked so license loss and adult-screen pauses can close it; present keeps it up to date.
     */
    private AlertDialog activeDialog;
    private String homeSelection;

    /**
     * The dismiss listener clears the field only if it still points to this dialog, since a newer
     * dialog may already have replaced it.
     */
    private void present(AlertDialog dialog) {
        activeDialog = dialog;
        dialog.setOnDismissListener(current -> {
            if (activeDialog == dialog) activeDialog = null;
        });
        dialog.show();
    }

    private void info(String title, String message) {
        present(new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), null)
                .create());
    }

    /**
     * Rebuilt after every change so each entry's status text shows the current setting.
     */
    private void showSettings() {
        page(Screen.SETTINGS, getString(R.string.settings), getString(R.string.settings_intro));
        addEntry(getString(R.string.device_home),
                isDefaultHome() ? getString(R.string.home_selected)
                        : getString(R.string.home_setup), this::chooseDefaultHome);
        addEntry(getString(R.string.hotel_settings), getString(R.string.hotel_settings_shortcut),
                this::showHotelSettings);
        addEntry(getString(R.string.apps), getString(R.string.apps_shortcut), () -> showApps(true));
        // Flips the stored flag and starts or stops lounge music to match, then redraws Settings.
        addEntry(getString(R.string.background_music), getString(backgroundMusic()
                ? R.string.music_start_on : R.string.music_start_off), () -> {
            boolean enabled = backgroundMusic();
            prefs.edit().putBoolean("background_music", !enabled).apply();
            if (!enabled) lounge.playLounge();
            else lounge.stop();
            showSettings();
        });
        addEntry(getString(R.string.radio_link), sourceLabel("radio_url"),
                () -> editUrl(getString(R.string.radio_link), "radio_url"));
        addEntry(getString(R.string.iptv_list_format), sourceLabel("playlist"),
                () -> editUrl(getString(R.string.iptv_list), "playlist"));
        addEntry(getString(R.string.epg_xmltv), sourceLabel("epg_url"),
                () -> editUrl(getString(R.string.epg_xmltv), "epg_url"));
        addEntry(getString(R.string.live_direct), sourceLabel("live_url"),
                () -> editUrl(getString(R.string.live_direct), "live_url"));
        addEntry(getString(R.string.vod_direct), sourceLabel("vod_url"),
                () -> editUrl(getString(R.string.vod_direct), "vod_url"));
        addEntry(getString(R.string.vod_catalog_url), sourceLabel("vod_catalog_url"),
                () -> editUrl(getString(R.string.vod_catalog_url), "vod_catalog_url"));
        addEntry(getString(R.string.adult_settings), getString(R.string.adult_setup_hint),
                this::openAdultSettings);
        addEntry(getString(hotel() ? R.string.disable_hotel : R.string.enable_hotel),
                getString(R.string.enable_hotel_summary), this::toggleHotel);
        addEntry(getString(R.string.license_title),
                getString(licenseStatus(license.state())), this::showLicenseDetails);
        focus(listFocus);
    }

    private AdultAccess adultAccess;
    private AlertDialog adultDialog;

    /**
     * Without a PIN yet, the user must create one first; afterwards the settings always require
     * the PIN.
     */
    private void openAdultSettings() {
        if (!adultAccess.hasPin()) {
            setAdultPin();
            return;
        }
        unlockAdult(this::showAdultSettings);
    }

    /**
     * Numeric password field limited to 6 characters.
     */
    private EditText adultPinField() {
        EditText digits = input("", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        digits.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
        return digits;
    }

    /**
     * The PIN dialog's window gets FLAG_SECURE and is remembered in adultDialog, so onPause can
     * dismiss it.
     */
    private void askAdultPin(int title, int action, InputAction answer) {
        ask(getString(title), adultPinField(), getString(action), answer);
        adultDialog = activeDialog;
        adultDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * A wrong or locked result throws, so ask keeps the dialog open with the message. On ALLOWED
     * the action runs, and ask then dismisses the dialog.
     */
    private void unlockAdult(Runnable action) {
        askAdultPin(R.string.adult_pin, R.string.ok, value -> {
            switch (adultAccess.checkPin(value)) {
                case ALLOWED:
                    action.run();
                    break;
                case WRONG:
                    throw new IllegalArgumentException(getString(R.string.adult_pin_wrong));
                case LOCKED:
                    throw new IllegalArgumentException(getString(R.string.adult_pin_locked));
            }
        });
    }

    /**
     * The first dialog checks the PIN format and opens the confirmation dialog. Then ask dismisses
     * the first one; its dismiss listener leaves activeDialog pointing at the confirmation. A
     * mismatch keeps the confirmation open.
     */
    private void setAdultPin() {
        askAdultPin(R.string.adult_pin_new, R.string.ok, first -> {
            if (!AdultAccess.validPin(first))
                throw new IllegalArgumentException(getString(R.string.adult_pin_length));
            askAdultPin(R.string.adult_pin_confirm, R.string.save, second -> {
                if (!first.equals(second))
                    throw new IllegalArgumentException(getString(R.string.adult_pin_mismatch));
                adultAccess.setPin(first);
                showAdultSettings();
            });
        });
    }

    /**
     * Lists the playlist source and each fixed channel source with its saved or empty state, plus
     * PIN change.
     */
    private void showAdultSettings() {
        page(Screen.ADULT_SETTINGS, getString(R.string.adult_settings), getString(R.string.adult_setup_hint));
        addEntry(getString(R.string.adult_playlist), "",
                () -> editAdultSource(getString(R.string.adult_playlist), adultAccess.source(),
                        adultAccess::setSource));
        for (AdultAccess.Channel channel : AdultAccess.Channel.values()) {
            String address = adultAccess.source(channel);
            String detail = address.isEmpty() ? getString(R.string.adult_add_link)
                    : getString(R.string.link_saved);
            addEntry(channel.label, detail, () -> editAdultSource(channel.label, address,
                    value -> adultAccess.setSource(channel, value)));
        }
        addEntry(getString(R.string.adult_pin_new), "", this::setAdultPin);
        focus(listFocus);
    }

    /**
     * Blank input clears the source. Other input is normalised by Catalog.httpUrl; if that throws
     * IllegalArgumentException, ask shows the message and the dialog stays open.
     */
    private void editAdultSource(String name, String current, InputAction save) {
        ask(name, input(current, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI),
                getString(R.string.save), value -> {
                    String configured = value.trim();
                    save.accept(configured.isEmpty() ? ""
                            : Catalog.httpUrl(configured, getResources()));
                    showAdultSettings();
                });
        // activeDialog is the dialog ask has just presented, so this marks that dialog's window
        // secure.
        activeDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Collects at most five channels. Directly configured sources come first, with duplicate
     * addresses skipped; a playlist fills the rest on the network executor. With no playlist and
     * no direct sources, the owner's default list is used.
     */
    private void showAdultChannels() {
        page(Screen.ADULT, getString(R.string.adult_title), getString(R.string.loading));
        FrameLayout pending = root;
        List<Catalog.Item> result = new ArrayList<>();
        Set<String> urls = new HashSet<>();
        for (AdultAccess.Channel channel : AdultAccess.Channel.values()) {
            String address = adultAccess.source(channel);
            if (!address.isEmpty() && urls.add(address))
                result.add(new Catalog.Item(channel.label, getString(R.string.adult_title),
                        address, null, true));
        }

        String playlist = adultAccess.source();
        // With five direct channels already present, the playlist is not fetched.
        if (!playlist.isEmpty() && result.size() != 5) {
            List<Catalog.Item> loaded = result;
            network.execute(() -> {
                try {
                    for (Catalog.Item channel : Catalog.loadPlaylist(playlist, getResources())) {
                        if (urls.add(channel.url)) loaded.add(channel);
                        if (loaded.size() == 5) break;
                    }
                } catch (IOException | IllegalArgumentException ignored) {
                }
                clock.post(() -> {
                    // The list is drawn only if the user is still on this loading page in the
                    // foreground; onPause may have already left it.
                    if (isDestroyed() || !foreground || screen != Screen.ADULT
                            || root != pending)
                        return;
                    renderAdultChannels(loaded);
                });
            });
            return;
        }
        if (playlist.isEmpty() && result.isEmpty()) {
            result = Catalog.ownerAdultChannels(getAssets(), getResources());
        }
        renderAdultChannels(result);
    }

    /**
     * Each channel plays alone, without provider fallback. Back and closing playback both return
     * to live TV.
     */
    private void renderAdultChannels(List<Catalog.Item> channels) {
        page(Screen.ADULT, getString(R.string.adult_title), getString(channels.isEmpty()
                ? R.string.playlist_unavailable : R.string.watch_channel_prompt));
        for (Catalog.Item channel : channels)
            addEntry(channel.title, "", () -> beginPlayback(
                    Collections.singletonList(channel), 0, Screen.ADULT, null, false));
        addEntry(getString(R.string.back), "", () -> showLive(null));
        focus(listFocus);
    }

    /**
     * Each entry shows the saved value or a setup hint; the menu shows only whether a link is
     * saved.
     */
    private void showHotelSettings() {
        hotelPage(this::showSettings, getString(R.string.hotel_settings),
                getString(R.string.orders_settings));
        addEntry(getString(R.string.telegram_settings), getString(!prefs.getString("hotel_telegram", "")
                .isEmpty() ? R.string.contact_saved : R.string.telegram_setup),
                () -> editHotelValue(getString(R.string.telegram_settings),
                        "hotel_telegram", getString(R.string.telegram_hint)));
        addEntry(getString(R.string.room_number), prefs.getString("hotel_room", "").isEmpty()
                        ? getString(R.string.room_setup) : prefs.getString("hotel_room", ""),
                () -> editHotelValue(getString(R.string.room_number), "hotel_room",
                        getString(R.string.room_hint)));
        addEntry(getString(R.string.wifi_name), prefs.getString("hotel_wifi", "").isEmpty()
                        ? getString(R.string.wifi_setup) : prefs.getString("hotel_wifi", ""),
                () -> editHotelValue(getString(R.string.wifi_name), "hotel_wifi",
                        getString(R.string.wifi_hint)));
        addEntry(getString(R.string.kitchen_hours), prefs.getString("hotel_kitchen", "").isEmpty()
                        ? getString(R.string.kitchen_setup) : prefs.getString("hotel_kitchen", ""),
                () -> editHotelValue(getString(R.string.kitchen_hours), "hotel_kitchen",
                        getString(R.string.kitchen_hint)));
        addEntry(getString(R.string.menu_link), getString(prefs.getString("hotel_menu", "").isEmpty()
                ? R.string.menu_setup : R.string.link_saved),
                () -> editHotelValue(getString(R.string.menu_link), "hotel_menu", "https://"));
        focus(listFocus);
    }

    /**
     * For hotel_telegram, a value starting with "+" is turned into a link before HotelContent
     * normalises it. A non-empty menu value must be an http address. Values over the limit are
     * rejected: 500 characters for the menu, 60 for everything else.
     */
    private void editHotelValue(String name, String key, String hint) {
        EditText field = input(prefs.getString(key, ""), InputType.TYPE_CLASS_TEXT);
        field.setHint(hint);
        ask(name, field, getString(R.string.save), value -> {
            String accepted = value.trim();
            if ("hotel_telegram".equals(key)) {
                if (accepted.startsWith("+")) accepted = "https://t.me/" + accepted;
                accepted = HotelContent.telegramRecipient(accepted, getResources());
            }
            if ("hotel_menu".equals(key) && !accepted.isEmpty())
                accepted = Catalog.httpUrl(accepted, getResources());
            int limit = "hotel_menu".equals(key) ? 500 : 60;
            if (accepted.length() > limit)
                throw new IllegalArgumentException(
                        getString(R.string.input_limit, limit));
            prefs.edit().putString(key, accepted).apply();
            showHotelSettings();
        });
    }

    /**
     * True only when the resolved default home activity belongs to this package.
     */
    private boolean isDefaultHome() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo selected = getPackageManager().resolveActivity(
                home, PackageManager.MATCH_DEFAULT_ONLY);
        return selected != null && selected.activityInfo != null
                && getPackageName().equals(selected.activityInfo.packageName);
    }

    /**
     * The home alias component is enabled on first use, then the system picker is opened. If it is
     * already enabled, the user can restore the system home or open the picker again.
     */
    private void chooseDefaultHome() {
        ComponentName alias = new ComponentName(this, getPackageName() + ".HomeActivity");
        PackageManager pm = getPackageManager();
        if (pm.getComponentEnabledSetting(alias) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            present(new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.device_home))
                    .setMessage(isDefaultHome() ? getString(R.string.home_active)
                            : getString(R.string.home_available))
                    .setNegativeButton(getString(R.string.back), null)
                    .setNeutralButton(getString(R.string.home_restore),
                            (dialog, which) -> restoreSystemHome(alias))
                    .setPositiveButton(getString(R.string.system_picker),
                            (dialog, which) -> openHomeSettings())
                    .create());
            return;
        }
        pm.setComponentEnabledSetting(alias,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        openHomeSettings();
    }

    /**
     * Disables the alias only when another home activity exists that has non-negative priority,
     * belongs to another package and is not a fallback home. Otherwise it shows how to re-enable a
     * launcher, so the device is not left without a home screen.
     */
    private void restoreSystemHome(ComponentName alias) {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> homes = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo home : homes)
            if (home.activityInfo != null && home.priority >= 0
                    && !getPackageName().equals(home.activityInfo.packageName)
                    && !home.activityInfo.name.endsWith(".FallbackHome")) {
                pm.setComponentEnabledSetting(alias,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                showSettings();
                return;
            }
        info(getString(R.string.system_home), getString(R.string.reenable_launcher));
    }

    /**
     * On Android 10 and later, the home role is requested directly when it is available and not
     * yet held. Otherwise the system home settings open, and an explanation is shown if even that
     * is unavailable.
     */
    private void openHomeSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roles = getSystemService(RoleManager.class);
            if (roles != null && roles.isRoleAvailable(RoleManager.ROLE_HOME)
                    && !roles.isRoleHeld(RoleManager.ROLE_HOME)) {
                try {
                    startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_HOME),
                            HOME_SETTINGS_REQUEST);
                    return;
                } catch (ActivityNotFoundException | SecurityException ignored) {
                }
            }
        }
        try {
            startActivityForResult(new Intent(Settings.ACTION_HOME_SETTINGS),
                    HOME_SETTINGS_REQUEST);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            info(getString(R.string.device_home), getString(R.string.home_picker_help));
        }
    }

    /**
     * Redraws Settings after the picker returns, so the home status reflects the user's choice.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == HOME_SETTINGS_REQUEST && screen == Screen.SETTINGS)
            showSettings();
    }

    /**
     * Shows only whether a source is set, never the address itself.
     */
    private String sourceLabel(String key) {
        return getString(prefs.getString(key, "").isEmpty()
                ? R.string.address_add : R.string.source_configured);
    }

    /**
     * Blank input clears the key. Other input is normalised by Catalog.httpUrl. Changing the
     * playlist, guide or live address starts a new IPTV refresh.
     */
    private void editUrl(String name, String key) {
        EditText field = input(prefs.getString(key, ""),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        field.setHint("https://");
        ask(name, field, getString(R.string.save), value -> {
            String accepted = value.trim().isEmpty() ? ""
                    : Catalog.httpUrl(value, getResources());
            prefs.edit().putString(key, accepted).apply();
            if ("playlist".equals(key) || "epg_url".equals(key)
                    || "live_url".equals(key)) {
                refreshIptv();
            }
            showSettings();
        });
    }

    private static final String BALKANTEKA_UPDATED = "balkanteka_updated";

    /**
     * Lock-task mode ends before hotel mode is switched off. The stored hotel PIN is removed on
     * every switch. The watch store for the new mode is loaded, music follows its setting, and
     * kiosk mode is checked again for the new mode.
     */
    private void toggleHotel() {
        boolean enabled = hotel();
        if (enabled && lockedTask) {
            stopLockTask();
            lockedTask = false;
        }
        prefs.edit().putBoolean("hotel_mode", !enabled).remove("hotel_pin").apply();
        if (backgroundMusic()) {
            if (lounge.title().isEmpty()) lounge.playLounge();
        } else lounge.stop();
        loadWatchState();
        homeSelection = null;
        showHome();
        activateKioskIfManaged();
    }

    /**
     * Single-line field with the cursor after the existing text. Autofill is turned off on Android
     * 8 and later.
     */
    private EditText input(String value, int inputType) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setText(value);
        field.setSelection(value.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        return field;
    }

    /**
     * The positive button gets its own listener after present, because the dialog's buttons exist
     * only once it is shown. A throwing save therefore keeps the dialog open. The keyboard's
     * action key goes through the same button.
     */
    private void ask(String name, EditText field, String action, InputAction save) {
        LinearLayout content = column();
        content.setPadding(dp(22), dp(4), dp(22), 0);
        content.addView(field);
        TextView validation = label("", 14, 0xffffb3a5, true);
        validation.setVisibility(View.GONE);
        content.addView(validation);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(name)
                .setView(content)
                .setNegativeButton(getString(R.string.back), null)
                .setPositiveButton(action, null)
                .create();
        present(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                save.accept(field.getText().toString());
                dialog.dismiss();
            } catch (IllegalArgumentException error) {
                validation.setText(error.getMessage());
                validation.setVisibility(View.VISIBLE);
                field.requestFocus();
            }
        });
        field.setOnEditorActionListener((view, id, event) -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return true;
        });
        field.requestFocus();
    }

    /**
     * Reserve channels from the bundled owner assets; loadVavooChannels uses them, and so does the
     * reserve group in live TV.
     */
    private List<Catalog.Item> reserveChannels = Collections.emptyList();

    /**
     * Returns a new list each call. The custom live channel, if set, comes first, then the
     * regional list built from the house channels, then the VAVOO channels.
     */
    private List<Catalog.Item> baseChannels() {
        List<Catalog.Item> base = Catalog.houseChannels(getResources(), getPackageName());
        List<Catalog.Item> regional = Catalog.ownerRegionalChannels(getAssets(), getResources(), base);
        regional.addAll(vavooChannels);
        String customLive = prefs.getString("live_url", "");
        if (!customLive.isEmpty())
            regional.add(0, new Catalog.Item(getString(R.string.my_live_channel),
                    getString(R.string.my_source), customLive, null, true));
        return regional;
    }

    /**
     * Reads the saved VAVOO playlist snapshot and attaches reserve sources from reserveChannels.
     */
    private List<Catalog.Item> loadVavooChannels() {
        return Catalog.withReserveSources(
                VavooPlaylist.channels(getAssets(), getResources(), vavooSnapshot()), reserveChannels);
    }

    private AtomicFile vavooSnapshot() {
        return new AtomicFile(new File(getFilesDir(), "vavoo-balkans-v5.m3u"));
    }

    /**
     * A manual request sets the feedback flag even while a refresh is already running, so the
     * running one reports its result. Only one refresh runs at a time.
     */
    private void refreshVavoo(boolean interactive) {
        if (interactive && !vavooFeedback) {
            vavooFeedback = true;
            Toast.makeText(this, R.string.loading, Toast.LENGTH_SHORT).show();
        }
        if (vavooRefreshing) return;
        vavooRefreshing = true;
        vavooNetwork.execute(() -> {
            int message;
            Map<String, String> replacements = Collections.emptyMap();
            try {
                replacements = VavooPlaylist.refresh(getAssets(), getResources(), vavooSnapshot());
                // An empty replacement map means the selection is unchanged; a non-empty map maps
                // old channel addresses to new ones.
                message = replacements.isEmpty() ? R.string.vavoo_current : R.string.vavoo_updated;
                Log.i("PlazaVavoo", "Official selection checked, updates: " + replacements.size());
            } catch (IOException | IllegalArgumentException ignored) {
                message = R.string.vavoo_update_failed;
                Log.i("PlazaVavoo", "Keeping the last VAVOO selection");
            }
            int feedback = message;
            Map<String, String> acceptedUpdates = replacements;
            clock.post(() -> {
                // Both flags reset before the destroyed check, so a later refresh is not blocked
                // forever.
                vavooRefreshing = false;
                boolean manualRequest = vavooFeedback;
                vavooFeedback = false;
                if (isDestroyed() || !licensed) return;
                if (feedback == R.string.vavoo_updated)
                    publishVavooSelection(acceptedUpdates);
                if (manualRequest && screen == Screen.LIVE)
                    Toast.makeText(this, feedback, Toast.LENGTH_LONG).show();
            });
        });
    }

    /**
     * Applies a changed VAVOO selection. In both watch stores, favorites and the last channel
     * pointing at replaced addresses are rewritten, then the new channels are spliced into the
     * live list where the old block started.
     */
    private void publishVavooSelection(Map<String, String> replacements) {
        List<Catalog.Item> loaded = loadVavooChannels();
        if (loaded.isEmpty()) return;
        // Position of the old block. Example: VAVOO channels starting at index 40 are replaced at
        // 40; when none are found, indexOf gives −1 and Math.max moves the insert to 0.
        int oldStart = vavooChannels.isEmpty() ? 0 : channels.indexOf(vavooChannels.get(0));

        for (String preferencesName : new String[] {"hotel_watch", "private_watch"}) {
            SharedPreferences preferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
            String previous = preferences.getString(LAST_CHANNEL, "");
            Set<String> currentFavorites = preferences.getStringSet("favorites", Collections.emptySet());
            Set<String> updatedFavorites = new HashSet<>();
            for (String favorite : currentFavorites)
                updatedFavorites.add(replacements.containsKey(favorite) ? replacements.get(favorite) : favorite);

            SharedPreferences.Editor editor = preferences.edit();
            if (replacements.containsKey(previous))
                editor.putString(LAST_CHANNEL, replacements.get(previous));
            if (!updatedFavorites.equals(currentFavorites))
                editor.putStringSet("favorites", updatedFavorites);
            editor.apply();
        }
        // The in-memory last channel is reloaded, because the active store may have just been
        // rewritten.
        lastChannel = watch.getString(LAST_CHANNEL, "");
        channels.removeAll(vavooChannels);
        channels.addAll(Math.max(0, oldStart), loaded);
        vavooChannels = loaded;
        if (screen == Screen.LIVE) showLive(null);
    }

    /**
     * Rebuilds the base list and clears the guide at once, then loads the playlist in the
     * background and prepends it. The guide is fetched only for channel ids that occur in the
     * loaded playlist. Each posted step checks the generation, so an older refresh cannot
     * overwrite a newer one.
     */
    private void refreshIptv() {
        int current = ++iptvGeneration;
        channels = baseChannels();
        guide = TvGuide.empty();
        String address = prefs.getString("playlist", "");
        String epg = prefs.getString("epg_url", "");
        playlistMessage = address.isEmpty() ? getString(R.string.channels_ready)
                : getString(R.string.playlist_loading);
        if (address.isEmpty()) return;
        network.execute(() -> {
            List<Catalog.Item> loaded = null;
            String message;
            try {
                loaded = Catalog.loadPlaylist(address, getResources());
                message = getString(R.string.loaded_channels, loaded.size());
            } catch (Exception error) {
                // A PlaylistException message is shown as-is; any other failure shows the generic
                // unavailable text.
                message = error instanceof Catalog.PlaylistException
                        ? error.getMessage() : getString(R.string.playlist_unavailable);
            }
            final List<Catalog.Item> channelList = loaded;
            final String status = message;
            runOnUiThread(() -> {
                if (isDestroyed() || current != iptvGeneration) return;
                if (channelList != null) channels.addAll(0, channelList);
                playlistMessage = status;
                if (screen == Screen.LIVE) showLive(null);
            });
            // The guide step needs a loaded playlist and an EPG address.
            if (channelList == null || epg.isEmpty()) return;
            Set<String> ids = new HashSet<>();
            for (Catalog.Item channel : channelList)
                if (!channel.channelId.isEmpty()) ids.add(channel.channelId);
            if (ids.isEmpty()) return;
            try {
                TvGuide loadedGuide = TvGuide.load(epg, ids);
                runOnUiThread(() -> {
                    if (isDestroyed() || current != iptvGeneration) return;
                    guide = loadedGuide;
                    if (screen == Screen.LIVE) showLive(null);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isDestroyed() || current != iptvGeneration) return;
                    playlistMessage = status + "  ·  " + getString(R.string.guide_unavailable);
                    if (screen == Screen.LIVE) showLive(null);
                });
            }
        });
    }

    /**
     * Plays without provider fallback; Back returns to the video page.
     */
    private void play(List<Catalog.Item> items, int index, Screen parent) {
        beginPlayback(items, index, parent, this::showVod, false);
    }

    /**
     * Plays as provider content with fallback, unavailable marking and watched flags; Back runs
     * back.
     */
    private void play(List<Catalog.Item> items, int index, Screen parent, Runnable back) {
        beginPlayback(items, index, parent, back, true);
    }

    /**
     * Builds the player screen directly on a new root, not through layout, resets source and
     * failure state for the new list, then prepares the first item with controls hidden. Adult
     * playback adds FLAG_SECURE.
     */
    private void beginPlayback(List<Catalog.Item> items, int index, Screen parent,
                               Runnable back, boolean knownProviderVideo) {
        lounge.allow(false);
        audioStatus = null;
        receptionRefresh = null;
        screen = Screen.PLAYER;
        playbackParent = parent;
        if (parent == Screen.ADULT) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        providerPlayback = knownProviderVideo;
        sourceIndex = 0;
        confirmedVodFailure = true;
        vodReturn = back;
        playing = items;
        playingIndex = index;
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        playerView = new PlayerView(this);
        playerView.setUseController(false);
        root.addView(playerView, match());
        playerStatus = label("", 16, WHITE, true);
        playerStatus.setGravity(Gravity.CENTER);
        playerStatus.setPadding(dp(18), dp(12), dp(18), dp(12));
        playerStatus.setBackground(shape(0xe814263b, 0, 12));
        root.addView(playerStatus, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        playerControls = column();
        playerControls.setPadding(dp(35), dp(28), dp(35), dp(24));
        playerControls.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x0014263b, 0xed0a1424, INK}));
        root.addView(playerControls, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        playerTitle = label("", 26, WHITE, true);
        playerControls.addView(playerTitle);
        // Adult playback gets no hint line and, further down, no favorite or restart button.
        if (parent != Screen.ADULT) {
            playerControls.addView(label(parent == Screen.LIVE ? getString(R.string.player_live_hint)
                    : getString(R.string.player_vod_hint), 14, MUTED, false));
        }
        videoPosition = label("", 14, GOLD, true);
        if (parent == Screen.VOD) playerControls.addView(videoPosition);
        gap(playerControls, 9);
        LinearLayout actions = row();
        pause = button(getString(R.string.pause), this::togglePlayback);
        addInline(actions, pause);
        addInline(actions, button(getString(parent == Screen.VOD
                ? R.string.movies : R.string.channels), this::closePlayer));
        addInline(actions, button(getString(R.string.audio), () ->
                selectTrack(C.TRACK_TYPE_AUDIO, getString(R.string.audio))));
        addInline(actions, button(getString(R.string.subtitles), () ->
                selectTrack(C.TRACK_TYPE_TEXT, getString(R.string.subtitles))));
        if (parent != Screen.ADULT) addInline(actions, button(getString(parent == Screen.LIVE
                        ? R.string.favorite_action : R.string.from_start),
                parent == Screen.LIVE ? this::toggleFavorite : this::restartVideo));
        playerControls.addView(actions);
        setContentView(root);
        applyFullscreen();
        preparePlayer(0, false, true);
        showPlayerControls(false);
    }

    /**
     * The ExoPlayer and its listener are created once and reused for every item and source switch
     * until releasePlayer. Each call loads the current item at the current source, guessing HLS or
     * DASH from the path when no type is known. Unless exactPosition is set, the start is 0 for
     * linear streams and the saved position otherwise.
     */
    private void preparePlayer(long position, boolean exactPosition, boolean autoplay) {
        Catalog.Item item = playing.get(playingIndex);
        playerTitle.setText(item.title);
        playerStatus.setText(getString(R.string.loading));
        playerStatus.setVisibility(View.VISIBLE);
        if (player == null) {
            player = new ExoPlayer.Builder(this).build();
            player.setAudioAttributes(AudioAttributes.DEFAULT, true);
            playerView.setPlayer(player);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_READY) {
                        playerStatus.setVisibility(View.GONE);
                        // A source reaching READY proves the item playable, so it comes off the
                        // unavailable list.
                        if (providerPlayback) unavailableVod.remove(
                                playing.get(playingIndex).sourceKey());
                    }
                    // A live stream that ends moves to the next alternative; with none left it
                    // pauses and shows "unavailable". Finished VOD clears its resume position,
                    // marks provider items watched and shows the controls.
                    if (state == Player.STATE_ENDED) {
                        if ((playbackParent == Screen.LIVE || playbackParent == Screen.ADULT)
                                && !tryNextLiveSource()) {
                            player.pause();
                            showUnavailableSignal();
                        } else if (playbackParent == Screen.VOD) {
                            Catalog.Item finished = playing.get(playingIndex);
                            clearPosition(finished);
                            if (providerPlayback) watch.edit()
                                    .putBoolean("watched:" + finished.positionKey(), true).apply();
                            player.pause();
                            showPlayerControls(true);
                        }
                    }
                }

                @Override
                public void onPlayWhenReadyChanged(boolean ready, int reason) {
                    pause.setText(ready ? getString(R.string.pause) : getString(R.string.play));
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    Log.w("PlazaPlayer", error.getErrorCodeName());
                    Catalog.Item item = playing.get(playingIndex);
                    if (playbackParent == Screen.LIVE && tryNextLiveSource()) return;
                    if (providerPlayback) {
                        confirmedVodFailure &= permanentVodFailure(error);
                        if (sourceIndex < item.alternatives.size()) {
                            sourceIndex++;
                            preparePlayer(Math.max(player.getCurrentPosition(), savedPosition(item)),
                                    true, true);
                            return;
                        }
                        if (confirmedVodFailure) unavailableVod.add(item.sourceKey());
                    }
                    showUnavailableSignal();
                }
            });
        }
        // Every live prepare stores the channel as the last one watched, including each zap.
        if (playbackParent == Screen.LIVE) {
            lastChannel = item.url;
            watch.edit().putString(LAST_CHANNEL, lastChannel).apply();
        }
        // Example: sourceIndex 2 plays alternatives.get(1); sourceIndex 0 plays the item's own url
        // and mime type.
        Catalog.Source fallback = sourceIndex > 0 ? item.alternatives.get(sourceIndex - 1) : null;
        String contentType = fallback == null ? item.mime : fallback.mime;
        String url = fallback == null ? item.url : fallback.url;
        String mediaPath = Uri.parse(url).getPath();
        // Only the path is checked, so a query string after ".m3u8" does not matter. Example:
        // "/live/INDEX.M3U8" becomes HLS after lowercasing.
        if (contentType == null && mediaPath != null
                && mediaPath.toLowerCase(Locale.ROOT).endsWith(".m3u8"))
            contentType = MimeTypes.APPLICATION_M3U8;
        if (contentType == null && mediaPath != null
                && mediaPath.toLowerCase(Locale.ROOT).endsWith(".mpd"))
            contentType = MimeTypes.APPLICATION_MPD;
        MediaItem media = new MediaItem.Builder()
                .setUri(url)
                .setMimeType(contentType)
                .setSubtitleConfigurations(item.subtitles)
                .build();
        if (!exactPosition) position = item.linear ? 0 : savedPosition(item);
        // A start position is passed only for seekable, non-linear items.
        if (position > 0 && !item.linear) player.setMediaItem(media, position);
        else player.setMediaItem(media);
        player.setPlayWhenReady(autoplay);
        player.prepare();
        if (playbackParent == Screen.VOD) {
            // Restarts the 5 s progress loop so only one instance is posted.
            clock.removeCallbacks(videoProgress);
            clock.postDelayed(videoProgress, 5_000);
        }
    }

    /**
     * Returns false once the alternatives are used up. Example: with two alternatives, sourceIndex
     * goes 0 to 1 to 2, and the third call returns false.
     */
    private boolean tryNextLiveSource() {
        if (sourceIndex >= playing.get(playingIndex).alternatives.size()) return false;
        sourceIndex++;
        preparePlayer(0, false, true);
        return true;
    }

    private void showUnavailableSignal() {
        playerStatus.setText(R.string.signal_unavailable);
        playerStatus.setVisibility(View.VISIBLE);
        showPlayerControls(false);
    }

    /**
     * Hiding the controls moves focus to root, so remote keys reach dispatchKeyEvent without
     * activating a hidden button.
     */
    private void showPlayerControls(boolean focusPause) {
        playerControls.setVisibility(focusPause ? View.VISIBLE : View.GONE);
        if (focusPause) {
            pause.requestFocus();
        } else {
            root.setFocusableInTouchMode(true);
            root.requestFocus();
        }
    }

    /**
     * After an error, or when a live stream has ended, playback restarts from the first source
     * with failures reset. Ended VOD restarts from zero. Otherwise it toggles play and pause, and
     * pausing saves the resume position.
     */
    private void togglePlayback() {
        if (player == null) return;
        if (player.getPlayerError() != null
                || (playbackParent == Screen.LIVE || playbackParent == Screen.ADULT)
                && player.getPlaybackState() == Player.STATE_ENDED) {
            sourceIndex = 0;
            confirmedVodFailure = true;
            preparePlayer(0, false, true);
        } else if (player.getPlaybackState() == Player.STATE_ENDED) {
            restartVideo();
        } else if (player.getPlayWhenReady()) {
            player.pause();
            rememberPosition();
        } else {
            player.play();
        }
    }

    private void restartVideo() {
        if (player == null) return;
        player.seekTo(0);
        player.play();
    }

    private void toggleFavorite() {
        String url = playing.get(playingIndex).url;
        // Copies the set, because a set returned by SharedPreferences must not be modified. Adding
        // an existing address fails, so that address is removed instead.
        Set<String> favorites = new HashSet<>(watch.getStringSet("favorites", Collections.emptySet()));
        boolean added = favorites.add(url);
        if (!added) favorites.remove(url);
        watch.edit().putStringSet("favorites", favorites).apply();
        Toast.makeText(this, getString(added ? R.string.favorite_added
                : R.string.favorite_removed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Lists supported tracks of one type. Entry 0 is "off" for subtitles or "auto" for audio and
     * is inserted after the loop, so selected is computed as the list size plus one. Example: the
     * selected track is the second found, so selected is 2.
     */
    private void selectTrack(int type, String title) {
        if (player == null) return;
        List<String> names = new ArrayList<>();
        List<TrackSelectionOverride> overrides = new ArrayList<>();
        int selected = 0;
        Tracks tracks = player.getCurrentTracks();
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != type) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                Format format = group.getTrackFormat(i);
                // The label comes first, then the language name in the app language, then a
                // numbered fallback.
                String name = format.label != null ? format.label
                        : format.language != null ? Locale.forLanguageTag(format.language)
                                .getDisplayLanguage(Locale.forLanguageTag(
                                        LANGUAGE_TAGS[selectedLanguage()]))
                        : getString(R.string.track_number, overrides.size() + 1);
                if (group.isTrackSelected(i)) selected = names.size() + 1;
                names.add(name);
                overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
            }
        }
        if (overrides.isEmpty()) {
            info(title, getString(type == C.TRACK_TYPE_TEXT
                    ? R.string.no_subtitles : R.string.no_audio));
            return;
        }
        names.add(0, getString(type == C.TRACK_TYPE_TEXT
                ? R.string.subtitles_off : R.string.track_auto));
        present(new AlertDialog.Builder(this)
                .setTitle(title)
                .setSingleChoiceItems(names.toArray(new String[0]), selected, (dialog, chosen) -> {
                    if (player == null) return;
                    // Every choice clears earlier overrides. Subtitles are disabled only for entry
                    // 0; audio entry 0 leaves automatic selection.
                    TrackSelectionParameters.Builder selection = player.getTrackSelectionParameters()
                            .buildUpon()
                            .clearOverridesOfType(type)
                            .setTrackTypeDisabled(type, type == C.TRACK_TYPE_TEXT && chosen == 0);
                    if (chosen > 0) selection.setOverrideForType(overrides.get(chosen - 1));
                    player.setTrackSelectionParameters(selection.build());
                    dialog.dismiss();
                })
                .setNegativeButton(getString(R.string.back), null)
                .create());
    }

    /**
     * Saves only for VOD with a known duration and a position above zero. A finished item has its
     * position cleared instead.
     */
    private void rememberPosition() {
        if (player == null || playbackParent != Screen.VOD) return;
        Catalog.Item item = playing.get(playingIndex);
        if (player.getPlaybackState() == Player.STATE_ENDED) clearPosition(item);
        else if (player.getDuration() > 0 && player.getCurrentPosition() > 0)
            watch.edit().putLong(item.positionKey(), player.getCurrentPosition()).apply();
    }

    /**
     * Reads the item's current position key first and falls back to the older "position:" + url
     * key, then 0.
     */
    private long savedPosition(Catalog.Item item) {
        return watch.getLong(item.positionKey(), watch.getLong("position:" + item.url, 0));
    }

    /**
     * Removes both key forms, so the fallback in savedPosition cannot bring back an old position.
     */
    private void clearPosition(Catalog.Item item) {
        watch.edit().remove(item.positionKey()).remove("position:" + item.url).apply();
    }

    /**
     * Stops the progress loop, saves the position before releasing, and lets the screen turn off
     * again. Calling it without a player only stops the loop.
     */
    private void releasePlayer() {
        clock.removeCallbacks(videoProgress);
        if (player == null) return;
        rememberPosition();
        playerView.setPlayer(null);
        player.release();
        player = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The current url is read before release and used to refocus that channel in the live list.
     * Adult playback returns to live TV and drops its list. VOD runs its stored return action.
     */
    private void closePlayer() {
        String current = playing.get(playingIndex).url;
        releasePlayer();
        if (playbackParent == Screen.ADULT) {
            playing = Collections.emptyList();
            showLive(null);
        } else if (playbackParent == Screen.LIVE) showLive(current);
        else vodReturn.run();
        lounge.allow(foreground);
    }

    /**
     * Starts a license check and applies the cached state. Lounge audio is allowed unless a video
     * screen is shown. A player released in onStop is rebuilt at the saved position, playing only
     * if it was playing before.
     */
    @Override
    protected void onStart() {
        super.onStart();
        foreground = true;
        checkLicense();
        applyLicense();
        lounge.allow(licensed && screen != Screen.PLAYER && screen != Screen.VOD_WEB);
        if (balkantekaWebPlayer != null) balkantekaWebPlayer.resume();
        clock.postDelayed(licenseTick, 5_000);
        clock.post(receptionCheck);
        if (licensed && screen == Screen.PLAYER && player == null)
            preparePlayer(pausedAt, true, resumeAfterStop);
    }

    /**
     * Adult screens, adult playback and the PIN dialog are closed on every pause, so coming back
     * never shows adult content without the PIN again.
     */
    @Override
    protected void onPause() {
        if (adultDialog != null) {
            adultDialog.dismiss();
            adultDialog = null;
        }
        if (screen == Screen.ADULT || screen == Screen.ADULT_SETTINGS
                || screen == Screen.PLAYER && playbackParent == Screen.ADULT) {
            if (activeDialog != null)
                activeDialog.dismiss();
            if (screen == Screen.PLAYER) closePlayer();
            else if (screen == Screen.ADULT_SETTINGS) showSettings();
            else showLive(null);
        }
        super.onPause();
    }

    /**
     * Stops audio and timers and pauses the web player. The player is released after its position
     * and play state are saved for onStart.
     */
    @Override
    protected void onStop() {
        foreground = false;
        lounge.allow(false);
        clock.removeCallbacks(licenseTick);
        clock.removeCallbacks(receptionCheck);
        if (balkantekaWebPlayer != null) balkantekaWebPlayer.pause();
        if (player != null) {
            pausedAt = player.getCurrentPosition();
            resumeAfterStop = player.getPlayWhenReady() && player.getPlaybackState()
                    != Player.STATE_ENDED;
            releasePlayer();
        }
        super.onStop();
    }

    /**
     * Releases players and audio and stops all executors; posted results check isDestroyed before
     * touching views.
     */
    @Override
    protected void onDestroy() {
        closeBalkantekaWeb();
        releasePlayer();
        lounge.release();
        licenseNetwork.shutdownNow();
        vavooNetwork.shutdownNow();
        network.shutdownNow();
        vodPosters.close();
        super.onDestroy();
    }

    /**
     * On the web-player screen, a hidden control bar swallows D-pad and OK, and the key-up shows
     * it. Up and Down move between timeline and Play. Other keys pass on after the hide timer
     * restarts. On the video player, OK with hidden controls pauses or shows them, Up and Down zap
     * channels, and Left and Right seek VOD.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (screen == Screen.VOD_WEB && balkantekaWebPlayer != null && balkantekaControls != null) {
            int key = event.getKeyCode();
            boolean controlsHidden = balkantekaControls.getVisibility() != View.VISIBLE;
            if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                    toggleBalkantekaPlayback();
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                    || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                    || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (controlsHidden) {
                    // Acts on key-up, so the matching key-down does not also click the Play button
                    // that has just appeared.
                    if (event.getAction() == KeyEvent.ACTION_UP) showBalkantekaControls(true);
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (key == KeyEvent.KEYCODE_DPAD_UP && balkantekaTimeline.isEnabled())
                            focus(balkantekaTimeline);
                        else focus(balkantekaPlay);
                        showBalkantekaControls(false);
                    }
                    return true;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    showBalkantekaControls(false);
            }
        }
        if (screen != Screen.PLAYER || player == null)
            return super.dispatchKeyEvent(event);
        int key = event.getKeyCode();
        boolean controlsHidden = playerControls.getVisibility() != View.VISIBLE;
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || controlsHidden
                && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_BUTTON_A)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                // Play/Pause, a failed player, or an ended live stream toggles or restarts. For
                // VOD, OK pauses and shows the controls. Live OK only shows them.
                if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || player.getPlayerError() != null
                        || (playbackParent == Screen.LIVE || playbackParent == Screen.ADULT)
                        && player.getPlaybackState() == Player.STATE_ENDED)
                    togglePlayback();
                else if (playbackParent == Screen.VOD) {
                    togglePlayback();
                    showPlayerControls(true);
                } else showPlayerControls(true);
            }
            return true;
        }
        if (controlsHidden && playbackParent == Screen.LIVE
                && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                || key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_CHANNEL_DOWN)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                int delta = key == KeyEvent.KEYCODE_DPAD_UP
                        || key == KeyEvent.KEYCODE_CHANNEL_UP ? -1 : 1;
                // Wraps around. Example: 10 channels, index 0 and Up give (0 − 1 + 10) % 10 = 9.
                playingIndex = (playingIndex + delta + playing.size()) % playing.size();
                sourceIndex = 0;
                preparePlayer(0, false, true);
            }
            return true;
        }
        if (controlsHidden && playbackParent == Screen.VOD
                && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && player.getDuration() > 0) {
                long delta = key == KeyEvent.KEYCODE_DPAD_LEFT ? -10_000 : 10_000;
                // Seeks 10 s, clamped between zero and the duration; it needs a known duration.
                player.seekTo(Math.max(0, Math.min(player.getDuration(), player.getCurrentPosition() + delta)));
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Each screen returns to its parent. On the web screen the player may first leave its own
     * fullscreen mode. Home and license screens leave the activity only outside hotel mode and
     * when this app is not the default home.
     */
    @Override
    public void onBackPressed() {
        if (screen == Screen.PLAYER) {
            if (playerControls.getVisibility() == View.VISIBLE) showPlayerControls(false);
            else closePlayer();
        } else if (screen == Screen.ADULT) showLive(null);
        else if (screen == Screen.ADULT_SETTINGS) showSettings();
        else if (screen == Screen.VOD_WEB && balkantekaWebPlayer != null
                && balkantekaWebPlayer.leaveFullScreen()) return;
        else if (screen == Screen.VOD_WEB) leaveBalkantekaWeb();
        else if (screen == Screen.GAME) showGames();
        else if (screen == Screen.GAMES || screen == Screen.AUDIO) showEntertainment();
        else if (screen == Screen.APPS) {
            if (appsFromSettings) showSettings();
            else showHome();
        } else if (screen == Screen.HOTEL) hotelBack.run();
        else if (screen == Screen.LICENSE || screen == Screen.HOME) {
            if (!hotel() && !isDefaultHome()) super.onBackPressed();
        } else showHome();
    }

    private View addEntry(String title, String subtitle, Runnable action) {
        return addEntry(title, subtitle, null, action);
    }

    /**
     * The first entry added after a layout becomes listFocus.
     */
    private View addEntry(String title, String subtitle, Bitmap logo, Runnable action) {
        View card = tile(title, subtitle, logo, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(61));
        params.bottomMargin = dp(8);
        body.addView(card, params);
        if (listFocus == null) listFocus = card;
        return card;
    }

    private LinearLayout tile(String title, String subtitle, Runnable action) {
        return tile(title, subtitle, null, action);
    }

    /**
     * With a logo the card becomes a row, with the logo on the left and the two text lines in a
     * weighted column.
     */
    private LinearLayout tile(String title, String subtitle, Bitmap logo, Runnable action) {
        LinearLayout card = logo == null ? column() : row();
        card.setPadding(dp(16), dp(7), dp(14), dp(7));
        card.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout text = card;
        if (logo != null) {
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(80), dp(42));
            logoParams.rightMargin = dp(12);
            card.addView(stationLogo(logo), logoParams);
            text = column();
            card.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        TextView titleLabel = label(title, 19, WHITE, true);
        titleLabel.setMaxLines(1);
        titleLabel.setEllipsize(TextUtils.TruncateAt.END);
        TextView subtitleLabel = label(subtitle, 13, MUTED, false);
        // Home entries allow two subtitle lines; every other screen allows one.
        subtitleLabel.setMaxLines(screen == Screen.HOME ? 2 : 1);
        subtitleLabel.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(titleLabel);
        text.addView(subtitleLabel);
        decorate(card, action);
        card.setContentDescription(title + ". " + subtitle);
        return card;
    }

    private ImageView stationLogo(Bitmap bitmap) {
        ImageView logo = new ImageView(this);
        logo.setImageBitmap(bitmap);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return logo;
    }

    private TextView button(String value, Runnable action) {
        TextView button = label(value, 15, WHITE, true);
        button.setPadding(dp(14), 0, dp(14), 0);
        button.setGravity(Gravity.CENTER);
        decorate(button, action);
        return button;
    }

    private void addInline(LinearLayout row, View button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(41));
        if (row.getChildCount() > 0) params.leftMargin = dp(7);
        row.addView(button, params);
    }

    /**
     * A StateListDrawable uses the first matching state, so pressed is listed before focused and
     * the default comes last.
     */
    private void decorate(View view, Runnable action) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_pressed}, shape(0xff465066, GOLD, 13));
        background.addState(new int[] {android.R.attr.state_focused}, shape(0xff203c58, GOLD, 13));
        background.addState(new int[] {}, shape(0xeb14263b, 0x475a7588, 13));
        view.setBackground(background);
        view.setFocusable(true);
        view.setClickable(true);
        view.setOnClickListener(current -> action.run());
    }

    /**
     * A stroke colour of 0 means no stroke; the radius and stroke width are converted from dp.
     */
    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(2), stroke);
        return drawable;
    }

    /**
     * setTextSize without a unit takes scaled pixels, so text follows the system font scale.
     */
    private TextView label(String text, int size, int color, boolean bold) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(color);
        label.setTextSize(size);
        label.setFontFeatureSettings("kern");
        if (bold) label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return label;
    }

    private LinearLayout row() {
        return new LinearLayout(this);
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * Vertical spacer of the given dp height and 1 px width.
     */
    private void gap(LinearLayout parent, int height) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    private FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Example: density 2.0 turns 43 into 86 px; rounding keeps fractional densities close.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void focus(View view) {
        if (view != null) view.requestFocus();
    }

    /**
     * Formats minutes and seconds without hours. Example: 754 000 ms gives "12:34", and 3 725 000
     * ms gives "62:05".
     */
    private static String time(long milliseconds) {
        long seconds = milliseconds / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
