/*
 * Receives the outcome of a ShoutcastMetadataTask lookup for one AudioItem. A resolved track goes
 * with that item to the activity's showTrackInfo. For error codes -3 and -1 the returned HTML is
 * stored in lastBadHtml, and every other error code is ignored.
 */
package com.mivorio.dev627071.app635327;

final class Audio164312ResolveListener implements ShoutcastMetadataTask.Listener {
    final Audio164312 activity;
    final AudioItem item;

    Audio164312ResolveListener(Audio164312 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackResolved(final TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public void onResolveError(String html, int errorCode) {
        // Keep the page of the failed lookup for these two error codes
        switch (errorCode) {
        case -3:
        case -1:
            activity.lastBadHtml = html;
            break;
        }
    }
}
