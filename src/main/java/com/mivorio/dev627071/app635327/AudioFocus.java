package com.mivorio.dev627071.app635327;

import android.content.Context;
import android.media.AudioManager;

/**
 * Audio focus for one stream of the player, over AudioManager.
 */
class AudioFocus {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;
    private final int streamType;

    AudioFocus(Context context, int streamType, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.streamType = streamType;
        this.listener = listener;
    }

    /**
     * Asks for focus of the given kind (AudioManager.AUDIOFOCUS_GAIN...); true when granted.
     */
    @SuppressWarnings("deprecation")
    boolean request(int durationHint) {
        return audioManager.requestAudioFocus(listener, streamType, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    void abandon() {
        audioManager.abandonAudioFocus(listener);
    }
}
