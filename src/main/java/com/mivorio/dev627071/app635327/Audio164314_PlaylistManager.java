package com.mivorio.dev627071.app635327;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *  The PlaylistManager class as an IntentService - used for loading, expanding and saving of 
 *  playlists
 *
 */
public class Audio164314_PlaylistManager extends IntentService 
{
	// Actions that a PlaylistManager can perform (most passed as action in Intents to the
	// PlaylistManager) and some additional Actions that will be used for cancellation
    //
	public static final String ACTION_LOAD_PLAYLIST = 
			"com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = 
			"com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = 
			"com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = 
			"com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.action.CANCEL";
 	
	// Extras for action parameters sent as part of Intents passed to the PlaylistManager 
	//
	public final static String EXTRA_FILENAME =
			"com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev627071.app635327.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev627071.app635327.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID =
			"com.mivorio.dev627071.app635327.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev627071.app635327.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev627071.app635327.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev627071.app635327.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_STATUS =
			"com.mivorio.dev627071.app635327.PlaylistManager.extra.STATUS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev627071.app635327.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Broadcasts that a PlaylistManager sends when the result of an action happens - e.g. when
	// a playlist is loaded, saved, expanded etc
	//
	public final static String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR =
			"com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.broadcast.ERROR";

	// The  preferences name and keys for values that are required to be persisted
	//
	protected static final String PLAYLIST_MANAGER_PREFS =
			"com.mivorio.dev627071.app635327.Audio164314.PlaylistManager";
	protected static final String STATUS_PREFERENCE_KEY = "STATUS";
	
	// The currently loaded Playlist, shared between service instances
	//
	private static Playlist loadedPlaylist;

