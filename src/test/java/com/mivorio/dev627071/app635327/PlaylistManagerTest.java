/*
 * Drives Audio164310_PlaylistManager by calling onHandleIntent directly under Robolectric, using
 * intents built the way the screens build them. It checks the broadcast actions the manager sends,
 * the status it reports and the playlist it keeps in static state. A LocalServer started before
 * each test answers the remote playlist request, and closing it early stands for having no
 * network. The last test runs the same EXPAND-then-LOAD round trip through the four other
 * managers, each reached through its own static setter and getter.
 */
package com.mivorio.dev627071.app635327;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The managers, started by the intents the screens send: Audio164310's in full, the others wired.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions take the form APP + screen + ".PlaylistManager.action." + name, for example
     * "com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.action.EXPAND", and every extra
     * key starts with EXTRA.
     */
    private static final String APP = "com.mivorio.dev627071.app635327.";
    private static final String EXTRA = APP + "PlaylistManager.extra.";
    /**
     * Follows the same screen + "_playlist.json" pattern that expandThenLoad builds for the other
     * screens.
     */
    private static final String FILE = "Audio164310_playlist.json";
    private static final String ID = "Audio164310/playlist_635327_627071_164310";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;

    @Before
    public void serve() throws Exception {
        server = new LocalServer();
        // The current playlist is static and outlives the service instance, so it is cleared here
        // to keep one test's list from reaching the next.
        Audio164310_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stop() {
        server.close();
    }

    static Intent intent(String screen, String action) {
        return new Intent(APP + screen + ".PlaylistManager.action." + action);
    }

    /** The EXPAND a screen sends after it handed its manager a list with its id and no tracks. */
    static Intent expand(String screen, int files, int titles, int descriptions, int types, String fileName) {
        // SAVE_AFTER_EXPANDING is true, which is why a successful expand is followed by a
        // PLAYLIST_SAVED broadcast after PLAYLIST_EXPANDED.
        return intent(screen, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    static Playlist emptyList(String id) {
        // Only the id is set and no tracks are added; this is the list the manager expands from
        // the arrays named in the EXPAND intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.playlistId = id;
        return builder.build();
    }

    private Intent expand10() {
        return expand("Audio164310", R.array.Audio164310_track_files, R.array.Audio164310_track_titles,
                R.array.Audio164310_track_descriptions, R.array.Audio164310_track_types, FILE);
    }

    private static Intent load(String screen, String fileName) {
        return intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", fileName);
    }

    private void handle(Intent intent) {
        // Calling onHandleIntent on the created service runs the work on the test thread, so every
        // broadcast and status change is in place when the call returns.
        Robolectric.buildIntentService(Audio164310_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps only the text after the last dot, so "...action.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED"; broadcasts pile up across handle calls within one test, which is
            // why later checks index past earlier ones.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if nothing has been broadcast yet, so callers only use it after a handle call.
        return sent.get(sent.size() - 1);
    }

    static void assertSameTracks(Playlist expected, Playlist actual) {
        assertEquals(expected.playlistId, actual.playlistId);
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            // Items are compared with isSameItem and by track type rather than by reference,
            // because a loaded list is rebuilt from the file and holds new objects.
            assertTrue(expected.getItem(i).isSameItem(actual.getItem(i)));
            assertEquals(expected.getItem(i).trackType, actual.getItem(i).trackType);
        }
    }

    @Test
    public void expandReadsTheRemotePlaylistAndSavesAFileThatLoadReadsBack() {
        // The manager expands the list it already holds, so an empty list carrying the screen's id
        // has to be set first.
        Audio164310_PlaylistManager.setCurrentPlaylist(emptyList(ID));
        handle(expand10());

        Playlist expanded = Audio164310_PlaylistManager.getCurrentPlaylist();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, Audio164310_PlaylistManager.getStatus(app));
        assertEquals(4, expanded.size());
        assertEquals("Audio164310", expanded.assetFolder);
        // The fourth track (index 3) resolves to a live stream URL on the local test server.
        assertEquals("http://127.0.0.1:8627/live/Audio164310", expanded.getItemUri(3));
        assertTrue(expanded.getItem(3).trackType.isLiveStream());

        // Clearing the list first shows that LOAD rebuilds the playlist from the saved file
        // instead of keeping the expanded one.
        Audio164310_PlaylistManager.setCurrentPlaylist(null);
        handle(load("Audio164310", FILE));
        assertEquals(PlaylistStatus.FRESH, Audio164310_PlaylistManager.getStatus(app));
        // Index 2 because the two broadcasts from the expand are still recorded ahead of the
        // load's.
        assertEquals("PLAYLIST_LOADED", broadcasts().get(2));
        assertSameTracks(expanded, Audio164310_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void anOldFileIsStaleAndNotLoaded() {
        Audio164310_PlaylistManager.setCurrentPlaylist(emptyList(ID));
        handle(expand10());
        // Moves the file's modification time back two days (2 × 86,400,000 ms), after which LOAD
        // reports STALE and leaves the current playlist null.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        Audio164310_PlaylistManager.setCurrentPlaylist(null);

        handle(load("Audio164310", FILE));
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts().get(2));
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio164310_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aMissingFileIsNotFoundAndABadOneCannotBeLoaded() throws Exception {
        // A file that was never written gives NOT_FOUND.
        handle(load("Audio164310", "none.json"));
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            // The JSON is cut off before its closing brace, so reading it fails and LOAD reports
            // ERROR_LOADING.
            out.write("{\"tracks\": 3".getBytes());
        }
        handle(load("Audio164310", "bad.json"));
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savingUnderAnEmptyNameFails() {
        Audio164310_PlaylistManager.setCurrentPlaylist(emptyList(ID));
        // An empty FILENAME makes SAVE fail: exactly one ERROR broadcast goes out and the status
        // becomes ERROR_SAVING.
        handle(intent("Audio164310", "SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(List.of("ERROR"), broadcasts());
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio164310_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandingFailsWhenTheRemotePlaylistIsMissing() {
        // With the server closed before the expand, the remote playlist cannot be fetched.
        server.close();
        Audio164310_PlaylistManager.setCurrentPlaylist(emptyList(ID));
        handle(expand10());
        assertEquals(List.of("ERROR"), broadcasts());
        assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheManagerAndItsNextExpand() {
        Audio164310_PlaylistManager.setCurrentPlaylist(emptyList(ID));
        Intent expand = expand10();
        Audio164310_PlaylistManager manager =
                Robolectric.buildIntentService(Audio164310_PlaylistManager.class, expand).create().get();
        // CANCEL arrives through onStartCommand before the queued EXPAND is handled; the expand is
        // then skipped, the service stops itself, and its first broadcast names
        // CANCELLED_EXPANDING and the playlist's id.
        manager.onStartCommand(intent("Audio164310", "CANCEL"), 0, 1);
        manager.onHandleIntent(expand);
        assertTrue(shadowOf(manager).isStoppedBySelf());
        Intent cancelled = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
        assertEquals(ID, cancelled.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    /** EXPAND a screen's arrays through a manager, then LOAD the file it saved. */
    private static void expandThenLoad(String screen, String arrays, Consumer<Playlist> set, Supplier<Playlist> get,
                                       Consumer<Intent> handle) {
        Application app = RuntimeEnvironment.getApplication();
        String file = screen + "_playlist.json";
        // The id only has to match on both sides of the round trip, because assertSameTracks
        // compares the expanded list with the loaded one.
        set.accept(emptyList(screen + "/playlist"));
        // Array ids are looked up by name at runtime, which lets a screen be given another
        // screen's arrays, as Audio164312 is given Audio164311's.
        handle.accept(expand(screen, id(app, arrays + "_track_files"), id(app, arrays + "_track_titles"),
                id(app, arrays + "_track_descriptions"), id(app, arrays + "_track_types"), file));
        Playlist expanded = get.get();
        assertEquals(4, expanded.size());
        set.accept(null);
        handle.accept(load(screen, file));
        assertSameTracks(expanded, get.get());
    }

    private static int id(Application app, String array) {
        // getIdentifier returns 0 when no array of that name exists.
        return app.getResources().getIdentifier(array, "array", app.getPackageName());
    }

    @Test
    public void theOtherManagersExpandAndLoad() {
        // Each manager keeps its static playlist behind differently named accessors, so these are
        // passed in as method references together with a handler that runs the manager.
        expandThenLoad("Audio164311", "Audio164311", Audio164311_PlaylistManager::setPlaylist,
                Audio164311_PlaylistManager::getPlaylist,
                i -> Robolectric.buildIntentService(Audio164311_PlaylistManager.class).create().get().onHandleIntent(i));
        expandThenLoad("Audio164312", "Audio164311", Audio164312_PlaylistManager::setCurrentPlaylist,
                Audio164312_PlaylistManager::getCurrentPlaylist,
                i -> Robolectric.buildIntentService(Audio164312_PlaylistManager.class).create().get().onHandleIntent(i));
        expandThenLoad("Audio164313", "Audio164313", Audio164313_PlaylistManager::setCurrentPlaylist,
                Audio164313_PlaylistManager::getCurrentPlaylist,
                i -> Robolectric.buildIntentService(Audio164313_PlaylistManager.class).create().get().onHandleIntent(i));
        expandThenLoad("Audio164314", "Audio164314", Audio164314_PlaylistManager::setLoadedPlaylist,
                Audio164314_PlaylistManager::getLoadedPlaylist,
                i -> Robolectric.buildIntentService(Audio164314_PlaylistManager.class).create().get().onHandleIntent(i));
    }
}
