/*
 * Runs every screen in ScreenHarness.SCREENS through the same tests with the parameterized runner,
 * each started from its launcher entry through ScreenHarness, which also sets up the web server
 * and Device. Each test taps rows, presses buttons or picks menu items, then checks the audio
 * service, the views, the latest toast or the intent that was started. Screens with an expandable
 * list take a different branch only in the refresh and offline tests. close releases the server
 * and the media player's static state after each test.
 */
package com.mivorio.dev627071.app635327;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.View;
import android.widget.SeekBar;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * Each audio screen's jobs, from its launcher entry. The screens' tracks are asset, asset, remote
 * file, then live radio (a remote playlist for the expandable lists).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    private final Class<? extends Activity> type;
    private ScreenHarness<? extends Activity> on;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return ScreenHarness.SCREENS;
    }

    /**
     * The name parameter only labels the run through "{0}" and is not kept.
     */
    public ScreenTest(String name, Class<? extends Activity> type) {
        this.type = type;
    }

    @After
    public void close() {
        // on stays null if a test fails before a harness is created.
        if (on != null) {
            on.close();
        }
    }

    private ScreenHarness<? extends Activity> launch() throws Exception {
        on = new ScreenHarness<>(type);
        return on;
    }

    private String shared() {
        // getNextStartedActivity removes the intent it returns, so successive calls read
        // successive shares in order.
        Intent send = shadowOf(on.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theListShowsTheTracksExpandedAndSavedWhenItMustBe() throws Exception {
        launch();
        assertEquals(Arrays.asList(on.array("titles")), on.rows());
        // A saved playlist file exists exactly when the screen's types contain "playlist", that
        // is, only expandable lists are expanded and saved at launch.
        assertEquals(on.expandable(), on.app.getFileStreamPath(on.name + "_playlist.json").exists());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowThePlayer() throws Exception {
        launch().tap(1);
        assertTrue(on.device.audioService.isPlaying());
        assertEquals(on.array("titles")[1], on.text(R.id.track_title));
        assertTrue(on.shown(R.id.pause) && !on.shown(R.id.play));
        // The harness gives every track 5000 ms, which displays as "0:05".
        assertEquals("0:05", on.text(R.id.time_total));
        assertTrue(on.row(1).isActivated());
        // A state broadcast that names no state is passed over.
        on.app.sendBroadcast(new Intent("com.mivorio.dev627071.app635327.broadcast.STATE_CHANGED"));
        // After 2.1 s of idling the current time reads "0:02", which shows that the broadcast
        // without a state did not stop the updates.
        on.idle(2100);
        assertEquals("0:02", on.text(R.id.time_current));
    }

    @Test
    public void theButtonsPlayPauseAndMoveThroughTheList() throws Exception {
        String[] titles = launch().array("titles");
        on.press(R.id.play);
        assertEquals(titles[0], on.device.audioService.getTitle());
        on.press(R.id.next);
        assertEquals(titles[1], on.device.audioService.getTitle());
        on.press(R.id.prev);
        assertEquals(titles[0], on.device.audioService.getTitle());
        on.press(R.id.pause);
        assertTrue(on.device.audioService.isPaused());
        assertTrue(on.shown(R.id.play) && !on.shown(R.id.pause));
        on.press(R.id.play);
        assertTrue(on.device.audioService.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeksAndThePausedTimeBlinks() throws Exception {
        launch().tap(0);
        SeekBar seekBar = (SeekBar) on.screen.findViewById(R.id.seekbar);
        // fromUser is true, as if the listener dragged the bar; 3000 ms shows as "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        on.idle(50);
        assertTrue(on.device.audioService.getCurrentPosition() >= 3000);
        assertEquals("0:03", on.text(R.id.time_current));

        on.press(R.id.pause);
        View time = on.screen.findViewById(R.id.time_current);
        on.idle(500);
        // Visibility is sampled half a second apart while paused and has to differ between the two
        // samples; after play resumes and a second passes, the time must be visible.
        int first = time.getVisibility();
        on.idle(500);
        assertTrue(first != time.getVisibility());
        on.press(R.id.play);
        on.idle(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatComeFromTheButtonsAndTheMenuAndLastAcrossRestarts() throws Exception {
        launch().press(R.id.indicator_shuffle);
        assertEquals(on.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        on.press(R.id.indicator_repeat);
        assertEquals(on.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        on.menu(R.id.repeat_mode_all);
        on.tap(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, on.device.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, on.device.audioService.getShuffleMode());

        // Recreating the screen, as on a rotation, keeps ALL_TRACKS, and the menu still changes
        // the shuffle mode on the service.
        on.recreate();
        on.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, on.device.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, on.device.audioService.getRepeatMode());
    }

    @Test
    public void sharingTellsWhatPlaysOrTheChosenTrack() throws Exception {
        String[] titles = launch().array("titles");
        on.tap(2);
        on.menu(R.id.share);
        // For the remote file in row 2, the share text adds the file's URL after the title;
        // sharing asset row 0 from the context menu (group 4) gives only the title.
        assertEquals("Listening to " + titles[2] + " " + on.array("files")[2], shared());
        assertTrue(on.contextMenu(0, 4));
        assertEquals("Listening to " + titles[0], shared());
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinner() throws Exception {
        launch();
        if (!on.expandable()) {
            // Screens whose list is not expandable have no refresh item at all.
            assertNull(shadowOf(on.screen).getOptionsMenu().findItem(R.id.refresh));
            return;
        }
        shadowOf(on.screen).clickMenuItem(R.id.refresh);
        // While the refresh runs, the item shows an action view as its spinner; once the queued
        // work has run, the view is removed and the list again has four rows.
        View spinner = MenuItemCompat.getActionView(shadowOf(on.screen).getOptionsMenu().findItem(R.id.refresh));
        assertNotNull(spinner);
        on.run();
        assertNull(MenuItemCompat.getActionView(shadowOf(on.screen).getOptionsMenu().findItem(R.id.refresh)));
        assertEquals(4, on.rows().size());
    }

    @Test
    public void theMenuStopsPlayingAndFindsNoCurrentTrack() throws Exception {
        launch().tap(0);
        on.menu(R.id.stop);
        assertTrue(on.device.audioService.isStopped());
        assertTrue(on.shown(R.id.play));
        on.menu(R.id.goto_current_track);
        assertEquals(on.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheWebOnlyAnExpandableListIsMissing() throws Exception {
        // false means no web server is started; lists that are not expandable still show their
        // four rows from the arrays.
        on = new ScreenHarness<>(type, false);
        if (!on.expandable()) {
            assertEquals(4, on.rows().size());
            return;
        }
        // An expandable list that could not be fetched leaves the list with no adapter, so next
        // shows the no-playlist toast and there is no row to open a context menu on.
        assertNull(on.list().getAdapter());
        on.press(R.id.next);
        assertEquals(on.app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertFalse(on.contextMenu(0, 4));
    }

    @Test
    public void withoutThePlayerTheControlsDoNothing() throws Exception {
        // With AudioService declared unbindable, play and tap have no effect, the service stays
        // stopped and the play button stays shown.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class));
        launch().press(R.id.play);
        on.tap(1);
        assertTrue(on.device.audioService.isStopped());
        assertTrue(on.shown(R.id.play));
    }
}
