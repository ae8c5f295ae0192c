/*
 * Drives one lazily created ExoPlayer that plays the bundled tracks as a looping playlist, a
 * single looping bundled track, or a network radio stream. Playback runs only while wanted is
 * true, set by each play call and cleared by stop or a player error. allowed must also be true; it
 * is controlled from outside through allow. sync combines the two into playWhenReady. The changed
 * callback fires on item, state, mute and stop changes, so a UI can re-read title, isConnecting
 * and isMuted. failed fires after an error. release drops the player, and the next play call
 * builds a fresh one.
 */
package net.pelvario.plazatv;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class LoungeAudio {
    /**
     * Fixed track list backed by raw resource ids. Wrapping it as unmodifiable keeps shared
     * callers from editing the playlist.
     */
    static final List<Track> TRACKS = Collections.unmodifiableList(Arrays.asList(
            new Track("Lobby Time", R.string.lounge_genre, R.raw.lounge_0),
            new Track("Airport Lounge", R.string.lounge_genre, R.raw.lounge_1),
            new Track("Local Forecast", R.string.lounge_genre, R.raw.lounge_2),
            new Track("Carefree", R.string.acoustic_genre, R.raw.lounge_3),
            new Track("Almost New", R.string.ambient_genre, R.raw.lounge_5),
            new Track("Easy Lemon", R.string.acoustic_genre, R.raw.lounge_6),
            new Track("Dream Culture", R.string.ambient_genre, R.raw.lounge_7)));

    private final Context context;
    private final Runnable changed;
    private final Runnable failed;
    private ExoPlayer engine;
    private boolean wanted;
    private boolean allowed;
    private boolean muted;
    /**
     * The last target volume set by a play call. Muting sets the player volume to 0 without
     * touching this field, so unmuting restores the level of the current mode.
     */
    private float volume;

    LoungeAudio(Context context, Runnable changed, Runnable failed) {
        this.context = context;
        this.changed = changed;
        this.failed = failed;
    }

    static final class Track {
        final String title;
        final int genre;
        final int file;

        Track(String title, int genre, int file) {
            this.title = title;
            this.genre = genre;
            this.file = file;
        }
    }

    /**
     * Builds an android.resource URI with the numeric resource id as its path. Resource URIs
     * accept an id in place of the type/name form.
     */
    static String rawUri(String packageName, int file) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + file;
    }

    void playLounge() {
        ArrayList<MediaItem> playlist = new ArrayList<>();
        // All tracks go into one queue, so REPEAT_MODE_ALL loops the whole list at volume 0.22.
        for (Track track : TRACKS) playlist.add(item(track.title, rawUri(context.getPackageName(), track.file), false));
        play(playlist, Player.REPEAT_MODE_ALL, 0.22f);
    }

    void playTrack(Track track) {
        play(Collections.singletonList(item(track.title, rawUri(context.getPackageName(), track.file), false)),
                Player.REPEAT_MODE_ONE, 0.28f);
    }

    void playRadio(String title, String streamUrl) {
        play(Collections.singletonList(item(title, streamUrl, true)), Player.REPEAT_MODE_OFF, 0.32f);
    }

    /**
     * The HLS MIME type is forced only when the hls flag is set and the path ends in .m3u8,
     * ignoring case. getPath excludes the query, so a stream path ending in ".M3U8?token=x" still
     * matches. All other items leave format detection to the player.
     */
    private MediaItem item(String title, String uri, boolean hls) {
        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(uri).setMediaMetadata(new MediaMetadata.Builder().setTitle(title).build());
        String path = Uri.parse(uri).getPath();
        if (hls && path != null && path.toLowerCase(Locale.ROOT).endsWith(".m3u8")) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        return builder.build();
    }

    private void play(List<MediaItem> items, int repeatMode, float targetVolume) {
        if (engine == null) {
            // In DefaultLoadControl order these are: an 8 s minimum buffer, a 25 s maximum buffer,
            // 300 ms buffered before starting, and 1.1 s buffered after a rebuffer. The short
            // start thresholds let radio begin quickly.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(8000, 25000, 300, 1100).build();
            engine = new ExoPlayer.Builder(context).setLoadControl(loadControl).build();
            // The true flag makes the player manage audio focus itself.
            engine.setAudioAttributes(AudioAttributes.DEFAULT, true);
            engine.addListener(new Player.Listener() {
                @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                    changed.run();
                }

                @Override public void onPlaybackStateChanged(int state) {
                    changed.run();
                }

                // Clearing wanted means a later allow(true) will not restart the failed item.
                // changed runs before failed, so the UI state is updated before the failure is
                // reported.
                @Override public void onPlayerError(PlaybackException error) {
                    wanted = false;
                    changed.run();
                    failed.run();
                }
            });
        }
        // wanted and the volume are set before the queue is replaced and prepared. sync then
        // decides playWhenReady, so a play call while allowed is false only loads the item.
        wanted = true;
        volume = targetVolume;
        applyVolume();
        engine.setRepeatMode(repeatMode);
        engine.setMediaItems(items);
        engine.prepare();
        sync();
        changed.run();
    }

    boolean isMuted() {
        return muted;
    }

    boolean isConnecting() {
        // True only while the player is buffering, which covers both the first load of a stream
        // and a stall mid-playback.
        return engine != null && engine.getPlaybackState() == Player.STATE_BUFFERING;
    }

    /**
     * Flipping muted leaves volume untouched, so the level survives mute and unmute cycles and
     * mode switches.
     */
    void toggleMute() {
        muted = !muted;
        applyVolume();
        changed.run();
    }

    private void applyVolume() {
        if (engine != null) engine.setVolume(muted ? 0f : volume);
    }

    /**
     * An external gate for playback. Setting it to true resumes only if a play call is still
     * wanted.
     */
    void allow(boolean allowed) {
        this.allowed = allowed;
        sync();
    }

    private void sync() {
        if (engine != null) engine.setPlayWhenReady(wanted && allowed);
    }

    String title() {
        // Returns an empty string when playback is not wanted, for example after stop or an error,
        // even if the player still holds an item.
        if (!wanted || engine == null || engine.getCurrentMediaItem() == null) return "";
        CharSequence title = engine.getCurrentMediaItem().mediaMetadata.title;
        return title == null ? "" : title.toString();
    }

    /**
     * Clearing the items as well as stopping keeps title empty. The player itself is kept, so the
     * next play call reuses it.
     */
    void stop() {
        wanted = false;
        if (engine != null) {
            engine.setPlayWhenReady(false);
            engine.stop();
            engine.clearMediaItems();
        }
        changed.run();
    }

    /**
     * Setting engine to null makes the next play call build a new player and listener. No callback
     * fires here.
     */
    void release() {
        if (engine != null) engine.release();
        engine = null;
    }
}
