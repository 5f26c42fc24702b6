/*
 * Runnable that shows the track-info dialog for an AudioItem when only the item itself is known.
 * It closes the progress dialog and the refresh indicator, refreshes the seek bar, and fills the
 * activity's track-info fields from the item's title and description. It then refreshes the
 * labels, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev627071.app635327;

final class Audio164311ShowTrackInfoTask implements Runnable {
    final Audio164311 activity;
    final AudioItem item;

    Audio164311ShowTrackInfoTask(Audio164311 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // 3: progress dialog shown while the track info is fetched
        activity.removeDialog(3);
        activity.hideRefreshProgress();
        activity.updateSeekBar();
        activity.trackInfoTitle = item.title;
        // Blank strings replace whatever an earlier lookup left in these fields before
        // updateTrackLabels reads them.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackLabels();
        activity.showingTrackInfo = true;
        // 2: track info dialog
        activity.showDialog(2);
    }
}
