/*
 * Receives the outcome of a ShoutcastMetadataTask for one AudioItem and passes a resolved track to
 * the activity's showTrackInfo.
 */
package com.mivorio.dev627071.app635327;

final class Audio164314ResolveListener implements ShoutcastMetadataTask.Listener {

    final Audio164314 audio;
    final AudioItem item;
    
    Audio164314ResolveListener(Audio164314 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onResolveError(String url, int resultCode) {
        // Only codes -1 and -3 store the failing URL in lastBad7Html; any other code is ignored.
        switch(resultCode) {
        case -1:
        case -3:
            audio.lastBad7Html = url;
            break;
        }
    }

    @Override
    public void onTrackResolved(TrackMetadata track) {
        audio.showTrackInfo(item, track);
    }

}
