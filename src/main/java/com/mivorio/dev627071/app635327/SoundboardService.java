/*
 * A soundboard playback service that reuses the shared audio service and fixes its intent actions,
 * resume mode, stream type and focus request. Intents reach onStartCommand, which maps each action
 * string to a playback call; a PLAY while already playing rewinds to the start first. onPrepared
 * marks playback as playing, posts a notification with the track title and starts the progress
 * thread. The playback event hooks are left empty.
 */
package com.mivorio.dev627071.app635327;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev627071.app635327.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev627071.app635327.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction() {
		return "com.mivorio.dev627071.app635327.soundboard.action.STOP";
	}
	
	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev627071.app635327.soundboard.action.SKIP";
	}
	
	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev627071.app635327.soundboard.action.REWIND";
	}
	
	@Override
	final void startPlayback(Intent intent) {
		// A repeat PLAY while playing restarts the sound from position 0; the seek is skipped when
		// there is no player or it cannot seek, and the base start still runs either way.
		if (playbackState == PlaybackState.Playing && player != null && player.supports(PlaybackControl.Action.SEEK_TO)) {
			// Seek back to the start before playing again
			player.seekTo(0);
		}
		
		super.startPlayback(intent);
	}
	
	@Override
	protected final void onPlaybackReset() { }
	@Override
	protected final void onPlaybackCompleted() { }
	@Override
	protected final void onPlaybackStopped() { }
	@Override
	protected final void onPlaybackPaused() { }
	@Override
	protected final void onSourceChanged(String source) { }
	@Override
	protected final void onPlaybackProgress(String name, long length) { }
	
	@Override
	public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }
	
	@Override
	public void onPrepared(MediaPlayer player) {
		setPlaybackState(PlaybackState.Playing);
		
		String title = getTitle();
		startNotification(title + " (" + getString(R.string.audio_notification_playing) + ")");
		
		startProgressThread();
	}
	
	@Override
	final int getResumeMode() {
		return 1;
	}
	
	@Override
	final int getStreamType() {
		return 2;
	}
	
	@Override
	final void requestFocus() {
		// An already focused service makes no new request, and focusState changes only when the
		// request succeeds, so a refused request is tried again on the next call.
		if (focusState != FocusState.Focused && audioFocus != null) {
			if (audioFocus.request(3)) {
				focusState = FocusState.Focused;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unrecognised action does nothing.
		if (intent != null) {
			String action = intent.getAction();
			
			if (getPlayAction().equals(action)) {
				startPlayback(intent);
			}
			else if (getPauseAction().equals(action)) {
				pausePlayback(true);
			}
			else if (getSkipAction().equals(action)) {
				skip();
			}
			else if (getStopAction().equals(action)) {
				stopPlayback();
			}
			else if (getRewindAction().equals(action)) {
				rewind();
			}
			else if ("com.mivorio.dev627071.app635327.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			}
			else if ("com.mivorio.dev627071.app635327.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			}
			else if ("com.mivorio.dev627071.app635327.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		
		// With START_NOT_STICKY the system does not restart the service after killing it unless
		// intents are still pending for it.
		return Service.START_NOT_STICKY;
	}
}
