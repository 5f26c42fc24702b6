/*
 * A listener that passes resolved Shoutcast metadata on to the activity's showTrackInfo with its
 * AudioItem. On an error it keeps the message in lastBadHtml only for codes -1 and -3.
 */
package com.mivorio.dev627071.app635327;

final class TrackResolveListener implements ShoutcastMetadataTask.Listener {
    final Audio164310 activity;
    final AudioItem item;

    TrackResolveListener(final Audio164310 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(final TrackMetadata trackMetadata) {
        activity.showTrackInfo(item, trackMetadata);

    }

    @Override
    public final void onResolveError(final String message, final int errorCode) {
        // Any other error code leaves lastBadHtml unchanged and has no visible effect.
        switch (errorCode) {
            case -1:
            case -3: {
                activity.lastBadHtml = message;
                break;
            }
            default: {
                break;
            }
        }
    }

}
