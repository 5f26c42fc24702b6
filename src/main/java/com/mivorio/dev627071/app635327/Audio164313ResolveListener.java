package com.mivorio.dev627071.app635327;

/**
 * Error listener for a metadata fetch of one AudioItem. Results go back to the owning Audio164313
 * together with that item.
 */
final class Audio164313ResolveListener implements ShoutcastMetadataTask.Listener {

    final Audio164313 instance;
    
    final AudioItem item;
    
    /**
     * Construct a new com.mivorio.dev627071.app635327.Audio164313ResolveListener instance.
     */
    Audio164313ResolveListener(Audio164313 plain, AudioItem audioitem) {
        super();
        instance = plain;
        item = audioitem;
    }
    
    @Override
    public final void onTrackResolved(TrackMetadata trackmeta) {
        // Pass back results.
        instance.showTrackInfo(item, trackmeta);
    }
    
    @Override
    public final void onResolveError(String s_html, int errorType) {
        // Only error types -3 and -1 keep the returned HTML in lastBadHtml; all other types are
        // ignored.
        switch (errorType) {
            case -3:
            case -1:
                instance.lastBadHtml = s_html;
                break;
            default:
                break;
        }
    }
}
