package com.mivorio.dev627071.app635327;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast saying track info could not be fetched.
 */
final class Audio164313InfoErrorTask implements Runnable {

    final Audio164313 instance;
    
    Audio164313InfoErrorTask(Audio164313 activity) {
        super();
        instance = activity;
    }
    
    @Override
    public final void run() {
        instance.removeDialog(Audio164313.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(instance, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
