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

public class Audio164311 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;

    /**
     * Index passed to StringLookup.getDefaultTitle when a share message falls back to the default
     * title; -1 means not yet chosen, and onCreate fills it from StringLookup.getDefaultTitleId
     * only in that case.
     */
    int themeIndex = -1;
    /**
     * Ringtone request carried across the write-settings screen and the permission dialog: the
     * code is 1, 2 or 3 for ringtone, notification or alarm, matching the context-menu group ids,
     * and the type holds the playlist position. Both are -1 when nothing is pending, and they are
     * reset together whenever a request finishes, is declined or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily by showToast and reused, so a new shuffle or repeat message
     * replaces the text of the previous one instead of queueing a second toast.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and text; it starts at a fixed default and is replaced by
     * applyThemeColors from onCreate and again when the toolbar swatch arrives.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors derives
     * it from accentColor and the toolbar theme.
     */
    private int controlColor = 0xDFFFFFFF;
    /**
     * Title color taken from the toolbar swatch and used as the background of the inflated music
     * controls.
     */
    private int toolbarColor;
    /**
     * serviceBound is true once onServiceConnected has run; serviceBinding is true from
     * bindService until onStop. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind that has not connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    private AudioService service;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Blink phase for the current-time view; progressBlinker reads it and then flips it, so
     * consecutive ticks alternate between invisible and visible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the UI thread together with the activity, so runnables posted through it from
     * showTrackInfo and the track-info error paths run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Cached views, looked up lazily by the setters and updateSeekBar; onStop clears seekBar and
     * trackTitleView, and playTrack clears trackTitleView so the next updateSeekBar rereads the
     * title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Background cache pass; onStop cancels it and drops the reference.
     */
    private CacheCheckTask cacheCheckTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation read in onCreate; it stays -1 until a display is found.
     */
    private int rotation = -1;
    /**
     * Connection for AudioService. On connect it stores the service, refreshes the seek bar,
     * restarts the pause blink, reconciles the two playlists and redraws the indicators; these
     * steps read the service field, so the assignment has to come first.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder serviceBinder) {
            // The binder is this project's ServiceBinder, and the service object is taken from its
            // serviceReference.
            service = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused track shows a blinking time.
            if (service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Playlists are reconciled only when this screen has one. A service with no playlist
            // or an empty one receives ours without auto-start. A service that already holds the
            // same playlist keeps its own instance, which this screen and the adapter adopt so the
            // highlighted row and state match what is playing. A service holding a different
            // playlist is left alone.
            if (playlist != null) {
                if (service != null) {
                    Playlist servicePlaylist = service.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                        service.setAutoStart(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        service.startPosition = 0;
                        service.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // A refresh queued before the service existed starts the first track now, and the
                // flag is cleared so this happens once.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators follow the stored modes, not the modes of the service's playlist.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service field keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it switches the service to this screen's own
     * cache file, named from the class's simple name, so Audio164311 uses Audio164311_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;

            cacheService.switchCache(Audio164311.class.getSimpleName() + "_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Losing the cache service also drops cacheLoader.
            cacheLoader = null;
        }
    };

    /**
     * Builds the share text for one item. With a title, the result is the title, then a
     * parenthesised list of whichever of artist, album and year are non-empty, then the item's uri
     * if it is shareable; with no title it is the uri alone. For title Song, artist Band, no album
     * and year 1999 the inner text is Song (Band, 1999). The text is always passed through the
     * listening_to format string, so a null item yields that string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parentheses appear only if at least one of the three fields is present; the
                // fields are joined by a comma and a space in the fixed order artist, album, year.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";

                    if (haveArtist) {
                        nowPlayingText += artist;

                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // A shareable URL is appended after a single space.
                if (item.hasShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Shows an OK/Cancel dialog that sends both buttons to the same listener, so that listener has
     * to switch on which; dismissing with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install time, so the
     * method returns true; from API 23 on it asks Settings.System.canWrite for this app.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * First step of a ringtone request when the app cannot write system settings. It remembers the
     * request, asks the user, and on OK opens the system screen for managing write-settings for
     * this package with request code 50; onActivityResult picks the request up from there. Any
     * other button, or a cancel, clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev627071.app635327"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Second step of a ringtone request. If the storage write permission is missing, it either
     * shows a rationale dialog whose OK triggers the system request or requests the permission
     * directly; the outcome arrives in onRequestPermissionsResult, which uses the pending type
     * stored here. If the permission is already held, it sets the sound at once and clears the
     * pending request.
     */
    private void requestStoragePermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio164311.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // Codes map to ringtone types as 1 ringtone, 2 notification and 3 alarm; any other
            // code sets nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(requestType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Completes a storage permission request. A grant for code 1, 2 or 3 sets the matching sound
     * for the position saved in pendingRequestType. An empty results array, which Android delivers
     * when the request is interrupted, or a denial sets nothing. Other codes go to the base class,
     * and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Sets a playlist item as the ringtone, notification or alarm sound by starting
     * SetRingtoneService with the item, the playlist's asset folder and the type. The checks run
     * in order: external storage mounted, playlist present, position valid, item not a live
     * stream, and for the ringtone type a phone radio present. The first check that fails shows a
     * long toast and stops the request.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState())) {

            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev627071.app635327.SetRingtoneService.AUDIO_ITEM", item);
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
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the localised name used in toasts for the three RingtoneManager types; any other
     * value throws IllegalArgumentException. The callers here pass only those three constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String ringtoneName = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneName;
    }

    // True unless the device reports that it has no phone radio
    private boolean hasTelephony() {
        boolean telephonyPresent = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            telephonyPresent = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return telephonyPresent;
    }

    /**
     * Each tick flips the current-time view between visible and invisible. The flag flips only
     * while the view exists. It blinks while paused; otherwise the time stays visible.
     */
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows exactly one of the play and pause buttons. Pause is shown only when isPlaying is true
     * and this screen's playlist is the one the service holds, so while the service plays another
     * playlist this screen offers play. Both buttons are looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so the title survives to
     * onSaveInstanceState and is available to the Stopped and now-playing checks in the receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String loadingTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(loadingTime);
        }
    }

    private void setCurrentTime(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private CacheLoader cacheLoader;

    /**
     * Receives playback broadcasts from AudioService; onStart registers it through
     * AudioCacheService.registerLocalReceiver. Every broadcast is ignored unless this screen's
     * playlist is the service's current one. STATE_CHANGED drives the buttons, seek bar and blink;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows
     * its message; TRACK_CHANGED changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev627071.app635327.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.STATE");

                    intent.getIntExtra("com.mivorio.dev627071.app635327.extra.PLAYER_TYPE", 0);

                    // A STATE that is missing or is not a PlaybackState name is ignored.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.named(state);
                    if (playbackState == null) {
                        return;
                    }
                    // Preparing takes the title from the service, shows pause, stops the blink
                    // with the time left visible, and resets the bar and time to 0:00. Stopped
                    // resets the same way but shows play. Playing refreshes the seek bar, which
                    // also restarts the once-a-second updates. Paused shows play and starts the
                    // blink.
                    switch (playbackState) {
                        case Preparing:
                            if (service != null) {
                                setTrackTitle(service.getTitle());
                            }
                            updatePlayPauseButtons(true);

                            // Stopping the blinker alone could leave the time hidden in mid-blink,
                            // so the view is forced visible.
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // On stop the title is blanked unless it already shows the no_track
                            // placeholder, which stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after any state change so the list can show the new state
                    // of the current track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627071.app635327.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // The SEEK_POSITION value goes straight into the bar, whose max is the
                    // service's duration, and into TimeFormat, so it is in the same unit as
                    // getDuration; a missing extra reads as 0.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev627071.app635327.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.formatTime(seekPosition));
                    }
                } else if ("com.mivorio.dev627071.app635327.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.NOW_PLAYING_TEXT");

                    // An empty or missing text shows the no_track placeholder. A non-empty text
                    // that arrives while the service is stopped becomes an empty title unless the
                    // title already shows the placeholder, so a stopped player does not go on
                    // showing what was playing.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (service != null) {
                            if (service.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev627071.app635327.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev627071.app635327.broadcast.ERROR".equals(action)) {
                    // An ERROR broadcast replaces the title with its message; without a message
                    // the title is kept.
                    String message = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev627071.app635327.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev627071.app635327.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This screen's playlist. It is built from resource arrays in onCreate or replaced by the
     * PlaylistManager's result, and after onServiceConnected it can be the same instance the
     * service holds.
     */
    private Playlist playlist;

    /**
     * Returns the class names in the activity_000_classes array resource for the base class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Delegates to the shared NavigationHelper with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.canNavigateToParent(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Gate used by the receiver, the controls and the seek bar: true only when the service is
     * connected, this screen has a playlist, and Playlist.isSamePlaylist matches it to the
     * service's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return service != null
                && playlist != null
                && playlist.isSamePlaylist(service.getPlaylist());
    }

    /**
     * True only when the cache service is connected, the uri is non-empty, and the file at the
     * cache service's path for that uri exists on disk.
     */
    private boolean isFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Sets up the screen in order: toolbar title, music controls, click listeners, the list, then
     * restored state. Next it either builds the playlist here, asks the PlaylistManager to load
     * it, or waits for work already in progress. Volume keys, the content ad, display rotation and
     * theme colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // True when a track-info fetch was in progress at save time; such a restart loads the
        // playlist with a max age of 0 instead of 24 hours.
        boolean gettingTrackInfo = false;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio164311_activity_title);

        // The controls live in a ViewStub; with NO_ID as the inflated id, the inflated root keeps
        // the id set inside the music_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflatedLayout = stub.inflate();

            if (inflatedLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list view is required here, since later code calls recyclerView.getAdapter without a
        // null check. A fixed size lets RecyclerView skip relaying itself out when rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = StringLookup.getDefaultTitleId(this);
        }

        // Restores the fields that onSaveInstanceState wrote under the same keys; a restored title
        // is shown at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackInfoItem != null);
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // When the PlaylistManager is not already busy, an expandable playlist is requested from
        // its saved file and any other playlist is built in place. When it is busy, its result
        // will arrive through PlaylistManagerReceiver, so only the refresh flags are set here, and
        // the refresh progress is shown if it is expanding.
        if (!(Audio164311_PlaylistManager.isLoadingOrExpanding(this))) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio164311_track_types, R.array.Audio164311_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms; 0 is passed while track info
                // is shown or being fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24L * 60L * 60L * 1000L : 0L); // 24 hours
            } else {
                // A non-expandable playlist is built from the track file, title, description and
                // type arrays, with the stored shuffle and repeat modes, this class's name as
                // owner and the shared playlist id, and is shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = "Audio164311/playlist_635327_627071_164311";

                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder
                        .addTracks(this,
                                R.array.Audio164311_track_files, R.array.Audio164311_track_titles,
                                R.array.Audio164311_track_descriptions, R.array.Audio164311_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = loadShuffleMode();
                tracksBuilder.repeatMode = loadRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability here; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio164311_track_types,
                        R.array.Audio164311_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio164311_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme until the swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * Asks the PlaylistManager service to load the playlist from its JSON file, passing the file
     * name and the maximum age in milliseconds; the result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.action.LOAD", null, this, Audio164311_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME", "Audio164311_playlist.json");
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Once-a-second seek bar update. It copies the service position to the bar and the time label,
     * showing 0:00 when the service reports -1. It posts itself again through the bar only while
     * the service is playing, so the loop ends on the first tick after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (service != null) {
                if (seekBar != null) {
                    int seekPosition = service.getCurrentPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Binds the service once, registers the playback, ringtone and playlist receivers once each,
     * and refreshes the seek bar; onStop undoes the binding and the registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Set before bindService so that a second onStart before the connection arrives does
            // not bind again.
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev627071.app635327.audio.action.START", null,
                    this, AudioService.class);
            // The bind intent carries the service's start action and PLAYER_TYPE 0.
            intent.putExtra("com.mivorio.dev627071.app635327.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev627071.app635327.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627071.app635327.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627071.app635327.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627071.app635327.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627071.app635327.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                // This receiver is registered through AudioCacheService.registerLocalReceiver,
                // while the ringtone and playlist receivers use registerReceiver.
                AudioCacheService.registerLocalReceiver(this, audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev627071.app635327.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627071.app635327.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With the service not yet connected this leaves the bar disabled; onServiceConnected
        // calls it again.
        updateSeekBar();
    }

    /**
     * Text shown by track-info dialog 2; showTrackInfo fills it, and it is saved and restored with
     * the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * views.
     */
    private View trackInfoView;
    /**
     * Item whose details dialog 3 is fetching, or null when no fetch is pending; it is saved
     * across recreation as GettingTrackInfo.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is showing; cleared when the user closes it.
     */
    boolean showingTrackInfo;
    /**
     * Uri compared by isDifferentFromLastHtml; declared volatile so a write from any thread is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * New track info labels are shown from their start.
     */
    void updateTrackLabels() {
        trackInfoScrollY = 0;
    }

    /**
     * False for a null uri or one equal to lastBadHtml; dialog 3 uses it to choose between
     * fetching stream metadata for a live stream and showing the item's own data.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Ends a track-info fetch: clears the task and the pending item, then posts to the UI thread
     * to remove progress dialog 3, fill the info fields from the item and the metadata, reset the
     * scroll and show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String ls = System.getProperty("line.separator");

                    // Metadata is compared by reference with TrackMetadata.empty(), so only that
                    // instance or null takes this branch, which gives the item title alone and no
                    // stream-metadata section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A song title goes below a blank line, giving the item title, an empty
                        // line, then the song title.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + ls
                                    + ls + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream-metadata section is five lines joined with the system line
                        // separator: online or offline, current and unique listeners, peak,
                        // maximum, and bitrate.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + ls
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + ls
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + ls
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + ls
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    updateTrackLabels();
                    showingTrackInfo = true;

                    // showDialog creates dialog 2 through onCreateDialog the first time and runs
                    // onPrepareDialog on each show, which is where these fields reach the views.
                    Audio164311.this.showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the managed dialogs: 2 is the track-info alert and 3 the indeterminate progress shown
     * while details load. A managed dialog is created once per id and reused until removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog either way clears showingTrackInfo, so a
                                // recreated activity does not reopen it.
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
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch with interruption and removes
                // the dialog, so the next showDialog(3) builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills dialog 2 just before it shows, and for dialog 3 starts the fetch for
     * pendingTrackInfoItem. Each info section has a heading, a divider line and a text; all three
     * are shown only when the field is non-empty and hidden otherwise, while the title falls back
     * to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View view;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is applied in a posted runnable because ScrollView clamps
                        // scrollTo to its content size, which is known only after the new text has
                        // been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The fetch is chosen by item type: a live stream whose uri differs from lastBadHtml
            // gets a ShoutcastMetadataTask, any other live stream shows its own data at once, an
            // asset is read through an asset file descriptor, and any other item goes to
            // RemoteTrackInfoTask.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    String href = item.uri;

                    if (isDifferentFromLastHtml(href)) {
                        pendingTrackInfoItem = item;

                        ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(new Audio164311ResolveListener(this, item));

                        // Stored before execute so a cancel from the progress dialog reaches it.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{href});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    if (item.isAsset()) {
                        AssetTrackInfoTask infoTask = new AssetTrackInfoTask(new Audio164311TrackInfoCallback(this, item));

                        trackInfoTask = infoTask;

                        try {
                            String assetUri = item.uri;
                            String assetFolder = playlist.assetFolder;

                            // The asset path is prefixed with the playlist's asset folder when one
                            // is set: folder sounds and uri a.mp3 give sounds/a.mp3, while a null
                            // or empty folder leaves the uri as it is.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetUri = assetFolder + "/" + assetUri;
                            }

                            infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio164311ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        // Other non-live items are read from their uri by RemoteTrackInfoTask.
                        RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(new Audio164311TrackInfoCallback(this, item));

                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item, the progress dialog is removed with a toast. This is posted because
                // prepare runs inside showDialog.
                if (handler != null) {
                    handler.post(new Audio164311InfoErrorTask(this));
                }
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and any
     * other mode set the shuffle drawable with the inactive control color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist, then to the service's playlist, updates
     * the indicator, stores the mode under PLAYLIST_MODE and shows the optional toast. The local
     * playlist is shuffled first, so the service's playlist is shuffled again only when it does
     * not already share the local shuffle order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (service != null) {
            Playlist servicePlaylist = service.getPlaylist();

            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;

                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesShuffleOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627071.app635327.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor prefsEdit = preferences.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning, so loadShuffleMode in onPrepareOptionsMenu or on
                // the next click reads the new value.
                prefsEdit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(final String message) {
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

    /**
     * Reads the shuffle mode stored under PLAYLIST_MODE, with SEQUENTIAL when nothing is stored.
     * The playlist, service and SEQUENTIAL fallbacks below are reached only if no
     * SharedPreferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627071.app635327.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (service != null) {
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the accent
     * color, ALL_TRACKS the repeat icon in the accent color; any other mode is drawn like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on this screen's playlist, updates the indicator,
     * stores the mode under REPEAT_MODE and shows the optional toast. Unlike shuffle, the service
     * receives this mode through setRepeatMode rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627071.app635327.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor prefsEdit = preferences.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE, with OFF when nothing is stored; the
     * fallbacks below apply only if no SharedPreferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627071.app635327.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The share item is shown as an action with SHOW_AS_ACTION_ALWAYS and its icon, or removed
     * when sharing is off. The refresh item is kept only when needRefreshAction is set, and
     * holding a reference to it lets a refresh progress requested before the menu existed be shown
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Share text: when the service has an active track, listening_to with its title unless
            // that is the no_track placeholder, plus its uri if shareable; otherwise the text for
            // the playlist's current item; and if that gives nothing, listening_to with the
            // default title.
            case R.id.share:
                {
                    String message = "";

                    if (service != null && service.hasActiveTrack()) {
                        String title = service.getTitle();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                        AudioItem item2 = service.getCurrentItem();
                        if (item2 != null) {
                            if (item2.hasShareableUrl()) {
                                if (message.length() > 0) {
                                    message += " ";
                                }
                                message += item2.uri;
                            }
                        }
                    } else if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            message = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }

                    if (message.length() == 0) {
                        message = getString(R.string.listening_to, StringLookup.getDefaultTitle(this, themeIndex));
                    }

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                    startActivity(intent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; otherwise the base
                // class gets them.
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

            case R.id.stop:
                if (service != null) {
                    // Stop goes through a started-service intent with the service's stop action
                    // rather than a direct call.
                    startService(new Intent(service.getStopAction(), null,
                            this,
                            service.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // Only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show, so they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True when the playlist is loaded from, or expanded into, a file by
     * Audio164311_PlaylistManager rather than built in onCreate; it decides the save in onStop and
     * the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView or onServiceConnected starts track 0 and clears it; onCreate
     * starts it as false.
     */
    private boolean pendingRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item; null while the menu does not exist or has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the menu existed; onCreateOptionsMenu honours
     * it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * One NavigationHelper shared by all instances of this activity.
     */
    private static MivorioActivity.NavigationHelper sParentChecker = new MivorioActivity.NavigationHelper();

    /**
     * Swaps the refresh item for an indeterminate progress view, or, when the item does not exist
     * yet, records the request in startProgressWhenReady.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh item's normal view and drops any recorded request.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Receives results from Audio164311_PlaylistManager. LOADED and EXPANDED replace this screen's
     * playlist with the manager's, keep the stored modes, carry over the service's current track
     * and refresh the list; LOADED also saves the file back and updates the seek bar, and EXPANDED
     * ends the refresh progress. NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new playlist only
                // if it has none or holds the playlist this screen is replacing. refreshService
                // can be true only when service is non-null.
                boolean refreshService = false;

                if (service != null) {
                    Playlist servicePlaylist = service.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        refreshService = true;
                    }
                }

                // Modes are read from preferences before the swap, so the loaded playlist takes
                // the user's stored modes.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist p = Audio164311_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergePlaylist copies the service's current position and playback state into
                    // the new playlist.
                    mergePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Writes the loaded playlist back through the manager; the expand path needs
                    // no such call because its intent asks the manager to save after expanding.
                    savePlaylist();

                    if (refreshService) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }

                    updateSeekBar();

                    if (service != null && isPlayingCurrentPlaylist()) {
                        if (service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist, it is expanded from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean refreshService = false;
                if (service != null) {
                    Playlist servicePlaylist = service.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        refreshService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist p = Audio164311_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (refreshService) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }

                }

                // The progress ends even when the manager had no playlist to return.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING acts, by
                    // ending the refresh progress.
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

    /**
     * Carries the service's playback position into a playlist and hands it to the service. The
     * parameter shadows the field, and this.playlist is used only for the instance check. If the
     * service holds a different instance that is not the same playlist, nothing changes. Otherwise
     * the current track is the service playlist's index when its item is the service's current
     * item, or else the position of the service's item, then of its uri, in the new playlist. A
     * valid index becomes current, the playback state is copied, and the playlist goes to the
     * service.
     */
    private void mergePlaylist(Playlist playlist) {
        if (service != null) {
            if (playlist != null) {
                Playlist servicePlaylist = service.getPlaylist();

                if (servicePlaylist != null) {
                    Playlist.ensureLoaded();

                    if (!servicePlaylist.isSameInstance((Object) this.playlist)) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            return;
                        }

                        int i = servicePlaylist.getCurrentIndex();
                        // Example: a service playlist at index 3 that holds the service's current
                        // item gives i = 3, which is applied to the new playlist directly; a
                        // mismatch or -1 triggers the lookup, and -1 from both lookups leaves the
                        // new playlist's index unchanged.
                        if (i == -1 || !AudioItem.areSameItems(servicePlaylist.getItem(i), service.getCurrentItem())) {
                            AudioItem serviceItem = service.getCurrentItem();
                            i = -1;

                            if (serviceItem != null) {
                                i = playlist.indexOfItem(serviceItem);

                                if (i == -1) {
                                    i = playlist.indexOfUri(serviceItem.uri);
                                }
                            }
                        }

                        if (playlist.isValidIndex(i)) {
                            playlist.setCurrentIndex(i);
                        }
                    }

                    // The state is copied so the new playlist's rows show the player's real state.
                    playlist.playbackState = service.getPlaybackState();
                }

                // Also reached when the service has no playlist, which then simply receives this
                // one.
                service.setPlaylist(playlist);
                service.startPosition = 0;
            }
        }
    }

    /**
     * A titleTextColor of -1 means the swatch gave no title color, so the controls' background is
     * left as it is; the body color then sets the control tints.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyTextColor);
    }

    /**
     * Derives two tints and applies them. With -1 the accent is the control color of the toolbar
     * theme, if that attribute resolves; otherwise it is the given body color. The inactive color
     * is the toolbar theme's inactive control color for that accent, or the accent itself when the
     * theme attribute is missing. Play, pause, prev, next, title and times take the accent;
     * shuffle and repeat take the inactive color until their indicator updates retint them.
     */
    private void applyThemeColors(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                int styleColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, styleId));
                accentColor = styleColor;
            }
        } else {
            accentColor = bodyTextColor;
        }

        controlColor = accentColor;

        int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            int styleColor = ThemeUtils.getInactiveControlColor(ThemeUtils.createThemedContext(this, styleId), accentColor);
            controlColor = styleColor;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For a file-backed playlist, returning to the screen resets ads and refreshes the playlist by
     * manager status: EXPANDED starts a new expansion, SAVED reloads with a 24-hour max age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resetAds();

            PlaylistStatus status = Audio164311_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L); // 24 hours
            }
        }
    }

    /**
     * Starts the manager's expand action. An empty playlist carrying the id, the stored modes and
     * the owner class goes to the manager through its static setPlaylist, and the intent carries
     * the four track array resource ids, the file name and a request to save after expanding. The
     * refresh progress shows until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        // Start expander
        Intent intent = new Intent("com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio164311_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.playlistId = "Audio164311/playlist_635327_627071_164311";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();

        Audio164311_PlaylistManager.setPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILES_RES_ID", R.array.Audio164311_track_files);
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio164311_track_titles);
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio164311_track_descriptions);
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio164311_track_types);
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME", "Audio164311_playlist.json");
        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Saves in this activity's private preferences the first fully visible row, using 0 when the
     * layout manager reports -1, and with a playlist also its playback state name and current
     * index. refreshPlaylistView reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor prefsEdit = preferences.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", position);
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.playbackState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    private String statusText;

    /**
     * Creates the adapter once, with this activity as click and context-menu listener, and
     * afterwards only swaps its playlist; then it scrolls to the saved list position. A pending
     * refresh starts track 0 when the service is stopped, or paused on a different playlist, so a
     * paused track of this playlist is left alone; the flag is cleared once service and playlist
     * exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio164311));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && playlist != null && service != null) {
                boolean servicePlaylistMatchesCurrent = playlist.isSamePlaylist(service.getPlaylist());

                if (service.isStopped() || (service.isPaused() && !servicePlaylistMatchesCurrent)) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on each pause so refreshPlaylistView can restore it.
        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * Saves this screen's playlist to its JSON file through the manager; the playlist is handed
     * over through the static setPlaylist, and the intent carries only the action and the file
     * name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev627071.app635327.Audio164311.PlaylistManager.action.SAVE", null, this, Audio164311_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev627071.app635327.PlaylistManager.extra.FILENAME", "Audio164311_playlist.json");

        Audio164311_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads. The info dialog's scroll is taken from its live view
     * only while the dialog is shown; otherwise no scroll is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            // Saved only when a fetch is pending, so onCreate can tell from a null value that none
            // was.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Looks the bar up each time, since onStop clears it. While the service plays this screen's
     * playlist, the bar is enabled, its max is the duration, position and times are set with -1
     * shown as 0:00, the once-a-second updater is posted while playing, a user drag seeks, and the
     * buttons follow the play state. Otherwise the bar is disabled and left as it was.
     */
    void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (service != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (service.hasActiveTrack()) {
                    seekBar.setMax(service.getDuration());

                    // The title is read from the service only when no title view is cached, which
                    // is the case after playTrack or onStop has cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(service.getTitle());
                    }

                    int seekPosition = service.getCurrentPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = service.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.formatTime(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        // Only user drags seek; the setProgress calls from the updater and the
                        // receiver also fire this callback, but with fromUser false.
                        if (fromUser) {
                            if (service != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    service.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat
                                        .formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };

                seekBar.setOnSeekBarChangeListener(listener);

                updatePlayPauseButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * A negative index, such as RecyclerView's -1 for no position, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Adds one entry per action; the group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back. Group 6 is track info, added only when the
     * item exists; 1 is ringtone, added only with a phone radio; 2 is notification, 3 alarm and 4
     * share. An invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Makes the index current, takes the item from the adapter, and when both the item and the
     * service exist, hands the playlist to the service and starts its play action with
     * TRACK_INDEX. Without a binding the same intent is used to bind; with one, the seek bar
     * updates at once. Clearing trackTitleView makes updateSeekBar reread the title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(index);
        }

        if (item != null) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startPosition = 0;
                service.setAutoStart(false);
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.mivorio.dev627071.app635327.extra.TRACK_INDEX", index);

                startService(intent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;

                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Undoes onStart: saves a file-backed playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds, unregisters the three receivers, drops the
     * cached views and hides the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio164311_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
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

    /**
     * Cancels a running track-info fetch and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        service = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 returns from the write-settings screen. The result code is not used and
     * canWrite is checked again: with permission, the pending request moves on to the storage
     * permission step; without it, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play hands this screen's playlist to the service and starts from the playlist's current
     * index, or 0 without a playlist. Prev and next use the service's rewind and skip actions
     * while it plays this playlist, and otherwise only move the list's selection and redraw the
     * rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;

                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    intent.putExtra("com.mivorio.dev627071.app635327.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev627071.app635327.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(service.getRewindAction(), null, this, service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(service.getSkipAction(), null, this, service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = loadShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode) {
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

    /**
     * The item id is the row position set in onCreateItemContextMenu and the group id picks the
     * action. Groups 1 to 3 set a sound; 4 shares; 6 opens track info; 11 and 12 download with or
     * without autoplay; 13 cancels a download; 14 and 15 play; 16 pauses and 17 stops the current
     * track; 18 restarts it; 19 deletes the cached file. Unknown groups go to the base class, and
     * all listed groups count as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled;

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                            // break leaves the switch, so the write-settings request runs only
                            // when settings cannot be written; with permission the flow goes
                            // straight to the storage permission step.
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent intent;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);

                            if (track != null) {
                                String message = buildNowPlayingText(track);
                                String text = message.length() == 0
                                        ? getString(R.string.listening_to, StringLookup.getDefaultTitle(this, themeIndex))
                                        : message;

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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

                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            track.trackType.isLiveStream();
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingTrackInfoItem to start the fetch.
                            pendingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                            // With a connected cache service the download is requested directly
                            // and break skips the intent; otherwise a DOWNLOAD intent starts
                            // AudioCacheService with the uri and AUTOPLAY true. Group 12 below
                            // does the same with autoplay off.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                                break;
                            }

                            Intent intent = new Intent("com.mivorio.dev627071.app635327.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627071.app635327.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev627071.app635327.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                                break;
                            }

                            Intent intent = new Intent("com.mivorio.dev627071.app635327.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627071.app635327.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev627071.app635327.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a connected cache service; this group sends no intent.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                case 14:
                    playTrack(position);
                    break;

                case 15:
                    playTrack(position);
                    break;

                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds.
                    if (service != null && playlist != null
                            && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        service.startPosition = 0;
                        service.setAutoStart(false);
                        startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                    }
                    break;

                case 17:
                    if (service != null && playlist != null
                            && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        service.startPosition = 0;
                        service.setAutoStart(false);
                        startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                    }
                    break;

                case 18:
                    if (service != null && playlist != null) {
                        boolean changed;

                        // For the current track of the service's playlist, playback seeks to 0
                        // and, when the cache service exists, its cache priority is set to 0; for
                        // other rows only the priority changes. The rows are redrawn when anything
                        // changed.
                        if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            service.startPosition = 0;
                            service.setAutoStart(false);
                            service.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPriority(playlist.getItemUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            // Deletes through the connected cache service, or else by a DELETE
                            // intent to AudioCacheService with the uri.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                                break;
                            }

                            Intent intent = new Intent("com.mivorio.dev627071.app635327.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627071.app635327.extra.FROM_URI", track.uri);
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

    /**
     * Background pass that reconciles cache entries with this playlist and the player, returning
     * whether anything changed so onPostExecute can redraw the rows. host is read without a null
     * check, so it has to be set before execute. With a service, queued entries may be downloaded
     * and play states updated; without one, only the downloaded flags are checked.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio164311 host;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            if (host.playlist != null && host.cacheService != null) {
                boolean autoDelete = CacheSettings.isAutoDeleteEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                if (host.service != null) {
                    boolean playlistMatches = host.playlist.isSamePlaylist(host.service.getPlaylist());
                    // When the service is on another playlist, serviceTrack is AudioItem.emptyItem(),
                    // so no row counts as current.
                    AudioItem serviceTrack = (playlistMatches ? host.service.getCurrentItem() : AudioItem.emptyItem());

                    // The loop checks isCancelled for each item, so onStop's cancel ends it
                    // between items.
                    int count = host.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem pt = host.playlist.getItem(index);

                        if (pt != null) {
                            String uri = pt.uri;
                            boolean isCurrent = pt.isSameItem(serviceTrack);

                            if (host.cacheService.contains(uri)) {
                                CacheItem cItem = host.cacheService.getItem(uri);

                                if (cItem.downloaded && !(autoDelete && host.isFileAvailable(uri))) {
                                    host.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cItem.state;

                                // With auto-download on, a QUEUED entry is downloaded when the
                                // track is downloadable and not a live stream. A PLAYING or
                                // STREAMING entry that is not the service's current track is set
                                // to STOPPED.
                                if (autoQueue && (status == CacheItem.CacheState.QUEUED)) {
                                    if (pt.isDownloadable() && !pt.trackType.isLiveStream()) {
                                        host.cacheService.download(pt.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    if (!playlistMatches || !isCurrent) {
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's state follows the player, STREAMING or PLAYING
                            // while it plays and PAUSED while paused; this runs whether or not the
                            // cache already holds the uri.
                            if (playlistMatches && isCurrent) {
                                if (host.service.isPlaying()) {
                                    if (host.service.isStreaming()) {
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (host.service.isPaused()) {
                                    host.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = host.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem pt = host.playlist.getItem(index);

                        if (pt != null) {
                            String uri = pt.uri;
                            boolean isDownloaded = host.cacheService.contains(uri)
                                    && host.cacheService.getItem(uri).downloaded;

                            if (isDownloaded && !(autoDelete && host.isFileAvailable(uri))) {
                                host.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (host.playlist != null) {
                    if (host.cacheService != null) {
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the UI thread and redraws only when the pass was not cancelled, changed
         * something, and the list exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!this.isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
