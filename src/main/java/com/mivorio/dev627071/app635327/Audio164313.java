package com.mivorio.dev627071.app635327;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity implements the three listener interfaces itself, so it passes itself to
 * PlaylistAdapter for row clicks and context menus, and onCreate registers it as the click
 * listener of every control button it finds.
 */
public class Audio164313 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean loggingEnabled = true;
	
	// Navigation helper
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	
	// The toolbar swatch color, also used as the background of the music controls
	private int toolbarColor;
	
	// The text currently shown in the track title view
	private String statusText;

	/**
	 * Replaced from PodcastPreferences on every onStart; it holds STREAM only until the first
	 * start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	// Shows the playback position of the current audio track.
	private SeekBar seekBar;
	
	// Text view for the current time.
	private TextView currentTimeView;
	
	// Text view for the total time.
	private TextView totalTimeView;
	
	// Text view for the track title, or status message (when track title is empty).
	private TextView trackTitleView;
	
	/**
	 * Looked up lazily and cached; updatePlayPauseButtons makes exactly one of the two visible,
	 * pause while this list is playing and play otherwise.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Pointer to the service that is playing the audio
	private AudioService audioService;
	
	// Pointer to the receiver class for broadcast actions from the Service
	private AudioServiceReceiver audioServiceReceiver;

	// Pointer to the service that is handling downloads and caching
	private AudioCacheService audioCacheService;
	
	// true if the audio cache service is bound to this activity
	private boolean cacheBound;
	
	// true if bound to the player service
	private boolean playerBound;
	
	// true if bind requested but not bound yet
	private boolean playerBindRequested;
	
	// Pointer to the receiver class for broadcast actions from setting the ringtone service
	private SetRingtoneReceiver ringtoneReceiver;
	
	// Pointer to the receiver class for broadcast actions from the playlist manager service
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Cleared when the cache service is disconnected
	private CacheRequest pendingCacheRequest;
	
	// Keeps track of synchronizing the in-memory cache with the on-disk cache
	private CacheSyncTask cacheSyncTask;
	
	// Pointer to any async task for getting the track info
	TrackInfoTask currentTask;
	
	// The track info view content in its own view so we can save/restore it for the duration of the task
	private View trackInfoView;

	// Remember where the track info was scrolled to when we need to reinstantiate the dialog
	int trackInfoScrollY;
	
	// Track info dialog data
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line listener and bitrate summary that showTrackInfo builds for live streams, or an
	 * empty string when no stream metadata was obtained; onPrepareDialog hides the whole stream
	 * section when it is empty.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	// The item object for which we are getting metadata
	AudioItem pendingTrackInfoItem;
	
	// Stream address that is checked before fetching Shoutcast metadata again
	volatile String lastBadHtml;

	/**
	 * New track info labels are shown from their start.
	 */
	void updateTrackLabels() {
		// showTrackInfo calls this before opening a new dialog, so the scrollTo that
		// onPrepareDialog posts lands at the top instead of at the offset saved for an earlier
		// track.
		trackInfoScrollY = 0;
	}
	
	// whether we are showing track info dialog
	boolean showingTrackInfo;

	/**
	 * True when the track arrays must be expanded by the playlist manager; the list then arrives
	 * by broadcast instead of being built in onCreate, onStop saves it and onRestart reloads it.
	 * It is carried across recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or list refresh that finds both the list and the
	 * service present starts track 0 and clears it; onCreate resets it to false.
	 */
	private boolean expandPending;

	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * Created in onCreate; several handlers call getAdapter on it without a null check, so they
	 * rely on onCreate having found R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// The "refresh" menu item, which we still need to be able to set progress for
	private MenuItem refreshMenuItem;
	
	// Whether we should start showing progress when properly initialized
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
	 * this is false, and the value is saved with the instance state.
	 */
	private boolean refreshNeeded;
	
	// Toast for showing status messages
	private Toast statusToast;
	
	// The color of icons used for player controls
	private int normalColor = -536870913;
	/**
	 * Both colors start equal and are replaced by applyThemeColors; activeColor is the dimmed tint
	 * that the shuffle and repeat indicators use in their off state, normalColor the full tint
	 * used when they are on.
	 */
	private int activeColor = -536870913;
	
	/**
	 * Filled in onCreate from StringLookup.getDefaultTitleId while it still holds -1, then passed
	 * to StringLookup.getDefaultTitle to build the share text used when no track text is
	 * available.
	 */
	int accentColor = -1;
	
	// Toggled on each blink of the current time view
	private boolean blinkVisible = false;
	
	// Handler for updating the track info dialog
	private final Handler handler = new Handler();
	
	// Playlist contains all available audio tracks
	private Playlist playlist;

	// Where we stored the last device rotation
	private int rotation = -1;
	
	// Flag to enable menu items for setting ringtone, notification sound, alarm sound, and sharing.
	private boolean ringtoneMenuEnabled = true,
					notificationMenuEnabled = true,
					alarmMenuEnabled = true,
					shareMenuEnabled = true;
	
	// Whether the share action is shown in the toolbar
	private boolean shareActionEnabled = true;

	/**
	 * These request codes double as the pending action type: the same value goes to
	 * requestPermissions and selects, in onRequestPermissionsResult and requestStoragePermission,
	 * which RingtoneManager type to set.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
	private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
	private static final int SET_ALARM_PERMISSION_REQUEST = 3;
	
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * ringtone flow.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_CODE = 50;

	/**
	 * Ids of the managed dialogs, built once in onCreateDialog and filled in onPrepareDialog on
	 * each showDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Context-menu group ids select the action; onCreateItemContextMenu uses the row index as the
	 * item id, which onContextItemSelected reads back to find the row.
	 */
	private static final int MENU_GROUP_ITEM_MAKE_RINGTONE = 1;
	private static final int MENU_GROUP_ITEM_MAKE_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ITEM_MAKE_ALARM_SOUND = 3;
	private static final int MENU_GROUP_ITEM_SHARE = 4;
	private static final int MENU_GROUP_ITEM_TRACK_INFO = 6;
	
	/**
	 * Hold the chosen action and row across the permission dialogs and the settings-screen round
	 * trip, which answer asynchronously; -1 means nothing is pending, and the values are reset
	 * once the request is answered or dismissed.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Service connection: Called when bind request is completed, and we have a reference to the player service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder and the service is taken from its reference, so
			// the bound player service has to return that binder type.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// flag that we are bound
			playerBound = true;
			// Get reference to seekbar and update it, start its timer if needed.
			updateSeekBar();
			// Start the blink indicator show/hide cycle if needed.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// A service that is already paused when the activity binds gets the blinking time
				// label straight away, as the Paused broadcast would have given it.
				startBlinking();
			}
			// Sync up the playlist info if we are already playing
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// If the service already holds a non-empty list that is the same playlist, the
				// activity adopts the service's instance so both work on one object and the
				// adapter is rebound to it; an empty or missing service list is replaced by the
				// activity's list instead.
				if (p != null && p.size() != 0) {
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(p);
					}
				} else {
					// Pass the playlist to the service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				// refreshPlaylistView checks the same flag, so track 0 starts from whichever of
				// the two runs first with both the list and the service present.
				if (expandPending) {
					playTrackAt(0);
					expandPending = false;
				}
			}
			// Update UI indicators if anything has changed
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag changes on a disconnect; audioService keeps its last value.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// flag that we are not bound
			playerBound = false;
		}
	};
	
	/**
	 * Service connection for interacting with AudioCacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// switchCache runs in the same callback that publishes audioCacheService, so by the
			// time other main-thread code sees the reference the cache service has this activity's
			// state file selected.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Load the cache state kept for this activity
			audioCacheService.switchCache("Audio164313_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// A pending cache request is dropped together with the connection.
			cacheBound = false;
			pendingCacheRequest = null;
		}
	};

	// Timer for blinking the current time text view.
	private ProgressBlinker progressTimer = new ProgressBlinker(new Runnable() {
		// Each tick flips the current-time label between visible and invisible, producing the
		// paused blink; the tick rate is set by ProgressBlinker.
		@Override
		public final void run() {
			if (Audio164313.this.currentTimeView != null) {
				if (Audio164313.this.blinkVisible) {
					Audio164313.this.currentTimeView.setVisibility(View.VISIBLE);	
				} else {
					Audio164313.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Same as blinkVisible = !blinkVisible; the new value is applied on the next tick,
				// so the label alternates visible, invisible, visible.
				Audio164313.this.blinkVisible = !Audio164313.this.blinkVisible ? true : false;
			}
		}
	});

	// Updates the seekbar, starts its timer.
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reschedules itself every 1000 ms while the service reports playing, so the bar stops
			// advancing on its own once playback pauses or stops; updateSeekBar and the Playing
			// broadcast start it again.
			if (Audio164313.this.audioService != null) {
				if (Audio164313.this.seekBar != null) {
					int pos = Audio164313.this.audioService.getCurrentPosition();
					// -1 means the service has no position; the bar still receives -1, which
					// SeekBar clamps to its minimum of 0, and the label shows 0:00.
					if (pos != -1) {
						Audio164313.this.seekBar.setProgress(pos);
						Audio164313.this.setCurrentTimeText(TimeFormat.formatTime(pos));
					} else {
						Audio164313.this.seekBar.setProgress(pos);
						Audio164313.this.setCurrentTimeText("0:00");
					}
					if (Audio164313.this.audioService.isPlaying()) {
						Audio164313.this.seekBar.postDelayed(Audio164313.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Null never counts as different, so a live stream without an address skips the metadata fetch
	 * and goes straight to track info without metadata; the same happens when the uri equals
	 * lastBadHtml.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Needs a bound cache service and a non-empty uri; the on-disk path comes from the cache
	 * service and is tested with File.exists on the calling thread, which for CacheSyncTask is its
	 * worker thread.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; album "B"
	 * alone with year "1999" gives "Song (B, 1999)". A shareable item then gets a space and its
	 * uri appended. With an empty title the uri alone is used. The text is finally placed into the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// The title is followed by artist, album and year in parentheses when any of them is known,
		// otherwise the file name is used. Web addresses are appended at the end.
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlayingText = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText = title + " (";
					if (hasArtist) {
						nowPlayingText = nowPlayingText + artist;
						if (hasAlbum) nowPlayingText = nowPlayingText + ", " + album;
						if (hasYear) nowPlayingText = nowPlayingText + ", " + year;
					} else if (hasAlbum) {
						nowPlayingText = nowPlayingText + album;
						if (hasYear) nowPlayingText = nowPlayingText + ", " + year;
					} else if (hasYear) {
						nowPlayingText = nowPlayingText + year;
					}
					nowPlayingText = nowPlayingText + ")";
				}
				// The uri is appended only on the titled path; the untitled branch below already
				// uses the uri as the whole text.
				if (item.hasShareableUrl()) {
					if (nowPlayingText.length() > 0) nowPlayingText = nowPlayingText + " ";
					nowPlayingText = nowPlayingText + item.uri;
				}
			} else {
				title = item.uri;
				if (title != null && title.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is, as listIndex for refreshPlaylistView
	 * to scroll back to, plus the list's playback state name and current index. Nothing is written
	 * while layoutManager is null, and commit writes synchronously, so the values are stored
	 * before onPause returns.
	 */
	private void savePlaylistState() {
		// Remember which track is visible at top of list
		int index = 0;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			SharedPreferences appData = getPreferences(MODE_PRIVATE);
			if (appData != null) {
				SharedPreferences.Editor editor = appData.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// Also remember the player state
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Gates the broadcast handling in AudioServiceReceiver, the enabling of the seek bar, the
	 * play/pause buttons and the prev/next routing: all of them follow the service only while it
	 * holds the same playlist as the one shown. False while unbound or before the list exists.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			return playlist.isSamePlaylist(audioServicePlaylist);
		}
		return false;
	}
	
	/**
	 * Before API 23 there is no runtime grant for writing system settings, so the check always
	 * passes there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else return true;
	}

	/**
	 * Only PHONE_TYPE_NONE counts as not a phone; a missing TelephonyManager is treated as a
	 * phone, so the ringtone entry stays offered in that case.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) return false;
		return true;
	}
	
	/**
	 * Swaps the refresh item's action view for an indeterminate progress layout. When the menu has
	 * not been created yet the request is parked in progressPending, which onCreateOptionsMenu
	 * honors and the saved instance state carries across recreation.
	 */
	private void startProgressIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			// Don't need to flag that the progress indicator is pending if it was already shown
			progressPending = false;
		} else {
			// If the refresh menu item is not ready yet, show the progress indicator once the menu is created
			progressPending = true;
		}
	}

	/**
	 * Clears the action view so the refresh icon comes back; called when expansion finishes, on an
	 * ERROR_EXPANDING status and in onStop.
	 */
	void stopProgressIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// In any case, we need to clear this flag
		progressPending = false;
	}

	/**
	 * Paired with stopBlinking: the Paused state, including a service found paused on connect or
	 * after a list load, starts the blink, while Preparing, Playing and Stopped stop it.
	 */
	private void startBlinking() {
		if (progressTimer != null) progressTimer.start();
	}

	/**
	 * The label is forced visible after stopping, because the timer may have stopped on an
	 * invisible frame.
	 */
	private void stopBlinking() {
		if (progressTimer != null && currentTimeView != null) {
			progressTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used when playback stops; the bar is looked up again when onStop has cleared the cached
	 * reference.
	 */
	private void resetSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		// Reset displayed time to zero.
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Get reference to the seekbar and update it from the player service.
	 */
	void updateSeekBar() {
		// The bar is looked up afresh on every call because onStop nulls the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the bound service plays this same playlist; for any
			// other list it is disabled, so dragging cannot seek a track from a different list.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// Don't set progress and max if not prepared. (They have no meaning at this point.)
				if (audioService.hasActiveTrack()) {
					// Max is the service duration and progress is the service position, so drag
					// values go straight to seekTo. trackTitleView is nulled by playTrackAt and
					// onStop, which makes the next line the point where the title is reloaded from
					// the service.
					seekBar.setMax(audioService.getDuration());
					// If we have a blank track title, maybe it wasn't set properly, so let's fix it now!
					if (trackTitleView == null) setTrackTitleText(audioService.getTitle());
					int newPos = audioService.getCurrentPosition();
					if (newPos != -1) {
						seekBar.setProgress(newPos);
						setCurrentTimeText(TimeFormat.formatTime(newPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");	
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormat.formatTime(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-per-second updater only while playing; later ticks are
					// scheduled by the updater itself.
					if (audioService.isPlaying()) seekBar.postDelayed(seekBarUpdater, 1000L);
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on each call; only user drags seek, and they seek
				// the service only while it still plays this list, though the time label follows
				// the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (Audio164313.this.audioService != null) {
								// Skip to the selected position.
								if (isPlayingThisPlaylist()) Audio164313.this.audioService.seekTo(progress);
								Audio164313.this.setCurrentTimeText(TimeFormat.formatTime(progress));
							}
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
					});
				// Show the play or pause button depending on whether the player is playing
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disable seekBar 
				seekBar.setEnabled(false);
			}
		}
	}
	
	private void setTotalTimeText(String timeDisplayString) {
		// Get reference to total time text view if not already cached.
		if (totalTimeView == null) totalTimeView = (TextView) Audio164313.this.findViewById(R.id.time_total);
		// Set the total time text if we have a reference.
		if (totalTimeView != null) totalTimeView.setText(timeDisplayString);
	}
	
	private void setCurrentTimeText(String timeDisplayString) {
		// Get reference to current time text view if not already cached.
		if (currentTimeView == null) currentTimeView = (TextView) Audio164313.this.findViewById(R.id.time_current); 
		// Set the current time text if we have a reference.
		if (currentTimeView != null) currentTimeView.setText(timeDisplayString);
	}

	/**
	 * The value is also kept in statusText, which is saved with the instance state and compared
	 * against no_track when playback stops.
	 */
	private void setTrackTitleText(String value) {
		this.statusText = value;
		// Get reference to track title text view if not already cached.
		if (trackTitleView == null) trackTitleView = (TextView) Audio164313.this.findViewById(R.id.track_title);
		// Set the track title text if we have a reference.
		if (trackTitleView != null) trackTitleView.setText(value);
	}
	
	/**
	 * Maps a RingtoneManager type to its user-visible name for toast messages; any other value
	 * throws IllegalArgumentException, so callers pass only the three ringtone, notification and
	 * alarm constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String result;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}
	
	/**
	 * Receives the fetched metadata, or TrackMetadata.empty() when there is none. Clearing
	 * currentTask and pendingTrackInfoItem first marks the fetch as finished, so a cancel of the
	 * progress dialog has nothing left to cancel and a recreated activity does not start the fetch
	 * again.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		currentTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			// Post, since this may be called from the task's background thread
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Dismiss the progress dialog
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String nl = System.getProperty("line.separator");
					// Both null and the shared empty instance, compared by identity, take the
					// plain branch with no stream section.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						if (metadata.getSongTitle().length() > 0) {
							// Example: item title "Radio" and song title "Tune" give "Radio", two
							// line breaks, then "Tune".
							trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String listEntry;
						StringBuilder builder = new StringBuilder();
						// online is read as a flag: any non-zero value shows the online status
						// string.
						listEntry = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						builder.append(listEntry);
						builder.append(nl);
						listEntry = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						builder.append(listEntry);
						builder.append(nl);
						listEntry = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						builder.append(listEntry);
						builder.append(nl);
						listEntry = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						builder.append(listEntry);
						builder.append(nl);
						listEntry = getString(R.string.metadata_bitrate, metadata.bitrate);
						builder.append(listEntry);
						trackInfoShoutcast = builder.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared here, so onPrepareDialog hides those
					// three sections for dialogs opened through this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					updateTrackLabels();
					// Flag that we are showing the track info dialog so we can restore it after device rotation
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps the list into it, then scrolls to
	 * the row saved by savePlaylistState.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio164313);
				recyclerView.setAdapter(playlistAdapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}
			
			SharedPreferences appData = getPreferences(MODE_PRIVATE);
			if (appData != null) {
				// Scroll to the item that was at top where we left off
				int listIndex = appData.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
			}

			// Track 0 starts only when the service is stopped, or paused on a different list; &&
			// binds tighter than ||, so a stopped service starts regardless of which list it held.
			if (expandPending && playlist != null && audioService != null) {
				boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matchesService) {
					playTrackAt(0);
				}
				// The flag is cleared whether or not playback started, so this automatic start
				// happens at most once per set.
				expandPending = false;
			}
		}
	}

	/**
	 * Selects the row in the displayed list, hands the whole list to the service, then starts the
	 * service with its play action and the row as TRACK_INDEX. The item is read through the
	 * adapter, so nothing happens until refreshPlaylistView has installed one. Unbound, it binds
	 * with the same intent; bound, it refreshes the seek bar at once.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
		if (selectedItem != null) {
			if (audioService != null) {
				// Pass the playlist to the service
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, Audio164313.this, audioService.getClass());
				startServiceIntent.putExtra("com.mivorio.dev627071.app635327.extra.TRACK_INDEX", position);
				// Start the service
				startService(startServiceIntent);
				// Null out this reference so it is looked up again in updateSeekBar
				trackTitleView = null;
				// Bind to the player
				if (!playerBound) {
					playerBindRequested = true;
					// playerBindRequested is raised first so onStart does not bind again before the
					// connection arrives.
					bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	// Make the service use the new playlist, keeping its current track selected where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// With no list in the service, the new list is handed over as it is, without carrying
			// over a selection or a playback state.
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.ensureLoaded();
				// When the service already holds the activity's current list object, the selection
				// is not recomputed and only the playback state is copied below.
				if (!oldPlaylist.isSameInstance((Object) playlist)) {
					// A different playlist in the service is left alone: the method returns before
					// setPlaylist, so loading this list never replaces another list the service is
					// playing.
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrack = oldPlaylist.getCurrentIndex();
					// The old index is trusted only while it still points at the item the service
					// is playing; otherwise that item is searched for in the new list, first as an
					// item and then by uri, and -1 means it was not found.
					if (currentTrack == -1 || !AudioItem.areSameItems(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// Ask the NEW playlist if it contains it
							currentTrack = newPlaylist.indexOfItem(item);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own selection as it
					// was.
					if (newPlaylist.isValidIndex(currentTrack)) newPlaylist.setCurrentIndex(currentTrack);
				}
				// Copied so the list, and the playerState that savePlaylistState writes from it,
				// match the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	// Request permission to write external storage before setting a ringtone from the audio item
	private void requestStoragePermission(int type, int index) {
		// Type and index are recorded before anything else because the rationale dialog and the
		// system prompt answer later, and onRequestPermissionsResult reads pendingItemIndex to
		// know which row to act on. When the permission is already held the action runs at once
		// and both values are cleared.
		pendingRequestCode = type;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Rationale for requesting the permission should be shown
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display an explanation
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the ringtone action type, so
							// onRequestPermissionsResult can tell which kind of sound to set.
							ActivityCompat.requestPermissions(Audio164313.this,
											new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// No explanation needed, request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			switch (type) {
			case SET_RINGTONE_PERMISSION_REQUEST:
				setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
				setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_PERMISSION_REQUEST:
				setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}
	
	// Ask the user to allow writing system settings
	private void requestWriteSettingsPermission(int type, int index) {
		// Explains the need and then opens the system screen for this app's write-settings grant;
		// the outcome returns to onActivityResult under WRITE_SETTINGS_PERMISSION_CODE, which
		// continues with the storage step while the pending values survive.
		pendingRequestCode = type;
		pendingItemIndex = index;
		// Display an explanation
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: uri points the settings screen at this application's own entry.
					permissionIntent.setData(Uri.parse("package:com.mivorio.dev627071.app635327"));
					startActivityForResult(permissionIntent, WRITE_SETTINGS_PERMISSION_CODE);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}
	
	/**
	 * Checks in order that external storage is mounted, a list exists, the index is valid, the
	 * item is not a live stream and, for ringtones only, that the device is a phone; each failed
	 * check shows its own long toast. On success the item, the asset folder and the type go to
	 * SetRingtoneService in one start intent.
	 */
	private void setRingtoneFromItem(int index, int type) {
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
			// Make sure we can access the item being selected
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(index)) selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					if (selectedItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Disable setting ringtone if not a phone
						if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// Start the service to make the sound file queryable and save as ringtone
							Intent startServiceIntent = new Intent(this, SetRingtoneService.class);
							startServiceIntent.putExtra("com.mivorio.dev627071.app635327.SetRingtoneService.AUDIO_ITEM", selectedItem);
							startServiceIntent.putExtra("com.mivorio.dev627071.app635327.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							startServiceIntent.putExtra("com.mivorio.dev627071.app635327.SetRingtoneService.RINGTONE_TYPE", type);
							startService(startServiceIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The list itself is not put into the intent; it is parked in a static slot on
	 * Audio164313_PlaylistManager, so setCurrentPlaylist has to run before startService.
	 */
	private void savePlaylist() {
		Intent startServiceIntent = new Intent("com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.action.SAVE", null, this, Audio164313_PlaylistManager.class);
		startServiceIntent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME", "Audio164313_playlist.json");
		// Pass the playlist to the background service so it will be saved
		Audio164313_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startServiceIntent);
	}
	
	/**
	 * maxAgeMillis travels with the load request; onCreate passes 0 when track info is being
	 * restored and 86400000 ms, one day, otherwise, as does onRestart. A PLAYLIST_NOT_LOADED reply
	 * leads to startPlaylistExpand.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.action.LOAD", null, this, Audio164313_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME", "Audio164313_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Builds a list with no tracks added, carrying the id, modes and owner class, parks it in the
	 * manager's static slot, and asks the manager to fill it from the four resource arrays and
	 * save the result. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives.
	 */
	private void startPlaylistExpand() {
		Intent startServiceIntent = new Intent("com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio164313_PlaylistManager.class);
		// Unfold the audio track list
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio164313/playlist_635327_627071_164313";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		
		Playlist playlist = builder.build();
		Audio164313_PlaylistManager.setCurrentPlaylist(playlist);
		startServiceIntent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio164313_track_files);
		startServiceIntent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio164313_track_titles);
		startServiceIntent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio164313_track_descriptions);
		startServiceIntent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio164313_track_types);
		startServiceIntent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME", "Audio164313_playlist.json");
		startServiceIntent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startServiceIntent);
		startProgressIndicator();
	}

	/**
	 * Get the shuffle mode for the playlist
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Reads PLAYLIST_MODE from the shared AudioActivity preferences, defaulting to SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences appData = getSharedPreferences("com.mivorio.dev627071.app635327.AudioActivity", MODE_PRIVATE);
		// valueOf either returns a constant or throws for an unknown name, so the fallbacks to the
		// list, the service and SEQUENTIAL below run only when the preferences object is null.
		if (appData != null) shuffleMode = Playlist.ShuffleMode.valueOf(appData.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	/**
	 * Get the repeat mode for the playlist
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences appData = getSharedPreferences("com.mivorio.dev627071.app635327.AudioActivity", MODE_PRIVATE);
		// Same scheme as getShuffleMode with REPEAT_MODE and OFF; a stored name that matches no
		// RepeatMode constant throws IllegalArgumentException.
		if (appData != null) repeatMode = Playlist.RepeatMode.valueOf(appData.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/**
	 * Set the shuffle mode for the playlist
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Change the user-configured shuffle mode on display playlist instance
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Choosing SHUFFLE reshuffles the displayed list each time it is chosen; SEQUENTIAL
			// only sets the mode. The menu items pass a null message, so only the toolbar buttons
			// show a toast.
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		// Also change shuffle mode on service instance
		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Only reshuffle the service playlist if it doesn't already share the order of the displayed one
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.sharesShuffleOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		// Update the buttons for toggling shuffle and repeat
		updateShuffleIndicator(mode);
		// Remember the user-configured shuffle mode
		SharedPreferences appData = getSharedPreferences("com.mivorio.dev627071.app635327.AudioActivity", MODE_PRIVATE);
		if (appData != null) {
			SharedPreferences.Editor editor = appData.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}
	
	/**
	 * Set the repeat mode for the playlist
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Change the repeat mode on the service 
		if (audioService != null) audioService.setRepeatMode(mode);
		// Also change the user-configured repeat mode on the playlist
		if (playlist != null) playlist.repeatMode = mode;
		// Update the buttons for toggling shuffle and repeat
		updateRepeatIndicator(mode);
		// Remember the user-configured repeat mode
		SharedPreferences appData = getSharedPreferences("com.mivorio.dev627071.app635327.AudioActivity", MODE_PRIVATE);
		if (appData != null) {
			SharedPreferences.Editor editor = appData.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}
	
	/**
	 * Shuffle on tints the icon with normalColor; SEQUENTIAL and any other value restore the icon
	 * and use the dimmed activeColor. A null mode throws at the switch.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// Turn on shuffle indicator button if playlist is set to shuffle
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(Audio164313.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(Audio164313.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * OFF shows the plain repeat icon dimmed, ALL_TRACKS the same icon at full color, and
	 * ONE_TRACK switches to the repeat-one icon at full color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// Turn on repeat indicator button if playlist is set to repeat
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(Audio164313.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(Audio164313.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(Audio164313.this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(Audio164313.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * -1 means no toolbar color was given: normalColor then comes from the toolbar theme's control
	 * color and stays unchanged if the theme attribute is missing. activeColor is derived from
	 * normalColor through the theme's inactive control color when the theme exists, otherwise it
	 * equals normalColor. Buttons and labels get normalColor; the two indicators get activeColor
	 * until their update methods repaint them.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) normalColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
		} else normalColor = toolbarColor;

		activeColor = normalColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) activeColor = ThemeUtils.getInactiveControlColor(ThemeUtils.createThemedContext(this, toolbarTheme), normalColor);
		
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) playButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(normalColor);
			
		// The current position of the track.
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(normalColor);
				
		ImageView imageButton = (ImageView) findViewById(R.id.prev);
		if (imageButton != null) imageButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
				
		imageButton = (ImageView) findViewById(R.id.next);
		if (imageButton != null) imageButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

		// Buttons for toggling shuffle indicator and repeat mode.
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
				
		// The total time of the track.
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(normalColor);
	}
	
	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
	 * with back or a touch outside goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * playing is honored only when the service holds this list, so a different list playing
	 * elsewhere still shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean waitingForPlayerService = false;
		if (playing && isPlayingThisPlaylist()) waitingForPlayerService = true;
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (waitingForPlayerService) {
				// This playlist is playing, hide the play button
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (waitingForPlayerService) {
				// This playlist is playing, show the pause button
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * One Toast is reused, so a quick series of mode changes replaces the text instead of queuing
	 * a toast per tap.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}
	
	/**
	 * Negative ids are ignored; any other row index starts that track.
	 */
	@Override
	public final void onItemClick(int id) {
		if (id >= 0) {
			playTrackAt(id);
		}
	}
	
	/**
	 * Each entry uses its action's group id and the row index as item id. Track info is offered
	 * only when the row has an item; the ringtone entry also needs a phone device, and the other
	 * three follow their enable flags.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_ITEM_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneMenuEnabled && isPhoneDevice()) menu.add(MENU_GROUP_ITEM_MAKE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled) menu.add(MENU_GROUP_ITEM_MAKE_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled) menu.add(MENU_GROUP_ITEM_MAKE_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled) menu.add(MENU_GROUP_ITEM_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.canNavigateToParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen the result code is ignored and canWriteSettings is
	 * asked again. If the grant is there and a request is still pending, the flow continues with
	 * the storage permission; otherwise the pending values are dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the displayed list to the service and starts it at the list's current
			// index, or at 0 when there is no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev627071.app635327.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev627071.app635327.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this list, prev and next go to the service; otherwise
				// they only move the selection in the displayed list and redraw the rows.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The mode read back from preferences decides which way the toggle goes, and
				// setShuffleMode shows the matching toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
				// OFF, with a toast naming the new mode.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index set in onCreateItemContextMenu and the group id picks the
		// action; an id of -1 and any unknown group go to the base class.
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			switch (item.getGroupId()) {
			case MENU_GROUP_ITEM_MAKE_RINGTONE:
				if (ringtoneMenuEnabled) {
					// Setting a sound needs two grants in order, write-settings through the
					// settings screen and then storage; when write-settings is already allowed the
					// flow starts at the storage step.
					if (canWriteSettings()) {
						requestStoragePermission(SET_RINGTONE_PERMISSION_REQUEST, itemId);
						break;
					}
					requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, itemId);
				}
				break;
			case MENU_GROUP_ITEM_MAKE_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, itemId);
						break;
					}
					requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, itemId);
				}
				break;
			case MENU_GROUP_ITEM_MAKE_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(SET_ALARM_PERMISSION_REQUEST, itemId);
						break;
					}
					requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, itemId);
				}
				break;
			case MENU_GROUP_ITEM_SHARE:
				if (shareMenuEnabled) {
					Intent intent;
					if (playlist != null) {
						// The share text is built the same way as the toolbar share fallback, with
						// the default title used when the text is empty.
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							String text = buildNowPlayingText(selectedItem);
							String shareText = text.length() == 0
									? getString(R.string.listening_to, StringLookup.getDefaultTitle(this, accentColor)) : text;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case MENU_GROUP_ITEM_TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						selectedItem.trackType.isLiveStream();
						// Kept so onPrepareDialog for the progress dialog knows which item to
						// fetch, and so onSaveInstanceState can carry it across recreation.
						pendingTrackInfoItem = selectedItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
						// With the cache service bound the download goes through it directly;
						// otherwise an intent starts the cache service with the same uri and the
						// autoplay flag set.
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri, false, true);
							break;
						}
						Intent intent = new Intent("com.mivorio.dev627071.app635327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev627071.app635327.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.mivorio.dev627071.app635327.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
				break;
			case 12:
				// Download only
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri, false, false);
							break;
						}
						Intent intent = new Intent("com.mivorio.dev627071.app635327.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev627071.app635327.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.mivorio.dev627071.app635327.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			case 13:
				// Cancelling a download needs the bound cache service; there is no intent path for
				// it.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both start the selected row.
			case 14:
				playTrackAt(itemId);
				break;
			case 15:
				playTrackAt(itemId);
				break;
			// Pause here and stop in group 17 act only when the row is the current track of the
			// list the service is playing.
			case 16:
				// Pause the current track
				if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop the current track
				if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Rewind to the start of the track
				if (audioService != null && playlist != null) {
					boolean changed;
					// Rewinding the playing row seeks to 0; for any row, with the cache bound, its
					// cache priority is set to 0, and the rows are redrawn only if one of these
					// happened.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPriority(playlist.getItemUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPriority(playlist.getItemUri(itemId), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			// Delete works like the download groups: directly through a bound cache service, or by
			// starting the service with a DELETE intent.
			case 19:
				// Delete the cached file
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.uri);
							break;
						}
						Intent intent = new Intent("com.mivorio.dev627071.app635327.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev627071.app635327.extra.FROM_URI", selectedItem.uri);
						startService(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio164313_activity_title);
		// The music controls are inflated from a stub that keeps the inflated layout's own id; if
		// inflation returns nothing the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated layout has in its own XML instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		// Used without a null check, so the layout set in setContentView has to contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) accentColor = StringLookup.getDefaultTitleId(this);
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Restores the track-info state; the managed dialogs themselves are recreated by the
			// framework and filled again in onPrepareDialog from these fields.
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still running counts as restoring track info even when the info
			// dialog itself was not open.
			restoringTrackInfo = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitleText(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		expandPending = false;
		// If the manager is already loading or expanding, no new request is sent and only the
		// progress indicator is resumed for an expansion.
		if (!Audio164313_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio164313_track_types, R.array.Audio164313_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A plain start loads with a one-day age limit of 86400000 ms, while restoring
				// track info passes 0.
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Arrays that need no expansion become the list right here, with the same id,
				// modes and owner that startPlaylistExpand uses, and are shown immediately.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio164313/playlist_635327_627071_164313";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio164313_track_files,
						R.array.Audio164313_track_titles, R.array.Audio164313_track_descriptions,
						R.array.Audio164313_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these flags; after recreation the values restored
				// above stand.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio164313_track_types, R.array.Audio164313_track_files);
			}
			if (Audio164313_PlaylistManager.isExpanding(this)) startProgressIndicator();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) rotation = defaultDisplay.getRotation();
		// Applies theme-derived colors now; onToolbarSwatchReady may repaint them later with the
		// toolbar swatch.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface di, int which) {
					// Both OK and cancel clear showingTrackInfo, so the dialog is not restored
					// after the next recreation.
					Audio164313.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface di) {
					Audio164313.this.showingTrackInfo = false;
				}
			}).create();
			break;
		case DIALOG_TRACK_INFO_PROGRESS: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch task and forgets its item, so a
			// later recreation does not start the fetch again.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface di) {
					if (Audio164313.this.currentTask != null) {
						Audio164313.this.currentTask.cancel(true);
						Audio164313.this.currentTask = null;
						Audio164313.this.pendingTrackInfoItem = null;
						Audio164313.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only while refreshNeeded; keeping the reference lets
		// startProgressIndicator swap in the progress view, and a progress request made before the
		// menu existed is honored now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) startProgressIndicator();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.share: {
			String text = "";
			// Share prefers the service's current title, skipping the no_track placeholder, plus a
			// shareable uri; without an active service track it falls back to the displayed list's
			// current item.
			if (audioService != null && audioService.hasActiveTrack()) {
				String nowPlaying = audioService.getTitle();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUrl()) {
					if (text.length() > 0) text = text + " ";
					text = text + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			// An empty text falls back to the default title inside listening_to, so the send
			// intent carries text even with nothing selected.
			String shareText = text.length() == 0
					? getString(R.string.listening_to, StringLookup.getDefaultTitle(this, accentColor)) : text;
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			// The visible row is stored first so the expanded list can scroll back to it.
			savePlaylistState();
			startPlaylistExpand();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			// The shuffle items return unhandled after acting, so super.onOptionsItemSelected also
			// receives them.
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// Each repeat item needs a displayed list; without one it does nothing and passes to
			// the base class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on each pause so the scroll row and player state outlive the activity being killed
		// in the background.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each of the five sections, artist, album, year, stream info and description, shows
			// its heading, divider and text only when its value is non-empty; the title always
			// shows, with track_has_no_title when empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the view is laid out
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio164313.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// The fetch starts from here, so it also restarts after recreation when
			// pendingTrackInfoItem was restored and the framework shows the progress dialog again.
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				// Live streams query stream metadata by uri, and the result comes back through
				// Audio164313ResolveListener.
				if (item.trackType.isLiveStream()) {
					if (isDifferentFromLastHtml(item.uri)) {
						this.pendingTrackInfoItem = item;
						ShoutcastMetadataTask task = new ShoutcastMetadataTask(new Audio164313ResolveListener(this, item));
						currentTask = task;
						task.execute(new String[]{ item.uri });
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					this.pendingTrackInfoItem = item;
					// Bundled assets are opened as a file descriptor below the list's asset
					// folder: folder "audio" and uri "a.mp3" give "audio/a.mp3", while a null or
					// empty folder uses the uri alone.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio164313TrackInfoCallback(this, item));
						currentTask = task;
						try {
							String fileName = item.uri;
							String folder = playlist.assetFolder;
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							this.pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio164313ShowTrackInfoTask(this, item));
							}
						}
					} else {
						// Items that are neither streams nor assets are fetched remotely by uri.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio164313TrackInfoCallback(this, item));
						currentTask = task;
						task.execute(new String[]{ item.uri });
					}
				}
			} else if (handler != null) {
				// No pending item means the fetch already ended or was cancelled. So the restored
				// progress dialog is removed, with a toast, after showDialog returns.
				handler.post(new Audio164313InfoErrorTask(this));
			}
		}
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * opens; an unexpected repeat mode checks OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId;
				switch (repeatMode) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Runs the ringtone action for the row in pendingItemIndex only when the first result is a
	 * grant; an empty result array counts as a denial. The pending values are cleared whatever the
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case SET_RINGTONE_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SET_ALARM_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For expandable lists, returning to the activity refreshes the list: an EXPANDED status
	 * starts a new expansion, SAVED reloads with a one-day limit of 86400000 ms, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resetAds();
			PlaylistStatus status = Audio164313_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept for a configuration change; the next onPause lowers
	 * the mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item of a running fetch is saved so onPrepareDialog can restart the fetch after
		// recreation.
		if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is up; otherwise no offset is saved
		// and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The preference is re-read on every start so a change made elsewhere applies when the
		// activity returns.
		playerType = PodcastPreferences.getPlayerType(this);
		// playerBindRequested covers the gap between bindService and onServiceConnected, so a
		// second onStart does not bind twice. onStop unbinds and clears both flags.
		if (!playerBound && !playerBindRequested) {
			playerBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev627071.app635327.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev627071.app635327.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not already running.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only if its field is null; onStop unregisters it
		// and sets the field back to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev627071.app635327.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev627071.app635327.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev627071.app635327.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev627071.app635327.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev627071.app635327.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) AudioCacheService.registerLocalReceiver(this, audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev627071.app635327.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev627071.app635327.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
		}
		// audioService may still be null until the connection arrives, in which case the bar is
		// disabled now and onServiceConnected refreshes it again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio164313_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even if the connection has not arrived yet, since a requested bind also holds
		// the connection; clearing both flags lets the next onStart bind again.
		if (playerBound || playerBindRequested) {
			unbindService(playerConnection);
			playerBound = false;
			playerBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopProgressIndicator();
	}

	/**
	 * A swatch of -1 leaves the controls' background as it is; the control color is applied either
	 * way, and -1 there makes applyThemeColors fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(controlColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles the cache service's records with the displayed list in the background: clears
	 * downloaded marks, starts automatic downloads of queued items, and sets playing, streaming,
	 * paused or stopped states from the player service. Rows are redrawn on the UI thread only
	 * when something changed. The activity field must be set before execute, and activity state is
	 * read from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		Audio164313 activity;
		
		@Override
		protected final void onCancelled() {
		}
	
		@Override
		final protected Object doInBackground(Object[] arg) {
			boolean doUpdateListViewAdapter;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Whether cached files are kept
				boolean autoDelete = CacheSettings.isAutoDeleteEnabled();
				// Whether queued items are downloaded automatically
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
					int totalTracks = activity.playlist.size();
					doUpdateListViewAdapter = false;
					for (int i = 0; i < totalTracks && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							// See if this item is the one the service is playing
							boolean trackComplete = item.isSameItem(currentItem);
							if (activity.audioCacheService.contains(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
								// Clear the cached flag unless the file is still in the cache folder
								if (cacheItem.downloaded && !(autoDelete && activity.isCachedFileAvailable(fileName))) {
									activity.audioCacheService.setDownloaded(fileName, false);
									doUpdateListViewAdapter = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With autoDownload on, queued downloadable non-stream items start
								// downloading; otherwise an item marked playing or streaming that
								// is not the service's current track of this list is set to
								// stopped.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAsService || !trackComplete)) {
									activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
									doUpdateListViewAdapter = true;
								}
							}
							// The service's current item is then marked streaming, playing or
							// paused; a stopped service leaves its mark as set above.
							if (sameAsService && trackComplete) {
								// Mark current item as either playing, streaming or paused
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
										doUpdateListViewAdapter = true;
									} else {
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
										doUpdateListViewAdapter = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
									doUpdateListViewAdapter = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the downloaded marks are checked.
					int totalTracks = activity.playlist.size();
					doUpdateListViewAdapter = false;
					for (int i = 0; i < totalTracks && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							if (activity.audioCacheService.contains(fileName) && activity.audioCacheService.getItem(fileName).downloaded
									&& !(autoDelete && activity.isCachedFileAvailable(fileName))) {
								activity.audioCacheService.setDownloaded(fileName, false);
								doUpdateListViewAdapter = true;
							}
						}
					}
				}
			} else {
				doUpdateListViewAdapter = false;
			}
			return doUpdateListViewAdapter;
		}

		@Override
		final protected void onPostExecute(Object result) {
			// Runs on the UI thread, so the adapter is notified there; a cancelled task leaves the
			// rows as they are.
			if (!isCancelled() && (Boolean)result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * This receiver listens for broadcasts from the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev627071.app635327.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev627071.app635327.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * This receiver listens for broadcasts from the Audio Cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * This receiver listens for broadcasts from the Audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored whenever the service is not playing the list shown here, so
			// the controls follow the service only for this list.
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev627071.app635327.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.STATE");
					intent.getIntExtra("com.mivorio.dev627071.app635327.extra.PLAYER_TYPE", 0);
					// STATE must hold a PlaybackState name; a null or unknown value is ignored.
					AudioService.PlaybackState state = AudioService.PlaybackState.named(stateString);
					if (state == null) return;
					switch (state) {
					// Preparing shows the service title, the pause button and a zeroed position
					// before any audio plays.
					case Preparing:
						if (Audio164313.this.audioService != null) {
							Audio164313.this.setTrackTitleText(Audio164313.this.audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (Audio164313.this.seekBar != null) {
							Audio164313.this.seekBar.setProgress(0);
						}
						Audio164313.this.setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						// Update play/pause button state
						updatePlayPauseButtons(false);
						stopBlinking();
						// When playback stops the title is blanked unless it already reads
						// no_track.
						if (Audio164313.this.statusText != null && !Audio164313.this.statusText.equals(Audio164313.this.getString(R.string.no_track))) {
							Audio164313.this.setTrackTitleText("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}
					// Refresh the list view via the adapter.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev627071.app635327.broadcast.POSITION_CHANGED".equals(action)) {
					int seekPosition;
					if (Audio164313.this.seekBar != null) {
						// Position broadcasts move the bar only after it has been looked up;
						// otherwise they are dropped.
						seekPosition = intent.getIntExtra("com.mivorio.dev627071.app635327.extra.SEEK_POSITION", 0);
						Audio164313.this.seekBar.setProgress(seekPosition);
						Audio164313.this.setCurrentTimeText(TimeFormat.formatTime(seekPosition));
					}
				} else if ("com.mivorio.dev627071.app635327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text becomes no_track; a non-empty one is blanked while
					// the service is stopped, unless the title already reads no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = Audio164313.this.getString(R.string.no_track);
					} else {
						// While stopped, clear the title unless it already shows "no track"
						if (Audio164313.this.audioService != null && Audio164313.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (Audio164313.this.statusText != null && !Audio164313.this.statusText.equals(Audio164313.this.getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					Audio164313.this.setTrackTitleText(nowPlayingText);
				} else if (!"com.mivorio.dev627071.app635327.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev627071.app635327.broadcast.ERROR".equals(action)) {
					// Only ERROR reaches this point; TRACK_CHANGED matches the filter but takes no
					// action here, and a null message leaves the title as it is.
					String errorMessage = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio164313.this.setTrackTitleText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * This receiver listens for broadcasts from the Audio164313_PlaylistManager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Receiver for processing broadcasts from the background thread that loads and saves the playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the new list replaces the field: true only when the service
				// exists and holds either no list or the same list as the old one.
				boolean serviceHasSamePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					serviceHasSamePlaylist = false;
				}
				// Get updated repeat and shuffle mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Modes come from preferences and override whatever the loaded list carried.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio164313_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Keeps the service's selection and state on the new list where the service
					// already plays it.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved straight back through the manager.
					savePlaylist();
					// If the service was playing this playlist, give it the loaded one
					if (serviceHasSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// If player is paused, start the blink indicator
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list came back, so the resource arrays are expanded instead.
				startPlaylistExpand();
			} else if ("com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceHasSamePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					serviceHasSamePlaylist = false;
				}
				// Get updated repeat and shuffle mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio164313_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// If the service was playing this playlist, give it the expanded one
					if (serviceHasSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// If we were just expanding the playlist, stop the indicator when we are done
				stopProgressIndicator();
			} else if (!"com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev627071.app635327.Audio164313.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws for a status name that is not a PlaylistStatus constant; only
				// ERROR_EXPANDING has an effect, stopping the progress indicator.
				String statusString = intent.getStringExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopProgressIndicator();
						break;
					default:
						break;
					}
				}
			}
		}		
	}
	
}
