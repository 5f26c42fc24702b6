/*
 * A Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev627071.app635327;

import android.widget.Toast;

final class UnableToLoadRunnable implements Runnable {
    final Audio164310 activity;

    UnableToLoadRunnable(final Audio164310 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
