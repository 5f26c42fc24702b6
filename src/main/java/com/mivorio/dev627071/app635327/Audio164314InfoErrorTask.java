package com.mivorio.dev627071.app635327;

import android.widget.Toast;

final class Audio164314InfoErrorTask implements Runnable {

    final Audio164314 audio;
    
    Audio164314InfoErrorTask(Audio164314 audio) {
        super();
        this.audio = audio;
    }
    
    @Override
    public void run() {
        // Removes the progress dialog, then reports the failure in a long toast, using the
        // activity as context.
        audio.removeDialog(Audio164314.DIALOG_GET_TRACK_INFO);
        Toast
                .makeText(this.audio, 
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG)
                .show();
    }

}
