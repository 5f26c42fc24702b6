/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback by sending intents to a
 * bound AudioService, mirroring its state in the seek bar, time labels, play and pause buttons and
 * mode indicators. onStart binds the service and registers the receivers, and onStop undoes both.
 * PlaylistManagerReceiver installs playlists that Audio164310_PlaylistManager loaded or expanded,
 * and AudioServiceReceiver acts only while the service holds this screen's playlist. Shuffle and
 * repeat modes live in shared preferences, which outrank the playlist's own fields. Context-menu
 * entries open a track info dialog or set a track as ringtone, notification or alarm sound after
 * permission checks.
 */
package com.mivorio.dev627071.app635327;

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

public class Audio164310 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so every instance shares one helper; only isParentReachable consults it.
     */
    private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();
    /**
     * Starts at -1, which onCreate reads as not looked up yet and replaces with
     * StringLookup.getDefaultTitleId. The share actions pass it to StringLookup.getDefaultTitle
     * when they have no track text of their own.
     */
    int defaultColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It is null until onCreate builds it or a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast supplies one. On connect it can be swapped for the service's own
     * instance when both describe the same playlist, so later changes to it then reach the service
     * directly.
     */
    private Playlist playlist;
    private CacheLoader cacheInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Taken from the binder in the service connections. Both are null before the first connection,
     * and audioService is null again after onDestroy, so every use here checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
     * to start the lookup, cleared when the result is shown or the lookup is cancelled, and
     * carried across recreation under GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    /**
     * The names do not match the contents: permissionRequestCode holds the menu group 1 to 3
     * (ringtone, notification, alarm), which also serves as the permission request code, and
     * pendingRingtoneType holds the list position. Both are -1 while no sound request is waiting.
     * They go back to -1 once the request is carried out, refused or cancelled.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * carried across recreation as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    private int toolbarColor;
    /**
     * Control tints. Both start as the same translucent white until applyThemeColors replaces
     * them. The active tint is used for buttons, times and an enabled shuffle or repeat, and the
     * inactive tint marks those modes as off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private boolean retainingInstance;
    /**
     * Last text put on the track title label. It is saved as StatusText and compared with
     * R.string.no_track when playback stops.
     */
    private String statusText;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested marks a bindService
     * call that has not been undone yet, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Feature switches for the menu entries. All start true and no code in this class changes
     * them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The refresh menu item, or null while the menu is not built or has no refresh action. A
     * spinner requested while it is null is remembered in refreshProgressPending.
     */
    private MenuItem refreshItem;
    /**
     * Lookup task running behind dialog 3. It is cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    private boolean refreshProgressPending;
    /**
     * Flipped on every blink tick. The tick shows the current-time label when this flag is true
     * and hides it when it is false, so the label alternates.
     */
    private boolean blinkVisible;
    /**
     * Created while the activity is being built, so it posts to the main thread. Lookup results
     * and failures are posted through it so that dialogs are changed on that thread.
     */
    private final Handler handler = new Handler();
    private Toast toast = null;
    /**
     * True while dialog 2 is open. Its OK and cancel listeners clear it. onCreate restores it and
     * passes a max age of 0 to the playlist load while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track resources need the playlist manager to expand them. onRestart and onStop
     * only load, expand or save through the manager when it is set.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private int displayRotation = -1;
    /**
     * Connection to AudioService. Both onStart and playTrackAt bind through this connection, so
     * this is the single place where the service reference is set.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // serviceReference.get() returns the running service. The cast assumes the binder
            // comes from an AudioService.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
            serviceBound = true;
            // The seek bar can only show position and duration now that the service is reachable.
            updateSeekBar();
            // A paused service is shown by blinking the current-time label, in the same way
            // AudioServiceReceiver shows it when the state changes to paused.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // When the service already holds a non-empty list that isSamePlaylist with ours, the
            // activity takes over the service's instance and points the adapter at it, so both
            // share one current index. A different non-empty list stays in the service untouched.
            // A missing or empty one is replaced by ours, with start position 0 and auto start
            // off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistadapter != null) {
                            playlistadapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }

        // Only the flag is cleared. audioService keeps its reference, so checks that look only at
        // audioService still pass after a disconnect.
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. As soon as it connects it switches the service to this
     * screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio164310_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            cacheInfo = null;
        }
    };
    /**
     * Runnable that ProgressBlinker calls on each tick while it is started. startBlinking is used
     * while the service is paused, and stopBlinking leaves the label visible.
     */
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second. Each run copies the position to the seek bar and the time
     * label, and it reposts itself only while isPlaying is true, so the loop ends by itself on
     * pause or stop. updateSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatTime(position));
                    } else {
                        // A position of -1 means the service has none. The value goes to the bar
                        // unchanged, and the label reads 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Text for dialog 2. setTrackInfo fills these fields, onPrepareDialog shows them, and
     * onSaveInstanceState keeps them under the TrackInfo keys.
     */
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoAlbum;
    String trackInfoTitle;
    String trackInfoDescription;
    /**
     * Uri for which live-stream lookups are skipped. isNewHtml compares against it, and it is
     * carried across recreation as LastBad7Html. Being volatile, a write from another thread is
     * seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the description in dialog 2. onSaveInstanceState captures it while the
     * dialog is open, and onPrepareDialog reapplies it after the text is set.
     */
    int trackInfoScrollY;

    /**
     * Builds the share text: R.string.listening_to wrapped around a label. With a title, the
     * non-empty artist, album and year follow in parentheses in that order, joined by commas, and
     * a shareable uri is appended after a space. Without a title the uri alone is used, and a null
     * item gives an empty label. Example: title A, no artist, album B, year C gives A (B, C).
     */
    private String buildTrackLabel(AudioItem item) {
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if (year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = label + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear)
                        details = details + year;
                    label = details + ")";
                }
                // hasShareableUrl decides whether the uri is appended. The title and any details
                // come first, separated from the uri by one space.
                if (item.hasShareableUrl()) {
                    if (label.length() > 0)
                        label = label + " ";
                    label = label + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    label = item.uri;
                else
                    label = "";
            }
        } else {
            label = "";
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Storage step of a sound request, where type is the menu group 1 to 3 and itemPageIndex is
     * the list position. If WRITE_EXTERNAL_STORAGE is already granted, it calls setAsSound at once
     * and clears the stored pair. Otherwise it asks for the permission, after a rationale dialog
     * when the platform wants one, and onRequestPermissionsResult finishes the request with the
     * stored position.
     */
    private void requestStorageForRingtone(final int type, int itemPageIndex) {
        // Stored before anything else, because the rationale dialog and onRequestPermissionsResult
        // run after this method has returned and read the request from these fields.
        permissionRequestCode = type;
        pendingRingtoneType = itemPageIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any answer other than the two buttons counts as a refusal.
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                        // The request code is the stored group, so onRequestPermissionsResult can
                        // pick the sound type from its cases 1 to 3.
                        ActivityCompat.requestPermissions(Audio164310.this, new String[]{
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                        }, permissionRequestCode);
                    }

                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }

                });
                return;
            }
            // No rationale is needed, so the system prompt comes straight away, with the group as
            // the request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    type);
        } else {
            // The groups map to RingtoneManager types: 1 to ringtone, 2 to notification and 3 to
            // alarm. Any other value sets nothing, but the stored pair is still cleared.
            switch (type) {
                case 1:
                    setAsSound(itemPageIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemPageIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemPageIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Asks Audio164310_PlaylistManager to load the saved playlist file, passing maxAge in
     * milliseconds through unchanged. The manager answers with a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.action.LOAD", null, this, Audio164310_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME", "Audio164310_playlist.json");
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields. With real metadata, the song title goes two line breaks below the
     * item title when there is one, and the shoutcast text lists, on separate lines, online state,
     * current and unique listeners, peak, maximum and bitrate. Without metadata that text is
     * empty. Artist, album and year are blanked in both cases, so onPrepareDialog hides their
     * rows.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The != compares references, so only the very object that empty() returns is treated as
        // having no metadata, alongside null.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast = (new StringBuilder())
                    .append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup ends or is skipped. It drops the task and the pending item at once,
     * then on the handler replaces progress dialog 3 with dialog 2 after filling the fields and
     * resetting the scroll to the top. Posting keeps the dialog calls on the main thread even when
     * the caller runs elsewhere.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // Dialog 3 is removed before dialog 2 is shown, so the spinner never stays on
                    // top of the result. Removing it also makes the next showDialog(3) create it
                    // afresh.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    updateTrackLabels();
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to our playlist and to the service's, redraws the indicator, stores
     * the mode as PLAYLIST_MODE and shows a toast for a non-empty message. Our list is reshuffled
     * whenever the mode is SHUFFLE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        // The service's list is reshuffled only when sharesShuffleOrder says it does not match
        // ours. When they match, the order just made above is not replaced by a second one.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesShuffleOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shufflemode);
        // getShuffleMode reads this same file and key, which is how the choice survives restarts
        // and wins over the playlist's own field.
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev627071.app635327.AudioActivity", Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable the button already has. The other
     * modes reset the drawable and apply the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            switch (shufflemode) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imagebutton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            switch (repeatmode) {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
                    imageview.setColorFilter(primaryColor);
                    imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators are redrawn from the stored modes, not from the playlist's own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Pushes the repeat mode to the service and to our playlist, skipping whichever is null. It
     * then redraws the indicator, stores REPEAT_MODE in the shared preferences file and shows a
     * toast for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev627071.app635327.AudioActivity", Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument.
     * Dismissing the dialog any other way reaches the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Dispatches the control bar. Play hands our playlist to the service and starts it at our
     * current index, while pause and stop only send the service action. Previous and next go
     * through the service when it holds this playlist; otherwise they only move our playlist's
     * index and redraw the rows. The shuffle and repeat buttons cycle the stored modes.
     */
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The list is handed over before the intent so the service plays from this
                        // list. The index is 0 when there is no playlist, and PLAYER_TYPE 0 is the
                        // same value onStart binds with.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex;
                        if (playlist != null)
                            trackIndex = playlist.getCurrentIndex();
                        else
                            trackIndex = 0;
                        intent.putExtra("com.mivorio.dev627071.app635327.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev627071.app635327.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    return;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return;

                case R.id.prev:
                    // isPlayingCurrentPlaylist guarantees a non-null service here. Otherwise a
                    // list that is not playing still has its current row moved, so a later play
                    // starts from the new index.
                    if (isPlayingCurrentPlaylist()) {
                        Intent rewindIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                        startService(rewindIntent);
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent skipIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                        startService(skipIntent);
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;

                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so pressing the button then
                    // switches back to sequential.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    return;

                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                    // OFF, with a toast naming the new mode.
                    Playlist.RepeatMode repeatmode = getRepeatMode();
                    switch (repeatmode) {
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
                    break;
            }
        }
    }

    /**
     * A negative position is ignored, for example the -1 a row reports when it has no adapter
     * position.
     */
    public final void onItemClick(int position) {
        if (position >= 0)
            playTrackAt(position);
    }

    /**
     * Builds the per-track menu. Each entry's group id names the action that onContextItemSelected
     * dispatches on, and its item id carries the list position. Track info (group 6) needs a
     * non-null item. Ringtone (1) also needs a phone radio, while notification (2), alarm (3) and
     * share (4) depend only on their flags.
     */
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * New track info labels are shown from their start.
     */
    void updateTrackLabels() {
        trackInfoScrollY = 0;
    }

    /**
     * True for any non-null uri other than lastBadHtml. A null uri counts as not new, so such a
     * live stream is shown without a lookup.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // True when the downloaded cache file for the given URI exists on disk.
    private boolean isCached(String uri) {
        // The checks short-circuit, so with no cache service or an empty uri the result is false
        // without touching the disk.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Stores the request and asks the user to allow changes to system settings. On OK it opens the
     * MANAGE_WRITE_SETTINGS screen for this package with request code 50, and onActivityResult
     * then re-checks access and continues with the storage step using the stored pair.
     */
    private void requestWriteSettingsForRingtone(final int type, int itemPageIndex) {
        permissionRequestCode = type;
        pendingRingtoneType = itemPageIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        break;
                }
                // Only BUTTON_POSITIVE goes on. BUTTON_NEGATIVE, any other button and a cancel all
                // clear the pending request.
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.mivorio.dev627071.app635327"));
                startActivityForResult(intent, 50);
            }

        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }

        });
    }

    /**
     * One Toast object is created lazily and reused for every message, with its text replaced
     * before each show. Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return helper.canNavigateToParent(this, "material");
    }

    /**
     * Recomputes the tints and repaints the controls. A color of -1 means the active tint comes
     * from the control colour of the toolbar theme, and it stays unchanged when that theme
     * attribute resolves to 0. Any other value is used as is. Play, pause, prev, next, the title
     * and both times get the active tint, and shuffle and repeat the inactive one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                activeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));
        } else {
            activeColor = color;
        }
        // The inactive tint starts equal to the active one and is derived from it through the
        // toolbar theme only when that theme exists.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            inactiveColor = ThemeUtils.getInactiveControlColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(activeColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(activeColor);
    }

    /**
     * Last step of a sound request, where type is a RingtoneManager constant. It checks in order
     * that external storage is mounted, that a playlist exists, that the position is valid, that
     * the track is not a live stream, and, for ringtones, that the device has a phone radio. The
     * first failure shows a toast and stops. Otherwise SetRingtoneService receives the item, the
     * playlist's asset folder and the type.
     */
    private void setAsSound(int page, int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            // soundTypeName accepts only 1, 2 and 4, and every caller passes one of the three
            // RingtoneManager constants, so it does not throw here.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (playlist.isValidIndex(page))
            item = playlist.getItem(page);
        else
            item = null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds pass on devices without a phone radio; only the ringtone
        // is refused there.
        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev627071.app635327.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev627071.app635327.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
        intent.putExtra("com.mivorio.dev627071.app635327.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Makes page current in our playlist and asks the service to play it. It stops after that step
     * when the adapter has no item at page or the service is not connected. Without a live
     * connection it binds with the same play intent, and onServiceConnected then updates the seek
     * bar. Otherwise the seek bar is updated here.
     */
    private void playTrackAt(int page) {
        if (playlist != null)
            playlist.setCurrentIndex(page);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(page) : null;
        if (item == null || audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev627071.app635327.extra.TRACK_INDEX", page);
        startService(intent);
        // Dropping the cached view makes updateSeekBar fetch it again and rewrite the title from
        // the service.
        trackTitleView = null;
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Maps the RingtoneManager types 1 (ringtone), 2 (notification) and 4 (alarm) to display
     * names. TYPE_ALARM is 4, which is why no case 3 exists. Any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        String name = null;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case 1:
                name = getString(R.string.ringtone);
                break;

            case 2:
                name = getString(R.string.notification_sound);
                break;

            case 4:
                name = getString(R.string.alarm_sound);
                break;
        }
        return name;
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. A fresh
     * builder with this screen's id, automatic expansion and the stored modes becomes the
     * manager's current playlist. The EXPAND intent then names the four arrays and the file to
     * save to afterwards. The spinner shown here is hidden by PLAYLIST_EXPANDED or by an ERROR
     * with status ERROR_EXPANDING.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio164310_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.playlistId = "Audio164310/playlist_635327_627071_164310";
        playlistbuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.ownerClassName = getClass().getName();
        // The manager picks up the playlist from this static slot, because the intent carries only
        // resource ids and the file name.
        Audio164310_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio164310_track_files);
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio164310_track_titles);
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio164310_track_descriptions);
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio164310_track_types);
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME", "Audio164310_playlist.json");
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Publishes our playlist as the manager's current one before the SAVE intent, since the intent
     * itself names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.action.SAVE", null, this, Audio164310_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME", "Audio164310_playlist.json");
        Audio164310_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, carrying over the service's current track and state when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service already holds our exact instance, nothing is copied. When the
                // service's list is a different playlist, the method returns before anything is
                // handed over.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is kept only while it still points at the item the
                    // service is playing. Otherwise that item is searched for in the new list,
                    // first as an item and then by uri, giving -1 when nothing matches. Example:
                    // the service list says index 2, but the playing item sits at index 5 of the
                    // new list, so 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameItems(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copying the playback state lets the rows of the new list show what the service
                // is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * statusText is updated even when the label cannot be found, so it is still saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist. It then scrolls to
     * the row savePreferences stored, or to 0 when none is stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio164310));
            } else {
                PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedpreferences != null) {
                int listIndex = sharedpreferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service starts track 0, while a paused
                // one does so only when it holds a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
                refreshPending = false;
            }
        }
    }

    /**
     * The shared preference wins. Its default is the name of OFF, so the playlist and service
     * fallbacks below run only if getSharedPreferences returns null. A stored string that names no
     * RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev627071.app635327.AudioActivity", Context.MODE_PRIVATE);
        if (sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatmode == null) {
            if (playlist != null)
                repeatmode = playlist.repeatMode;
            else if (audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    /**
     * Same rule as getRepeatMode, applied to the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev627071.app635327.AudioActivity", Context.MODE_PRIVATE);
        if (sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shufflemode == null) {
            if (playlist != null)
                shufflemode = playlist.shuffleMode;
            else if (audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Stores in the activity's private preferences the first fully visible row, or 0 when no row
     * is fully visible, and, with a playlist, its playback state name and current index. Nothing
     * is written before the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1)
                first = 0;
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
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
     * The name says more than the code checks: it tests only that the service holds the same
     * playlist as this screen, not that it is playing. Most control paths use it to decide between
     * the service and the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Since API level 23 (M), changing system settings is a special permission the user grants in
     * Settings. Earlier releases grant it at install, so true is returned for them.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * getPhoneType 0 is PHONE_TYPE_NONE. Any other type, and also a missing TelephonyManager,
     * counts as having a phone radio.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        if (telephonymanager == null || telephonymanager.getPhoneType() != 0)
            return true;
        else
            return false;
    }

    /**
     * Replaces the refresh item with a progress view. Before the menu exists it only sets
     * refreshProgressPending, which onCreateOptionsMenu checks and onSaveInstanceState keeps.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Clears the pending flag as well, so a spinner requested before the menu existed is not shown
     * later.
     */
    void hideRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        refreshProgressPending = false;
    }

    private void startBlinking() {
        if (progressBlinker != null)
            progressBlinker.start();
    }

    /**
     * Forces the label visible, because the blinking can stop while the label is hidden.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the seek bar from the service and looks the bar up again on each call, since
     * onStop clears it. The bar is enabled only while the service holds our playlist. With an
     * active track it takes the duration as its maximum, shows position and total time (0:00 for
     * -1), rewrites the title if its view was dropped, and starts the progress loop while playing.
     */
    void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                int time;
                if (audioService.hasActiveTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getTitle());
                    time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormat.formatTime(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTimeText(TimeFormat.formatTime(time));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. fromUser filters out the
                // setProgress calls this class makes itself, so only a drag seeks the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.formatTime(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds our playlist. In
     * every other case play is shown. GONE also removes the hidden button from the layout.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingHere;
        int activeVisibility;
        int inactiveVisibility;
        if (playing && isPlayingCurrentPlaylist())
            playingHere = true;
        else
            playingHere = false;
        if (playingHere) {
            activeVisibility = View.GONE;
            inactiveVisibility = View.VISIBLE;
        } else {
            activeVisibility = View.VISIBLE;
            inactiveVisibility = View.GONE;
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(activeVisibility);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(inactiveVisibility);
    }

    /**
     * Request code 50 is the write-settings screen that requestWriteSettingsForRingtone opened. If
     * access is now granted and a request is still stored, the flow goes on to the storage step.
     * If access is still missing, the stored request is dropped.
     */
    protected void onActivityResult(int requestcode, int resultcode, Intent intent) {
        if (requestcode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1)
                    requestStorageForRingtone(permissionRequestCode, pendingRingtoneType);
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestcode, resultcode, intent);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls, the list and the playlist. Saved state restores the dialog 2 fields,
     * the status text and the refresh flags. Unless the playlist manager is already loading, an
     * expandable playlist is loaded from its file and any other playlist is built straight from
     * the track resource arrays.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio164310_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated controls have in their own layout instead of one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            // inflate returns the inflated view. If there is none, the stub is hidden so it takes
            // no space.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1)
            defaultColor = StringLookup.getDefaultTitleId(this);
        boolean restoringTrackInfo;
        if (bundle != null) {
            // showingTrackInfo is set here, before the playlist load below reads it to choose its
            // max age.
            boolean showing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A pending lookup counts as restoring track info even if dialog 2 was not open yet.
            restoringTrackInfo = pendingTrackItem != null ? true : showing;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        refreshPending = false;
        if (!Audio164310_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio164310_track_types, R.array.Audio164310_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day. 0 is passed instead while dialog 2 is open or is being
                // restored.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.playlistId = "Audio164310/playlist_635327_627071_164310";
                Playlist.PlaylistBuilder tracksBuilder = playlistbuilder.addTracks(this, R.array.Audio164310_track_files,
                        R.array.Audio164310_track_titles, R.array.Audio164310_track_descriptions,
                        R.array.Audio164310_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            if (bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio164310_track_types, R.array.Audio164310_track_files);
            if (Audio164310_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 means the tints come from the toolbar theme. onToolbarSwatchReady can repaint them
        // later with a concrete colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 inflates the track info layout and keeps it in trackInfoView for onPrepareDialog to
     * fill, and both its OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog shown while the lookup runs.
     */
    protected Dialog onCreateDialog(int dialogid) {
        Dialog dialog;
        switch (dialogid) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling dialog 3 stops the lookup with interruption, forgets the item
                        // and removes the dialog, so the next request creates it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogid);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, drops share and refresh when they are switched off, and keeps the
     * refresh item for the spinner. A spinner requested before the menu existed is shown at this
     * point.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
                showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops a running lookup and drops the service reference. Unbinding and unregistering the
     * receivers already happen in onStop.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Shuffle entries return false after acting, so the base class sees
     * them too. Repeat entries count as handled only when a playlist exists.
     */
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
            case R.id.share:
                String text = "";
                // The share text comes from the service's active track: its title unless it is the
                // no_track text, plus a shareable uri. Otherwise it comes from our playlist's
                // current item, and the default title is the fallback.
                if (audioService != null && audioService.hasActiveTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StringLookup.getDefaultTitle(this, defaultColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            case R.id.refresh:
                savePreferences();
                requestPlaylistExpand();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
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
        return handled || super.onOptionsItemSelected(menuitem);
    }

    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it fills each section from its
     * field, and the title falls back to track_has_no_title. For dialog 3 it starts the lookup for
     * pendingTrackItem: a live stream gets a shoutcast query unless isNewHtml says to skip it, an
     * asset is opened from the playlist's asset folder, and any other item goes to
     * RemoteTrackInfoTask.
     */
    protected void onPrepareDialog(int dialogid, Dialog dialog) {
        super.onPrepareDialog(dialogid, dialog);
        if (dialogid == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }
                // Each section follows the same rule: heading, rule and text are shown when the
                // field is non-empty, and all three are GONE otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a post, so it runs after the new text has
                        // been laid out and the scroll range is known.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (dialogid == 3) {
            // The field is copied first because showTrackInfo clears it and the lookup may finish
            // on another path.
            final AudioItem audioitem = pendingTrackItem;
            if (audioitem != null) {
                if (audioitem.trackType.isLiveStream()) {
                    if (isNewHtml(audioitem.uri)) {
                        pendingTrackItem = audioitem;
                        // A failed lookup records this uri so later requests skip the query, and
                        // the track is still shown, so the progress dialog is replaced.
                        ShoutcastMetadataTask shoutcasttask = new ShoutcastMetadataTask(new TrackResolveListener(this, audioitem));
                        trackInfoTask = shoutcasttask;
                        shoutcasttask.execute(new String[]{
                                audioitem.uri
                        });
                    } else {
                        showTrackInfo(audioitem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = audioitem;
                    if (audioitem.isAsset()) {
                        AssetTrackInfoTask assetdurationtask = new AssetTrackInfoTask(new TrackInfoLoadListener(this, audioitem));
                        trackInfoTask = assetdurationtask;
                        try {
                            String fileName = audioitem.uri;
                            String folder = playlist.assetFolder;
                            // A null or empty folder means the file sits at the assets root.
                            // Example: folder x and file y.mp3 give x/y.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetdurationtask.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(path)
                            });
                        } catch (IOException ioexception) {
                            // When the asset cannot be opened, the lookup state is cleared and
                            // ShowTrackInfoRunnable is posted for the bare item, so the progress
                            // dialog does not stay on screen.
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new ShowTrackInfoRunnable(this, audioitem));
                        }
                    } else {
                        RemoteTrackInfoTask localinfotask = new RemoteTrackInfoTask(new TrackInfoLoadListener(this, audioitem));
                        trackInfoTask = localinfotask;
                        localinfotask.execute(new String[]{
                                audioitem.uri
                        });
                    }
                }
            } else if (handler != null) {
                // With no pending item the progress dialog is removed with a toast, deferred until
                // it has been shown.
                handler.post(new UnableToLoadRunnable(this));
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so the checks follow changes made through the buttons.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int id;
                switch (repeatmode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = submenu.findItem(id);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound groups that requestStorageForRingtone used. Only a first
     * result of PERMISSION_GRANTED goes on to setAsSound with the stored position. An empty result
     * array, as when the prompt is interrupted, counts as refused.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The stored pair is cleared after every result, including codes this class does not
        // handle.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For an expandable playlist, coming back to the screen repeats the manager's last step: a
     * status of EXPANDED expands again, and SAVED loads again with the one-day max age.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resetAds();
            PlaylistStatus status = Audio164310_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending lookup item, the skipped uri, dialog 2's state
     * and fields, the refresh flags and the status text.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while dialog 2 is open. Otherwise no key is
        // written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService when no bind is pending, registers the receivers that are not
     * registered yet, and refreshes the seek bar. A receiver field stays non-null while its
     * receiver is registered, so a repeated onStart does not register it twice.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev627071.app635327.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev627071.app635327.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter intentfilter;
        // The playback receiver is registered through AudioCacheService.registerLocalReceiver,
        // while the other two use the activity's registerReceiver.
        if (audioServiceReceiver == null) {
            intentfilter = new IntentFilter("com.mivorio.dev627071.app635327.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev627071.app635327.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev627071.app635327.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev627071.app635327.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev627071.app635327.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                AudioCacheService.registerLocalReceiver(this, audioServiceReceiver, intentfilter);
        }
        if (setRingtoneReceiver == null) {
            intentfilter = new IntentFilter("com.mivorio.dev627071.app635327.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.mivorio.dev627071.app635327.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentfilter);
        }
        if (playlistManagerReceiver == null) {
            intentfilter = new IntentFilter("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentfilter);
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache task, unbinds, unregisters the receivers, drops the cached views and hides the
     * spinner.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio164310_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also releases a bind that has not connected yet. Clearing both flags lets the
        // next onStart bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // The seek bar and title views are looked up again after a restart rather than reused.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        // -1 means there is no toolbar colour. foregroundColor is passed to applyThemeColors,
        // where -1 falls back to the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // The control bar takes the toolbar colour as its background, so the two match.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foregroundColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the list
     * position. An item id of -1 and unknown groups go to the base class. Every known group
     * returns true, even when its checks end up doing nothing.
     */
    public boolean onContextItemSelected(MenuItem menuitem) {
        int itemId = menuitem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuitem.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // With settings access the request goes straight to the storage step.
                            // Without it, the settings screen comes first and onActivityResult
                            // resumes the request.
                            requestStorageForRingtone(1, itemId);
                            break;
                        }
                        requestWriteSettingsForRingtone(1, itemId);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(2, itemId);
                            break;
                        }
                        requestWriteSettingsForRingtone(2, itemId);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(3, itemId);
                            break;
                        }
                        requestWriteSettingsForRingtone(3, itemId);
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String label = buildTrackLabel(audioItem);
                                String shareText = label.length() == 0
                                        ? getString(R.string.listening_to, StringLookup.getDefaultTitle(this, defaultColor)) : label;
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
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads it to start the lookup.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                // A bound cache service is asked directly; otherwise a DOWNLOAD
                                // intent starts the service. Groups 11 and 12 differ only in the
                                // last flag and in the AUTOPLAY extra, which is true for 11.
                                cacheService.download(audioItem.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev627071.app635327.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627071.app635327.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev627071.app635327.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev627071.app635327.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627071.app635327.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev627071.app635327.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case 14:
                    playTrackAt(itemId);
                    break;

                case 15:
                    playTrackAt(itemId);
                    break;

                case 16:
                    // Pause (16) and stop (17) act only when the service holds our playlist and
                    // this position is its current track.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // For the current track of the service's list, playback seeks back to 0. In either
                // case the uri gets cache priority 0 when the cache service exists, and the rows
                // are redrawn only if something was done.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setPriority(playlist.getItemUri(itemId), 0);
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPriority(playlist.getItemUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Removes the cached file, directly when the cache service is bound and through a
                // DELETE intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev627071.app635327.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627071.app635327.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuitem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuitem);
        }
        return handled;
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes reapplied, sync it with the service and redraw. LOADED also
     * saves the list back and restores the seek bar and blinking. NOT_LOADED asks for an
     * expansion, SAVED changes nothing here, and an ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            boolean serviceAdopts = true;
            String action = intent.getAction();
            if ("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced. The service adopts the new list when it
                // holds none or one matching our old list, and with no service nothing is handed
                // over.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    serviceAdopts = false;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loaded = Audio164310_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    // audioService is non-null here, because a null service clears serviceAdopts
                    // above.
                    if (serviceAdopts)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // The time label blinks again when the loaded list is the one the service
                    // holds while paused.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else
            if ("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // There is no usable saved file, so the list is rebuilt from the resources, which
                // answers with PLAYLIST_EXPANDED.
                requestPlaylistExpand();
            } else
            if ("com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    serviceAdopts = false;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist expanded = Audio164310_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (serviceAdopts)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else
            if (!"com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev627071.app635327.Audio164310.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This branch runs only for ERROR. The STATUS extra must name a PlaylistStatus,
                // and only ERROR_EXPANDING has an effect.
                String status = intent.getStringExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch (playliststatus)
                    {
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

    /**
     * Mirrors playback broadcasts in the controls. Every broadcast is ignored while the service
     * holds another playlist or none.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return ;
            if ("com.mivorio.dev627071.app635327.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.STATE");
                intent.getIntExtra("com.mivorio.dev627071.app635327.extra.PLAYER_TYPE", 0);
                // A missing STATE extra, or one that is no PlaybackState name, is ignored.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.named(state);
                if (playbackState == null)
                    return;
                // Preparing shows the service title and a reset bar. Playing refreshes the seek
                // bar. Both show pause and stop blinking. Paused shows play and blinks the time.
                // Stopped resets the bar, shows play and clears the title unless it already shows
                // no_track.
                switch (playbackState)
                {
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getTitle());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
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
                // Rows are redrawn after each state change so their playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if ("com.mivorio.dev627071.app635327.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int position = intent.getIntExtra("com.mivorio.dev627071.app635327.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatTime(position));
                }
            } else
            if ("com.mivorio.dev627071.app635327.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.NOW_PLAYING_TEXT");
                String title;
                if (text == null || text.length() == 0)
                {
                    title = getString(R.string.no_track);
                } else
                {
                    // While stopped, new text is blanked unless the label already shows no_track,
                    // so a stopped player keeps an empty title.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                    title = text;
                }
                setTrackTitle(title);
            } else
            if (!"com.mivorio.dev627071.app635327.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev627071.app635327.broadcast.ERROR".equals(action))
            {
                // TRACK_CHANGED matches no branch. An ERROR puts its message on the title label
                // when one is given.
                String message = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev627071.app635327.SetRingtoneService.RINGTONE_SET".equals(action));
            else
            if ("com.mivorio.dev627071.app635327.SetRingtoneService.ERROR".equals(action))
                return ;
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the service's playback state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist, services and list view the task reads and updates from its
         * background thread.
         */
        Audio164310 activity;

        /**
         * Returns Boolean true when any cache entry changed, checking for cancellation before each
         * item. With a service, a downloaded flag is cleared unless auto-delete is on and the file
         * exists. Under auto-download, QUEUED downloadable items that are not streams are
         * downloaded. A PLAYING or STREAMING entry other than the current item becomes STOPPED,
         * and the current item takes STREAMING, PLAYING or PAUSED from the service.
         */
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean autoDelete = CacheSettings.isAutoDeleteEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, no item matches AudioItem.emptyItem().
                    // Every playing or streaming entry of this list is then set to STOPPED.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null)
                        {
                            String uri = audioitem.uri;
                            boolean isCurrent = audioitem.isSameItem(currentItem);
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheitem = activity.cacheService.getItem(uri);
                                // Example: a downloaded entry with auto-delete off has its flag
                                // cleared even though its file exists. With auto-delete on, the
                                // flag stays only while isCached finds the file.
                                if (cacheitem.downloaded && !(autoDelete && activity.isCached(uri)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheitem.state;
                                // A QUEUED entry under auto-download skips the stop check, which
                                // only PLAYING or STREAMING entries reach.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioitem.isDownloadable() && !audioitem.trackType.isLiveStream())
                                        activity.cacheService.download(audioitem.uri, false, false);
                                } else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // These writes set changed even when the status was already the same,
                            // so every run that sees the current item playing or paused redraws
                            // the list.
                            if (samePlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else
                                if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null)
                        {
                            String uri = audioitem.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded && !(autoDelete && activity.isCached(uri)))
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                changed = false;
            }
            return changed;
        }

        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread with the Boolean from doInBackground. The list is redrawn only
         * when the task was not cancelled and something changed.
         */
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
