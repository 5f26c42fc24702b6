/*
 * Shows the track-info dialog for one AudioItem using only its title and description, after
 * removing the progress dialog.
 */
package com.mivorio.dev627071.app635327;

final class Audio164314ShowTrackInfoTask implements Runnable {

    final Audio164314 audio;
    final AudioItem item;
    
    Audio164314ShowTrackInfoTask(Audio164314 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public void run() {
        audio.removeDialog(Audio164314.DIALOG_GET_TRACK_INFO);
        audio.hideRefreshProgress();
        audio.updateSeekBar();
        // The other fields are cleared so values from an earlier track do not appear;
        // updateTrackLabels must follow these assignments and precede showDialog.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackLabels();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio164314.DIALOG_AUDIO_TRACK_INFO);
    }

}
