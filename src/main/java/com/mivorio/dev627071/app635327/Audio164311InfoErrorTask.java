/*
 * Runnable that closes the track-info progress dialog on its Audio164311 activity, then shows a
 * long toast saying the track info could not be fetched.
 */
package com.mivorio.dev627071.app635327;

import android.widget.Toast;

final class Audio164311InfoErrorTask implements Runnable {
    final Audio164311 activity;

    Audio164311InfoErrorTask(Audio164311 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // 3: progress dialog shown while the track info is fetched
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
