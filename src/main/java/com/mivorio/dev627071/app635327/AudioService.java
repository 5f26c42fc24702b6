/*
 * Holds at most one MediaPlayer at a time, together with the playlist the bound screen sets.
 * Commands arrive as start intents, and onStartCommand matches them by action. Each command ends
 * in playCurrentTrack, resume, pausePlayback or stopPlayback. playbackState is assigned only in
 * setPlaybackState, so every change is broadcast along with the current item. Playing needs audio
 * focus: without it, playCurrentTrack and resume change nothing. Preparation is asynchronous. The
 * prepared listener seeks, starts the player and then moves to Playing, which starts the
 * notification and a position broadcast once a second on the main looper. When a track completes,
 * the playlist advances or playback stops.
 */
package com.mivorio.dev627071.app635327;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The player: plays the current track of a playlist with MediaPlayer, asset tracks from the APK's
 * assets under the playlist's folder and the others from their uri, and moves on through the
 * playlist as its repeat and shuffle modes say. The screens bind it and drive it with the intents
 * of getPlayAction() and its siblings; it reports by broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Stopped is the initial state. The names travel as strings in STATE_CHANGED broadcasts, so
     * renaming a constant changes what is sent.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped;

        /** The state a STATE_CHANGED broadcast's STATE extra names, or null when it names none. */
        static PlaybackState named(String name) {
            try {
                // valueOf throws NullPointerException for null and IllegalArgumentException for an
                // unknown name; both become null here.
                return valueOf(name);
            } catch (IllegalArgumentException | NullPointerException e) {
                return null;
            }
        }
    }

    /**
     * Whether this service holds audio focus; only requestFocus and onAudioFocusChange change it.
     */
    enum FocusState {Focused, NotFocused}

    private static final String ACTION = "com.mivorio.dev627071.app635327.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev627071.app635327.broadcast.";
    private static final String EXTRA = "com.mivorio.dev627071.app635327.extra.";
    private static final String CHANNEL = "playback";
    /**
     * A single id, so each startForeground call replaces the previous notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The media player, which knows whether its source can seek: a live stream cannot. */
    static class AudioPlayer extends MediaPlayer implements PlaybackControl {
        /**
         * Set from the item's track type before preparation. supports() answers false for every
         * action while it is true.
         */
        boolean live;

        @Override
        public boolean supports(Action action) {
            return !live;
        }
    }

    PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer player;
    FocusState focusState = FocusState.NotFocused;
    AudioFocus audioFocus;
    /** Where the next track starts playing, in ms. */
    public int startPosition;

    /**
     * Set by setPlaylist or replaced by playUrl. While it is null, startPlayback, skip and rewind
     * return early.
     */
    private Playlist playlist;
    /**
     * When true, setPlaylist starts playing at once.
     */
    private boolean autoStart;
    /**
     * True when the last pause came from the PAUSE action. Regaining focus then leaves the track
     * paused.
     */
    private boolean pausedByListener;
    /**
     * Taken from the binding intent, 0 when the extra is absent, and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    /**
     * Main-looper handler, so the progress loop and the player calls it makes run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            // The loop ends itself once the state is no longer Playing; pausePlayback and
            // stopPlayback also remove any pending run.
            if (playbackState == PlaybackState.Playing) {
                int position = getCurrentPosition();
                send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
                onPlaybackProgress(getTitle(), position);
                // Reposts itself, so a track that started at 0 sends positions near 0, 1000 and
                // 2000 ms.
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Built in onCreate because it needs the service as a context; onDestroy abandons focus
        // through it.
        audioFocus = new AudioFocus(this, getStreamType(), this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each onBind call overwrites playerType with the extra of its intent.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent == null ? null : intent.getAction();
        if ((ACTION + "PLAY").equals(action)) {
            startPlayback(intent);
        } else if ((ACTION + "PAUSE").equals(action)) {
            pausePlayback(true);
        } else if ((ACTION + "SKIP").equals(action)) {
            skip();
        } else if ((ACTION + "STOP").equals(action)) {
            stopPlayback();
        } else if ((ACTION + "REWIND").equals(action)) {
            rewind();
        } else if ((ACTION + "URL").equals(action)) {
            playUrl(intent);
        } else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
            pauseIfPlaying();
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
            playIfPaused(intent);
        }
        // The system does not recreate the service after killing it, so no null-intent restart
        // reaches this method.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        audioFocus.abandon();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    /** Plays the next track. */
    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    /** Plays the previous track. */
    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    /** 0: a paused track resumes where it stopped; 1: it starts again from its beginning. */
    int getResumeMode() {
        // Always 0 here, so resume only seeks back to the start in a subclass that returns 1.
        return 0;
    }

    /** The AudioManager stream the player plays on. */
    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    void requestFocus() {
        // Asks only when not focused. A denied request leaves NotFocused, which the callers check
        // before playing.
        if (focusState != FocusState.Focused && audioFocus.request(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.Focused;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A gain resumes only a pause that the PAUSE action did not ask for.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = FocusState.Focused;
            if (playbackState == PlaybackState.Paused && !pausedByListener) {
                resume();
            }
        } else if (focusChange < 0) {
            focusState = FocusState.NotFocused;
            pausePlayback(false);
        }
    }

    /**
     * Plays the playlist's track at the intent's TRACK_INDEX, else its current track, else its
     * first; the paused track is resumed when the intent names no other.
     */
    void startPlayback(Intent intent) {
        // -1 when the intent has no TRACK_INDEX.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (playlist == null) {
            return;
        }
        // Example: paused on track 2, an intent with TRACK_INDEX 2 or none resumes; TRACK_INDEX 3
        // plays track 3 from the start.
        if (playbackState == PlaybackState.Paused && (index == -1 || index == playlist.getCurrentIndex())) {
            resume();
            return;
        }
        // An invalid index keeps the current track, or falls back to the first when there is no
        // current track.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentItem() == null) {
            playlist.setCurrentIndex(0);
        }
        playCurrentTrack();
    }

    private void playCurrentTrack() {
        AudioItem item = getCurrentItem();
        // No current track, as with an empty list, stops playback and broadcasts Stopped.
        if (item == null) {
            stopPlayback();
            return;
        }
        requestFocus();
        // Without focus nothing changes, and any old player keeps its state.
        if (focusState != FocusState.Focused) {
            return;
        }
        // The old player is released before the new one is built, so only one exists at a time.
        releasePlayer();
        player = new AudioPlayer();
        // Must be set before preparation, because the prepared listener asks supports() whether it
        // may seek.
        player.live = item.trackType.isLiveStream();
        player.setAudioStreamType(getStreamType());
        // This listener starts the player itself and then calls the service's onPrepared, which
        // only updates the state, notification and progress; resume follows the same order.
        player.setOnPreparedListener(prepared -> {
            // Seeks only when startPosition is positive and the source is not live.
            if (startPosition > 0 && player.supports(PlaybackControl.Action.SEEK_TO)) {
                player.seekTo(startPosition);
            }
            player.start();
            onPrepared(prepared);
        });
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.assetFolder;
                // Asset path: the folder, then "/", then the uri, or the uri alone when the folder
                // is null or empty; folder music and uri a.mp3 open music/a.mp3.
                try (AssetFileDescriptor asset = getAssets().openFd(
                        folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            // A source that cannot be set is reported like a playback error: an ERROR broadcast,
            // then a stop.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        // All of these broadcasts and hooks run before prepareAsync, so screens learn of the new
        // track before it plays.
        setPlaybackState(PlaybackState.Preparing);
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        onSourceChanged(item.uri);
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle()));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Also reached from resume, so resuming broadcasts Playing again, refreshes the
        // notification and restarts the progress loop.
        setPlaybackState(PlaybackState.Playing);
        startNotification(getTitle());
        startProgressThread();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        // The completion hook runs before the playlist advances. When advance returns false,
        // playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            // A track reached by completion starts at 0 rather than at the previous startPosition.
            startPosition = 0;
            playCurrentTrack();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem item = getCurrentItem();
        // The message is built from the title, or an empty string when there is no item, and
        // MediaPlayer's what code.
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.audio_error_playing, item == null ? "" : getTitle(), what)));
        stopPlayback();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void resume() {
        requestFocus();
        // With no player or no focus this returns and the state stays Paused.
        if (player == null || focusState != FocusState.Focused) {
            return;
        }
        if (getResumeMode() == 1 && player.supports(PlaybackControl.Action.SEEK_TO)) {
            player.seekTo(0);
        }
        player.start();
        onPrepared(player);
    }

    /** Pauses a playing track; byListener: the listener asked, so regaining focus does not resume. */
    void pausePlayback(boolean byListener) {
        // Only a Playing track pauses. In any other state the call, and its byListener flag, are
        // ignored.
        if (playbackState == PlaybackState.Playing) {
            pausedByListener = byListener;
            player.pause();
            handler.removeCallbacks(progress);
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        pausePlayback(false);
    }

    /**
     * The intent is not read; only a paused track resumes.
     */
    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    void skip() {
        // Nothing happens when advance finds no next track.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
            playCurrentTrack();
        }
    }

    void rewind() {
        if (playlist != null) {
            // Unlike skip, rewind always plays the track that is current afterwards, whatever
            // previous() did.
            playlist.previous();
            playCurrentTrack();
        }
    }

    void stopPlayback() {
        releasePlayer();
        handler.removeCallbacks(progress);
        // true also removes the notification as the service leaves the foreground.
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
    }

    /** Plays the address in the intent's data as a playlist of its own. */
    void playUrl(Intent intent) {
        String uri = intent.getDataString();
        if (uri != null) {
            // Replaces any existing playlist with a one-track list built from the uri alone and
            // typed FILE.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(uri, uri);
            playlist = builder.addTracks(new String[] {uri}, new String[] {uri}, new String[] {""},
                    new String[] {AudioItem.TrackType.FILE.name()}).build();
            playlist.setCurrentIndex(0);
            playCurrentTrack();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // onPlaybackReset is called only when a player existed.
            player.release();
            player = null;
            onPlaybackReset();
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist keeps its own copy of the state.
            playlist.playbackState = state;
        }
        // Each broadcast carries the state name, playerType and the current item, which may be
        // null.
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem()));
    }

    private void send(Intent intent) {
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The current track's title, or R.string.no_track when there is none. */
    String getTitle() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the uri.
        return item.title == null || item.title.isEmpty() ? item.uri : item.title;
    }

    /** Keeps the service in the foreground with a notification that opens the playlist's screen. */
    void startNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels are required from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // The tap intent names the playlist's owner class, or the package name when there is no
        // owner.
        Intent open = new Intent().setClassName(this, playlist == null || playlist.ownerClassName == null
                ? getPackageName() : playlist.ownerClassName);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        startForeground(NOTIFICATION_ID, notification.build());
    }

    void startProgressThread() {
        // Removing first keeps a single loop running when onPrepared runs again on resume.
        handler.removeCallbacks(progress);
        handler.post(progress);
    }

    /**
     * Empty hooks. Each runs after its own step: reset after release, stopped and paused after the
     * state broadcast, source after TRACK_CHANGED, progress after each position broadcast.
     */
    protected void onPlaybackReset() {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onSourceChanged(String source) {
    }

    protected void onPlaybackProgress(String name, long position) {
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Plays the list's current track at once when auto-start is on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A list without a current item starts nothing, even with auto-start on.
        if (autoStart && playlist != null && playlist.getCurrentItem() != null) {
            playCurrentTrack();
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    /** A track is loaded in the player: playing or paused. */
    public boolean hasActiveTrack() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /** In ms, or -1 when no track is loaded. */
    public int getCurrentPosition() {
        // Preparing counts as no loaded track, so the position is -1 then.
        return hasActiveTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms, or -1 when no track is loaded or it is a live stream. */
    public int getDuration() {
        // Example: a playing live stream reports -1, the same as a stopped player.
        return hasActiveTrack() && !player.live ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** The player holds a live stream. */
    public boolean isStreaming() {
        // Unlike getDuration, this also counts Preparing as streaming.
        return player != null && player.live && playbackState != PlaybackState.Stopped;
    }

    public void seekTo(int milliseconds) {
        // Ignored while Preparing, Stopped or live. The broadcast carries the requested position,
        // not one read back from the player.
        if (hasActiveTrack() && player.supports(PlaybackControl.Action.SEEK_TO)) {
            player.seekTo(milliseconds);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", milliseconds));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults are OFF here and SEQUENTIAL for shuffle.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the new mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }
}
