/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a saved playlist
 * file and rejects it as STALE when it is older than a maximum age. EXPAND rebuilds the static
 * current playlist with tracks from four string-array resources and can then save it, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so static helpers such as getStatus and isLoadingOrExpanding can read
 * it from any ContextWrapper. Results go out as default-category broadcasts carrying filename,
 * playlist id or status extras. A CANCEL intent is caught in onStartCommand on the main thread,
 * which sets the cancelled flag and cancels the live loader or builder; the worker checks these
 * after loading and around expanding.
 */
package com.mivorio.dev627071.app635327;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio164313_PlaylistManager extends IntentService {
    /**
     * Extra keys shared by incoming intents and outgoing broadcasts, so receivers read results
     * with the same names.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev627071.app635327.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev627071.app635327.PlaylistManager.extra.STATUS";

    /**
     * Static so the app can reach it through getCurrentPlaylist and setCurrentPlaylist without a
     * service instance; it is replaced only on a successful LOAD or EXPAND, and SAVE and EXPAND
     * read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because the worker thread writes it while onDestroy and sendErrorBroadcast read it;
     * it mirrors the value persisted by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
     * loader or builder the worker currently holds; savePlaylist also reassigns loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Set by CANCEL and never reset in this class, so any later LOAD or EXPAND handled by the same
     * instance reports a cancel.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    public Audio164313_PlaylistManager() {
        super("Audio164313_PlaylistManager");
    }

    /**
     * Returns a playlist only when the file loads and is fresh, otherwise null with status
     * explaining why. Example: with maxAgeMillisecs 86400000 and a file saved 25 hours ago, age is
     * 90000000, which exceeds the maximum, so the status is STALE and null is returned. A
     * maxAgeMillisecs of zero or less turns the age check off, and a negative age (saved time
     * later than now) counts as stale.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before load so the time spent reading does not add to the computed age.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // A failure is ERROR_LOADING. A cancel leaves LOADING here; the caller detects it
                // through loader.isCancelled().
                if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if(loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                long ageMillisecs = nowMillisecs - loader.savedTimeMillis;
                if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else { 
                    // Playlist data is read from the loader only after the age check passes.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Returns UNKNOWN until setStatus has written the key once. The stored text is passed to
     * valueOf, so it must be a PlaylistStatus constant name, as setStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {            
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.mivorio.dev627071.app635327.Audio164313.PlaylistManager", 
                MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * True while a file read or a rebuild is in progress. For an EXPAND with saving, the persisted
     * status moves EXPANDING, EXPANDED, SAVING, SAVED.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast whose
     * filename extra may be absent. Otherwise the playlist is wrapped in a new loader, written,
     * and PLAYLIST_SAVED is broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            // SAVING is set before the write so onDestroy leaves this loader alone and does not
            // cut the file off mid-write.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so the new value is stored before any broadcast that follows,
     * and a receiver calling getStatus sees the state the broadcast reports.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev627071.app635327.Audio164313.PlaylistManager", 
                MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so callers set the error status before
     * calling this.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is never interrupted; a pending or running load is marked CANCELLED
        // by setting its state directly.
        if(status != PlaylistStatus.SAVING) {
            //  attempt to abort loading
            if(loader != null) {
                if(loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                //  attempt to abort expanding
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding is true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 86400000 ms.
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivorio.dev627071.app635327.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);  //  defaults to 24 hours        
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a CANCEL arriving after the
                    // read still yields CANCELLED_LOADING even if a playlist was returned.
                    if(cancelled 
                            || (loader != null && loader.isCancelled()) 
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if(playlist != null) {
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra here is STALE, NOT_FOUND or ERROR_LOADING as set by
                        // loadPlaylist, telling receivers why nothing was loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String filename = null;
                Playlist playlist = null;
                // A local copy, so a concurrent setCurrentPlaylist cannot change which playlist is
                // expanded partway through.
                Playlist currentPl = currentPlaylist;
                if(currentPl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(filename, null);
                } else {
                    final String playlistId = currentPl.playlistId;
                    // The four resource ids default to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    final int filesResId 
                            = intent.getIntExtra(
                            "com.mivorio.dev627071.app635327.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titleResId 
                            = intent.getIntExtra(
                            "com.mivorio.dev627071.app635327.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionResId 
                            = intent.getIntExtra(
                            "com.mivorio.dev627071.app635327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeResId 
                            = intent.getIntExtra(
                            "com.mivorio.dev627071.app635327.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A missing filename extra is null and passes this test, so the save flag is
                    // honoured and savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.mivorio.dev627071.app635327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel received before building returns at once without touching
                    // resources.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPl.playlistId);
                        return;
                    } else if(currentPl != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            // The builder keeps the current playlist's id, title, timestamps and
                            // source, so only the track list changes.
                            expander = new Playlist.PlaylistBuilder(
                                    currentPl.playlistId, currentPl.title);
                            if(expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titleResId);
                                final String[] descriptions = resources.getStringArray(descriptionResId);
                                final String[] trackTypeIds = resources.getStringArray(trackTypeResId);
                                expander.createdAt = currentPl.createdAt;
                                expander.modifiedAt = currentPl.modifiedAt;
                                expander.sourceId = currentPl.sourceId;
                                expander.sourceUrl = currentPl.sourceUrl;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypeIds).build();
                            }
                        }
                    }
                    
                    // Covers a CANCEL that called expander.cancel() while addTracks or build was
                    // running.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers that call getCurrentPlaylist get the new tracks.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            this.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers see the expanded
                        // event before the saved or error event.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        //  expand operation failed for some reason
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
            } else if ("com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; if none was loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.action.CANCEL".equals(action)) {
                //  cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is busy. stopSelf leads to onDestroy, and the CANCEL intent still passes to super, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
