/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist and rejects it if it is too old. EXPAND rebuilds the current playlist with tracks
 * taken from string-array resources and may then save it, and SAVE writes the current playlist to
 * a file. Results go out as broadcasts, while the playlist itself is shared through a static field
 * read with getPlaylist. Each step stores a PlaylistStatus both in a field and in
 * SharedPreferences, and CANCEL is acted on as it arrives in onStartCommand by setting volatile
 * state that the worker thread checks.
 */
package com.mivorio.dev627071.app635327;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev627071.app635327.Playlist.PlaylistBuilder;
import com.mivorio.dev627071.app635327.Playlist.PlaylistLoader;
import com.mivorio.dev627071.app635327.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the playlist on a background thread so the event queue is not blocked.
 */
public class Audio164311_PlaylistManager extends IntentService {

	/**
	 * Actions dispatched by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT: LOADED, EXPANDED and SAVED report
     * success, NOT_LOADED reports a load that produced no playlist, and ERROR reports failures and
     * cancellations with the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_LOADED = "com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.broadcast.ERROR";

    /**
     * FILENAME names the file to load or save on incoming intents, and it also labels the file on
     * outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev627071.app635327.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627071.app635327.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627071.app635327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627071.app635327.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627071.app635327.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627071.app635327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Age limit for LOAD in milliseconds; when absent it defaults to one day, and zero or below
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627071.app635327.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627071.app635327.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file and key that hold the last status name, written by setStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev627071.app635327.Audio164311.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Playlist shared across the app. It is set after a successful load or expansion, and EXPAND
     * and SAVE read it as their input.
     */
    private static Playlist playlist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread during LOAD and
     * EXPAND, which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Current loader, used both for loading and for saving; onStartCommand and onDestroy may mark
     * it CANCELLED from the main thread while the worker is using it.
     */
    private volatile PlaylistLoader loader;
    /**
     * Builder of the current expansion, kept in a field so that CANCEL or onDestroy can stop it.
     */
    private volatile PlaylistBuilder expander;
    /**
     * In-memory copy of the last status set, read for broadcast extras and by onDestroy; setStatus
     * keeps it in step with the preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio164311_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio164311_PlaylistManager");
    }

    static Playlist getPlaylist() {
    	return playlist;
    }
    
    /**
     * Loads filename with a new PlaylistLoader and returns the playlist only when the load
     * succeeded and the file is young enough. Otherwise it returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING, or with the status left unchanged when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist builtLoadedPlaylist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.savedTimeMillis;
					// Example: with the one-day default of 86,400,000 ms, a file saved 25 hours
					// earlier has an age of 90,000,000 and is STALE. A saved time in the future
					// gives a negative age and is also STALE.
					if (maxAgeMillis > 0 && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// readPlaylist runs only for a fresh file; the stale branch returns null
						// without building a playlist.
						builtLoadedPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and receivers
				// can tell the two apart through EXTRA_STATUS.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return builtLoadedPlaylist;
    }

    /**
     * Reads the stored status so that callers without the service instance can check progress,
     * returning UNKNOWN until something has been stored. The stored string goes to valueOf, so it
     * has to be a PlaylistStatus constant name, as setStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
    		status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    static void setPlaylist(Playlist playlist) {
    	Audio164311_PlaylistManager.playlist = playlist;
    }
    
    /**
     * Saves thePlaylist to filename and broadcasts SAVED with the filename on success. A null
     * playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist thePlaylist, String filename) {
    	boolean savedOK = false;
    	if ((thePlaylist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, which is why onDestroy checks for SAVING
            // before it cancels the loader.
            loader = new PlaylistLoader(thePlaylist);
    		if (loader != null) {
    			try {
					loader.save(this, filename);
		            // The status becomes SAVED before the broadcast goes out, so a receiver that
		            // calls getStatus sees the final state.
		            setStatus(PlaylistStatus.SAVED);
		            savedOK = true;
		            Intent broadcast = new Intent();
		            broadcast.setAction(BROADCAST_SAVED);
		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcast.putExtra(EXTRA_FILENAME, filename);
		            sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	} 
        if (!savedOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preference together; commit writes synchronously, so a getStatus
     * call elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		Editor edit = prefs.edit();
    		if (edit != null) {
    			edit.putString(PREFS_STATUS, status.name());
    			edit.commit();
    		}
    	}
    }
    
    /**
     * Sends ERROR carrying the current status field, so callers set the failing status first; the
     * filename and the playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        } 
        if (playlistId != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * These helpers read the stored status rather than the service field, so they need no service
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {    	
    	PlaylistStatus status = getStatus(contextWrapper);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // Cancel an unfinished load unless the playlist is being saved
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
        	// The state is set directly, the same way onStartCommand cancels a load.
        	loader.state = LoaderState.CANCELLED;
        }
    	// Cancel any expansion still in progress
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                		DateUtils.DAY_IN_MILLIS); // default max age is 1 day
                if ((filename != null) && !filename.equals("")) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes precedence over any result: a loaded playlist is dropped
                    // and CANCELLED_LOADING is broadcast as an error.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast so that receivers can
                        // fetch it with getPlaylist at once; the status stays FRESH, as
                        // loadPlaylist set it.
                        Audio164311_PlaylistManager.setPlaylist(loadedPlaylist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells the receiver why nothing was loaded, for example STALE
                        // or NOT_FOUND.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }        	
                } else {
                	// A null or empty filename never reaches the loader.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist published earlier through setPlaylist; when there
                // is none, it ends as ERROR_EXPANDING.
                Playlist thePlaylist = Audio164311_PlaylistManager.getPlaylist();
                String playlistId = null;
                Playlist builtExpandedPlaylist = null;
                if (thePlaylist != null) {
                	playlistId = thePlaylist.playlistId;
                    // The four ids name string-array resources whose contents are passed to
                    // addTracks.
                    final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the filename is not the empty string. A
                    // missing filename still passes this test and is then rejected by savePlaylist
                    // as ERROR_SAVING.
                    final boolean saveExpanded = 
                    		(!"".equals(expandedFileName)) && 
                    		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, thePlaylist.playlistId);
                    	return;
                    } else if (thePlaylist != null) {
                    	Resources resources = getResources();
                    	if (resources != null) {
                    		// The new builder keeps the current playlist's id and title and takes
                    		// its description, files, track types and media types, then receives
                    		// the four resource arrays through addTracks.
                    		expander = new PlaylistBuilder(thePlaylist.playlistId, thePlaylist.title);
	                    	if (expander != null) {
		                    	String[] files = resources.getStringArray(resIdFiles);
		                        String[] titles = resources.getStringArray(resIdTitles);
		                        String[] descriptions = resources.getStringArray(resIdDescriptions);
		                        String[] trackTypes = resources.getStringArray(resIdTrackTypes);
		                        PlaylistBuilder builder = expander;
		                        builder.description = thePlaylist.description;
		                        builder.files = thePlaylist.files;
		                        builder.trackTypes = thePlaylist.trackTypes;
		                        builder.mediaTypes = thePlaylist.mediaTypes;
		                        builtExpandedPlaylist = builder
			                        		.addTracks(files, titles, descriptions, trackTypes)
			                        		.build();	
                            }
	                    }
                    }
                    
                    // A cancel through expander.cancel() during the build outranks the built
                    // result.
                    if ((expander != null) && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                    } else if (builtExpandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                    	if (builtExpandedPlaylist != null) {
	                        Intent broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_EXPANDED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The playlist is published before the broadcast, as in LOAD, but this
	                        // broadcast carries the playlist id rather than a filename.
	                        Audio164311_PlaylistManager.setPlaylist(builtExpandedPlaylist);
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, builtExpandedPlaylist.playlistId);
	                        sendBroadcast(broadcast);
                    	}
                        if (saveExpanded) {
                        	// The save runs within the same intent, so the status moves from
                        	// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and a SAVED
                        	// broadcast follows EXPANDED.
                        	savePlaylist(builtExpandedPlaylist, expandedFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist also sets SAVING itself; it saves whichever playlist is published
                // at that moment.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio164311_PlaylistManager.getPlaylist(), fileName);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                	loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, and onDestroy then repeats the cancellation
                // checks.
                stopSelf();
            } 
        }
        // The CANCEL intent is still queued here and later reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
