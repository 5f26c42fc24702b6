/*
 * Callback that receives TrackInfo for one AudioItem and shows it in the activity's track-info
 * dialog. It closes the progress dialog and the refresh indicator, then copies the item's title
 * and description and the info's artist, album and year into the activity's fields. It then
 * refreshes the labels and the seek bar and opens dialog 2.
 */
package com.mivorio.dev627071.app635327;

final class Audio164312TrackInfoCallback implements TrackInfoCallback {
    final Audio164312 activity;
    final AudioItem item;

    Audio164312TrackInfoCallback(Audio164312 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onInfoLoaded(final TrackInfo info) {
        // 3: progress dialog shown while the track info is fetched
        activity.removeDialog(3);
        activity.hideRefreshProgress();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year in place of
        // values from an earlier track.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackLabels();
        activity.showingTrackInfo = true;
        activity.updateSeekBar();
        // 2: track info dialog
        activity.showDialog(2);
    }
}
