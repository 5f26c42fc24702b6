package com.mivorio.dev627071.app635327;

import android.widget.Toast;

final class UnableToLoadRunnable implements Runnable {
final Audio164310 activity;
UnableToLoadRunnable(final Audio164310 audio164310) {
activity = audio164310;
}
@Override
public final void run() {
activity.removeDialog(3);
// The literal 1 equals Toast.LENGTH_LONG.
Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
}
}
