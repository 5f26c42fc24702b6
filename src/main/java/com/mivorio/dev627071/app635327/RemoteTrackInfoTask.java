/*
 * Reads a track's tags with MediaMetadataRetriever in the background and passes them, or null
 * after any runtime failure, to the callback once the task finishes. Reading and releasing use
 * AssetTrackInfoTask's static helpers.
 */
package com.mivorio.dev627071.app635327;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track's file at its web address or path.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Addresses starting with "http" use the overload for network sources, with an empty
            // header map; anything else is opened as a local path.
            if (uris[0].startsWith("http")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return AssetTrackInfoTask.tags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is always released.
            AssetTrackInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfoLoaded(info);
    }
}
