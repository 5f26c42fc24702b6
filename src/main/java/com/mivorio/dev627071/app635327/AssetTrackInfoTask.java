/*
 * Reads the artist, album and year tags of one asset track in doInBackground and hands them, or
 * null when reading fails, to the callback given at construction from onPostExecute.
 * doInBackground owns the descriptor it is given and closes it, and it releases its retriever on
 * every path. tags and release are static and work on any retriever.
 */
package com.mivorio.dev627071.app635327;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read, and try-with-resources closes it whether the read
        // succeeds or fails.
        try (AssetFileDescriptor asset = assets[0]) {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return tags(retriever);
        } catch (IOException | RuntimeException e) {
            // Any IO or runtime failure, such as an unreadable asset, becomes null, so the
            // callback must handle a null result.
            return null;
        } finally {
            // Runs after the return value has been computed, so the tags are extracted before the
            // retriever is freed.
            release(retriever);
        }
    }

    /**
     * extractMetadata gives null for a tag the track lacks, so any of the three fields may be
     * null.
     */
    static TrackInfo tags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * Failures are swallowed, so a second release, or one after an error, does not throw out of a
     * finally block.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // already released
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfoLoaded(info);
    }
}
