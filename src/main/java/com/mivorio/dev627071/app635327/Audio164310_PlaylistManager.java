/*
 * A background IntentService that loads, expands and saves one playlist, which it keeps in a
 * static field read through getCurrentPlaylist and set through setCurrentPlaylist. onHandleIntent
 * dispatches on the action string, one intent at a time on the service's worker thread. Each step
 * records a PlaylistStatus in memory and in private SharedPreferences, so the static isLoading,
 * isExpanding and isSaving helpers can query progress from any context. Results are sent as
 * broadcasts. EXPAND and SAVE work on the current playlist, so one must be loaded or set first;
 * EXPAND can chain into a save. A CANCEL intent sets flags in onStartCommand on the main thread,
 * and onDestroy cancels running work too.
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

public class Audio164310_PlaylistManager extends IntentService
{
	/**
	 * The volatile fields are written on the worker thread and also read or changed from
	 * onStartCommand and onDestroy on the main thread; volatile makes those writes visible across
	 * the two threads.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader; // Used for loading and saving playlists
    private volatile Playlist.PlaylistBuilder playlistExpander; // Used for expanding the current playlist
    /**
     * Set only in onStartCommand and never cleared in this class, so once set it stays set for the
     * life of this service instance.
     */
    private volatile boolean cancelled;
    
	/**
	 * In-memory copy of the last status, used for broadcast extras; the static helpers read the
	 * persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared with other components and outlives any one service instance for as
     * long as the process lives.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
	
	public Audio164310_PlaylistManager()
	{
		super("Audio164310_PlaylistManager");
	}
	
	/**
	 * Loads the named file with a fresh loader and returns its playlist only if the load was
	 * neither cancelled nor failed and the saved time is within maxAge. The status becomes FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING. A cancelled load that did not fail leaves the status at
	 * LOADING and returns null, and the caller detects it through the loader.
	 */
	private Playlist loadPlaylist(String fileOnly, long maxAge)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) 
		{
			try
			{
				// The time is taken before loading, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, fileOnly);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
                    // Ensure that the file isn't too old
					long lastModified = playlistLoader.savedTimeMillis;
					long actualAge = now - lastModified;
					// A maxAge of zero or less turns the age check off. A negative age, meaning
					// the saved time is after now, counts as stale. Example: with the default
					// 86400000 ms, a file saved 25 hours earlier gives STALE and returns null.
					if (maxAge <= 0 || (actualAge >= 0 && actualAge <= maxAge))
					{
						playlist = playlistLoader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException ex)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
    
    /**
     * Lets other code install the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist list)
    {
        currentPlaylist = list;
    }
    
    /**
     * Rejects a null playlist or a null or empty file name. On success it sets SAVED and
     * broadcasts PLAYLIST_SAVED with the file name. A rejected input or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist list, String fileOnly)
    {
        if (list != null && fileOnly != null && !"".equals(fileOnly))
        {
            // Save the playlist
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(list);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, fileOnly);
                    setStatus(PlaylistStatus.SAVED);
                    
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME", fileOnly);
					sendBroadcast(intent);

                    // Returning here skips the error reporting at the end of the method.
                    return;
                }
                catch(IOException ex)
				{
					ex.printStackTrace();
				}
            }
            else
                return;
        }
        
        // An error occurred
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileOnly, null);
    }
	
	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) 
		{
			if (prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	/**
	 * commit writes synchronously, so once this returns, getStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field for its STATUS extra, so callers set the status before calling it.
	 * File name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileOnly, String id)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.STATUS", status.name());
		if (fileOnly != null)
			intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME", fileOnly);
		if (id != null)
			intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(intent);
	}
	
	// Utility functions
	static boolean isLoading(ContextWrapper context)
	{
        // EXPANDING also counts as loading.
        PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
    
    static boolean isSaving(ContextWrapper context)
	{
        // EXPANDING also counts as saving, as well as SAVING.
        PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
	}
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    /**
     * While the status is SAVING the loader is not marked cancelled, so a save in progress is left
     * to finish; an expander that is running or pending is cancelled either way.
     */
    @Override
    public void onDestroy()
    {
        // Cancel any pending operations
        if (this.status != PlaylistStatus.SAVING &&
			playlistLoader != null && 
			(playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && 
			(playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
        super.onDestroy();
    }
    
    @Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileOnly = intent.getStringExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the maximum age defaults to 86400000 ms, which is 24
                // hours.
                long maxAge = intent.getLongExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (fileOnly != null && !"".equals(fileOnly))
				{
					Playlist result = this.loadPlaylist(fileOnly, maxAge);
                    
					// Check whether the operation was cancelled
                    if (this.cancelled || 
                        (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
						(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileOnly, null);
						return;
					}
                    
					if (result != null)
					{
						// Notify the listener that the playlist has been loaded
						if (result != null)
						{
							Intent loadIntent = new Intent();
							loadIntent.setAction("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The static playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the new list.
							Audio164310_PlaylistManager.currentPlaylist = result;
							
							loadIntent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME", fileOnly);
							sendBroadcast(loadIntent);
						}
					}
					else
					{
						Intent loadIntent = new Intent();
						loadIntent.setAction("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
						loadIntent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.STATUS", this.status.name());
						loadIntent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME", fileOnly);
						sendBroadcast(loadIntent);
					}
				}
				else
				{
					// Empty or null
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileOnly, null);
				}
			}
            else if ("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.action.EXPAND".equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
                Playlist result = null;
                String id = null;
                
                // EXPAND needs a current playlist; without one the status becomes ERROR_EXPANDING
                // and the error broadcast has neither file name nor id.
                Playlist playlist = Audio164310_PlaylistManager.currentPlaylist;
                if (playlist != null)
                {
                    id = playlist.playlistId;
                    
                    // Missing resource ids default to 0, which names no resource, so all four
                    // array extras need to be supplied.
                    int filesResId = intent.getIntExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    				String fileOnly = intent.getStringExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME");
    				// A null file name passes this check; savePlaylist then rejects it and reports
    				// ERROR_SAVING.
    				boolean save =  
    					!"".equals(fileOnly) && 
    					intent.getBooleanExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    // A cancel that arrived before building starts stops the expansion here,
                    // reporting CANCELLED_EXPANDING with the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    }
                    else if (playlist != null)
                    {
                        // Expand the playlist
                        Resources res = this.getResources();
                        if (res != null) 
                        {
                            playlistExpander = 
                                new Playlist.PlaylistBuilder(playlist.playlistId, playlist.title);
                            if (playlistExpander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
    							String[] titles = res.getStringArray(titlesResId);
    							String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                playlistExpander.title = playlist.title;
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                
                                // The builder gets the old playlist's id, title, author,
                                // description and image URL, then adds tracks from the four string
                                // arrays and builds the new playlist.
                                result = 
                                    playlistExpander.
                                    	addTracks(files, titles, descriptions, trackTypes).
                                    build();
                            }
                        }
                    }
                    
                    // A cancel during building takes priority over a null result, so it is
                    // reported as CANCELLED_EXPANDING and not as ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    
                    if (result == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // Notify the listener that the playlist has been expanded
					if (result != null)
					{
						Intent expandIntent = new Intent();
						expandIntent.setAction("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The expanded playlist replaces the current one before the broadcast, for
						// the same reason as after a load.
						currentPlaylist = result;
						
						expandIntent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.PLAYLIST_ID", result.playlistId);
						sendBroadcast(expandIntent);
					}
                    
                    // Save the playlist?
                    if (save)
                        savePlaylist(result, fileOnly);
                }
                else
                {
                    // Empty or null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                }
			}
			else if ("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE writes the current static playlist; if none has been set, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio164310_PlaylistManager.currentPlaylist;
				String fileOnly = intent.getStringExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME");
				
                savePlaylist(playlist, fileOnly);
            }
            else if ("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Runs on the main thread before the intent is queued, so the flags take effect while an
		// earlier intent is still being handled; the CANCEL intent itself is still passed to super
		// and queued afterwards.
		if (intent != null && "com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.action.CANCEL".equals(intent.getAction())) 
		{
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
				
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
