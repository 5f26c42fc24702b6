/*
 * Shows one audio playlist, drives a bound playback service from it, and lets the user share a
 * track, view its metadata, or set it as a ringtone, notification or alarm sound. onCreate either
 * builds a fixed playlist from resource arrays or asks a playlist-manager service to load one;
 * PlaylistManagerReceiver then swaps the result in, syncs it into the service and redraws the
 * list. Between onStart and onStop the activity is bound to the audio service and has its
 * broadcast receivers registered, so broadcast-driven UI updates only happen in that window.
 * Shuffle and repeat modes live in shared preferences and are read back on every query.
 */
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
 * Acts as the click listener for the transport buttons and mode indicators, and receives
 * PlaylistAdapter's row-click and context-menu callbacks, which lead to playTrackAt and
 * onContextItemSelected.
 */
public class Audio164314 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes 1 to 3 are stored in pendingRequestCode, and each one chooses the
     * RingtoneManager type once storage permission is granted. Both ensureStoragePermission and
     * onRequestPermissionsResult switch on them.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS_RINGTONE = 1;
    private static final int REQUEST_CODE_ASK_PERMISSIONS_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ASK_PERMISSIONS_ALARM = 3;
    /**
     * Passed to startActivityForResult for the system write-settings screen. It differs from 1 to
     * 3, so onActivityResult can tell that screen's return apart from a runtime permission result.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS_WRITE_SETTINGS = 50;

    /**
     * Dialog ids used with showDialog. Id 2 shows the collected track info. Id 3 is an
     * indeterminate progress dialog, and onPrepareDialog starts the actual lookup when it is
     * prepared.
     */
    static final int DIALOG_AUDIO_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    // Pending permission request state.
    private int pendingRequestCode = -1;
    /**
     * pendingGroupId holds the playlist row position chosen in the context menu, despite its name.
     * A value of -1 in either field means no sound request is pending; onActivityResult resumes
     * only when both are set.
     */
    private int pendingGroupId = -1;

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one NavigationHelper; isParentReachable is
     * its only user here.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * When true, the refresh spinner is owed but the refresh menu item did not exist yet;
     * onCreateOptionsMenu applies it later. It is saved in instance state under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * When true, track 0 is played as soon as the service connects or refreshTrackList runs with a
     * service available. onCreate resets it to false on every creation.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true only for
     * playlists that come from the playlist manager.
     */
    private boolean needRefresh;
    /**
     * True when the track list comes from Audio164314_PlaylistManager (load or expand) rather than
     * from the static arrays. onRestart and onStop act only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to setTrackTitle. It is saved in instance state so the title survives
     * recreation, and it is compared with the no_track string when playback stops.
     */
    private String statusText;

    private Playlist playlist;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    private TextView trackTitleView;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheLoader cacheLoader;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Read from PodcastPreferences in onStart. The intents built here send a literal 0 as
     * PLAYER_TYPE.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    // Theme colors
    private int primaryColor = -536870913;
    /**
     * Colour delivered by onToolbarSwatchReady and painted behind the music controls. The two
     * fields around it start with a fixed value until applyThemeColors runs at the end of onCreate
     * and again when the swatch arrives.
     */
    private int swatchColor;
    private int accentColor = -536870913;
    /**
     * -1 means not looked up yet. onCreate fills it from StringLookup.getDefaultTitleId, and the
     * share paths pass it to StringLookup.getDefaultTitle for the fallback title.
     */
    int defaultColor = -1;

    // Configurable toolbar options
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate which context-menu entries are offered and whether onContextItemSelected
     * acts on them. shareMenuEnabled separately decides whether the toolbar share item is kept.
     * All of them start true and nothing here changes them.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Button views
    private ImageButton playButton;
    /**
     * Both buttons are looked up lazily with findViewById and cached. updatePlayPauseButtons shows
     * exactly one of them at a time.
     */
    private ImageButton pauseButton;

    // For blinking current position when paused
    private boolean blinkVisible = false;

    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main looper. showTrackInfo and onPrepareDialog rely on this to run dialog work on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Cancelled in onStop so a background cache pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    // Service connections
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connect, the binder is cast to ServiceBinder and its serviceReference resolved, so a
        // binder of any other type fails the cast. The code then refreshes the seek bar, restarts
        // the paused blink, reconciles playlists and repaints the indicators.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // After rebinding to a paused service, blinking resumes so the frozen position looks
            // paused again.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Check if playing playlist is different from ours.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    // Service has no playlist, push ours to it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(p)) {
                    // Sync our playlist with service playlist.
                    playlist = p;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // A playback request that waited for the binding is honoured now, from the first
                // track, and is then consumed.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Set shuffle and repeat indicators.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same cast pattern as the player connection. Once connected, the cache service is
            // switched to this activity's own cache file, so its lookups and downloads refer to
            // this list.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio164314_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheLoader is dropped together with the binding.
            cacheLoader = null;
        }
    };

    /**
     * Blinks the track progress display.
     */
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips timeCurrentView between visible and invisible and then inverts
            // blinkVisible, so successive runs alternate. stopProgressBlink forces the view back
            // to visible. Runs before the view is looked up do nothing.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time, then posts itself again after 1000 ms on the seek
     * bar, but only while the service reports playing. Pausing, stopping, or onStop nulling the
     * seek bar ends the loop. A position of -1 means unknown; the text then shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for a track.
     *
     * @param trackItem
     * @return
     */
    private String getTrackLabel(AudioItem trackItem) {
        // Builds the share text for a row. The title is followed by whatever album, artist and
        // year exist, in brackets and comma-separated. For example, title "Song", album "A", no
        // artist, year "1999" gives "Song (A, 1999)". A shareable URL is appended after a space.
        // With no title the uri alone is used, and a null item gives an empty part. The part is
        // always wrapped in the listening_to string.
        String trackText = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Put full track text together.
                trackText = title;
                if (hasAlbum || hasArtist || hasYear) {
                    trackText += " (";
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText += artist;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                if (trackItem.hasShareableUrl()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += trackItem.uri;
                }
            } else {
                String url = trackItem.uri;
                if (url != null && url.length() > 0) {
                    trackText = trackItem.uri;
                }
            }
        }
        String listeningTo = getString(R.string.listening_to, trackText);
        return listeningTo;
    }

    private void ensureStoragePermission(int requestCode, int groupId) {
        // The pending request is recorded before any prompt, because the permission result arrives
        // later in onRequestPermissionsResult, which reads pendingGroupId for the row to use.
        pendingRequestCode = requestCode;
        pendingGroupId = groupId;
        // Writing to external storage needs a runtime permission; if it is already granted, set the sound directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Explain first if the permission was denied before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio164314.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explanation = getString(R.string.file_save_permission_request);

                // If the rationale dialog's OK is pressed, the system prompt is requested with the
                // stored pendingRequestCode. Cancel, any other button, or dismissing the dialog
                // clears both pending fields, so no sound is set later.
                showConfirmDialog(explanation,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int option) {
                                switch (option) {
                                    case DialogInterface.BUTTON_POSITIVE:// Allow
                                        ActivityCompat.requestPermissions(Audio164314.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:  // Deny
                                    default:
                                        pendingRequestCode = -1;
                                        pendingGroupId = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingGroupId = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(Audio164314.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the sound is applied at once. The request code chooses the
            // type, and a code other than 1 to 3 does nothing. The pending fields are then cleared
            // because nothing more will arrive for this request.
            switch (requestCode) {
                case REQUEST_CODE_ASK_PERMISSIONS_RINGTONE:
                    setRingtoneFromTrack(groupId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_ASK_PERMISSIONS_NOTIFICATION:
                    setRingtoneFromTrack(groupId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ASK_PERMISSIONS_ALARM:
                    setRingtoneFromTrack(groupId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingGroupId = -1;
        }
    }

    private void startPlaylistLoad(long MaxAgeMillisecs) {
        // Actual loading is done in a service.
        Intent intent = new Intent("com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.action.LOAD", null,
                this, Audio164314_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME", "Audio164314_playlist.json");
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.MAX_AGE_MILLISECS", MaxAgeMillisecs);
        startService(intent);
    }
    // Metadata variables.
    int trackInfoScrollY;
    /**
     * These fields feed onPrepareDialog and are written to and read back from instance state, so
     * an open info dialog is rebuilt with the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Track whose info is being fetched. A non-null value restored in onCreate marks a lookup in
     * progress, and onCreate then passes a maximum age of 0 to the load.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task. The progress dialog's cancel listener and onDestroy cancel it;
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile because background lookup callbacks may touch it off the main thread. hasNewHtml
     * compares against it, and it is kept in instance state.
     */
    volatile String lastBad7Html;

    /**
     * New track info labels are shown from their start.
     */
    void updateTrackLabels() {
        // Resets the remembered scroll offset, so the description area of a newly shown info
        // dialog opens at the top instead of where the previous one was left.
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        // The task and track fields are cleared on the calling thread. All view and dialog work is
        // posted to the main-thread handler, because this is invoked from lookup callbacks.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // of id 3 builds a fresh one and onPrepareDialog starts a new lookup.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String lineSep = System.getProperty("line.separator");
                    // The == test against TrackMetadata.empty() matches only when that call
                    // returns the very instance passed in. A null value or that instance leaves
                    // just the item title and no listener block.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        // Error or no data.
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Have metadata.
                        if (metadata.getSongTitle().length() > 0) {
                            // With a song title the text is the item title, a blank line (two
                            // separators), then the song title. Otherwise the item title is used
                            // alone.
                            trackInfoTitle = audioItem.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // online != 0 selects the online label. The listener counts and bitrate
                        // follow on separate lines, joined with the platform line separator.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are blanked for every lookup here, so onPrepareDialog
                    // hides those sections. Only title, listener info and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // The offset is reset before the dialog is shown, because onPrepareDialog
                    // scrolls to it.
                    updateTrackLabels();
                    showingTrackInfo = true;
                    showDialog(DIALOG_AUDIO_TRACK_INFO);
                    hasNewHtml(audioItem.uri);

                }
            });
        }
    }

    /**
     * Sets shuffle mode in the activity playlist and the service playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The activity's copy is updated first and reshuffled when switching to SHUFFLE. Selecting
        // SEQUENTIAL only changes the mode field and does not restore the earlier order here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist
                = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Shuffle the service playlist unless it shares the activity playlist's order.
            boolean serviceUsingActivityPlaylist
                    = playlist != null ? !servicePlaylist.sharesShuffleOrder(playlist) : true;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && serviceUsingActivityPlaylist) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save shuffle mode for next start.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev627071.app635327.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and so show no toast. The indicator button passes a message
        // and shows one.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Colors the shuffle indicator for the given mode.
     *
     * @param shuffleMode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and tints it with primaryColor. Any other mode first
        // resets the plain shuffle icon and then tints it with the dimmer accentColor.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Sets repeat indicator to display repeat mode
     *
     * @param repeatMode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted
        // primaryColor as active; OFF or any other value gets the plain repeat icon in
        // accentColor.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode
     *
     * @param repeatMode
     * @param message
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service, the activity playlist, the indicator and the saved preference are each
        // updated; a null service or playlist is skipped. The toast shows only for a non-empty
        // message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save repeat mode for next start.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev627071.app635327.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE in the same file getRepeatMode reads, so
                // onPrepareOptionsMenu and later starts see it.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String prompt, final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // A single listener handles both OK and Cancel, so callers must switch on the button id.
        // Back or an outside tap goes to cancelListener instead, which is why both callers clear
        // the pending state in two places.
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The service's playing state is not enough on its own. The pause button shows only when
        // the service also holds this activity's playlist. If the service plays some other list,
        // play stays visible.
        boolean isPlaylistPlaying = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylistPlaying) {
                // Hide button.
                playButton.setVisibility(View.GONE);
            } else {
                // Show button.
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylistPlaying) {
                // Show button.
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Hide button.
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem clickedTrackItem = playlist.getItem(position);
            if (clickedTrackItem != null) {
                menu.setHeaderTitle(clickedTrackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasNewHtml(String urlString) {
        // Any non-null url counts as new unless it equals lastBad7Html; null gives false.
        // onPrepareDialog uses this to decide whether a live stream's metadata is fetched or an
        // empty result is shown.
        boolean hasNewHtml = urlString != null && !urlString.equals(lastBad7Html);
        return hasNewHtml;
    }

    private static boolean activityHasCache(Audio164314 activity, String url) {
        // Static, taking the activity explicitly, because CacheSyncTask calls it from a background
        // thread. It needs a cache service, a non-empty url, and an existing file at the path the
        // cache service maps that url to.
        return activity.audioCacheService != null && url != null && url.length() > 0
                && new File(activity.audioCacheService.getPath(url)).exists();
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track selected.
     */
    private void trackInfoSync(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist. If the service has no
        // playlist, the new one is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service already holds the current activity instance, the index repair
                // is skipped and only the playback state is copied. A different instance is
                // accepted only if it is the same playlist; otherwise the method returns and the
                // service keeps its own list.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item matches the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by uri. An index that stays -1 or is out of range leaves
                    // the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameItems(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows show the right playing
                // or paused marker after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Playback restarts from position 0 of whatever track becomes current.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set shuffle mode radio buttons.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                int submenuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleCheckable = shuffleSubmenu.findItem(submenuItemId);
                if (shuffleCheckable != null) {
                    shuffleCheckable.setChecked(true);
                }
            }
        }

        // Set repeat mode radio buttons.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatSubmenuItemId;
                // Maps each repeat mode to its radio item; OFF and any unexpected value check the
                // "off" entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatSubmenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatSubmenuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatSubmenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatCheckable = repeatSubmenu.findItem(repeatSubmenuItemId);
                if (repeatCheckable != null) {
                    repeatCheckable.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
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
        // The possible parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether up-navigation is offered is decided by the shared NavigationHelper using the
        // "material" key.
        return parentChecker.canNavigateToParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //--------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Return from the system write-settings screen. The code re-checks canWriteSettings
        // instead of trusting resultCode. If permission is now held and a sound request is
        // pending, the chain continues with the storage check; otherwise the pending request is
        // dropped.
        switch (requestCode) {

            case REQUEST_CODE_ASK_PERMISSIONS_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingGroupId != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingGroupId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingGroupId = -1;
                }

                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the clicked view. The transport actions are sent as service
        // intents on the service's own action strings, and the mode indicators cycle their modes.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always pushes this activity's playlist to the service first, then asks
                    // it to start at our current index, or 0 with no playlist, with PLAYER_TYPE 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startTrackServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
                    startTrackServiceIntent.putExtra("com.mivorio.dev627071.app635327.extra.TRACK_INDEX", trackNumber);
                    startTrackServiceIntent.putExtra("com.mivorio.dev627071.app635327.extra.PLAYER_TYPE", 0);
                    startService(startTrackServiceIntent);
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
                // Prev and next only reach the service when it holds our playlist. Otherwise they
                // just move the list's selection and redraw the rows, without starting playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
        }
    }

    // --------------------------------------------------------------------------------

    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions are ignored. Any other row plays from its start.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }
    }

    //--------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id the action. An id of -1 is not one
        // of ours and goes to the superclass, as do unknown groups.
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound is a chain. Write-settings permission is needed first, then
                    // ensureStoragePermission checks storage and finally calls
                    // setRingtoneFromTrack. Both steps store the request code and position so the
                    // chain can resume after each asynchronous prompt.
                    if (ringtoneEnabled) {
                        // Writing system settings may need its own permission first.
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_CODE_ASK_PERMISSIONS_RINGTONE, position);
                        } else {
                            ensureWriteSettingsPermission(REQUEST_CODE_ASK_PERMISSIONS_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        // Writing system settings may need its own permission first.
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_CODE_ASK_PERMISSIONS_NOTIFICATION, position);
                        } else {
                            ensureWriteSettingsPermission(REQUEST_CODE_ASK_PERMISSIONS_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        // Writing system settings may need its own permission first.
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_CODE_ASK_PERMISSIONS_ALARM, position);
                        } else {
                            ensureWriteSettingsPermission(REQUEST_CODE_ASK_PERMISSIONS_ALARM, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                // The share text is built from the tapped row, not from the
                                // playing track, and is sent as plain text through ACTION_SEND.
                                String subject = getTrackLabel(trackItem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, StringLookup.getDefaultTitle(this, defaultColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Get Track Info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.trackType.isLiveStream();
                            // Only the target track is stored here. The progress dialog's
                            // onPrepareDialog reads gettingTrackInfo and starts the lookup, which
                            // lets the lookup restart after the dialog is recreated.
                            gettingTrackInfo = trackItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // Download track with autoplay.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        // Only downloadable, non-live tracks are fetched. With a bound cache
                        // service the download is requested directly; otherwise a DOWNLOAD intent
                        // carries the uri and the autoplay flag, which is true for group 11.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627071.app635327.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627071.app635327.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev627071.app635327.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    // Download track without autoplay.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Same as group 11 but without autoplay: the direct call passes
                                // false, and so does the AUTOPLAY extra.
                                audioCacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627071.app635327.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627071.app635327.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev627071.app635327.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel caching
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Play
                    playTrackAt(position);
                    break;
                case 15:
                    playTrackAt(position);
                    break;
                case 16:
                    // Pause the selected track if it is playing.
                    if (audioService != null) {
                        // Pause and stop act only when the service holds this playlist and the row
                        // is its current track. Tapping another row does nothing.
                        boolean selectedPlaylistIsPlaying
                                = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (selectedPlaylistIsPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    // Stop playing
                    if (audioService != null) {
                        boolean selectedPlaylistIsPlaying
                                = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (selectedPlaylistIsPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // Clear position
                {
                    // For the current playing row, the player seeks to 0 and the cache priority is
                    // reset. For other rows only the priority is reset, which needs a bound cache
                    // service. The list is redrawn only when something changed.
                    boolean currentClearedUpdateList = false;
                    if (audioService != null && playlist != null) {
                        boolean selectedPlaylistIsPlaying
                                = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (selectedPlaylistIsPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPriority(playlist.getItemUri(position), 0);
                            }
                            currentClearedUpdateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getItemUri(position), 0);
                            currentClearedUpdateList = true;
                        }
                    }
                    if (currentClearedUpdateList) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                case 19:
                    // Delete from cache
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // Deletion goes through the bound cache service when available,
                            // otherwise through a DELETE intent with the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627071.app635327.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627071.app635327.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

   @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the music controls, buttons and list, restores saved state, then either starts a
        // playlist load or builds the static playlist, and finally applies theme colours.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio164314_activity_title);

        // Inflate and initialize media controls.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id. onToolbarSwatchReady later
            // finds the controls by R.id.music_controls.
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The stub must be inflated before these lookups, because the buttons live inside the
        // inflated controls.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Get RecyclerView and layout manager.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // trackList is used without a null check here and in playTrackAt, so the layout must
        // contain R.id.recycler.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = StringLookup.getDefaultTitleId(this);
        }

        boolean isGettingTrackInfo = false;
        // These keys mirror onSaveInstanceState. A restored title is put back in the title view
        // immediately.
        if (savedInstanceState != null) {
            // Restore saved data.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = gettingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // If the manager is already loading, no new load is started. A fresh launch still works
        // out whether the list is expandable, and the refresh spinner is shown if expansion is
        // running.
        if (Audio164314_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio164314_track_types, R.array.Audio164314_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio164314_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio164314_track_types, R.array.Audio164314_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Maximum age example: after recreation with the info dialog open or a lookup
                // running, 0 is passed. Otherwise 86400000 ms, one day, is passed.
                long maxAgeMillisecs
                        = showingTrackInfo || isGettingTrackInfo ? 0L : 86400000L;
                startPlaylistLoad(maxAgeMillisecs);
            } else {
                // Build a static playlist.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = "Audio164314/playlist_635327_627071_164314";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio164314_track_files,
                        R.array.Audio164314_track_titles,
                        R.array.Audio164314_track_descriptions,
                        R.array.Audio164314_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshTrackList();
            }
        }

        // Use music volume controls.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content ad.
        AdHelper.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current rotation.
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the control colour from the toolbar theme until the
        // real swatch colours arrive.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialog) {
        // The info dialog's view is kept in trackInfoView for onPrepareDialog and
        // onSaveInstanceState. OK or cancel clear showingTrackInfo so the dialog is not saved or
        // shown again.
        switch (dialog) {
            case DIALOG_AUDIO_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup, forgets the target
                // track and removes the dialog, so a later request starts from scratch. Without a
                // running task the cancel does nothing extra.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(dialog);
    }

    // --------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar when enabled, or removed. The refresh item is
        // kept only for manager-loaded lists, and a spinner deferred by showRefreshProgress is
        // applied now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;
    }

    // --------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share prefers the service's active track: its title unless it is the no_track text, then
        // its shareable uri after a space. Otherwise the playlist's current row is described, and
        // an empty result falls back to the default title.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String subject = "";
                if (audioService != null && audioService.hasActiveTrack()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackUrlItem = audioService.getCurrentItem();
                    if (trackUrlItem != null && trackUrlItem.hasShareableUrl()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += trackUrlItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = getTrackLabel(playlist.getCurrentItem());
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, StringLookup.getDefaultTitle(this, defaultColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows a toast; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshTrackList can scroll back
                // to it when the expanded playlist arrives.
                savePlaybackPrefs();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle entries leave handled false, so they are also passed to the
                // superclass. The repeat entries count as handled only when a playlist exists.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // --------------------------------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll row, playback state and current track are saved every time the activity leaves
        // the foreground.
        savePlaybackPrefs();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialog, Dialog dialogInstance) {
        // Runs each time a dialog is shown, including re-shows after recreation. It fills the info
        // dialog from the saved fields, or starts the lookup for the progress dialog.
        super.onPrepareDialog(dialog, dialogInstance);
        if (dialog == DIALOG_AUDIO_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // An empty title falls back to the track_has_no_title text.
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section follows one rule: heading, divider and text are visible only when
                // the field is non-empty, and otherwise all three are GONE so no empty heading
                // remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog lays out the new
                            // text. A scroll done now would be clamped against the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialog == DIALOG_GET_TRACK_INFO) {
            // Live streams get Shoutcast metadata fetched from their uri unless hasNewHtml says
            // the url is not new, in which case empty info is shown. Other tracks are read from
            // the bundled asset or from the remote uri.
            final AudioItem trackItem = gettingTrackInfo;
            if (trackItem != null) {
                if (trackItem.trackType.isLiveStream()) {
                    if (hasNewHtml(trackItem.uri)) {
                        gettingTrackInfo = trackItem;
                        ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(new Audio164314ResolveListener(this, trackItem));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = trackItem;
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Audio164314TrackInfoCallback(this, trackItem));
                        trackInfoTask = assetTask;
                        try {
                            String uri = trackItem.uri;
                            String folder = playlist.assetFolder;
                            // The asset path is the playlist's folder plus the uri; for example
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3". An empty or null
                            // folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio164314ShowTrackInfoTask(this, trackItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask mediaMetadataRetrieverTask = new RemoteTrackInfoTask(new Audio164314TrackInfoCallback(this, trackItem));
                        trackInfoTask = mediaMetadataRetrieverTask;
                        mediaMetadataRetrieverTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // No track to get information for.
                if (handler != null) {
                    // With no track to look up, the progress dialog is removed, with a toast, on a
                    // later handler pass instead of during its own preparation.
                    handler.post(new Audio164314InfoErrorTask(this));
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // From SDK 23 on, writing settings needs permission.
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private void ensureWriteSettingsPermission(int requestCode, int menuItemId) {
        // Stores the pending request before prompting. OK opens the system write-settings screen
        // for this package; its return reaches onActivityResult with code 50. Cancel or dismissal
        // clears the pending request.
        pendingRequestCode = requestCode;
        pendingGroupId = menuItemId;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int option) {
                        switch (option) {
                            case DialogInterface.BUTTON_POSITIVE:// Allow
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev627071.app635327"));
                                startActivityForResult(intent, REQUEST_CODE_ASK_PERMISSIONS_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:// Deny
                            default:
                                pendingRequestCode = -1;
                                pendingGroupId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingGroupId = -1;
                    }
                });
    }

    private void savePlaybackPrefs() {
        // Saves the first fully visible row. It is -1 when no row is completely visible and is
        // then stored as 0. getPreferences writes to this activity's own file, apart from the
        // shared shuffle and repeat file. refreshTrackList reads listIndex back.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    if (playlist != null) {
                        // Playback state and current index are saved only when a playlist exists.
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // The row comes from pendingGroupId, stored when the request began. A denied result, or
        // empty grantResults, skips setting the sound.
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingGroupId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_ASK_PERMISSIONS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingGroupId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ASK_PERMISSIONS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingGroupId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including ones passed to the superclass, so a later
        // result can never reuse a stale row.
        pendingRequestCode = -1;
        pendingGroupId = -1;
    }

    // --------------------------------------------------------------------------------

    @Override
    protected void onRestart() {
        // Only manager-loaded lists react. Ads are reset. An EXPANDED status expands again from
        // resources; a SAVED status reloads the file, refreshing it once it is a day old. Any
        // other status leaves the list as is.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resetAds();
            PlaylistStatus status = Audio164314_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload if the saved playlist is older than a day.
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // --------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is raised during a configuration change and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys mirror the restore in onCreate. The lookup target is written only when
        // non-null, so its presence marks a lookup in progress.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise the key
        // is omitted and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // serviceBinding blocks a second bindService while a connection is pending; onStop unbinds
        // if either flag is set. BIND_AUTO_CREATE creates the service if it is not running.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Connect to audio service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev627071.app635327.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev627071.app635327.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if the field is null, and onStop nulls them
        // after unregistering, so each start/stop cycle registers exactly once. The audio service
        // receiver goes through AudioCacheService.registerLocalReceiver; the other two are
        // registered with the activity.
        if (audioServiceReceiver == null) {
            // Create service receiver and filter.
            IntentFilter filter = new IntentFilter("com.mivorio.dev627071.app635327.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627071.app635327.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627071.app635327.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627071.app635327.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627071.app635327.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                AudioCacheService.registerLocalReceiver(this, audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Create ringtone receiver and filter.
            IntentFilter filter = new IntentFilter("com.mivorio.dev627071.app635327.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627071.app635327.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Create playlist manager receiver and filter.
            IntentFilter filter = new IntentFilter("com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Often runs before the binding completes, leaving the seek bar disabled.
        // onServiceConnected calls it again once audioService is set.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // A manager-loaded list is saved unless the manager is already saving. Then the cache pass
        // is cancelled, the service unbound and the receivers unregistered. View references are
        // dropped so they are looked up again after restart.
        super.onStop();

        if (playlistExpandable && !Audio164314_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
        // disables the ringtone entry.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean isPlaylistPlaying() {
        // True when the service is playing this activity's playlist.
        boolean isPlaying = audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlaying;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins. A missing key reads as SEQUENTIAL, so the playlist and
        // service fallbacks below are reached only when no preferences object is returned.
        Playlist.ShuffleMode shuffleMode = null;

        // Read the saved shuffle mode.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627071.app635327.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If no mode was found, use the playlist's or the service's.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    // Revert to default.
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: the REPEAT_MODE preference with OFF as default, then the
        // playlist, the service, and finally OFF.
        Playlist.RepeatMode repeatMode = null;

        // Read the saved repeat mode.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627071.app635327.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // If no mode was found, use the playlist's or the service's.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    // Revert to default.
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private void setTimeCurrent(String timeCurrent) {
        // The view is looked up lazily and cached. Calls before the controls exist do nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeCurrent);
        }
    }

    private void setTimeTotal(String timeTotal) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeTotal);
        }
    }

    private void showRefreshProgress() {
        // With the refresh item present, the spinner is attached at once and the deferred flag
        // cleared. Otherwise the flag is set and onCreateOptionsMenu attaches the spinner once the
        // menu is built.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            // Refresh button is on a menu and may not be available. Set a flag that will be consumed in
            // onCreateOptionsMenu.
            refreshInProgress = true;
        }
    }

    void hideRefreshProgress() {
        // Removes the spinner if the item exists and always clears the deferred flag, so a later
        // menu build does not bring the spinner back.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshInProgress = false;
    }

    void updateSeekBar() {
        // The seek bar is found again on every call, because onStop nulls it. It is enabled only
        // while the service holds this playlist; otherwise it is disabled and left as it is.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack()) {
                    // The maximum is the track duration, so progress values are playback positions
                    // in the same units the service reports. Positions of -1 show as "0:00".
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int songTime = audioService.getCurrentPosition();
                    if (songTime != -1) {
                        seekBar.setProgress(songTime);
                        setTimeCurrent(TimeFormat.formatTime(songTime));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    songTime = audioService.getDuration();
                    if (songTime != -1) {
                        setTimeTotal(TimeFormat.formatTime(songTime));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // The periodic updater is started only while playing; progressUpdater stops
                    // rescheduling itself once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist. The
                        // elapsed-time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormat.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Intentional no-op.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Intentional no-op.
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        // The intent carries only the file name. The playlist itself is handed over through the
        // manager's static setLoadedPlaylist before the service starts.
        Intent intent = new Intent("com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.action.SAVE", null,
                this, Audio164314_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME", "Audio164314_playlist.json");
        Audio164314_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText even when the view is missing, so it can be saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void refreshTrackList() {
        // The adapter is created once with this activity as all three listeners and then only
        // repointed, so row views and listeners survive a playlist swap.
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio164314));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to previous position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Start playback after a refresh if requested.
            if (refreshPending && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    private void playTrackAt(int index) {
        // The index is set on the playlist even when nothing plays. The item is taken from the
        // adapter, so a null adapter or a bad index leaves the service untouched.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem = listAdapter != null ? listAdapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Start the track from the beginning.
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent startTrackServiceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            startTrackServiceIntent.putExtra("com.mivorio.dev627071.app635327.extra.TRACK_INDEX", index);
            startService(startTrackServiceIntent);
            // Look up the title view again on the next update.
            trackTitleView = null;
            // If the binding is gone, the same intent is used to bind again and onServiceConnected
            // refreshes the UI. Otherwise the seek bar is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startTrackServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void expandPlaylist() {
        // Actual expansion is done in a service.
        Intent intent = new Intent("com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio164314_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = "Audio164314/playlist_635327_627071_164314";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Audio164314_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio164314_track_files);
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio164314_track_titles);
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio164314_track_descriptions);
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio164314_track_types);
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME", "Audio164314_playlist.json");
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    @Override
    protected void setContentView() {
        // The activity's layout; it contains the controls stub and the recycler.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // -1 means no swatch colour was found, and the controls keep their background. The title
        // colour is still applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    // Theme color methods.
    private void applyThemeColors(int titleTextColor) {
        // The primary colour is the toolbar title colour, or the theme's control colour when -1 is
        // passed. The accent is the theme's inactive variant of the primary, and equals the
        // primary when no toolbar theme attribute is set.
        if (titleTextColor == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            primaryColor = titleTextColor;
        }
        accentColor = primaryColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getInactiveControlColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
        }
        // Transport buttons and time texts are tinted primary; the two mode indicators get
        // accentColor here.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid row, not a live
        // stream, and for ringtones a phone radio. Each failure shows its own toast. The work is
        // then handed to SetRingtoneService with the item, asset folder and type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (trackItem != null) {
                    if (trackItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627071.app635327.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.mivorio.dev627071.app635327.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.mivorio.dev627071.app635327.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used here have names. Any other value throws
        // IllegalArgumentException.
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private void showToast(String message) {
        // Empty or null messages are ignored. The shared Toast is created once and then only given
        // new text and shown.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Stops blinking and leaves the current position visible.
    private void stopProgressBlink() {
        // Stopping needs both the blinker and the view. When the time view has not been looked up
        // yet, this does nothing.
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reacts to service broadcasts only while the service holds this activity's playlist, so
     * another list's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev627071.app635327.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627071.app635327.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra or an unknown name is ignored.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.named(state);
                    if (playbackState == null) {
                        return;
                    }
                    switch (playbackState) {
                        // Stopped resets the position to 0, shows the play button, stops blinking,
                        // and clears the title unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);
                            stopProgressBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopProgressBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopProgressBlink();
                            break;
                        // Paused shows the play button and starts blinking the elapsed time;
                        // Playing or Preparing stop it again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // After any state change the rows are redrawn so their playing or paused
                    // markers match.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627071.app635327.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev627071.app635327.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormat.formatTime(seekPosition));
                    }
                } else if ("com.mivorio.dev627071.app635327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text arriving while the service
                    // is stopped blanks the title, unless the title currently shows no_track.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.mivorio.dev627071.app635327.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev627071.app635327.broadcast.ERROR".equals(action)) {
                    // A non-null error message takes the place of the track title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627071.app635327.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev627071.app635327.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A background pass that aligns cache entries with the playlist and the player. Its activity
     * field must be set before execute. The result is a Boolean saying whether any entry changed,
     * so onPostExecute redraws only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio164314 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per pass, so a change during the pass takes effect
                // on the next one.
                boolean autoDelete = CacheSettings.isAutoDeleteEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside this playlist, AudioItem.emptyItem() stands in for the current item.
                    // selectedTrack is read only together with playlistPlaying, so its value does
                    // not matter in that case.
                    AudioItem currentTrackItem
                            = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    // The loop checks isCancelled before each row, so onStop's cancel ends the
                    // pass at the next track.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean selectedTrack = trackItem.isSameItem(currentTrackItem);

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // Clear the cached flag if downloading is not allowed or the file is missing.
                                if (cacheItem.downloaded
                                        && !(autoDelete && Audio164314.activityHasCache(activity, url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued entry starts downloading if the
                                // track is downloadable and not live. Other entries still marked
                                // playing or streaming are reset to STOPPED unless they are the
                                // service's current item.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.uri, false, false);
                                    }
                                } else {
                                    // Stop items marked as playing that are not the current track.
                                    if ((cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING)) {
                                        if (!playlistPlaying || !selectedTrack) {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track's cache state is set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // it unchanged.
                            if (playlistPlaying && selectedTrack) {
                                // Synchronize cache state with the player.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Clear the cached flag if downloading is not allowed or the file is missing.
                                if (cacheItem.downloaded
                                        && !(autoDelete && Audio164314.activityHasCache(activity, url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The primitive is boxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled pass never redraws. Otherwise the list is redrawn only if something
            // changed and the list still exists.
            Boolean changedResult = (Boolean) result;
            if (!isCancelled()) {
                if (changedResult && activity.trackList != null) {
                    RecyclerView.Adapter localAdapter = activity.trackList.getAdapter();
                    if (localAdapter != null) {
                        localAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. A successful load or expansion installs the new
     * playlist with the saved modes, syncs it into the service and redraws. Not loaded triggers an
     * expansion, and errors clear the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the swap, so it compares against the previous playlist. A
                // service with no playlist also counts, and then receives the new one below.
                boolean playlistIsPlaying
                        = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist receivedPlaylist = Audio164314_PlaylistManager.getLoadedPlaylist();
                if (receivedPlaylist != null) {
                    // The saved preference modes override whatever the loaded file carried.
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    trackInfoSync(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back through the manager right away; an expanded
                    // one is not, since the expand request asked the manager to save.
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    boolean isPlaying = audioService != null && isPlaylistPlaying();
                    // After a reload while the service is paused on this list, blinking starts
                    // again to mark the pause.
                    if (isPlaying && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying
                        = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Restore repeat and shuffle mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio164314_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    trackInfoSync(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev627071.app635327.Audio164314.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status string is converted with PlaylistStatus.valueOf. Only
                    // ERROR_EXPANDING has an effect, which is hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
