/*
 * Passes a Shoutcast metadata lookup for one item back to the activity: a resolved track goes to
 * showTrackInfo, and on an error the returned HTML is kept only for error types -3 and -1.
 */
package com.mivorio.dev627071.app635327;

final class Audio164313ResolveListener implements ShoutcastMetadataTask.Listener {

    final Audio164313 instance;
    
    final AudioItem item;
    
    Audio164313ResolveListener(Audio164313 activity, AudioItem item) {
        super();
        instance = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackResolved(TrackMetadata metadata) {
        // Pass back results.
        instance.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onResolveError(String html, int errorType) {
        switch (errorType) {
            case -3:
            case -1:
                instance.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
