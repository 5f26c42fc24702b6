package com.mivorio.dev627071.app635327;

/**
 * Fallback that shows the track info dialog with only the item's own title and description,
 * emptying artist, album, year and Shoutcast.
 */
final class Audio164313ShowTrackInfoTask implements Runnable {

    final Audio164313 instance;
    
    final AudioItem item;
    
    Audio164313ShowTrackInfoTask(Audio164313 activity, AudioItem item) {
        super();
        instance = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        instance.removeDialog(Audio164313.DIALOG_TRACK_INFO_PROGRESS);
        instance.stopProgressIndicator();
        // Unlike the TrackInfoCallback path, updateSeekBar runs here before the fields are set.
        instance.updateSeekBar();
        instance.trackInfoTitle = item.title;
        instance.trackInfoArtist = "";
        instance.trackInfoAlbum = "";
        instance.trackInfoYear = "";
        instance.trackInfoShoutcast = "";
        instance.trackInfoDescription = item.description;
        instance.updateTrackLabels();
        instance.showingTrackInfo = true;
        instance.showDialog(Audio164313.DIALOG_TRACK_INFO);
    }
}
