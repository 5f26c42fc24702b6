/*
 * Exercises AudioService and SoundboardService by calling onStartCommand with the intents the
 * screens send and advancing the main looper's clock. ShadowMediaPlayer reports every source as
 * 1000 ms long with a 10 ms preparation, so 1100 ms of looper time carries a track past its end.
 * Each service gets the playlist from PlaylistTestData.audio164313List. The tests rely on its
 * order: 0 "Chime", 1 "Horn", 2 "Horn (download)", and 3 the "Horn Radio" stream. Outcomes are
 * read from the broadcasts, the foreground notification and the service's getters.
 */
package com.mivorio.dev627071.app635327;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The player service driven by the intents the screens send; each track lasts a second here.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.mivorio.dev627071.app635327.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void oneSecondTracks() {
        // MediaInfo(1000, 10) gives each source a 1000 ms duration and a 10 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
    }

    @After
    public void reset() {
        // The media info provider is static, so it is reset after every test, including the one
        // that schedules an error.
        ShadowMediaPlayer.resetStaticState();
    }

    private <T extends AudioService> T service(Class<T> type) {
        // create() runs onCreate, and the playlist is then set directly on the instance.
        T service = Robolectric.buildService(type).create().get();
        service.setPlaylist(PlaylistTestData.audio164313List(app));
        return service;
    }

    private static void send(AudioService service, String action, int index) {
        // 100 ms of looper time covers the 10 ms preparation, so a track asked for is already
        // playing when send returns. Index -1 goes with actions that choose no track.
        service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void play(AudioService service, int index) {
        send(service, service.getPlayAction(), index);
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Lists the STATE extra of each STATE_CHANGED, oldest first; a single play yields
            // Preparing, then Playing.
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().endsWith(action)) {
                last = intent;
            }
        }
        return last;
    }

    private static String notificationText(AudioService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Null when the service has no foreground notification, as after a stop.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void playsTheTrackItIsAskedFor() {
        AudioService service = service(AudioService.class);
        play(service, 1);
        assertTrue(service.isPlaying());
        assertEquals(List.of("Preparing", "Playing"), states());
        AudioItem current = lastBroadcast("STATE_CHANGED").getParcelableExtra(EXTRA + "CURRENT_ITEM");
        assertEquals("horn.wav", current.uri);
        assertEquals("Horn", lastBroadcast("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertTrue(lastBroadcast("TRACK_CHANGED") != null);
        assertEquals("Horn", notificationText(service));
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void pausesResumesWhereItStoppedAndStops() {
        AudioService service = service(AudioService.class);
        play(service, 0);
        // 300 ms more of playback, so the paused position is at least 300.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        send(service, service.getPauseAction(), -1);
        int position = service.getCurrentPosition();
        assertTrue(service.isPaused() && position >= 300);
        send(service, service.getPlayAction(), -1);
        assertTrue(service.isPlaying() && service.getCurrentPosition() >= position);
        send(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void skipsAndRewindsThroughThePlaylist() {
        AudioService service = service(AudioService.class);
        play(service, 1);
        send(service, service.getSkipAction(), -1);
        assertEquals("Horn (download)", service.getTitle());
        // Two rewinds from index 2 end at index 0, with the service still playing.
        send(service, service.getRewindAction(), -1);
        send(service, service.getRewindAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seeksWithinATrack() {
        AudioService service = service(AudioService.class);
        play(service, 0);
        // seekTo is called directly. After 50 ms the POSITION_CHANGED broadcast carries the target
        // 700 as SEEK_POSITION.
        service.seekTo(700);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(700, lastBroadcast("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
        assertTrue(service.getCurrentPosition() >= 700);
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        AudioService service = service(AudioService.class);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(service, 1);
        // 1100 ms passes the 1000 ms end of the track; with ONE_TRACK, index 1 starts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the next end moves from index 1 to index 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(service, 3);
        // With ALL_TRACKS, the end of the last item, index 3, wraps to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(service, 3);
        // With OFF, the end of the last item stops the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayerErrorIsBroadcastAndStops() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 10);
            // Schedules an error with what 1 and extra 0 at 200 ms into the source. The expected
            // message is built from the title "Horn Radio" and that code 1.
            info.scheduleErrorAtOffset(200, 1, 0);
            return info;
        });
        AudioService service = service(AudioService.class);
        play(service, 3);
        assertTrue(service.isStreaming());
        // Index 3 is a stream, for which getDuration reports -1.
        assertEquals(-1, service.getDuration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.audio_error_playing, "Horn Radio", 1),
                lastBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void nothingPlaysWhenAudioFocusIsRefused() {
        AudioService service = service(AudioService.class);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The next audio focus request fails, so play must leave the service stopped and send no
        // state broadcast at all.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play(service, 0);
        assertTrue(service.isStopped());
        assertTrue(states().isEmpty());
    }

    @Test
    public void soundboardHandlesItsEightActions() {
        SoundboardService service = service(SoundboardService.class);
        String soundboard = "com.mivorio.dev627071.app635327.soundboard.action.";
        play(service, 0);
        // The soundboard's notification text is the title followed by the playing string in
        // parentheses.
        assertEquals("Chime (" + app.getString(R.string.audio_notification_playing) + ")", notificationText(service));
        send(service, soundboard + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        send(service, soundboard + "PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        send(service, service.getSkipAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        send(service, service.getRewindAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // The URL action carries its address as intent data. That remote file becomes the current
        // item, so the playlist item is not an asset.
        service.onStartCommand(new Intent(soundboard + "URL", Uri.parse("http://127.0.0.1:8627/Audio164311/drum.wav")), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("http://127.0.0.1:8627/Audio164311/drum.wav", service.getCurrentItem().uri);
        assertFalse(service.getPlaylist().getCurrentItem().isAsset());
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardPlayWhilePlayingStartsAgainFromTheBeginning() {
        SoundboardService service = service(SoundboardService.class);
        play(service, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send(service, service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        // A play during playback starts the track over: after 500 ms of playing, the position is
        // back under 200.
        assertTrue(service.getCurrentPosition() < 200);
    }
}
