/*
 * A Runnable that fills the activity's track-info fields from the AudioItem alone, blanking
 * artist, album, year and Shoutcast text. It closes dialog 3, hides refresh progress, updates the
 * seek bar and labels, and then shows dialog 2.
 */
package com.mivorio.dev627071.app635327;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio164310 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio164310 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideRefreshProgress();
        activity.updateSeekBar();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackLabels();
        // The flag is set and the labels are updated before showDialog(2), so the dialog opens
        // with the new values.
        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
