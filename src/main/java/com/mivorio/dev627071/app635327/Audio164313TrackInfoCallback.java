/*
 * Fills the activity's track info fields for one item once its info loads, then opens the track
 * info dialog. The title and description come from the item, the artist, album and year from the
 * loaded info, and the Shoutcast field is cleared.
 */
package com.mivorio.dev627071.app635327;

/**
 * Shows the track info dialog for one item, after removing the progress dialog.
 */
final class Audio164313TrackInfoCallback implements TrackInfoCallback {

    final Audio164313 instance;
    
    final AudioItem item;
    
    Audio164313TrackInfoCallback(Audio164313 activity, AudioItem item) {
        super();
        instance = activity;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        instance.removeDialog(Audio164313.DIALOG_TRACK_INFO_PROGRESS);
        instance.stopProgressIndicator();
        instance.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty strings for artist, album and year.
        if (trackInfo != null) {
            instance.trackInfoArtist = trackInfo.artist;
            instance.trackInfoAlbum = trackInfo.album;
            instance.trackInfoYear = trackInfo.year;
        }
        else {
            instance.trackInfoArtist = "";
            instance.trackInfoAlbum = "";
            instance.trackInfoYear = "";
        }
        instance.trackInfoShoutcast = "";
        instance.trackInfoDescription = item.description;
        instance.updateTrackLabels();
        // Set with the fields, before showDialog(DIALOG_TRACK_INFO).
        instance.showingTrackInfo = true;
        instance.updateSeekBar();
        instance.showDialog(Audio164313.DIALOG_TRACK_INFO);
    }
}
