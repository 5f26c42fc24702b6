/*
 * Receives loaded TrackInfo for one AudioItem, fills the activity's track-info fields from it and
 * from the item, and then opens the track-info dialog in place of the progress dialog.
 */
package com.mivorio.dev627071.app635327;

final class Audio164314TrackInfoCallback implements TrackInfoCallback {

    final Audio164314 audio;
    final AudioItem item;
    
    Audio164314TrackInfoCallback(Audio164314 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public void onInfoLoaded(TrackInfo trackInfo) {
        // The fields are filled before updateSeekBar and showDialog(DIALOG_AUDIO_TRACK_INFO), so
        // the dialog shows this track. A null trackInfo leaves artist, album and year blank.
        audio.removeDialog(Audio164314.DIALOG_GET_TRACK_INFO);
        audio.hideRefreshProgress();
        audio.trackInfoTitle = item.title;
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast text is always cleared and the description always comes from the item,
        // since only artist, album and year are taken from TrackInfo.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackLabels();
        // Set before the dialog opens so the activity knows the track-info dialog is on screen.
        audio.showingTrackInfo = true;
        audio.updateSeekBar();
        audio.showDialog(Audio164314.DIALOG_AUDIO_TRACK_INFO);
    }

}
