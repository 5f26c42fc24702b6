/*
 * A callback that fills the activity's track-info fields like ShowTrackInfoRunnable, but takes
 * artist, album and year from the loaded TrackInfo. It closes dialog 3, updates the labels and
 * seek bar, and shows dialog 2.
 */
package com.mivorio.dev627071.app635327;

final class TrackInfoLoadListener implements TrackInfoCallback {
    final Audio164310 activity;
    final AudioItem item;

    TrackInfoLoadListener(final Audio164310 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.hideRefreshProgress();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so values from an earlier
        // track never carry over.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackLabels();
        activity.showingTrackInfo = true;
        // Here the seek bar is updated after the labels and the flag are set, while
        // ShowTrackInfoRunnable updates it first.
        activity.updateSeekBar();

        activity.showDialog(2);
    }
}
