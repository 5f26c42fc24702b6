package com.mivorio.dev627071.app635327;

/**
 * Fallback that shows dialog 2 with only the item's own title and description, emptying artist,
 * album, year and Shoutcast.
 */
final class Audio164313$18 implements Runnable {

    final Audio164313 instance;
    
    final AudioItem item;
    
    /**
     * Construct a new com.mivorio.dev627071.app635327.Audio164313$18 instance.
     */
    Audio164313$18(Audio164313 plain, AudioItem audioitem) {
        super();
        instance = plain;
        item = audioitem;
    }
    
    @Override
    public final void run() {
        instance.removeDialog(3);
        Audio164313.access$5000(instance);
        // Unlike the TrackInfoCallback path, access$5200 runs here before the fields are set.
        Audio164313.access$5200(instance);
        instance.trackInfoTitle = item.title;
        instance.trackInfoArtist = "";
        instance.trackInfoAlbum = "";
        instance.trackInfoYear = "";
        instance.trackInfoShoutcast = "";
        instance.trackInfoDescription = item.description;
        Audio164313.access$4800(instance);
        instance.showingTrackInfo = true;
        instance.showDialog(2);
    }
}