	// The state of the PlaylistManager
	//
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// When cancelling an expand or save, we need there loader or expander instances - These are declared to be volatile (i.e. 
	// always read from central memory - and perhaps from other threads) to ensure that changes during the expanding or saving 
	// is visible to the cancel method.
	//
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	// Needs default constructor
	public Audio164314_PlaylistManager() 
	{
		// The name is used for the IntentService worker thread.
		super("Audio164314_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() 
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist list) 
	{
		loadedPlaylist = list;
	}

	private Playlist loadPlaylist(String loadFilename, long maxAgeMillisecs) 
	{
		// Load the previously loaded playlist
		//
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long requestTimeMillisecs = System.currentTimeMillis();
				loader.load(this, loadFilename);
				// If the loader was cancelled, the status stays LOADING and null is returned; a
				// failure without throwing is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The age is measured from the time of the request, taken before the load. A
					// negative difference means the saved time is later than now.
					long diffMillisecs = requestTimeMillisecs - loader.savedTimeMillis;

					// If the saved version of the playlist is out of date, mark it as stale
					//
					if (maxAgeMillisecs > 0 && (diffMillisecs < 0 || diffMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * The status is read from preferences, so callers get the last persisted state without needing
	 * a service instance.
	 */
	static PlaylistStatus getStatus(ContextWrapper accessContext) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Retrieve the status from preferences
		SharedPreferences playlistManagerPrefs = 
				accessContext.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (playlistManagerPrefs != null && playlistManagerPrefs.contains(STATUS_PREFERENCE_KEY)) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant, so renaming a constant breaks any status already
				// stored.
				status = PlaylistStatus.valueOf(
						playlistManagerPrefs.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name())
						);
		}
		
		return status;
	}

	private void savePlaylist(Playlist playlist, String saveFilename) 
	{
		// A null playlist, or a null or empty filename, skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null && saveFilename != null && !"".equals(saveFilename)) {
			// Save the expanded playlist
			//
			setStatus(PlaylistStatus.SAVING);
			boolean saveSuccessful = true;
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, saveFilename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast a message indicating that the playlist has been saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
				sendBroadcast(broadcastIntent);
				
				saveSuccessful = true;
			} catch (IOException e) {
				e.printStackTrace();
				saveSuccessful = false;
			}
			
			// Only a successful save returns here; every other path reports ERROR_SAVING with the
			// filename.
			if (saveSuccessful) return;
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFilename, null);
	}

	/**
	 * broadcastError reads this.status, so setStatus must be called before it. commit() writes
	 * synchronously, so the new status is stored before the next step.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		
		// Save the status in preferences in case the PlaylistManager instance is destroyed and 
		// recreated later
		SharedPreferences playlistManagerPrefs = 
				this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (playlistManagerPrefs != null) {
			SharedPreferences.Editor prefsEditor = playlistManagerPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_PREFERENCE_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String relatedFilename, String relatedPlaylistId) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (relatedFilename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, relatedFilename);
		if (relatedPlaylistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, relatedPlaylistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper accessContext) 
	{
		PlaylistStatus status = getStatus(accessContext);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper accessContext) 
	{
		PlaylistStatus status = getStatus(accessContext);
		// EXPANDING counts as both loading and saving, because an expand may be followed by a
		// save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper accessContext) 
	{
		PlaylistStatus status = getStatus(accessContext);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	@Override
	public void onCreate() 
	{	    	
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{
		// A loader still running while the status is SAVING is left alone, so an in-progress save
		// is not cut short.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				// Cancel any current loading, as its results won't be persisted
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio164314_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String loadFilename = intent.getStringExtra(Audio164314_PlaylistManager.EXTRA_FILENAME); 
				// 1000 * 60 * 60 * 24 = 86,400,000 still fits in an int, so the cast after
				// multiplying does not overflow.
				final long maxAgeMillisecs = intent.getLongExtra(
						Audio164314_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
						// Default to 24 hour check period 
						(long)(1000 * 60 * 60 * 24) 
						);
				
				if (loadFilename != null && !"".equals(loadFilename)) {
					// Load the previously loaded playlist
					Playlist playlist = loadPlaylist(loadFilename, maxAgeMillisecs);		    	
					
					// If we were cancelled during loading or expanding, don't try to continue
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFilename, null);
						return;
					}
					
					if (playlist != null) {
						// If the load succeeded, notify any interested activity with an intent broadcast
						if (playlist != null) {
							// The playlist is stored in the static field before the broadcast is
							// sent, so receivers calling getLoadedPlaylist see it.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio164314_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the loaded playlist as a global var
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(Audio164314_PlaylistManager.EXTRA_FILENAME, loadFilename);						
							sendBroadcast(broadcastIntent);
						}
					} else {
						// If the load failed, notify any interested activity with an intent broadcast
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio164314_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING after a silent failure.
						broadcastIntent.putExtra(Audio164314_PlaylistManager.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Audio164314_PlaylistManager.EXTRA_FILENAME, loadFilename);						
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFilename, null);
				}
			} else if (Audio164314_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// Expand the playlist loaded from the specified resources 
				
				// Get the current loaded playlist
				Playlist loadedPlaylist = Audio164314_PlaylistManager.getLoadedPlaylist();
				
				if (loadedPlaylist != null) {

					// Save the playlist id so it can be sent as part of failure broadcasts
					String loadedPlaylistId = loadedPlaylist.playlistId;
					
					// Get the extras from the intent
					final int filesResId = intent.getIntExtra(Audio164314_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio164314_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio164314_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio164314_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(Audio164314_PlaylistManager.EXTRA_FILENAME); 
					// A null filename is not equal to "", so it passes this test. If the flag is
					// set, savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFilename) && 
							intent.getBooleanExtra(Audio164314_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.playlistId);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.playlistId, loadedPlaylist.title);
							if (expander != null) {
						    	String[] files = resources.getStringArray(filesResId);
						    	String[] titles = resources.getStringArray(titlesResId);
						    	String[] descriptions = resources.getStringArray(descriptionsResId);
						    	String[] trackTypes = resources.getStringArray(trackTypesResId);
						    	
						    	expander.description = loadedPlaylist.description;
						    	expander.imageUrl = loadedPlaylist.imageUrl;
						    	expander.author = loadedPlaylist.author;
						    	expander.genre = loadedPlaylist.genre;    
						    	playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expand is detected here, after the expand
					// returns. The id captured earlier is used because the expanded playlist is
					// discarded.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else {
						if (playlist != null) {
							// If the expansion succeeded, notify any interested activity with an intent broadcast
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								// The expanded playlist replaces the static one before the
								// broadcast, and before any save that follows.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio164314_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Store the loaded playlist as a global var
								Audio164314_PlaylistManager.setLoadedPlaylist(playlist);
								broadcastIntent.putExtra(Audio164314_PlaylistManager.EXTRA_PLAYLIST_ID, 
										playlist.playlistId);
								sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(playlist, saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, loadedPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio164314_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String saveFilename = intent.getStringExtra(Audio164314_PlaylistManager.EXTRA_FILENAME);
				
				// Save the currently loaded playlist
				Playlist playlist = getLoadedPlaylist();
				savePlaylist(playlist, saveFilename);
			} else if (Audio164314_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, while onHandleIntent works through queued
	 * intents one at a time on the worker thread, so a CANCEL can reach a load or expand that is
	 * already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio164314_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Cancel any current loading, as its results won't be persisted
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still running or pending.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it;
		// other actions are queued here as normal.
		return super.onStartCommand(intent, flags, startId);
	}
 
}
