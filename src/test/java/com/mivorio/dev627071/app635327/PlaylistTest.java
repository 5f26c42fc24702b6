/*
 * Checks Playlist on Audio164313's four tracks, built by PlaylistTestData the way its screen
 * builds them. It covers which track arrays have to go through the manager for expansion, what
 * kind each track is, how advance and previous behave at the end of the list under each repeat
 * mode, and that shuffling gives a different order that still visits each track once.
 */
package com.mivorio.dev627071.app635327;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist audio164313List() {
        return PlaylistTestData.audio164313List(app);
    }

    @Test
    public void onlyAListWithARemotePlaylistGoesThroughTheManager() {
        // Audio164310's types include a remote playlist and Audio164313's do not, so only the
        // first counts as expandable.
        assertTrue(Playlist.isExpandable(app, R.array.Audio164310_track_types, R.array.Audio164310_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio164313_track_types, R.array.Audio164313_track_files));
        Playlist list = audio164313List();
        assertEquals("Audio164313", list.assetFolder);
        assertTrue(list.getItem(0).isAsset());
        assertTrue(list.getItem(2).isDownloadable() && list.getItem(2).hasShareableUrl());
        assertTrue(list.getItem(3).trackType.isLiveStream());
        // The list has tracks 0 to 3, so asking for index 4 gives null instead of throwing.
        assertNull(list.getItem(4));
    }

    @Test
    public void theEndOfAListStopsRepeatsOrWrapsAsTheModesSay() {
        Playlist list = audio164313List();
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(3);
        // At the last track with repeat OFF, an automatic advance stops and returns false, while a
        // manual one wraps around to 0.
        assertFalse(list.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue(list.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, an automatic advance stays on the current track (0) and a manual one
        // moves on to 1.
        assertTrue(list.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        list.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(3);
        assertTrue(list.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        // Under ALL_TRACKS, previous from index 0 wraps around to the last index, 3.
        list.previous();
        assertEquals(3, list.getCurrentIndex());
    }

    @Test
    public void shuffleModePlaysEachTrackOnceInItsOwnOrder() {
        Playlist list = audio164313List();
        Playlist copy = audio164313List();
        assertTrue(list.sharesShuffleOrder(copy));
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        // A shuffle can by chance give back the same order, so it is tried up to 20 times until
        // the order differs from the copy's.
        for (int i = 0; i < 20 && list.sharesShuffleOrder(copy); i++) {
            list.shuffle();
        }
        assertFalse(list.sharesShuffleOrder(copy));
        // Four manual advances through the shuffled order have to land on four different indices.
        for (int i = 0; i < list.size(); i++) {
            list.advance(Playlist.AdvanceMode.MANUAL);
            played.add(list.getCurrentIndex());
        }
        assertEquals(4, played.size());
        // The two lists hold the same playlist but are separate objects.
        assertTrue(list.isSamePlaylist(copy) && !list.isSameInstance(copy));
    }
}
