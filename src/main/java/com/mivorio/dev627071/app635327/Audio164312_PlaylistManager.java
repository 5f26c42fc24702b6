/*
 * Runs playlist work on a single background thread: it loads a saved playlist from a file, builds
 * an expanded copy of the current playlist from four string-array resources, and saves a playlist
 * to a file. Each intent is handled in onHandleIntent, which records a PlaylistStatus with
 * updateStatus and reports the outcome by broadcast. One static current playlist is shared with
 * the rest of the package: loading and expanding replace it, expanding reads it, and saving writes
 * it out. Cancel requests are caught in onStartCommand on the main thread, so they can reach the
 * active loader or builder while an earlier intent is still running. Other components read the
 * status that was saved to preferences through readStatus and the is* helpers.
 */
package com.mivorio.dev627071.app635327;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Background service to manage playlists:
//  - loads playlist files
//  - expands the current playlist with tracks from resource arrays
//  - saves playlists
//  - updates "current" playlist
public class Audio164312_PlaylistManager extends IntentService {

    private static final String ACTION_CANCEL = "com.mivorio.dev627071.app635327.Audio164312.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.mivorio.dev627071.app635327.Audio164312.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev627071.app635327.Audio164312.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev627071.app635327.Audio164312.PlaylistManager.action.SAVE";
    /**
     * Every error broadcast carries EXTRA_STATUS, and also EXTRA_FILENAME or EXTRA_PLAYLIST_ID
     * when broadcastError receives a non-null value for them.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev627071.app635327.Audio164312.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_LOADED = "com.mivorio.dev627071.app635327.Audio164312.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev627071.app635327.Audio164312.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev627071.app635327.Audio164312.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev627071.app635327.Audio164312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_FILENAME = "com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627071.app635327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627071.app635327.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627071.app635327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627071.app635327.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627071.app635327.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Milliseconds; when the extra is absent, the load path uses one day.
     */
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev627071.app635327.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627071.app635327.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev627071.app635327.PlaylistManager.extra.STATUS";

    /**
     * Name of the preferences file holding the last status, so readStatus can report it from any
     * ContextWrapper without binding to the service.
     */
    private static final String PREFS_PACKAGE = "com.mivorio.dev627071.app635327.Audio164312.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; it
     * mirrors the last value given to updateStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request, and checked by the load and expand paths.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader from the most recent load or save; each call replaces it, so onStartCommand
     * and onDestroy act on the latest one.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Shared by every instance and by package callers through the accessors; load, expand and
     * setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio164312_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Audio164312_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Checking SAVING lets a running save finish, while a load is marked cancelled; the
        // builder is cancelled whatever the status.
        if ((status != PlaylistStatus.SAVING)
                && (store != null)
                && (store.isRunning() || store.isPending())) {
            // Stop the loader unless a save is in progress.
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can interrupt the
        // load or expand already running in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    // Stop the loader.
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // super queues every intent, a cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The IntentService handles one intent at a time, so load, expand and save never run at
        // the same time within this service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24*60*60*1000 = 86,400,000 ms; loadPlaylist skips the age check
                // when the value is 0 or less.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);

                if ((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // A builder cancelled during an earlier expand also counts here, because
                    // expander keeps its last builder.
                    final boolean cancelling = cancelled
                            || (
                                ((store != null) && store.isCancelled())
                                || ((expander != null) && expander.isCancelled())
                               );
                    if (cancelling) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // A local snapshot, so the whole expansion uses one base even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String currentPlaylistId = basePlaylist.playlistId;

                    Playlist playlist = null;

                    // Each ID falls back to 0 when the extra is missing, so callers must supply
                    // all four array resources for getStringArray to resolve them.
                    final int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING for it.
                    final boolean saveExpandedPlaylist =
                            !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        // cancelled while attempting to apply expander
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.playlistId);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The new builder keeps the base playlist's ID and title and copies
                            // its author, info, description and image URL; the tracks come from
                            // the four arrays, passed together to addTracks.
                            expander = new Playlist.PlaylistBuilder(basePlaylist.playlistId, basePlaylist.title);
                            if (expander != null) {
                                final String[] fileList = res.getStringArray(fileListResId);
                                final String[] titleList = res.getStringArray(titleListResId);
                                final String[] descrList = res.getStringArray(descrListResId);
                                final String[] typeList = res.getStringArray(typeListResId);
                                expander.author = basePlaylist.author;
                                expander.info = basePlaylist.info;
                                expander.description = basePlaylist.description;
                                expander.imageUrl = basePlaylist.imageUrl;
                                playlist = expander
                                        .addTracks(fileList, titleList, descrList, typeList)
                                        .build();
                            }
                        }
                    }

                    // Only the builder's own cancel counts here, since the cancelled flag was
                    // checked before building.
                    final boolean cancelling = (expander != null) && expander.isCancelled();
                    if (cancelling) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast; a
                        // requested save follows and then moves the status from EXPANDED to SAVING
                        // and on to SAVED or ERROR_SAVING, with its own broadcast.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        sendBroadcast(broadcastIntent);
                        if (saveExpandedPlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // filename nor a playlist ID.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
     * enough. Otherwise it returns null and leaves STALE, ERROR_LOADING or NOT_FOUND; after a
     * cancel the status stays LOADING, and the caller detects the cancel through isCancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    final long age = now - store.savedTimeMillis;
                    // Example: with maxAge 86,400,000 and a save made 90,000,000 ms before now,
                    // age exceeds maxAge, so the status is STALE; a negative age, meaning a save
                    // time in the future, is also treated as STALE.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        // Playlist is too old
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        result = store.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass; in the other order a missing file would be reported as ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING with
     * an error broadcast and touches no file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null)
                || (filename == null)
                || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);

            // The loader is kept in store while the status is SAVING, so onDestroy leaves it
            // running.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes to the preferences synchronously, so readStatus sees the new value as soon as
     * this returns; this runs on the worker thread, not the UI thread.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences prefs =
            getSharedPreferences(PREFS_PACKAGE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString(PREFS_KEY_STATUS, newStatus.name());
                editPrefs.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the failing status with updateStatus before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it parses the enum name that
     * updateStatus wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
                ctx.getSharedPreferences(PREFS_PACKAGE, Context.MODE_PRIVATE);
        if ((prefs != null)
                && prefs.contains(PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

}
